/*
 * A JUnit test that hands the name "walking" to Harness's play method.
 */
import org.junit.Test;

public class WalkingTest extends Harness {
	@Test
	public void walking() throws Throwable {
		play("walking");
	}
}
