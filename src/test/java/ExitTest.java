/*
 * Runs the exitPages scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class ExitTest extends Harness {
	@Test
	public void exitPages() throws Throwable {
		play("exitPages");
	}
}
