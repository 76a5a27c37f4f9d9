package prinelix.livewallpaper9free;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the interstitial shared by every opening of the settings screen, and counts those
 * openings.
 */
public class Preview {
	public static int contadorInterstitial = 0;
	public static InterstitialAd mInterstitialAd = null;
	public static AdRequest.Builder adRequestBuilder;

	/**
	 * Creates the interstitial and asks for the first ad; later openings build their requests
	 * from adRequestBuilder.
	 */
	public static void creaInterstitial(Context context) {
		mInterstitialAd = new InterstitialAd(context);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adRequestBuilder = new AdRequest.Builder();
		mInterstitialAd.loadAd(adRequestBuilder.build());
	}
}
