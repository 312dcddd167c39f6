// Stand-in for the StartApp SDK (not served).
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	public static void init(Context context, String developerId, String appId, boolean returnAds) {
		Log.i("StartApp", "init " + appId);
	}
}
