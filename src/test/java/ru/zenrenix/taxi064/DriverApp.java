/*
 * Each test opens one DriverApp in try-with-resources. The constructor starts a DispatchServer,
 * writes its address and the driver's login into the default preferences, warms native bitmap
 * decoding and binds TMService. Tests then call launch, fetch each new Activity with next or
 * awaitNext, and wait on conditions with await. close stops the app's Network singleton and then
 * the server.
 */
package ru.zenrenix.taxi064;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import dispatch.DispatchServer;
import ru.zenrenix.taxi064.service.TMService;
import ru.zenrenix.taxi064.ui.MainAct;

/**
 * Test helper: the host's part of running the app as a driver does. It starts the dispatch
 * stand-in, points the connection settings at it, launches MainAct and creates each Activity the
 * app starts, while the main looper runs at the pace of real time.
 */
public class DriverApp implements AutoCloseable {

	/** The driver of stubs/dispatch/dispatch.properties. */
	public static final String LOGIN = "101", PASSWORD = "1234";

	public final Application app = RuntimeEnvironment.getApplication();
	public final DispatchServer server;

	public DriverApp() throws Exception {
		// The server is given port 0, and the preferences take whatever getPort reports
		// afterwards.
		server = new DispatchServer("stubs/dispatch/dispatch.properties", 0);
		server.start();
		// commit writes at once, so the settings are in place before launch.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("address", "127.0.0.1")
				.putString("port", String.valueOf(server.getPort()))
				.putString("login", LOGIN)
				.putString("password", PASSWORD)
				.commit();
		// a phone's storage is mounted (Robolectric's is "removed"): osmdroid, for one, draws a tile
		// only once its file cache reads it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Under native graphics, the runtime's JNI class cache is filled by the first file decode; done
		// here on the main thread, so that a map tile thread is never the first (it then aborted the
		// JVM with "Class not found: java/nio/...").
		File warm = File.createTempFile("warm", ".png");
		try (FileOutputStream out = new FileOutputStream(warm)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileInputStream in = new FileInputStream(warm)) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
		warm.delete();
		TMService service = Robolectric.buildService(TMService.class).create().get();
		// Robolectric does not create bound services, so any bind to TMService gets this
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TMService.class), service.onBind(null));
	}

	/** Starts the launcher Activity, as the driver's tap on the app's icon does. */
	public MainAct launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainAct.class, launch).setup().get();
	}

	/** Creates the next Activity the app started, skipping others, or null when there is none of that class. */
	public <T extends Activity> T next(Class<T> cls) {
		Intent intent;
		// Intents of other classes are used up and lost while searching, and null is returned once
		// none are left.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				// setup runs create, start and resume; idle then runs what those steps posted.
				ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
				idle();
				return controller.get();
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	public void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Sleeping 20 ms and advancing the looper 20 ms keeps looper time in step with the
			// wall clock. Server threads and app timers therefore move forward together.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits until the app starts an Activity of this class, and creates it. */
	public <T extends Activity> T awaitNext(Class<T> cls) throws InterruptedException {
		Object[] next = new Object[1];
		// Waits up to 10 s.
		await(cls.getSimpleName(), 10000, () -> (next[0] = next(cls)) != null);
		return cls.cast(next[0]);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets 600 ms pass: ImgButtons take no click within 500 ms of another. */
	public void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	@Override
	public void close() {
		// Network is a process-wide singleton, so it is stopped here to keep it from carrying into
		// the next test.
		Network.getInstance().stop();
		Network.getInstance().disconnect();
		server.stop();
	}
}
