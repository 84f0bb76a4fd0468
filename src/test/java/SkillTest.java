/*
 * A JUnit test that passes "battleSkills" to play, inherited from Harness.
 */
import org.junit.Test;

public class SkillTest extends Harness {
	@Test
	public void battleSkills() throws Throwable {
		play("battleSkills");
	}
}
