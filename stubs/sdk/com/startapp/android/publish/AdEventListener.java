// Stand-in for the StartApp SDK (not served): the app's hook for ad loading.
package com.startapp.android.publish;

public interface AdEventListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
