/*
 * Runs an animated live wallpaper. Each engine draws a chosen background over the user's photo,
 * adds a flickering candle, optional caption text and particles from a Fairies object, and redraws
 * about every 20 ms while visible. Settings come from SharedPreferences: onSharedPreferenceChanged
 * turns their string choices into a background index, candle scale, particle shape, text colour
 * and font, and reloads the sprites. Touches scroll the background or, in preview, move and zoom
 * the photo, and onDestroy writes those adjustments back. drawFrame locks the surface,
 * pintarWallpaper paints through pintarFondo1 and the particle calls, and the handler then
 * schedules the next frame.
 */
package prinelix.livewallpaper9free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class LiveWallpaper extends WallpaperService {

	/**
	 * Preferences file the engine opens in MODE_PRIVATE; every key read in
	 * onSharedPreferenceChanged and written in onDestroy lives here.
	 */
	public static final String SHARED_PREFS_NAME = "livewallpapersettings";

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Every call builds a new engine, so each preview and the home-screen instance has its own
		// sprites, redraw loop and touch state.
		return new TestPatternEngine();
	}

	/**
	 * Holds all drawing state for one wallpaper surface. It registers itself for preference
	 * changes in the constructor and for pinch gestures through mScaleDetector.
	 */
	class TestPatternEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener,
			ScaleGestureDetector.OnScaleGestureListener {

		// Sprite slots
		public static final int Grafico_foto = 0;
		/**
		 * Slot 1 holds the background picked in preferences, and pintarFondo1 draws it after the
		 * photo in slot 0; slot 2 is the flame and slot 3 the candle drawn under it.
		 */
		public static final int Grafico_fondo = 1;
		public static final int Grafico_llama = 2;
		public static final int Grafico_vela = 3;

		// Anchor modes for drawSprite
		public static final int POS_UP_LEFT = 0;
		public static final int POS_UP_RIGHT = 1;
		public static final int POS_DOWN_LEFT = 2;
		public static final int POS_DOWN_RIGHT = 3;
		public static final int POS_CENTER = 4;
		public static final int POS_UP_CENTER = 5;
		public static final int POS_DOWN_CENTER = 6;

		GradientDrawable mGradient;

		/**
		 * Drives the redraw loop: drawFrame reposts mDrawPattern after 20 ms, and the visibility,
		 * surface and destroy callbacks remove it to stop the loop.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mDrawPattern = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		/**
		 * Set by initFrameParams: true when the display rotation is 90 or 270 degrees.
		 */
		private boolean mHorizontal = false;
		/**
		 * drawFrame schedules the next frame only while this is true, and touch particle bursts
		 * also require it.
		 */
		private boolean mVisible;
		/**
		 * Raw resource ids by slot, filled by loadMusic and played by playMusic; valid indexes are
		 * 0 to 4.
		 */
		private int[] Music = new int[5];
		/**
		 * Guards mPlayer: stop is called only while this is true, so mPlayer may be null whenever
		 * it is false.
		 */
		private boolean musicplaying = false;
		private MediaPlayer mPlayer;


		long nowTiempo = 0;
		long lastTiempo = 0;
		/**
		 * Frame count, raised once per pintarWallpaper; it drives the flame flicker phases and the
		 * every-100-frames retry of a missing photo.
		 */
		public long contadorCiclos = 0;

		/**
		 * Screen size in pixels. Each field holds 100 until initFrameParams runs on the first
		 * surface change, which also stretches AltoDevice by 100/90.
		 */
		public int AnchoDevice = 100;
		public int AltoDevice = 100;
		public int MaxDevice = 100;
		public int MinDevice = 100;

		private String tipoBackground2 = "3";
		private String candleSize = "1";
		private String shapeType = "2";
		private String miTexto1 = "";
		private int color = 0xFFD06060;
		/**
		 * Background index 1 to 6 chosen by pintarFondo1's layout branches; a preference value
		 * outside "1".."6" keeps the previous index.
		 */
		private int tipoBackgroundInt2 = 1;
		/**
		 * Flame scale factor; any value at or below 0.1 hides both candle and flame in
		 * pintarFondo1.
		 */
		private float candleSize2 = 0.8f;
		/**
		 * Sum of finger travel in pixels during a drag, reset to zero on each touch down.
		 */
		private int activarMusica = 0;
		private Boolean fairies1 = true;
		private Boolean fairies2 = false;
		private Boolean candleOnOff = true;


		/**
		 * Candle anchor from the last painted frame; onTouchEvent uses it for the tap hit box.
		 */
		int xCandleGlobal = 0;
		int yCandleGlobal = 0;

		/**
		 * Previous touch position, used to turn ACTION_MOVE events into per-event deltas.
		 */
		private float lastX = 0;
		private float lastY = 0;

		/**
		 * Target density passed to every BitmapFactory decode, so resource bitmaps come out the
		 * same pixel size whatever the device density.
		 */
		private int EngineInDensity = 240;

		/**
		 * MiColor paints solid fills and the caption text; FiltroSprite paints every bitmap, and
		 * its alpha and colour filter apply to all later sprite draws until changed.
		 */
		private Paint MiColor = new Paint();
		private Paint FiltroSprite;
		/**
		 * Fixed table of sprite bitmaps; any index outside 0 to 49 throws.
		 */
		private Bitmap[] Sprites = new Bitmap[MaxSprites];

		private static final int MaxSprites = 50;

		/**
		 * When true, the launcher's xOffset drives scrolling; when false, horizontal drags do.
		 * MiXOffset is the target in 0..1, and MiXOffsetAux is the eased value pintarFondo1
		 * actually uses.
		 */
		public volatile boolean usaOldOffset = false;
		public volatile float MiXOffset = 0.5f;
		public volatile float MiXOffsetAux = 0.5f;

		/**
		 * Horizontal centre of the background on screen and its height-fit factor, both recomputed
		 * every frame by pintarFondo1 and reused for photo, candle and hit-test placement.
		 */
		int xxGlobal = 0;
		double scaleGlobal = 1.0;
		/**
		 * Counters changed by taps in the outer quarters of the screen.
		 */
		int xTest = 0;

		int yTest = 0;

		/**
		 * Path of the last photo load attempt; pintarFondo1 compares it with the shared path each
		 * frame, so changing the path in settings triggers a reload.
		 */
		String ultimoPathCargado = "";
		/**
		 * Photo adjustment: pixel offsets clamped to ±300 and zoom clamped to 0.7..2.0, edited
		 * only in preview. ajusteGuardar marks them for saving in onDestroy, and ajusteUltimoFondo
		 * is -1 until the first preference read.
		 */
		public volatile float ajusteX = 0;
		public volatile float ajusteY = 0;
		public volatile float ajusteZoom = 1.0f;
		public volatile int ajusteUltimoFondo = -1;
		public volatile boolean ajusteGuardar = false;

		/**
		 * Receives every touch event from onTouchEvent and calls back onScaleBegin and onScale on
		 * this engine.
		 */
		ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(
				LiveWallpaper.this.getBaseContext(), this);

		/**
		 * Canvas of the frame being painted; the draw helpers below write into it, so they work
		 * only between the lock and the unlock in drawFrame.
		 */
		public Canvas engineCanvas;
		public volatile float distanciaScale = 0;
		/**
		 * Reused for every sprite draw so that no matrix is allocated per frame.
		 */
		Camera mCamera = new Camera();
		Matrix mMatrix = new Matrix();
		Fairies myFairies = new Fairies(getResources());
		Typeface fuente1, fuente2, fuente3;

		private SharedPreferences mPreferences;

		/**
		 * Order matters here. The preference listener is registered first, then leerPathFoto loads
		 * the stored photo path, and only then is onSharedPreferenceChanged called by hand, so its
		 * photo branch sees that path; it ignores the key, so null is accepted.
		 */
		TestPatternEngine() {
			super();

			MiColor.setAntiAlias(true);
			MiColor.setTextSize(10);
			MiColor.setARGB(255, 255, 255, 255);
			FiltroSprite = new Paint();
			FiltroSprite.setAntiAlias(true);
			FiltroSprite.setARGB(255, 255, 255, 255);


			// Slot 1 starts as the icon; onSharedPreferenceChanged at the end of this constructor
			// replaces it with the chosen background.
			loadSprite(Grafico_fondo, R.drawable.icon);
			loadSprite(Grafico_foto, R.drawable.fotoejemplo);
			loadSprite(Grafico_llama, R.drawable.llama5);
			loadSprite(Grafico_vela, R.drawable.vela);

			fuente1 = Typeface.createFromAsset(getAssets(), "41464.ttf");
			fuente2 = Typeface.createFromAsset(getAssets(), "41309.ttf");
			fuente3 = Typeface.createFromAsset(getAssets(), "6860.ttf");

			MiColor.setTypeface(fuente1);

			mPreferences = getSharedPreferences(SHARED_PREFS_NAME,
					Context.MODE_PRIVATE);
			mPreferences.registerOnSharedPreferenceChangeListener(this);
			leerPathFoto();
			onSharedPreferenceChanged(mPreferences, null);
		}

		/**
		 * Reads the stored photo path from the private file "pathcf1" into the shared
		 * LiveWallpaperSettings field. One read fills at most 300 chars of a zeroed buffer, so the
		 * string carries trailing '\0' padding. Example: "/sdcard/a.jpg" is followed by 287 '\0';
		 * 13 chars are read, and substring(0, 13) gives "/sdcard/a.jpg". It returns false when
		 * the file is missing or holds no dot, and in the no-dot case the padded string stays in
		 * the field.
		 */
		public boolean leerPathFoto() {
			boolean exitoso = false;
			try {

				FileInputStream fIn = openFileInput("pathcf1");
				InputStreamReader isr = new InputStreamReader(fIn);
				int numCaracteres = 300;
				char[] inputBuffer = new char[numCaracteres];
				int leidos = isr.read(inputBuffer);
				String elmensaje = new String(inputBuffer);
				LiveWallpaperSettings.filePathSeleccionFoto1 = elmensaje;
				isr.close();
				int primera = LiveWallpaperSettings.filePathSeleccionFoto1
						.lastIndexOf('.');
				if (primera == -1) {
					return false;
				}
				// keep the characters read, dropping the buffer padding
				LiveWallpaperSettings.filePathSeleccionFoto1 = LiveWallpaperSettings.filePathSeleccionFoto1
						.substring(0, leidos);
				exitoso = true;
			} catch (IOException e) {
				return false;
			}
			return exitoso;
		}

		/**
		 * The key is never read, so any change reapplies every setting, reloads the background
		 * sprite and reloads or replaces the photo. A string that matches no choice leaves that
		 * setting's previous value in place.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			tipoBackground2 = prefs.getString(
					"livewallpaper_background2", "3");
			if (tipoBackground2.compareToIgnoreCase("1") == 0) {
				tipoBackgroundInt2 = 1;
			} else if (tipoBackground2.compareToIgnoreCase("2") == 0) {
				tipoBackgroundInt2 = 2;
			} else if (tipoBackground2.compareToIgnoreCase("3") == 0) {
				tipoBackgroundInt2 = 3;
			} else if (tipoBackground2.compareToIgnoreCase("4") == 0) {
				tipoBackgroundInt2 = 4;
			} else if (tipoBackground2.compareToIgnoreCase("5") == 0) {
				tipoBackgroundInt2 = 5;
			} else if (tipoBackground2.compareToIgnoreCase("6") == 0) {
				tipoBackgroundInt2 = 6;
			}

			ajusteX = prefs.getFloat("ajustex", 0.0f);
			ajusteY = prefs.getFloat("ajustey", 0.0f);
			ajusteZoom = prefs.getFloat("ajustezoom",
					1.0f);

			// a different background resets the photo adjustment
			if ((tipoBackgroundInt2 != ajusteUltimoFondo)
					&& (ajusteUltimoFondo != -1)) {
				ajusteX = 0;
				ajusteY = 0;
				ajusteZoom = 1;
				ajusteGuardar = true;
			}
			ajusteUltimoFondo = tipoBackgroundInt2;

			candleSize = prefs.getString(
					"livewallpaper_candle", "1");

			// Choice "1" maps to 0.01, below the 0.1 threshold in pintarFondo1, so it turns the
			// candle and flame off entirely.
			if (candleSize.compareToIgnoreCase("1") == 0) {
				candleSize2 = 0.01f;
			} else if (candleSize.compareToIgnoreCase("2") == 0) {
				candleSize2 = 0.5f;
			} else if (candleSize.compareToIgnoreCase("3") == 0) {
				candleSize2 = 0.8f;
			} else if (candleSize.compareToIgnoreCase("4") == 0) {
				candleSize2 = 1.1f;
			}
			shapeType = prefs.getString("livewallpaper_shape", "2");
			// The shape index is stored on myFairies; index 0 also raises the particle counts
			// used on visibility and touch.
			if (shapeType.compareToIgnoreCase("1") == 0) {
				myFairies.graficoParticula = 0;
			} else if (shapeType.compareToIgnoreCase("2") == 0) {
				myFairies.graficoParticula = 1;
			} else if (shapeType.compareToIgnoreCase("3") == 0) {
				myFairies.graficoParticula = 2;
			} else if (shapeType.compareToIgnoreCase("4") == 0) {
				myFairies.graficoParticula = 3;
			} else if (shapeType.compareToIgnoreCase("5") == 0) {
				myFairies.graficoParticula = 4;
			} else if (shapeType.compareToIgnoreCase("6") == 0) {
				myFairies.graficoParticula = 5;
			}
			String color2 = prefs.getString("livewallpaper_color", "3");
			// Colour used only for the caption text.
			if (color2.compareToIgnoreCase("1") == 0) {
				color = 0xffa74635;
			} else if (color2.compareToIgnoreCase("2") == 0) {
				color = 0xff000000;
			} else if (color2.compareToIgnoreCase("3") == 0) {
				color = 0xff890503;
			} else if (color2.compareToIgnoreCase("4") == 0) {
				color = 0xffb50808;
			}
			String font1 = prefs.getString("livewallpaper_font", "1");
			if (font1.compareToIgnoreCase("1") == 0) {
				MiColor.setTypeface(fuente1);
			} else if (font1.compareToIgnoreCase("2") == 0) {
				MiColor.setTypeface(fuente2);
			} else if (font1.compareToIgnoreCase("3") == 0) {
				MiColor.setTypeface(fuente3);
			}
			fairies1 = prefs.getBoolean("livewallpaper_fairies1", true);
			fairies2 = prefs
					.getBoolean("livewallpaper_fairies2", false);

			// The background bitmap is decoded again on every preference change, even when the
			// choice is unchanged.
			if (tipoBackgroundInt2 == 1) {
				loadSprite(Grafico_fondo, R.drawable.fondo);
			}
			if (tipoBackgroundInt2 == 2) {
				loadSprite(Grafico_fondo, R.drawable.fondo2);
			}
			if (tipoBackgroundInt2 == 3) {
				loadSprite(Grafico_fondo, R.drawable.fondo3);
			}
			if (tipoBackgroundInt2 == 4) {
				loadSprite(Grafico_fondo, R.drawable.fondo4);
			}
			if (tipoBackgroundInt2 == 5) {
				loadSprite(Grafico_fondo, R.drawable.fondo5);
			}
			if (tipoBackgroundInt2 == 6) {
				loadSprite(Grafico_fondo, R.drawable.fondo6);
			}

			miTexto1 = prefs.getString("livewallpaper_texto1", "");


			if (musicplaying)
				stopMusic();

			// A stored path longer than five characters counts as a photo; otherwise slot 0 gets
			// the bundled placeholder picture.
			if (LiveWallpaperSettings.filePathSeleccionFoto1.length() > 5) {
				cargaFoto1();

			} else {
				loadSprite(Grafico_foto, R.drawable.yourpicture);
			}

			// Any preference change relights the flame after it was tapped off.
			candleOnOff = true;

		}


		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);


			// Without this, onTouchEvent receives no taps, drags or pinches.
			setTouchEventsEnabled(true);

		}

		@Override
		public void onDestroy() {
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);

			// Writes the adjustment before super.onDestroy; any failure during the commit is
			// swallowed.
			if (ajusteGuardar) {
				ajusteGuardar = false;
				try {
					SharedPreferences.Editor edit = mPreferences.edit();
					edit.putFloat("ajustex", ajusteX);
					edit.putFloat("ajustey", ajusteY);
					edit.putFloat("ajustezoom", ajusteZoom);
					edit.commit();
				} catch (Exception e2) {
				}
			}

			super.onDestroy();
			mHandler.removeCallbacks(mDrawPattern);
		}

		/**
		 * Pinch zoom works only in preview. The zoom changes by 0.002 per pixel of span change;
		 * example: a span going from 300 to 400 raises the zoom from 1.0 to 1.2, and the result is
		 * clamped to 0.7..2.0.
		 */
		public boolean onScale(ScaleGestureDetector detector) {
			if (!isPreview())
				return true;
			float actualspan = detector.getCurrentSpan();
			float diferencia = actualspan - distanciaScale;
			float gama = 0.002f;

			ajusteZoom = ajusteZoom + (diferencia * gama);
			if (ajusteZoom > 2.0f)
				ajusteZoom = 2.0f;
			if (ajusteZoom < 0.7f)
				ajusteZoom = 0.7f;

			distanciaScale = actualspan;
			ajusteGuardar = true;
			return true;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Sets the baseline so the first onScale measures only movement since the gesture
			// began.
			distanciaScale = detector.getCurrentSpan();
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// mVisible is set before drawFrame so that the first frame reposts itself and restarts
			// the loop.
			mVisible = visible;

			if (musicplaying) {
				stopMusic();
			}

			if (visible) {
				drawFrame();
				// On becoming visible, seeds 14 screen particles, or 20 for shape 0, when fairies1
				// is on.
				if (fairies1) {
					int chispaid = 0;
					int chispaideal = 14;
					if (myFairies.graficoParticula == 0)
						chispaideal = 20;
					while (chispaid < chispaideal) {
						myFairies.creaParticulaPantalla();
						chispaid++;
					}
				}

			} else {
				// Removing the pending frame is what stops the loop while hidden, because
				// drawFrame also checks mVisible.
				mHandler.removeCallbacks(mDrawPattern);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Sizes must be recomputed before drawing, or the layout uses stale or placeholder
			// dimensions.
			initFrameParams();
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible first means a drawFrame already running will not repost after the
			// surface is gone.
			mVisible = false;
			mHandler.removeCallbacks(mDrawPattern);

		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// The launcher offset is used only in the old mode; every call still forces a redraw,
			// which also reschedules the loop.
			if (usaOldOffset)
				MiXOffset = xOffset;

			drawFrame();

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			int ancho4 = AnchoDevice;
			int alto4 = AltoDevice;

			if (event.getAction() == MotionEvent.ACTION_DOWN) {


				// Taps in the outer quarters move the counters; example: with width 1080, x > 810
				// raises xTest and x < 270 lowers it.
				if (x > ((ancho4 * 3) / 4))
					xTest++;
				if (x < ((ancho4 * 1) / 4))
					xTest--;
				if (y > ((alto4 * 3) / 4))
					yTest++;
				if (y < ((alto4 * 1) / 4))
					yTest--;

				activarMusica = 0;

				lastX = x;
				lastY = y;

				if (mVisible && fairies2) {
					int chispaid = 0;
					int chispaideal = 5;
					if (myFairies.graficoParticula == 0)
						chispaideal = 8;
					while (chispaid < chispaideal) {
						myFairies.creaParticula((int) x, (int) y);
						chispaid++;
					}
				}
				// a tap on the candle turns the flame on or off
				double ancho = 80 * scaleGlobal;
				double alto = 160 * scaleGlobal;
				int anchoOff = (int) ancho;
				int altoOff = (int) alto;
				if ((x > xCandleGlobal - anchoOff && x < xCandleGlobal + anchoOff)
						&& (y > yCandleGlobal - altoOff && y < yCandleGlobal)) {
					candleOnOff = !candleOnOff;
				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				// in the preview dragging moves the photo, otherwise it scrolls
				boolean desplazaFondo = true;
				if (isPreview()) {
					desplazaFondo = false;
					// The photo moves a quarter of the finger distance and stays clamped to ±300
					// px.
					ajusteX = ajusteX + ((x - lastX) * 0.25f);
					ajusteY = ajusteY + ((y - lastY) * 0.25f);
					if (ajusteX > 300.0f)
						ajusteX = 300.0f;
					if (ajusteX < -300.0f)
						ajusteX = -300.0f;
					if (ajusteY > 300.0f)
						ajusteY = 300.0f;
					if (ajusteY < -300.0f)
						ajusteY = -300.0f;
					ajusteGuardar = true;
				}

				if (desplazaFondo && (!usaOldOffset)) {
					// Example: with width 1080, dragging 540 px to the right lowers MiXOffset by
					// 0.1; the result is clamped to 0..1.
					MiXOffset = MiXOffset - (((x - lastX) / AnchoDevice) * 0.2f);
					if (MiXOffset < 0)
						MiXOffset = 0;
					if (MiXOffset > 1.0f)
						MiXOffset = 1.0f;
				}

				if (mVisible && fairies2) {
					int chispaid = 0;
					int chispaideal = 1;
					if (myFairies.graficoParticula == 0)
						chispaideal = 2;
					while (chispaid < chispaideal) {
						myFairies.creaParticula((int) x, (int) y);
						chispaid++;
					}
				}

				// Adds the Manhattan distance of each move.
				activarMusica = activarMusica
						+ (int) (Math.abs(x - lastX) + Math
								.abs(y - lastY));
				lastX = x;
				lastY = y;
			}

			// Every event, including moves already used above, reaches the scale detector, so a
			// two-finger gesture can drag and zoom at once.
			mScaleDetector.onTouchEvent(event);
			super.onTouchEvent(event);
		}

		/**
		 * On API 26 and above frames use a hardware canvas, and below that a software one. A null
		 * canvas, as when the surface is not ready, skips painting but still reposts. Removing
		 * callbacks before posting keeps at most one pending frame even when several callbacks
		 * call this; the 20 ms delay caps the rate near 50 frames per second.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			if (android.os.Build.VERSION.SDK_INT >= 26) {
				engineCanvas = null;
				try {
					engineCanvas = holder.lockHardwareCanvas();
					if (engineCanvas != null)
						pintarWallpaper(engineCanvas);

				} finally {
					try {
						if (engineCanvas != null)
							holder.unlockCanvasAndPost(engineCanvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				mHandler.removeCallbacks(mDrawPattern);
				if (mVisible) {
					mHandler.postDelayed(mDrawPattern, 20);
				}

			} else {
				engineCanvas = null;
				try {
					engineCanvas = holder.lockCanvas();
					if (engineCanvas != null)
						pintarWallpaper(engineCanvas);

				} finally {
					try {
						if (engineCanvas != null)
							holder.unlockCanvasAndPost(engineCanvas);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				mHandler.removeCallbacks(mDrawPattern);
				if (mVisible) {
					mHandler.postDelayed(mDrawPattern, 20);
				}

			}

		}

		/**
		 * Computed as hour·1000 + minute·17 + second/3; example: 14:30:45 gives 14000 + 510 + 15 =
		 * 14525.
		 */
		int horaDelDia1000 = 0;

		void pintarWallpaper(Canvas c) {


			lastTiempo = nowTiempo;
			nowTiempo = System.currentTimeMillis();
			contadorCiclos = contadorCiclos + 1;


			Date ahora = new Date();
			horaDelDia1000 = ahora.getHours() * 1000;
			horaDelDia1000 += ahora.getMinutes() * 17;
			horaDelDia1000 += ahora.getSeconds() / 3;

			// save/restore keep canvas transforms made while painting the background and particles
			// from carrying into the next frame.
			c.save();
			pintarFondo1(c);


			// Calls mueveParticulas and then pintaParticulas with the frame counter, after the
			// background so the particles land on top.
			myFairies.mueveParticulas(contadorCiclos);
			myFairies.pintaParticulas(c, contadorCiclos);
			c.restore();


		};

		/**
		 * Decodes in two passes: a bounds-only pass picks inSampleSize from the pixel count, then
		 * the full decode runs, and the result is rotated for EXIF orientations 3, 6 and 8 (180,
		 * 90 and 270 degrees). Any exception is swallowed, but ultimoPathCargado is still updated,
		 * so the per-frame path check does not retry every frame; once the bitmap has decoded, a
		 * failure in the EXIF step leaves the unrotated bitmap in slot 0.
		 */
		void cargaFoto1() {


			try {
				removeSprite(Grafico_foto);

				BitmapFactory.Options opciones = new BitmapFactory.Options();
				opciones.inSampleSize = 1;
				opciones.inTargetDensity = EngineInDensity;
				opciones.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(LiveWallpaperSettings.filePathSeleccionFoto1,opciones);
				// downsample large photos according to their pixel count
				long px = opciones.outHeight * opciones.outWidth;
				if (px > (1600 * 1600))
					opciones.inSampleSize = 2;
				if (px > (3200 * 3200))
					opciones.inSampleSize = 4;
				if (px > 25600000)
					opciones.inSampleSize = 6;
				if (px > (6400 * 6400))
					opciones.inSampleSize = 8;

				opciones.inJustDecodeBounds = false;

				Sprites[Grafico_foto] = BitmapFactory.decodeFile(LiveWallpaperSettings.filePathSeleccionFoto1,opciones);

				Bitmap mBitmap = Sprites[Grafico_foto];
				ExifInterface exif = new ExifInterface(
						LiveWallpaperSettings.filePathSeleccionFoto1);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				Log.w("ExifInteface .........", "rotation =" + orientation);
				Log.e("orientation", "" + orientation);
				Matrix matrix = new Matrix();
				if (orientation == 3) {
					matrix.postRotate(180);
					Log.w("in orientation", "" + orientation);
					mBitmap = Bitmap.createBitmap(Sprites[Grafico_foto], 0, 0,
							Sprites[Grafico_foto].getWidth(), Sprites[Grafico_foto].getHeight(),
							matrix, true);

				} else if (orientation == 6) {
					matrix.postRotate(90);

					Log.e("in orientation", "" + orientation);
					mBitmap = Bitmap.createBitmap(Sprites[Grafico_foto], 0, 0,
							Sprites[Grafico_foto].getWidth(), Sprites[Grafico_foto].getHeight(),
							matrix, true);

				} else if (orientation == 8) {
					matrix.postRotate(270);

					Log.e("in orientation", "" + orientation);
					mBitmap = Bitmap.createBitmap(Sprites[Grafico_foto], 0, 0,
							Sprites[Grafico_foto].getWidth(), Sprites[Grafico_foto].getHeight(),
							matrix, true);

				}
				Sprites[Grafico_foto] = mBitmap;

				Log.w("", "Imagen cargada: " + opciones.outWidth + " "
						+ opciones.outHeight);

			} catch (Exception e) {

			}

			ultimoPathCargado = LiveWallpaperSettings.filePathSeleccionFoto1;

		}

		/**
		 * Fits the background to the screen height and scrolls it sideways. Example: AltoDevice
		 * 2000 and a 1500×1000 background give a factor of 2.0 and a scaled width of 3000, which
		 * exceeds a 1080 px width by 1920. MiXOffsetAux eases 10% toward MiXOffset each frame, and
		 * offpiel = -1920·(aux - 0.5), so aux 0 shifts the image +960 px, 0.5 centres it and 1
		 * shifts it -960 px.
		 */
		void pintarFondo1(Canvas c) {


			if (ultimoPathCargado.compareTo(LiveWallpaperSettings.filePathSeleccionFoto1) != 0) {
				cargaFoto1();
			}
			// retry loading the photo now and then while it is missing
			if (((contadorCiclos % 100) == 0)
					&& (LiveWallpaperSettings.filePathSeleccionFoto1.length() > 5)
					&& (Sprites[Grafico_foto] == null)) {
				cargaFoto1();
			}

			int offpiel = 0;

			int anchoPiel = 1000;
			int altoPiel = 1000;
			try {
				anchoPiel = Sprites[Grafico_fondo].getWidth();
				altoPiel = Sprites[Grafico_fondo].getHeight();
			} catch (Exception e) {
				c.drawColor(0xff000088);
			}
			// the background is scaled to the screen height and scrolls horizontally
			double factorAumentoVert = (double) AltoDevice / altoPiel;

			double factorAumentoHoriz = factorAumentoVert;
			factorAumentoHoriz = anchoPiel * factorAumentoHoriz;
			factorAumentoHoriz = factorAumentoHoriz - AnchoDevice;
			MiXOffsetAux = MiXOffsetAux * 0.9f;
			MiXOffsetAux = MiXOffsetAux + (MiXOffset * 0.1f);

			float offsetFondo = MiXOffsetAux;
			if (tipoBackgroundInt2 == 1) {
				// For background 1 a copy of the eased offset is capped at 0.6 and scaled by
				// 1.666, so 0.6 maps to about 1.0.
				if (offsetFondo > 0.6f)
					offsetFondo = 0.6f;
				offsetFondo = offsetFondo * 1.666f;
			}

			// A background that overhangs the screen by 10 px or less stays centred.
			if (factorAumentoHoriz > 10) {
				offpiel = -(int) (factorAumentoHoriz * (offsetFondo - 0.5f));
			}
			xxGlobal = AnchoDevice / 2 + offpiel;
			scaleGlobal = factorAumentoVert;

			// Half the scaled background width minus 2 px; the cover rectangles start at centre ±
			// this, so they overlap the background edges by 2 px. Example: a scaled width of 3000
			// gives 1498.
			int mitadAnchoFondo = ((int) (anchoPiel * (factorAumentoVert))) / 2
					- 2;


			if (tipoBackgroundInt2 == 1)
				MiColor.setColor(0xff27313c);
			else if (tipoBackgroundInt2 == 2)
				MiColor.setColor(0xff450003);
			else if (tipoBackgroundInt2 == 3)
				MiColor.setColor(0xff000000);
			else if (tipoBackgroundInt2 == 4)
				MiColor.setColor(0xff000000);
			else if (tipoBackgroundInt2 == 5)
				MiColor.setColor(0xff451c10);
			else if (tipoBackgroundInt2 == 6)
				MiColor.setColor(0xfff5957d);

			{

				// The solid fill goes under everything, and the same colour is reused below for
				// the cover rectangles.
				c.drawColor(MiColor.getColor());
			}

			// the user's photo is drawn behind the frame of each background
			if (tipoBackgroundInt2 == 1) {
				try {
					int salto = xxGlobal + (int) (scaleGlobal * 323);
					int salto2 = (int) (scaleGlobal * 464);
					salto2 = AltoDevice - salto2;
					int matx = Sprites[Grafico_foto].getWidth();
					int maty = (Sprites[Grafico_foto].getHeight() * 70) / 100;
					int tamTextura = matx;
					if (tamTextura >= maty)
						tamTextura = maty;
					draw3DSpriteTr(Grafico_foto, (int) (salto + ajusteX),
							(int) (salto2 + ajusteY), 0, 10f, 5F,
							(((float) scaleGlobal) * 232 * ajusteZoom)
									/ tamTextura, (((float) scaleGlobal)
									* 232 * ajusteZoom)
									/ tamTextura, 0.5f, 0.5f);
				} catch (Exception e) {
				}
			}

			if (tipoBackgroundInt2 == 2) {
				try {
					int salto = xxGlobal + (int) (scaleGlobal * 10);
					int salto2 = (int) (scaleGlobal * 480);
					salto2 = AltoDevice - salto2;
					int matx = Sprites[Grafico_foto].getWidth();
					int maty = Sprites[Grafico_foto].getHeight();
					int tamTextura = ((matx * 90) / 100);
					if (tamTextura >= maty)
						tamTextura = maty;
					draw3DSpriteTr(Grafico_foto, (int) (salto + ajusteX),
							(int) (salto2 + ajusteY), 0, 0F, 0F,
							(((float) scaleGlobal) * 470 * ajusteZoom / tamTextura),
							(((float) scaleGlobal) * 470 * ajusteZoom / tamTextura),
							0.5f, 0.5f);
				} catch (Exception e) {
				}
			}

			// Example: a 1000×800 photo gives tamTextura = min(600, 800) = 600; at scale 2 and
			// zoom 1 the factor is 2·350/600 ≈ 1.167, so 600 photo pixels span 700 screen pixels.
			if (tipoBackgroundInt2 == 3) {
				try {
					int salto = xxGlobal + (int) (scaleGlobal * 0);
					int salto2 = (int) (scaleGlobal * 370);
					salto2 = AltoDevice - salto2;
					int matx = Sprites[Grafico_foto].getWidth();
					int maty = Sprites[Grafico_foto].getHeight();
					int tamTextura = ((matx * 60) / 100);
					if (tamTextura >= maty)
						tamTextura = maty;
					draw3DSpriteTr(Grafico_foto, (int) (salto + ajusteX),
							(int) (salto2 + ajusteY), 0, 0f, 4F,
							(((float) scaleGlobal) * 350 * ajusteZoom)
									/ tamTextura, (((float) scaleGlobal)
									* 350 * ajusteZoom)
									/ tamTextura, 0.5f, 0.5f);
				} catch (Exception e) {
				}
			}
			if (tipoBackgroundInt2 == 4) {
				try {
					int salto = xxGlobal + (int) (scaleGlobal * (-84));
					int salto2 = (int) (scaleGlobal * 375);
					salto2 = AltoDevice - salto2;
					int matx = Sprites[Grafico_foto].getWidth();
					int maty = Sprites[Grafico_foto].getHeight();
					int tamTextura = ((matx * 99) / 100);
					if (tamTextura >= maty)
						tamTextura = maty;
					draw3DSpriteTr(Grafico_foto, (int) (salto + ajusteX),
							(int) (salto2 + ajusteY), 0, 0f, 10F,
							(((float) scaleGlobal) * 310 * ajusteZoom)
									/ tamTextura, (((float) scaleGlobal)
									* 310 * ajusteZoom)
									/ tamTextura, 0.5f, 0.5f);
				} catch (Exception e) {
				}
			}
			if (tipoBackgroundInt2 == 5) {
				try {
					int salto = xxGlobal + (int) (scaleGlobal * 79);
					int salto2 = (int) (scaleGlobal * 215);
					salto2 = AltoDevice - salto2;

					int matx = Sprites[Grafico_foto].getWidth();
					int maty = Sprites[Grafico_foto].getHeight();
					int tamTextura = ((matx * 75) / 100);
					if (tamTextura >= maty)
						tamTextura = maty;

					draw3DSpriteTr(Grafico_foto, (int) (salto + ajusteX),
							(int) (salto2 + ajusteY), 0, 0f, -8F,
							(((float) scaleGlobal) * 176 * ajusteZoom)
									/ tamTextura, (((float) scaleGlobal)
									* 176 * ajusteZoom)
									/ tamTextura, 0.5f, 0.5f);
				} catch (Exception e) {
				}
			}
			if (tipoBackgroundInt2 == 6) {
				try {
					int salto = xxGlobal + (int) (scaleGlobal * 0);
					int salto2 = (int) (scaleGlobal * 375);
					salto2 = AltoDevice - salto2;
					int matx = Sprites[Grafico_foto].getWidth();
					int maty = Sprites[Grafico_foto].getHeight();
					int tamTextura = ((matx * 99) / 100);
					if (tamTextura >= maty)
						tamTextura = maty;
					draw3DSpriteTr(Grafico_foto, (int) (salto + ajusteX),
							(int) (salto2 + ajusteY), 0, 0f, 0F,
							(((float) scaleGlobal) * 420 * ajusteZoom)
									/ tamTextura, (((float) scaleGlobal)
									* 420 * ajusteZoom)
									/ tamTextura, 0.5f, 0.5f);
				} catch (Exception e) {
				}
			}

			// cover the areas left and right of and below the background
			{
				// Paints the fill colour left and right of the scaled background and for 1000 px
				// below the bottom edge, masking any photo that extends outside the background.
				int absol = 3000;
				c.drawRect(-absol, 0,
						((AnchoDevice / 2 + offpiel) - mitadAnchoFondo),
						AltoDevice, MiColor);
				c.drawRect(
						((AnchoDevice / 2 + offpiel) + mitadAnchoFondo),
						0, absol, AltoDevice, MiColor);
				c.drawRect(-absol, AltoDevice, absol,
						AltoDevice + 1000, MiColor);
			}

			try {
				// The background is anchored at its bottom centre (0.5, 1.0) on the bottom edge,
				// at the scrolled centre.
				draw3DSpriteTr(Grafico_fondo, AnchoDevice / 2 + offpiel,
						AltoDevice, 0, 0f, 0, (float) factorAumentoVert,
						(float) factorAumentoVert, 0.5F, 1.0f);

			} catch (Exception e) {
				c.drawColor(0xff000022);
			}
			if (candleSize2 > 0.1f) {
				int xcal = 0;
				int ycal = 0;
				if (tipoBackgroundInt2 == 1) {
					int salto = xxGlobal + (int) (scaleGlobal * 374);
					int salto2 = (int) (scaleGlobal * 275);
					salto2 = AltoDevice - salto2;
					ycal = salto2;
					xcal = salto;

				} else if (tipoBackgroundInt2 == 2) {
					xcal = xxGlobal + (int) (0 * scaleGlobal);
					ycal = AltoDevice - (int) (100 * scaleGlobal);
				} else if (tipoBackgroundInt2 == 3) {
					xcal = xxGlobal + (int) (0 * scaleGlobal);
					ycal = AltoDevice - (int) (80 * scaleGlobal);
				} else if (tipoBackgroundInt2 == 4) {
					xcal = xxGlobal + (int) (0 * scaleGlobal);
					ycal = AltoDevice - (int) (60 * scaleGlobal);
				} else if (tipoBackgroundInt2 == 5) {
					xcal = xxGlobal + (int) (0 * scaleGlobal);
					ycal = AltoDevice - (int) (60 * scaleGlobal);
				} else if (tipoBackgroundInt2 == 6) {

					xcal = xxGlobal + (int) (0 * scaleGlobal);
					ycal = AltoDevice - (int) (60 * scaleGlobal);
				}

				// flame flicker: overlapping sine waves for size and tilt
				double fase = contadorCiclos % 100000;
				float tCandle1 = (float) Math.sin(0.17 * fase);
				tCandle1 = 1f + (tCandle1 * 0.07f);
				float tCandle2 = (float) Math.sin(0.13 * fase);
				tCandle1 = tCandle1 + (tCandle2 * 0.06f);
				float tCandle3 = (float) Math.sin(0.11 * fase);
				float tCandle4 = 1f + (tCandle3 * 0.08f);
				float tCandle5 = (float) (Math.sin(0.05 * fase) * 2);
				float tCandle6 = tCandle5 + (float) (Math.sin(0.07 * fase) * 1.5);
				// Saved for the tap hit test in onTouchEvent.
				xCandleGlobal = xcal;
				yCandleGlobal = ycal;

				setAlpha(255);
				draw3DSpriteTr(Grafico_vela, xcal, ycal, 0, 0, 0F,
						((float) scaleGlobal), ((float) scaleGlobal),
						0.49F, 0.40F);
				// The flame is drawn at alpha 218 over the opaque candle; alpha is reset to 255
				// afterwards so the next frame's photo and background draw opaque.
				setAlpha(218);
				if (candleOnOff) {
					draw3DSpriteTr(Grafico_llama, xcal, ycal, 0, 0, 0F + tCandle6,
							((float) scaleGlobal) * candleSize2 * tCandle1,
							((float) scaleGlobal) * candleSize2 * tCandle4,
							0.5F, 1.0F);
				}
				setAlpha(255);
			}
			if (miTexto1.length() > 0) {
				MiColor.setColor(color);
				// Text shrinks as it gets longer; example: AltoDevice 2000 and 5 chars give
				// 10000/3 = 3333, then 3333/12 = 277 px in integer arithmetic. The fill colour
				// overwritten here is set again at the start of the next frame.
				MiColor.setTextSize(AltoDevice * 5 / 3	/ (miTexto1.length() + 7));
				MiColor.setTextAlign(Paint.Align.CENTER);
				if (tipoBackgroundInt2 == 2) {
					c.drawText(miTexto1, AnchoDevice / 2, (AltoDevice * 10) / 80, MiColor);
				} else if (tipoBackgroundInt2 == 3) {
					c.drawText(miTexto1, AnchoDevice / 2, (AltoDevice * 10) / 44, MiColor);
				} else if (tipoBackgroundInt2 == 4) {
					c.drawText(miTexto1, AnchoDevice / 2, (AltoDevice * 10) / 90, MiColor);
				} else if (tipoBackgroundInt2 == 5) {
					c.drawText(miTexto1, AnchoDevice / 2, (AltoDevice * 12) / 90, MiColor);
				} else if (tipoBackgroundInt2 == 6) {
					c.drawText(miTexto1, AnchoDevice / 2, (AltoDevice * 12) / 90, MiColor);
				} else {
					c.drawText(miTexto1, AnchoDevice / 2, AltoDevice / 7, MiColor);
				}
			}

		}

		/**
		 * Reads the display size and stretches the height by 100/90; example: 1800 real pixels
		 * become 2000, so content anchored at AltoDevice sits 200 px below the real bottom edge.
		 * Min and max come from the stretched values, and all four sizes are passed to
		 * myFairies.
		 */
		void initFrameParams() {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);

			AnchoDevice = dm.widthPixels;
			AltoDevice = dm.heightPixels;

			AltoDevice = AltoDevice * 100 / 90;


			if (AnchoDevice >= AltoDevice) {
				MinDevice = AltoDevice;
				MaxDevice = AnchoDevice;
			} else {
				MinDevice = AnchoDevice;
				MaxDevice = AltoDevice;
			}

			int rotation = display.getOrientation();
			if (rotation == Surface.ROTATION_0	|| rotation == Surface.ROTATION_180) {
				mHorizontal = false;
			} else {
				mHorizontal = true;
			}
			myFairies.setCoordenadas(AnchoDevice, AltoDevice, MinDevice,	MaxDevice);

		}


		/**
		 * Recycles any bitmap in the slot, then allocates a blank ARGB_8888 bitmap there; an
		 * exception such as a bad index returns false.
		 */
		public boolean createSprite(int i, int ancho, int alto) {
			try {
				removeSprite(i);
				Sprites[i] = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Fills consecutive slots starting at i and stops at the first failure, leaving the slots
		 * already created in place.
		 */
		public boolean createSprites(int i, int items, int w, int h) {
			for (int it = 0; it < items; it++) {
				if (!createSprite(i + it, w, h))
					return false;
			}
			return true;
		}

		/**
		 * Recycles the slot's bitmap but keeps the reference, so the slot must be reassigned
		 * before it is drawn again. An empty slot throws a NullPointerException, which is caught
		 * and reported as false; the loaders ignore that result.
		 */
		public boolean removeSprite(int i) {
			try {
				if (!Sprites[i].isRecycled())
					Sprites[i].recycle();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public int getSpriteWidth(int i) {
			return Sprites[i].getWidth();
		}

		public int getSpriteHeight(int i) {
			return Sprites[i].getHeight();
		}

		/**
		 * Recycles the slot, then decodes the resource at the fixed target density; any exception
		 * returns false.
		 */
		public boolean loadSprite(int i, int resid) {
			try {
				removeSprite(i);
				BitmapFactory.Options opciones = new BitmapFactory.Options();
				opciones.inTargetDensity = EngineInDensity;
				Sprites[i] = BitmapFactory.decodeResource(getResources(), resid,opciones);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Same as loadSprite but subsampled; for example, an inSampleSize of 2 halves each
		 * dimension.
		 */
		public boolean loadScaledSprite(int i, int resid, int inSampleSize) {
			try {
				removeSprite(i);
				BitmapFactory.Options opciones = new BitmapFactory.Options();
				opciones.inSampleSize = inSampleSize;
				opciones.inTargetDensity = EngineInDensity;
				Sprites[i] = BitmapFactory.decodeResource(getResources(), resid, opciones);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Draws through engineCanvas, so it works only during a frame.
		 */
		public void drawSprite(int i, int posx, int posy) {
			engineCanvas.drawBitmap(Sprites[i], posx, posy, FiltroSprite);
		}

		public void drawSprite(int i, int posx, int posy, int mode) {
			// Moves the point from the chosen anchor to the top-left corner; example: a 100×40
			// sprite with POS_CENTER at (500, 300) is drawn from (450, 280). POS_UP_LEFT matches
			// no case and leaves the point unchanged.
			switch (mode) {
			case POS_UP_RIGHT:
				posx = posx - Sprites[i].getWidth();
				break;
			case POS_DOWN_LEFT:
				posy = posy - Sprites[i].getHeight();
				break;
			case POS_DOWN_RIGHT:
				posx = posx - Sprites[i].getWidth();
				posy = posy - Sprites[i].getHeight();
				break;
			case POS_CENTER:
				posx = posx - (Sprites[i].getWidth() / 2);
				posy = posy - (Sprites[i].getHeight() / 2);
				break;
			case POS_UP_CENTER:
				posx = posx - (Sprites[i].getWidth() / 2);
				break;
			case POS_DOWN_CENTER:
				posx = posx - (Sprites[i].getWidth() / 2);
				posy = posy - (Sprites[i].getHeight());
			}
			drawSprite(i, posx, posy);
		}

		/**
		 * Builds one matrix per draw. Camera rotations in degrees give a perspective matrix,
		 * preTranslate puts the pivot (punto_x, punto_y as fractions of the size) at the origin
		 * before rotating, and the result is then scaled and moved so the pivot lands on (posx,
		 * posy). Example: a 200×100 bitmap with pivot (0.5, 1.0) and scale 2 at (540, 2000) is
		 * drawn 400×200 with its bottom centre at that point. Camera save and restore stop the
		 * rotations from piling up across calls.
		 */
		public void draw3DSpriteTr(int i, int posx, int posy, float rotX,
				float rotY, float rotZ, float scalex, float scaley,
				float punto_x, float punto_y) {


			int tx = Sprites[i].getWidth();
			int ty = Sprites[i].getHeight();

			mCamera.save();
			mCamera.rotateX(rotX);
			mCamera.rotateY(rotY);
			mCamera.rotateZ(rotZ);
			mCamera.getMatrix(mMatrix);
			mCamera.restore();

			mMatrix.preTranslate(-(int) (tx * (punto_x)), -(int) (ty * punto_y));
			mMatrix.postScale(scalex, scaley);
			mMatrix.postTranslate(posx, posy);
			engineCanvas.drawBitmap(Sprites[i], mMatrix, FiltroSprite);


		}

		/**
		 * Same placement as draw3DSpriteTr but without rotation; it takes the camera's current
		 * matrix, which draw3DSpriteTr always leaves restored.
		 */
		public void draw3DSpriteFast(int i, int posx, int posy, float scalex,
				float scaley, float punto_x, float punto_y) {
			int tx = Sprites[i].getWidth();
			int ty = Sprites[i].getHeight();
			mCamera.getMatrix(mMatrix);
			mMatrix.preTranslate(-(int) (tx * (punto_x)), -(int) (ty * punto_y));
			mMatrix.postScale(scalex, scaley);
			mMatrix.postTranslate(posx, posy);
			engineCanvas.drawBitmap(Sprites[i], mMatrix, FiltroSprite);
		}


		public void setColor(int a, int r, int g, int b) {
			MiColor.setARGB(a, r, g, b);
		}

		/**
		 * Unpacks a packed ARGB int; example: 0xFF336699 gives a=255, r=51, g=102, b=153.
		 */
		public void setColor(int a) {
			MiColor.setARGB((a >> 24) & 255, (a >> 16) & 255, (a >> 8) & 255,
					(a) & 255);
		}

		public void setColorFilterMulAdd(int mr, int mg, int mb, int ar, int ag,
				int ab) {
			// Packs 0..255 channel values into 0xRRGGBB; example: 255, 128, 0 gives 0xFF8000.
			// Values above 255 spill into the next channel.
			LightingColorFilter objFiltro = new LightingColorFilter((mr << 16)
					+ (mg << 8) + (mb), (ar << 16) + (ag << 8) + (ab));
			FiltroSprite.setColorFilter(objFiltro);
		}

		public void setColorFilterMulAdd(int mul, int add) {
			LightingColorFilter objFiltro = new LightingColorFilter(mul, add);
			FiltroSprite.setColorFilter(objFiltro);
		}

		public void setColorFilterMul(int mul) {
			LightingColorFilter objFiltro = new LightingColorFilter(mul, 0);
			FiltroSprite.setColorFilter(objFiltro);
		}

		/**
		 * Applies to every later bitmap draw through FiltroSprite, not to text or fills.
		 */
		public void setAlpha(int alpha) {
			FiltroSprite.setAlpha(alpha);
		}

		public void resetColorFilterMulAdd() {
			FiltroSprite.setColorFilter(null);
		}

		/**
		 * Affects only MiColor's fills and text; sprites keep FiltroSprite's setting.
		 */
		public void setAntialias(boolean onoff) {
			MiColor.setAntiAlias(onoff);
		}


		/**
		 * Only stores the id; an index outside 0 to 4 throws, and the exception is caught and
		 * reported as false.
		 */
		public boolean loadMusic(int i, int resid) {
			try {
				Music[i] = resid;
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public void playMusic(int i, boolean loop, int volume) {
			// A new MediaPlayer is created on every call; a track already playing is stopped
			// first.
			if (musicplaying) { mPlayer.stop();	}

			mPlayer = MediaPlayer.create(LiveWallpaper.this.getBaseContext(), Music[i]);
			mPlayer.setVolume(volume, volume);
			mPlayer.setLooping(loop);
			mPlayer.start();
			musicplaying = true;
		}

		public void stopMusic() {
			if (musicplaying)
				mPlayer.stop();
			musicplaying = false;
		}

	}
}
