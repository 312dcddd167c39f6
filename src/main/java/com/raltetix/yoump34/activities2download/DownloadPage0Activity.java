/*
 * Drives a converter web page in a WebView to get an MP3 link for the selected video, then hands
 * that link to Mp3Downloader. After every resource load, onLoadResource injects script that posts
 * the page HTML to processHTML through the "HTMLOUT" bridge. While isYoutubeUrlChanged is false,
 * processHTML calls convert to fill in and submit the page's form. After that, it scans the HTML
 * for the download link. Links are also caught in shouldOverrideUrlLoading. Both paths end in
 * startDownloads, which guards with isDownloadStarted, checks that the link answers HTTP 200, and
 * starts the download or falls back to an external site.
 */
package com.raltetix.yoump34.activities2download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.raltetix.yoump34.AnActivity;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.tasks.Mp3Downloader;
import com.raltetix.yoump34.utils.Utils;
import com.zaldelor.umg34.R;

import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadPage0Activity extends AnActivity {
	
	private SharedPreferences settings = null;
	private AdView adView = null;
	private InterstitialAd interstitial = null;
	private WebView webView = null;
	private ProgressBar progressBarLoading = null;
	private Video videoSelected = null;
	/**
	 * Used as the progress bar's maximum while the page reports 0 to 100, so the bar fills once
	 * loading passes 76 percent, because ProgressBar clamps to its max.
	 */
	private int maxValueInProgress = 76;
	/**
	 * Set once, inside the synchronized startDownloads; the bridge and WebView callbacks read it
	 * to stop scraping once a download has begun.
	 */
	private boolean isDownloadStarted = false;
	/**
	 * Switches processHTML from submitting the form, when false, to searching for the link, when
	 * true.
	 */
	private boolean isYoutubeUrlChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = getSharedPreferences("yoump34-preferences", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader);
		
		// Must come before initWebView, because the page callbacks use videoSelected and
		// progressBarLoading as soon as loading starts.
		initFormFields();
		initWebView("http://www.youtube-mp3.org");
		initAdmob(adView);
		
		interstitial = new InterstitialAd(DownloadPage0Activity.this);
		interstitial.setAdUnitId(getResources().getString(R.string.admob_unit_id_full_screen));
	    AdRequest adRequestInterstitial = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequestInterstitial);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {		
		if (adView != null) {
			adView.destroy();
		}
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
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
		super.onResume();
	}
	
	private void initFormFields() {
		videoSelected = (Video) getIntent().getExtras().get("video_bean");
		
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);
		progressBarLoading.setHorizontalScrollBarEnabled(true);
		progressBarLoading.setMax(maxValueInProgress);
		progressBarLoading.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String url) {
		webView = (WebView) findViewById(R.id.webView);
		
		webView.setWebViewClient(new ViewClientImpl());
		webView.setWebChromeClient(new WebChromeClientImpl());
		// Script is required because the bridge calls, form filling and submit are all javascript:
		// URLs run in the page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36");
		
		// The name "HTMLOUT" must match window.HTMLOUT in the script that onLoadResource injects.
		webView.addJavascriptInterface(new JavaScriptInterfaceImpl(), "HTMLOUT");
		
		webView.loadUrl(url);
	}
	
	/**
	 * Runs on the JavaScript bridge thread or an AsyncTask thread, never the UI thread, which
	 * suits the network check in isSuccessUrl. The lock plus the flag let only the first caller go
	 * on, and later calls return at once.
	 */
	private synchronized void startDownloads(String url) {
		if (!isDownloadStarted) {
			isDownloadStarted = true;
			
			// Try another download site if fails.
			if (!isSuccessUrl(url)) {
				finish();
				// On a failed check, onDownloadButtonClick opens an external converter site
				// instead of downloading here.
				onDownloadButtonClick(null);
			} else {
				// The checked link is stored on videoSelected, and that object goes both to
				// Mp3Downloader and to startDownloading, together with the chosen MP3 folder
				// preference or PREF_FOLDER_DOWNLOADS_DEFAULT.
				videoSelected.setAddition(url);
				
				startDownloading(new Mp3Downloader(DownloadPage0Activity.this, videoSelected), videoSelected, settings.getString("downloads_folder_mp3", PREF_FOLDER_DOWNLOADS_DEFAULT));
				finish();
			}
		}
	}
	
	// Custom javascript code embedded to web page
	private class JavaScriptInterfaceImpl {
		/**
		 * Called on the WebView's bridge thread, not the UI thread, which is why each WebView call
		 * below is posted with runOnUiThread. It does nothing until the text "youtube-url" appears
		 * in the page.
		 */
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void processHTML(String html) {
			if (!isDownloadStarted) {
				int youtubeUrlInputIndex = html.indexOf("youtube-url");
				// Change youtube url value if page loaded.
				if (youtubeUrlInputIndex >= 0) {
					if (!isYoutubeUrlChanged) {
						convert(null);
					} else { // Try to get download url
						int downloadURLKeyIndex = html.indexOf("amp;s=");
						if (downloadURLKeyIndex >= 0) { // Stop loading web page
							// The URL is the quoted text around the key: for
							// ...href="/get?a=1&amp;s=2"..., the last quote before "amp;s=" plus
							// one gives the start and the next quote after it gives the end,
							// yielding "/get?a=1&amp;s=2".
							int startIndexOfUrl = html.lastIndexOf("\"", downloadURLKeyIndex) + 1;
							int endIndexOfUrl = html.indexOf("\"", downloadURLKeyIndex);
							
							// Stop web view loading
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									webView.stopLoading();
								}
							});
							
							// The scraped value is a path, so the site root is put in front of it
							// before the entity replacement below.
							String url = "http://www.youtube-mp3.org" + html.substring(startIndexOfUrl, endIndexOfUrl);
							
							Utils.logVerbose("Download url=" + url);
							
							// Replace HTML entity of & by & char
							url = url.replace("&amp;", "&");
							
							Utils.logVerbose("Download url after replacement=" + url);
							
							startDownloads(url);
						}
					}
				}
			}
		}
	}
	
	private class WebChromeClientImpl extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBarLoading.setProgress(newProgress);
		}
	}
	
	private class ViewClientImpl extends WebViewClient {		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			// Links containing this text are download links: returning false lets the WebView load
			// the link itself, while the background task checks it and starts the download. Any
			// other URL is loaded into the same WebView, and returning true keeps it from opening
			// in another app.
			if (url.indexOf("outube-mp3.org/get") > -1) {
				result = false;
				// the link is checked on the network, which the UI thread may not use
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						startDownloads(url);
						return null;
					}
				}.execute();
			} else {
				view.loadUrl(url);
			}
			return result;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling makes any page with a certificate error fail to load rather than
			// continue.
			handler.cancel();
		}
	
		@Override
		public void onLoadResource(WebView view, String url) {				
			// This runs on every resource load, so processHTML gets fresh HTML many times per page
			// until a download starts.
			if (!isDownloadStarted) {
				// Load form fields
				view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}
	
	/**
	 * Fills in the video url and submits the converter form.
	 * @param v
	 */
	public void convert(View v) {
		// The flag is set before the script is posted, so HTML that arrives while the form is
		// still being filled already takes the link-search branch.
		isYoutubeUrlChanged = true;
		Log.v("--YouMp34--", "Start changing youtube url");
		
		// The three javascript: loads run in order: set the input to the video's watch URL,
		// replace the description text, then call the page's own btnSubmitClick.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Change value
				webView.loadUrl("javascript:document.getElementById('youtube-url').value = 'https://www.youtube.com/watch?v=" + videoSelected.getId() + "'");
				
				// Show contact message in page description
				webView.loadUrl("javascript:document.getElementById('description').innerHTML = 'If you have any problem please contact us. <b>support@downloader.example</b>'");
				
				// Click to button
				webView.loadUrl("javascript:btnSubmitClick()");
			}
		});
	}

	/**
	 * Opens the video on an external download site.
	 * @param v
	 */
	public void onDownloadButtonClick(View v) {
		// This is the fallback path; it opens another site with the video id appended, in an
		// external app.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v=" + videoSelected.getId())));
		finish();
	}
	
	// Checks whether the url answers with HTTP 200.
	private boolean isSuccessUrl(String urlStr) {
		boolean result = false;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			http.disconnect();
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
}
