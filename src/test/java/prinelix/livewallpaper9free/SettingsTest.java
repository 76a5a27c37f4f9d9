/*
 * Drives LiveWallpaperSettings as a user would under Robolectric and checks what reaches the
 * shared preferences, the stored photo path, the started intents, the ads and a live engine. Most
 * tests start with open(), one full opening of the screen; the photo tests go through pick(),
 * which discards the permission request to reach the picker's, and Media, which answers the lookup
 * of the picked Uri. Host's @Before resets the statics that the screen and the engine share, so
 * each test begins with no path, no picking state and no interstitial.
 */
package prinelix.livewallpaper9free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;

public class SettingsTest extends Host {
	/**
	 * The nine preference keys the screen must hold, one list row each, so the adapter's count has
	 * to equal their number.
	 */
	static final String[] KEYS = {"livewallpaper_boton_foto", "livewallpaper_background2", "livewallpaper_candle",
			"livewallpaper_shape", "livewallpaper_color", "livewallpaper_font", "livewallpaper_fairies1",
			"livewallpaper_fairies2", "livewallpaper_texto1"};

	/** MediaStore's part: the picked image's DATA column. */
	public static class Media extends ContentProvider {
		/**
		 * Returned as DATA by every query; setting it to null makes the lookup of a picked Uri
		 * find no file.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the Uri, projection, selection and order and always answers a single row, so any
		 * picked content Uri resolves to path.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * setupActivity runs create, start and resume and makes the window visible, so each call
	 * counts as one opening of the screen.
	 */
	static LiveWallpaperSettings open() {
		return Robolectric.setupActivity(LiveWallpaperSettings.class);
	}

	/** Clicks the photo preference and gives back the picker's request, after the permission's. */
	static ShadowActivity.IntentForResult pick(LiveWallpaperSettings a) {
		// Position 0 is the photo preference, the first of KEYS. The first activity started for a
		// result is the permission request and is dropped, so the one returned is the picker's.
		a.getPreferenceScreen().onItemClick(null, null, 0, 0);
		shadowOf(a).getNextStartedActivityForResult();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void opensWithItsPreferencesButtonsAndBanner() {
		LiveWallpaperSettings a = open();
		for (String key : KEYS) {
			assertNotNull(key, a.findPreference(key));
		}
		assertEquals(KEYS.length, a.getListView().getAdapter().getCount());
		((CheckBoxPreference) a.findPreference("livewallpaper_fairies2")).setChecked(true);
		// Checking the box must write through to the shared preferences at once.
		assertTrue(prefs().getBoolean("livewallpaper_fairies2", false));
		for (int id : new int[] {R.id.botondemo2, R.id.boton_compartir, R.id.boton_puntuar}) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		// The banner must be the first child of para_banner.
		assertSame(a.adView, ((ViewGroup) a.findViewById(R.id.para_banner)).getChildAt(0));
	}

	@Test
	public void aPickedPhotoIsSavedAndShownByTheWallpaper() throws Exception {
		// The engine is built before the pick, so the new photo has to reach it without recreating
		// it.
		LiveWallpaper.TestPatternEngine e = engine(false);
		LiveWallpaperSettings a = open();
		ShadowActivity.IntentForResult request = pick(a);
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		// Picking asks for READ_EXTERNAL_STORAGE, and the state is already waiting before any
		// result arrives.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_ESPERANDO, LiveWallpaperSettings.estadoSeleccionFoto);
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		// Registering Media under MediaStore's authority sends the screen's lookup of the returned
		// Uri to Media.query.
		Robolectric.buildContentProvider(Media.class).create(media);
		// jpeg fills the image with red, which is why the engine's pixel at (360, 896) must come
		// out red after one frame.
		Media.path = WallpaperTest.jpeg("picked.jpg", 120, 80, ExifInterface.ORIENTATION_NORMAL);
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_EXITO, LiveWallpaperSettings.estadoSeleccionFoto);
		// The buffer is 300 chars, the longest path read back whole; n trims it to the chars
		// actually written.
		char[] stored = new char[300];
		int n = new InputStreamReader(a.openFileInput("pathcf1")).read(stored);
		assertEquals(Media.path, new String(stored, 0, n));
		assertEquals(Media.path, LiveWallpaperSettings.filePathSeleccionFoto1);
		assertColor(0xFFFF0000, paint(e, 1).getPixel(360, 896));

		LiveWallpaperSettings again = open();
		// A cancelled pick marks failure.
		shadowOf(again).receiveResult(pick(again).intent, Activity.RESULT_CANCELED, null);
		assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_FALLO, LiveWallpaperSettings.estadoSeleccionFoto);
		String picked = Media.path;
		// With DATA null the result yields no path: the state is failure and the earlier pick is
		// kept rather than cleared.
		Media.path = null;
		// Called directly with request code 1, without a new pick.
		again.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		assertEquals(LiveWallpaperSettings.ESTADO_SELECCION_FOTO_FALLO, LiveWallpaperSettings.estadoSeleccionFoto);
		assertEquals(picked, LiveWallpaperSettings.filePathSeleccionFoto1);
	}

