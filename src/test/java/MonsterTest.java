/*
 * A JUnit test that passes "mapMonsters" to play, inherited from Harness.
 */
import org.junit.Test;

public class MonsterTest extends Harness {
	@Test
	public void mapMonsters() throws Throwable {
		play("mapMonsters");
	}
}
