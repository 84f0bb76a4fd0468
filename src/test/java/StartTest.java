import org.junit.Test;

public class StartTest extends Harness {
	@Test
	public void startsToTheMainMenu() throws Throwable {
		// The name passed, "startUp", differs from the test method's name.
		play("startUp");
	}
}
