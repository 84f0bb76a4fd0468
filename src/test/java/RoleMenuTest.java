/*
 * A JUnit test that calls Harness's play method with "roleMenu".
 */
import org.junit.Test;

public class RoleMenuTest extends Harness {
	@Test
	public void roleMenu() throws Throwable {
		play("roleMenu");
	}
}
