/*
 * A JUnit test that calls the inherited play method with "teleport".
 */
import org.junit.Test;

public class TeleportTest extends Harness {
	@Test
	public void teleport() throws Throwable {
		play("teleport");
	}
}
