/*
 * Stand-in for the ad service's full-screen ad: no network, it shows nothing. An ad counts as
 * loaded once one was asked for, and showing it uses it up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private boolean loaded = false;
	private int shown = 0;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) shown++;
		loaded = false;
	}
}
