// Stand-in for Google's AdMob SDK (not served): the app's hook for ad events.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
