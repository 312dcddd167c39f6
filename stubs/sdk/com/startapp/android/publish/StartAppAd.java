// Stand-in for the StartApp SDK (not served): loading an ad always reports, later on the main thread, that none came.
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	public void loadAd() {
		loadAd(null);
	}

	public void loadAd(final AdEventListener listener) {
		Log.i("StartApp", "loadAd: no ad received");
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onFailedToReceiveAd(StartAppAd.this);
				}
			});
		}
	}

	public boolean showAd() {
		return false;
	}

	public void close() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
