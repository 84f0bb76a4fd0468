import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Scenarios that play the running game with key presses. This class is loaded by the MIDlet's
 * class loader (see Harness), so GameCanvas and the rest are the game's own classes.
 */
public final class Jobs {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static int state() throws Exception {
		Field field = GameCanvas.class.getDeclaredField("state");
		field.setAccessible(true);
		return field.getByte(null);
	}

	static void frames(int n) throws Exception {
		int end = GameCanvas.frameCounter + n;
		for (int i = 0; i < n * 50 && GameCanvas.frameCounter < end; i++) {
			Thread.sleep(10);
		}
	}

	static void press(int key) throws Exception {
		GameCanvas.instance.keyPressed(key);
		frames(2);
		GameCanvas.instance.keyReleased(key);
		frames(2);
	}

	static void waitState(int wanted, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames && state() != wanted; i++) {
			frames(1);
		}
		assertEquals(wanted, state());
	}

	/** From the logo to the main menu, whose cursor moves with left and right. */
	public static void startUp() throws Exception {
		waitState(6, 400);
		frames(10);
		int first = GameCanvas.subCursor;
		press(RIGHT);
		assertTrue(GameCanvas.subCursor != first);
		press(LEFT);
		assertEquals(first, GameCanvas.subCursor);
	}
}
