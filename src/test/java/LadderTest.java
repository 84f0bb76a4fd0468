/*
 * A JUnit test that hands the name "ladder" to the inherited Harness play method.
 */
import org.junit.Test;

public class LadderTest extends Harness {
	@Test
	public void ladder() throws Throwable {
		play("ladder");
	}
}
