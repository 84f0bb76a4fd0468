/*
 * Runs the storyEvents scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class EventTest extends Harness {
	@Test
	public void storyEvents() throws Throwable {
		play("storyEvents");
	}
}
