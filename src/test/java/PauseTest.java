/*
 * A JUnit test that passes "pauseMenu" to play, inherited from Harness.
 */
import org.junit.Test;

public class PauseTest extends Harness {
	@Test
	public void pauseMenu() throws Throwable {
		play("pauseMenu");
	}
}
