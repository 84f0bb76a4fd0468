/*
 * Runs the ending scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class EndingTest extends Harness {
	@Test
	public void ending() throws Throwable {
		play("ending");
	}
}
