/*
 * A JUnit test that hands "mapExits" to play, inherited from Harness.
 */
import org.junit.Test;

public class MapExitsTest extends Harness {
	@Test
	public void mapExits() throws Throwable {
		play("mapExits");
	}
}
