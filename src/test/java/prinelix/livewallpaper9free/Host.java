package prinelix.livewallpaper9free;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The host's part in the tests: a fresh process, the picker's engine on a 720×1280 display with
 * the system's attach, the surface's canvas and the touch screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	static final int W = 720, H = 1280;
	long time = 0;

	/** Static fields outlive a test in Robolectric's sandbox, and a new process starts afresh. */
	@Before
	public void freshProcess() {
		LiveWallpaperSettings.filePathSeleccionFoto1 = "";
		LiveWallpaperSettings.estadoSeleccionFoto = LiveWallpaperSettings.ESTADO_SELECCION_FOTO_NADA;
		Preview.contadorInterstitial = 0;
		Preview.mInterstitialAd = null;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(LiveWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Created and attached as the picker does, isPreview set as the system's attach sets it. */
	static LiveWallpaper.TestPatternEngine engine(boolean preview) throws Exception {
		LiveWallpaper.TestPatternEngine e = (LiveWallpaper.TestPatternEngine) Robolectric.setupService(LiveWallpaper.class).onCreateEngine();
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		Object wrapper = ((Unsafe) unsafe.get(null)).allocateInstance(
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
		ReflectionHelpers.setField(e, "mIWallpaperEngine", wrapper);
		e.onCreate(e.getSurfaceHolder());
		e.onSurfaceChanged(e.getSurfaceHolder(), PixelFormat.RGBA_8888, W, H);
		return e;
	}

	/** The surface's part: frames painted on a bitmap. */
	static Bitmap paint(LiveWallpaper.TestPatternEngine e, int frames) {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (int i = 0; i < frames; i++) {
			e.engineCanvas = c;
			e.pintarWallpaper(c);
		}
		return b;
	}

	static void assertColor(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(Integer.toHexString(actual), (expected >>> shift) & 255, (actual >>> shift) & 255, 12);
		}
	}

	/** A touch with one pointer per (x, y) pair. */
	MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		time += 10;
		return MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
