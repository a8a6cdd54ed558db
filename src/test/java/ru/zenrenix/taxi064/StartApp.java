/*
 * Launches the app through DriverApp, waits until the driver is on shift with parks loaded, and
 * saves the park screen as a PNG. It renders off screen with native graphics at the size set by
 * the qualifiers. RouteJobTest uses save for its own screenshot.
 */
package ru.zenrenix.taxi064;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the dispatch stand-in, then the app's launcher as a driver starts it, until
 * the park list shows; its screen is saved as target/screenshots/parks.png.
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		try (DriverApp run = new DriverApp()) {
			run.launch();
			ParkListAct parks = run.next(ParkListAct.class);
			run.await("the park list", 15000, () -> Core.getOnShift() && !Core.getParkingList().isEmpty());
			save(parks, new File("target/screenshots/parks.png"));
		}
	}

	/**
	 * Measures and lays out the window's decor view at exactly the display size, so it draws even
	 * if it was never laid out. It then draws into an ARGB_8888 bitmap and writes a PNG.
	 */
	static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// w360dp-h640dp at xhdpi (density 2) gives 720 by 1280 pixels.
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The directory is created when it is missing; failing to create it fails the test.
		assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect; a failed compress fails the
			// test.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("screenshot -> " + file.getAbsolutePath());
	}
}
