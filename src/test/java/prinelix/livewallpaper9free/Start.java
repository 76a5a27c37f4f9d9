package prinelix.livewallpaper9free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Plays the host's part: the wallpaper picker starts LiveWallpaper and shows its engine on a
 * phone-sized display, and its Settings button opens LiveWallpaperSettings. Each is drawn to a
 * PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) {
			System.err.println(f.getTrace());
			System.exit(1);
		}
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		LiveWallpaper.TestPatternEngine engine = Host.engine(false);
		engine.onVisibilityChanged(true);
		// No surface is attached here, so the frames drawFrame schedules are painted on a bitmap.
		Bitmap frame = null;
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			frame = Host.paint(engine, 1);
		}
		write(frame, "target/wallpaper.png");

		View window = Robolectric.setupActivity(LiveWallpaperSettings.class).getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(Host.W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Host.H, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, Host.W, Host.H);
		Bitmap settings = Bitmap.createBitmap(Host.W, Host.H, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(settings));
		write(settings, "target/settings.png");
	}

	private static void write(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}
}
