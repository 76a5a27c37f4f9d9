/* Stand-in for the ad service's AdSize: the one banner size the settings screen asks for. */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize LARGE_BANNER = new AdSize();

	private AdSize() {
	}
}
