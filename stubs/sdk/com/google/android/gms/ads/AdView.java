// Stand-in for Google's AdMob SDK (not served): a banner that is never filled.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		Log.i("AdMob", "AdView.loadAd: no ad filled");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
