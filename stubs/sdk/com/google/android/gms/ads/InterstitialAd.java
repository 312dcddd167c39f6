// Stand-in for Google's AdMob SDK (not served): an interstitial that is never filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId = null;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
		Log.i("AdMob", "InterstitialAd.loadAd " + adUnitId + ": no ad filled");
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
