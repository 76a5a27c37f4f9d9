/*
 * Checks the engine's drawing, live settings, redraw timing, touch handling, photo loading and
 * particle pool through Host's helpers. Each test builds an engine with engine(), commits
 * preferences before it, to test loading, or after it, to test live changes, then paints frames
 * onto a bitmap and samples pixels with assertColor, which allows 12 per channel, or reads private
 * fields through ReflectionHelpers. Particles are counted by their creada flag, the photo is read
 * from the engine's sprite array, and touches come from Host.touch, whose clock moves 10 ms per
 * event.
 */
package prinelix.livewallpaper9free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class WallpaperTest extends Host {
	/**
	 * ARGB colours expected at sampled pixels, compared within assertColor's tolerance.
	 */
	static final int GOLD = 0xFFE9C46A, GREEN = 0xFF4CAF50, SKY = 0xFF87CEEB, CANDLE = 0xFFF5F0DC;
	static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE;

	/**
	 * Counts pool entries whose private creada flag is set, in any slot.
	 */
	static int alive(Fairies f) {
		int n = 0;
		for (Object p : f.particula) {
			if ((Boolean) getField(p, "creada")) n++;
		}
		return n;
	}

	/**
	 * The sprite slot for the loaded photo; it stays null until a load succeeds.
	 */
	static Bitmap photo(LiveWallpaper.TestPatternEngine e) {
		return ((Bitmap[]) getField(e, "Sprites"))[LiveWallpaper.TestPatternEngine.Grafico_foto];
	}

	/** A photo as a camera leaves it: a JPEG with its EXIF orientation. */
	static String jpeg(String name, int w, int h, int orientation) throws Exception {
		// Written to the cache dir so stored paths can point at it. The pixels are all red and
		// only the EXIF tag is changed after compressing, so the loader must read the tag to turn
		// the image.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file.getPath();
	}

	@Test
	public void paintsTheFrameOverThePhotoWithParticlesOnTop() throws Exception {
		// Committed before the engine exists, so it is read at creation.
		prefs().edit().putString("livewallpaper_background2", "2").commit();
		LiveWallpaper.TestPatternEngine e = engine(false);
		// A particle living 40 steps at (374, 600), scaled by 2f; after the 10 frames it is still
		// alive and its centre must read 0xFFFFC0B0 over the frame.
		e.myFairies.creaParticula(Fairies.Grafico_particula, 40, 0xFFFFDD, 374, 600, 0, 0, 2f);
		Bitmap frame = paint(e, 10);
		assertColor(GOLD, frame.getPixel(75, 142));
		assertColor(SKY, frame.getPixel(374, 900));
		assertColor(0xFFFFC0B0, frame.getPixel(374, 600));
	}

	@Test
	public void everySettingsChangeReachesTheEngine() throws Exception {
		// The engine exists before these commits, so every change must reach it live.
		LiveWallpaper.TestPatternEngine e = engine(false);
		prefs().edit().putString("livewallpaper_background2", "2").putString("livewallpaper_candle", "4").commit();
		Bitmap frame = paint(e, 1);
		assertColor(GOLD, frame.getPixel(75, 142));
		assertColor(CANDLE, frame.getPixel(310, 1250));
		// With candle 4 the point at (360, 1150) is dark, its blue under 40; candle 1 turns both
		// sampled points gold.
		assertTrue(Color.blue(frame.getPixel(360, 1150)) < 40);
		prefs().edit().putString("livewallpaper_candle", "1").commit();
		frame = paint(e, 1);
		assertColor(GOLD, frame.getPixel(310, 1250));
		assertColor(GOLD, frame.getPixel(360, 1150));
		prefs().edit().putString("livewallpaper_background2", "5").putString("livewallpaper_shape", "4")
				.putString("livewallpaper_color", "2").putString("livewallpaper_font", "3")
				.putString("livewallpaper_texto1", "Hi").commit();
		frame = paint(e, 1);
		assertColor(GREEN, frame.getPixel(75, 142));
		int black = 0;
		// Row 120 must show more than 20 pure black pixels once the text is set.
		for (int x = 0; x < W; x++) {
			if (frame.getPixel(x, 120) == Color.BLACK) black++;
		}
		assertTrue(black > 20);
		// Shape "4" must map to particle graphic 3, and font "3" to fuente3 on MiColor.
		assertEquals(3, e.myFairies.graficoParticula);
		assertSame(e.fuente3, ((Paint) getField(e, "MiColor")).getTypeface());
	}

	@Test
	public void anUnknownChoiceKeepsThePreviousValue() throws Exception {
		prefs().edit().putString("livewallpaper_background2", "4").putString("livewallpaper_candle", "2")
				.putString("livewallpaper_shape", "6").putString("livewallpaper_color", "1")
				.putString("livewallpaper_font", "2").commit();
		LiveWallpaper.TestPatternEngine e = engine(false);
		// All five choices are changed to the unknown "9" after creation; each field must keep
		// what the earlier values set, e.g. candle "2" giving size 0.5 and shape "6" giving
		// graphic 5.
		prefs().edit().putString("livewallpaper_background2", "9").putString("livewallpaper_candle", "9")
				.putString("livewallpaper_shape", "9").putString("livewallpaper_color", "9")
				.putString("livewallpaper_font", "9").commit();
		assertEquals(4, (int) getField(e, "tipoBackgroundInt2"));
		assertEquals(0.5f, (float) getField(e, "candleSize2"), 0);
		assertEquals(5, e.myFairies.graficoParticula);
		assertEquals(0xffa74635, (int) getField(e, "color"));
		assertSame(e.fuente2, ((Paint) getField(e, "MiColor")).getTypeface());
	}

	@Test
	public void redrawsEvery20msWhileVisibleAndSeedsParticles() throws Exception {
		LiveWallpaper.TestPatternEngine e = engine(false);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A zero next-task time means nothing is scheduled; nothing runs before the engine is
		// visible.
		assertTrue(looper.getNextScheduledTaskTime().isZero());
		e.onVisibilityChanged(true);
		// Becoming visible seeds 14 particles.
		assertEquals(14, alive(e.myFairies));
		looper.idleFor(Duration.ofMillis(20));
		// After 20 ms the frame has queued the next one; hiding the engine must leave nothing
		// queued.
		assertFalse(looper.getNextScheduledTaskTime().isZero());
		e.onVisibilityChanged(false);
		assertTrue(looper.getNextScheduledTaskTime().isZero());
		prefs().edit().putBoolean("livewallpaper_fairies1", false).commit();
		e.onVisibilityChanged(true);
		// With fairies1 off, showing it again still leaves 14 alive.
		assertEquals(14, alive(e.myFairies));
		// Destroying the surface must also stop the redraw.
		e.onSurfaceDestroyed(e.getSurfaceHolder());
		assertTrue(looper.getNextScheduledTaskTime().isZero());
	}

	@Test
	public void touchesToggleTheFlameScrollAndMakeParticles() throws Exception {
		prefs().edit().putString("livewallpaper_background2", "2").putString("livewallpaper_candle", "4")
				.putBoolean("livewallpaper_fairies1", false).commit();
		LiveWallpaper.TestPatternEngine e = engine(false);
		e.onVisibilityChanged(true);
		paint(e, 1);
		// Each tap at (360, 1200) toggles the point at (360, 1150) between gold and dark.
		e.onTouchEvent(touch(DOWN, 360, 1200));
		assertColor(GOLD, paint(e, 1).getPixel(360, 1150));
		e.onTouchEvent(touch(DOWN, 360, 1200));
		assertTrue(Color.blue(paint(e, 1).getPixel(360, 1150)) < 40);
		e.onTouchEvent(touch(DOWN, 100, 100));
		// A 360 px drag to the right leaves MiXOffset at 0.4; outside preview ajusteX stays 0, and
		// with fairies2 off no particles appear.
		e.onTouchEvent(touch(MOVE, 460, 100));
		assertEquals(0.4f, e.MiXOffset, 1e-4);
		assertEquals(0, e.ajusteX, 0);
		assertEquals(0, alive(e.myFairies));
		prefs().edit().putBoolean("livewallpaper_fairies2", true).commit();
		e.onTouchEvent(touch(DOWN, 100, 100));
		e.onTouchEvent(touch(MOVE, 110, 100));
		// With fairies2 on, one 10 px move makes six particles.
		assertEquals(6, alive(e.myFairies));
		prefs().edit().putString("livewallpaper_background2", "1").commit();
		e.onTouchEvent(touch(MOVE, 9000, 100));
		// After 100 frames xxGlobal settles within 1 of half AltoDevice.
		paint(e, 100);
		assertEquals(e.AltoDevice / 2, (int) getField(e, "xxGlobal"), 1);
	}

	@Test
	public void inPreviewADragMovesThePhotoAndAPinchZoomsIt() throws Exception {
		LiveWallpaper.TestPatternEngine p = engine(true);
		// In preview a drag of (100, 40) becomes an adjustment of (25, 10), a quarter of the
		// motion, and MiXOffset stays 0.5.
		p.onTouchEvent(touch(DOWN, 100, 300));
		p.onTouchEvent(touch(MOVE, 200, 340));
		assertEquals(25, p.ajusteX, 0);
		assertEquals(10, p.ajusteY, 0);
		assertEquals(0.5f, p.MiXOffset, 0);
		// The pointer index 1 is packed into the action's high bits so the second pointer is the
		// one going down; spreading them from 500 to 600 to 700 px apart gives zoom 1.2.
		p.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 700, 300));
		p.onTouchEvent(touch(MOVE, 150, 300, 750, 300));
		p.onTouchEvent(touch(MOVE, 100, 300, 800, 300));
		assertEquals(1.2f, p.ajusteZoom, 1e-3);
	}

	@Test
	public void theAdjustmentsStayWithinTheirClamps() throws Exception {
		LiveWallpaper.TestPatternEngine e = engine(false);
		// A drag far left pins MiXOffset at 1 and far right at 0.
		e.onTouchEvent(touch(DOWN, 700, 100));
		e.onTouchEvent(touch(MOVE, -9000, 100));
		assertEquals(1f, e.MiXOffset, 0);
		e.onTouchEvent(touch(MOVE, 9000, 100));
		assertEquals(0f, e.MiXOffset, 0);
		LiveWallpaper.TestPatternEngine p = engine(true);
		p.onTouchEvent(touch(DOWN, 0, 0));
		// The photo adjustment is clamped to ±300 on each axis.
		p.onTouchEvent(touch(MOVE, 5000, -5000));
		assertEquals(300, p.ajusteX, 0);
		assertEquals(-300, p.ajusteY, 0);
		p.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5000, -5000, 5500, -5000));
		p.onTouchEvent(touch(MOVE, 4950, -5000, 5550, -5000));
		// A spread of 2500 px caps zoom at 2.0; closing to 450 px drops it to the floor of 0.7.
		p.onTouchEvent(touch(MOVE, 4000, -5000, 6500, -5000));
		assertEquals(2.0f, p.ajusteZoom, 0);
		p.onTouchEvent(touch(MOVE, 5000, -5000, 5450, -5000));
		assertEquals(0.7f, p.ajusteZoom, 0);
	}

	@Test
	public void thePhotoAdjustmentIsSavedAndResetByANewBackground() throws Exception {
		LiveWallpaper.TestPatternEngine p = engine(true);
		p.onTouchEvent(touch(DOWN, 100, 100));
		p.onTouchEvent(touch(MOVE, 200, 140));
		// onDestroy stores the adjustment, so a new engine starts from (25, 10); with no pinch the
		// stored zoom is 1.
		p.onDestroy();
		LiveWallpaper.TestPatternEngine e = engine(false);
		assertEquals(25, e.ajusteX, 0);
		assertEquals(10, e.ajusteY, 0);
		assertEquals(1, prefs().getFloat("ajustezoom", 0), 0);
		// Choosing background "6" resets the adjustment at once on the live engine.
		prefs().edit().putString("livewallpaper_background2", "6").commit();
		assertEquals(0, e.ajusteX, 0);
		e.onDestroy();
		// The default of 1 makes a missing key fail, so onDestroy must have written 0.
		assertEquals(0, prefs().getFloat("ajustex", 1), 0);
	}

	@Test
	public void loadsTheStoredPhotoTurnedAndDownsampledAndReloadsANewPath() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The path file is written before the engine, so its creation loads the photo.
		try (FileOutputStream out = app.openFileOutput("pathcf1", Context.MODE_PRIVATE)) {
			out.write(jpeg("turned.jpg", 200, 100, ExifInterface.ORIENTATION_ROTATE_90).getBytes());
		}
		LiveWallpaper.TestPatternEngine e = engine(false);
		// Orientation 90 swaps 200×100 into 100×200.
		assertEquals(100, photo(e).getWidth());
		assertEquals(200, photo(e).getHeight());
		// Only the static changes; one frame must notice the new path and reload, halving 1700 to
		// 850.
		LiveWallpaperSettings.filePathSeleccionFoto1 = jpeg("large.jpg", 1700, 1700, ExifInterface.ORIENTATION_NORMAL);
		paint(e, 1);
		assertEquals(850, photo(e).getWidth());
	}

	@Test
	public void aMissingPhotoIsTriedAgainEvery100Frames() throws Exception {
		LiveWallpaper.TestPatternEngine e = engine(false);
		// The path points at a file that does not exist yet.
		LiveWallpaperSettings.filePathSeleccionFoto1 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "late.jpg").getPath();
		paint(e, 1);
		assertNull(photo(e));
		jpeg("late.jpg", 50, 50, ExifInterface.ORIENTATION_NORMAL);
		// With the counter at 98 the next frame brings it to 99, still no load; the one after
		// reaches 100 and retries, finding the 50 px file.
		e.contadorCiclos = 98;
		paint(e, 1);
		assertNull(photo(e));
		paint(e, 1);
		assertEquals(50, photo(e).getWidth());
	}

	@Test
	public void theParticlePoolIsRoundRobinDropsWhenFullAndAges() throws Exception {
		Fairies f = engine(false).myFairies;
		// The first particle lands in slot 1, the next in slot 2.
		f.creaParticula(Fairies.Grafico_particula, 2, 0, 0, 0, 0, 0, 1);
		f.creaParticula(Fairies.Grafico_particula, 3, 0, 0, 0, 0, 0, 1);
		assertTrue((Boolean) getField(f.particula[1], "creada"));
		assertTrue((Boolean) getField(f.particula[2], "creada"));
		// Two steps end the 2-step particle; the 3-step one has one step left.
		f.mueveParticulas(0);
		f.mueveParticulas(0);
		assertEquals(1, alive(f));
		// The next particle goes to slot 3, not to the freed slot 1; one more step ends slot 2's,
		// leaving one.
		f.creaParticula(Fairies.Grafico_particula, 3, 0, 0, 0, 0, 0, 1);
		assertTrue((Boolean) getField(f.particula[3], "creada"));
		f.mueveParticulas(0);
		assertEquals(1, alive(f));
		// The pool holds 100 live entries: the survivor in slot 3 plus 99 of these 120, the rest
		// dropped. Slot 4 keeps x 0 from the first one, so full slots are not overwritten.
		for (int i = 0; i < 120; i++) {
			f.creaParticula(Fairies.Grafico_particula, 50, 0, i, 0, 0, 0, 1);
		}
		assertEquals(100, alive(f));
		assertEquals(0f, (float) getField(f.particula[4], "x"), 0);
	}

	@Test
	public void particlesFadeOverTheirLastTenSteps() throws Exception {
		Fairies f = engine(false).myFairies;
		// A 40-step particle after 35 steps has 5 of its last 10 left, so its alpha is about 255 ×
		// 5 / 10 ≈ 127, checked as 125 within 3.
		f.creaParticula(Fairies.Grafico_particula, 40, 0xFFFFFF, 100, 100, 0, 0, 4f);
		for (int i = 0; i < 35; i++) {
			f.mueveParticulas(0);
		}
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		f.pintaParticulas(new Canvas(b), 0);
		assertEquals(125, Color.alpha(b.getPixel(100, 100)), 3);
	}
}