	@Test
	public void onlyADeniedPermissionShowsAToast() {
		LiveWallpaperSettings a = open();
		String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
		a.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_GRANTED});
		// A granted permission must leave no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		a.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMoreAppsShareAndRateButtonsStartTheirIntents() {
		LiveWallpaperSettings a = open();
		a.findViewById(R.id.botondemo2).performClick();
		assertEquals("market://search?q=pub:Sample Publisher", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.boton_compartir).performClick();
		// The share button starts an intent that wraps the ACTION_SEND under EXTRA_INTENT; its
		// text must carry the package's store id.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("?id=prinelix.livewallpaper9free"));
		a.findViewById(R.id.boton_puntuar).performClick();
		assertEquals("market://details?id=prinelix.livewallpaper9free", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void theInterstitialShowsOnTheNextOpeningAndTheBannerFollowsTheScreen() {
		// The controller is kept so the first screen's lifecycle can be driven later.
		// InterstitialAd.loadAd marks the ad loaded at once, so the first opening leaves one
		// ready.
		ActivityController<LiveWallpaperSettings> first = Robolectric.buildActivity(LiveWallpaperSettings.class).setup();
		assertTrue(Preview.mInterstitialAd.isLoaded());
		open();
		// The second opening shows it exactly once, and show() uses it up.
		assertEquals(1, (int) getField(Preview.mInterstitialAd, "shown"));
		open();
		// The third opening finds none loaded; the fourth has a new one loaded.
		assertFalse(Preview.mInterstitialAd.isLoaded());
		open();
		assertTrue(Preview.mInterstitialAd.isLoaded());
		Object banner = first.get().adView;
		first.pause();
		assertTrue((Boolean) getField(banner, "paused"));
		first.resume();
		assertFalse((Boolean) getField(banner, "paused"));
		// Robolectric needs pause and stop before destroy, and destroy must reach the banner.
		first.pause().stop().destroy();
		assertTrue((Boolean) getField(banner, "destroyed"));
	}

	@Test
	public void aFailedBannerIsAskedForAgainAfterAGrowingPause() throws Exception {
		LiveWallpaperSettings a = open();
		// The listener the screen set on its banner; opening already counted one load in
		// AdView.loadAd.
		AdListener listener = getField(a.adView, "adListener");
		long start = System.currentTimeMillis();
		listener.onAdFailedToLoad(3);
		// The retry comes after a real delay, so the loop sleeps wall-clock time and idles the
		// main looper to run anything posted there; 100 rounds of 50 ms cap the wait near 5 s.
		for (int i = 0; i < 100 && (int) getField(a.adView, "loads") < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, (int) getField(a.adView, "loads"));
		// At least 1000 ms passed before the second load, and the listener's pausa reads 2000
		// afterwards.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(2000, (int) getField(listener, "pausa"));
	}

	@Test
	public void theStoredPathIsReadWholeUpTo300CharsAndNeedsADot() throws Exception {
		LiveWallpaperSettings a = open();
		LiveWallpaper.TestPatternEngine e = engine(false);
		// 12 + 283 + 5 chars, exactly 300, the most that is read back whole.
		String path = "/sdcard/a.b/" + "p".repeat(283) + ".jpeg";
		LiveWallpaperSettings.filePathSeleccionFoto1 = path;
		a.guardarPathFoto();
		assertTrue(a.leerPathFoto());
		assertEquals(path, LiveWallpaperSettings.filePathSeleccionFoto1);
		LiveWallpaperSettings.filePathSeleccionFoto1 = "";
		// Cleared first, so a true result proves the engine read the file itself.
		assertTrue(e.leerPathFoto());
		assertEquals(path, LiveWallpaperSettings.filePathSeleccionFoto1);
		// This path has no dot anywhere, so reading it fails.
		LiveWallpaperSettings.filePathSeleccionFoto1 = "/sdcard/photo";
		a.guardarPathFoto();
		assertFalse(a.leerPathFoto());
		// A failed read still leaves the whole 300-char buffer in the static, the path followed by
		// NUL padding.
		assertEquals(300, LiveWallpaperSettings.filePathSeleccionFoto1.length());
		assertFalse(e.leerPathFoto());
		assertTrue(LiveWallpaperSettings.filePathSeleccionFoto1.startsWith("/sdcard/photo\0"));
		// With no file both readers report false.
		a.deleteFile("pathcf1");
		assertFalse(a.leerPathFoto());
		assertFalse(e.leerPathFoto());
	}
}
