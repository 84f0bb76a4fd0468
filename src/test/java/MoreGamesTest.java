/*
 * A JUnit test that calls the inherited play method with "moreGames".
 */
import org.junit.Test;

public class MoreGamesTest extends Harness {
	@Test
	public void moreGames() throws Throwable {
		play("moreGames");
	}
}
