/*
 * A JUnit test whose only step passes "newGameShowsTheHero" to Harness's play method.
 */
import org.junit.Test;

public class MapTest extends Harness {
	@Test
	public void newGameShowsTheHero() throws Throwable {
		play("newGameShowsTheHero");
	}
}
