/*
 * Lets the user pick one of four external converter sites for a video and opens it in another app,
 * while running banner and StartApp ads. onCreate reads the Video passed under "video_bean" and
 * starts the ads. The lifecycle methods pass pause, resume and destroy on to whichever ad objects
 * exist. The layout's buttons call onDownloadButtonClick, which builds the site URL from the video
 * id, opens it and closes this screen.
 */
package com.raltetix.yoump34.activities2download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.raltetix.yoump34.AnActivity;
import com.raltetix.yoump34.models.Video;
import com.zaldelor.umg34.R;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class DownloadPage077Activity extends AnActivity {
	
	private SharedPreferences settings = null;
	private AdView adView = null;
	private StartAppAd startAppAd = null;
	private Video videoSelected = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = getSharedPreferences("yoump34-preferences", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader077);
		
		// Both init steps run after setContentView; the intent that starts this screen must carry
		// a Video under "video_bean" for the click handler to build a URL.
		initAds();
		initFormFields();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		if (startAppAd != null) {
			startAppAd.close();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		if (startAppAd != null) {
			startAppAd.onPause();
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		if (adView != null) {
			adView.resume();
		}
		if (startAppAd != null) {
			startAppAd.onResume();
		}
		super.onResume();
	}

	private void initFormFields() {
		videoSelected = (Video) getIntent().getExtras().get("video_bean");
	}
	
	private void initAds() {
		// Java passes the field's current value (null), so initAdmob cannot assign adView here,
		// and the null checks in the lifecycle methods cover that case.
		initAdmob(adView);
		
		// StartApp is set up only on API 9 and later; on older devices startAppAd stays null and
		// the lifecycle null checks skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			startAppAd = new StartAppAd(this);
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);
			// Each received ad is shown at once, and the no-argument loadAd then fetches the next
			// one; a failure is only logged.
			startAppAd.loadAd(new AdEventListener() {
				
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				
				@Override
				public void onFailedToReceiveAd(Ad ad) {
					Log.v("--YouMp34--", "Failed to load startapp ads");
				}
			});
		}
	}
	
	/**
	 * Each button id picks a template whose %s is filled with the video id, so id "abc" with the
	 * first button becomes the first template with "abc" in place of %s.
	 */
	public void onDownloadButtonClick(View v) {
		String url = null;
		
		switch (v.getId()) {
		case R.id.buttonDownloaderSite1:
			url = "http://peggo.co/dvr/%s";
			break;
		case R.id.buttonDownloaderSite2:
			url = "http://www.youtube2mp3.cc/api/#%s|mp3";
			break;
		case R.id.buttonDownloaderSite3:
			url = "http://convert2mp3.net/c-mp3.php?url=http://www.youtube.com/watch?v=%s";
			break;
		case R.id.buttonDownloaderSite4:
			url = "http://youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v=%s";
			break;
		default: break;
		}
		
		// The ACTION_VIEW intent lets another app open the URL, and finish removes this screen so
		// Back does not return to it.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(url, videoSelected.getId()))));
		finish();
	}

}
