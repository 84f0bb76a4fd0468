/*
 * Runs the defeat scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class DefeatTest extends Harness {
	@Test
	public void defeat() throws Throwable {
		play("defeat");
	}
}
