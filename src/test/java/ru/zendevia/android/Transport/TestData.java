package ru.zendevia.android.Transport;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ru.zendevia.android.Transport.data.DataInitializer;
import ru.zendevia.android.Transport.data.DataProvider;

/**
 * Static caches outlive a test in Robolectric's sandbox while each test gets fresh database
 * files, so each test starts from a fresh load, as the app does on a fresh install.
 */
public final class TestData {

	private TestData() {
	}

	/**
	 * Clears the static flags, so that the next load or initHistory reads the database anew, as
	 * after a restart.
	 */
	public static void reset() throws Exception {
		set(DataInitializer.class, "m_dataLoaded", false);
		set(DataProvider.class, "m_historyInitialized", false);
		set(DataProvider.class, "m_historyHelper", null);
	}

	public static void load() throws Exception {
		reset();
		final DataInitializer initializer = new DataInitializer(RuntimeEnvironment.getApplication());
		// The load runs off the main thread. Its completion is posted to the main looper, which
		// await keeps running.
		initializer.execute();
		await(() -> initializer.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Runs the main looper until the condition holds, while background tasks finish on their threads. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 seconds, so a hung background task fails the test instead of blocking
		// it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Leaves the background threads time to progress between polls.
			Thread.sleep(5);
		}
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
