/*
 * Runs the battle scenario from Jobs inside the emulated game.
 */
import org.junit.Test;

public class BattleTest extends Harness {
	@Test
	public void battle() throws Throwable {
		play("battle");
	}
}
