/*
 * Runs the helpAndAbout scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class HelpTest extends Harness {
	@Test
	public void helpAndAbout() throws Throwable {
		play("helpAndAbout");
	}
}
