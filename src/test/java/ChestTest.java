/*
 * Runs the chestsAndSwitches scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class ChestTest extends Harness {
	@Test
	public void chestsAndSwitches() throws Throwable {
		play("chestsAndSwitches");
	}
}
