import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game in MicroEmulator's headless mode, once for each test class (each runs in its
 * own JVM), and runs the scenarios of class Jobs inside the MIDlet's class loader, so that they
 * see the game's own classes.
 */
public abstract class Harness {
	private static Class<?> jobs;

	@BeforeClass
	public static void startGame() throws Exception {
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] { "--resizableDevice", "240", "320", "MainMidlet" });
			}
		};
		// A daemon thread, so the emulator never holds the JVM open after the tests.
		host.setDaemon(true);
		host.start();
		// Waits up to 300 × 100 ms, 30 seconds, for the MIDlet to start.
		for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(100);
		}
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// Jobs must come from this loader to see the classes the emulator runs.
		loader.addURL(new File("target/test-classes").toURI().toURL());
		jobs = loader.loadClass("Jobs");
	}

	protected static void play(String job) throws Throwable {
		try {
			jobs.getMethod(job).invoke(null);
		} catch (InvocationTargetException e) {
			// Rethrows the scenario's own failure, not the reflection wrapper.
			throw e.getCause();
		}
	}
}
