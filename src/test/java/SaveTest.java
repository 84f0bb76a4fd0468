/*
 * A JUnit test that hands "saveAndLoad" to the inherited Harness play method.
 */
import org.junit.Test;

public class SaveTest extends Harness {
	@Test
	public void saveAndLoad() throws Throwable {
		play("saveAndLoad");
	}
}
