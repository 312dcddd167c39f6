/*
 * Base Activity for the app's screens: it loads a banner ad and starts a Downloader with a video's
 * fields, and implementing ConstantHolder lets those constants be used without qualifying them.
 */
package com.raltetix.yoump34;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.tasks.Downloader;
import com.raltetix.yoump34.utils.ConstantHolder;
import com.zaldelor.umg34.R;

public class AnActivity extends Activity implements ConstantHolder {

	/**
	 * Loads an ad into the banner, the layout's one when none is given.
	 */
	protected void initAdmob(AdView adView) {
		if (adView == null) {
			adView = (AdView) findViewById(R.id.adView);
		}
		adView.loadAd(new AdRequest.Builder().build());
	}

	protected void startDownloading(Downloader downloader, Video video, String folder) {
		// Downloaders read the parameters in this order: folder, id, title, addition.
		downloader.execute(folder, video.getId(), video.getTitle(), video.getAddition());
	}
}
