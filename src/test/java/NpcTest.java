/*
 * A JUnit test that hands the name "npcs" to Harness's play method.
 */
import org.junit.Test;

public class NpcTest extends Harness {
	@Test
	public void npcs() throws Throwable {
		play("npcs");
	}
}
