/*
 * Opens a converter page for the selected video in a WebView, scrapes or intercepts its MP3 link,
 * and starts Mp3Downloader with it. After each resource load, injected script posts the page HTML
 * to processHTML through the "HTMLOUT" bridge. The first time the page's script file shows up, a
 * cookie is set through the page. processHTML takes the href after the first "btn-success" and
 * passes it to startDownloads. shouldOverrideUrlLoading does the same for navigations to the
 * download script. startDownloads runs once, guarded by isDownloadStarted, and finishes the
 * screen. The converter URL is kept in a field so onEmailButtonClick can open it in another app.
 */
package com.raltetix.yoump34.activities2download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;
import com.raltetix.yoump34.AnActivity;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.tasks.Mp3Downloader;
import com.zaldelor.umg34.R;

public class DownloadPageNewActivity extends AnActivity {
	
	private SharedPreferences settings = null;
	private AdView adView = null;
	private WebView webView = null;
	private ProgressBar progressBarLoading = null;
	/**
	 * Set in onCreate and read again by onEmailButtonClick.
	 */
	private String url = null;
	private Video videoSelected = null;
	/**
	 * Used as the progress bar's maximum against the page's 0 to 100 reports, so the bar fills at
	 * 76 percent.
	 */
	private int maxValueInProgress = 76;
	private boolean isDownloadStarted = false;
	/**
	 * Ensures the cookie script is injected only once per screen, although processHTML runs on
	 * every resource load.
	 */
	private boolean isCookieEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = getSharedPreferences("yoump34-preferences", Context.MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader_new);
		
		// Must come before the URL is built, since it sets videoSelected.
		initFormFields();
		
		url = "http://convert2mp3.net/c-mp3.php?url=http://www.youtube.com/watch?v=" + videoSelected.getId();
		initWebView(url);
		initAdmob(adView);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (adView != null) {
			adView.destroy();
		}
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		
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
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.101 Safari/537.36");
		
		webView.addJavascriptInterface(new JavaScriptInterfaceImpl(), "HTMLOUT");
		
		webView.loadUrl(url);
	}
	
	/**
	 * Callers are the bridge thread and the UI thread; the lock and flag let only the first link
	 * through. No reachability check is made here, so any link found is downloaded.
	 */
	private synchronized void startDownloads(String url) {
		if (!isDownloadStarted) {
			isDownloadStarted = true;
			
			// Scraped hrefs keep HTML-escaped ampersands, so "a?x=1&amp;y=2" becomes "a?x=1&y=2"
			// before it is stored on the video.
			videoSelected.setAddition(url.replace("&amp;", "&"));
			
			startDownloading(new Mp3Downloader(DownloadPageNewActivity.this, videoSelected), videoSelected, settings.getString("downloads_folder_mp3", PREF_FOLDER_DOWNLOADS_DEFAULT));
			finish();
		}
	}
	
	// Custom javascript code embedded to web page
	private class JavaScriptInterfaceImpl {
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void processHTML(String html) {
			// Called on the bridge thread, so every WebView call below is posted to the UI thread.
			if (!isDownloadStarted) {
				
				// Enable cookie to avoid additional id3 popup dialog
				if (!isCookieEnabled && html.indexOf("main.min.js") > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:set_cookie('skipid3','true',365);");
						}
					});
					isCookieEnabled = true;
				}
				// Find download url
				int downloadURLKeyIndex = html.indexOf("btn-success");
				// Example: ...class="btn btn-success" href="/dl?id=1"... finds "btn-success", then
				// the next "href", then the first quote after it as start+1 and the following
				// quote as end, giving "/dl?id=1" exactly as written.
				if (downloadURLKeyIndex >= 0) {
					downloadURLKeyIndex = html.indexOf("href", downloadURLKeyIndex);
					if (downloadURLKeyIndex >= 0) {
						int startIndexOfUrl = html.indexOf("\"", downloadURLKeyIndex) + 1;
						int endIndexOfUrl = html.indexOf("\"", startIndexOfUrl);
						String url = html.substring(startIndexOfUrl, endIndexOfUrl);
						
						// Stop web view loading
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webView.stopLoading();
							}
						});

						// The flag inside startDownloads stops repeated matches from later
						// resource loads from starting a second download.
						startDownloads(url);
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
			// Always returns true, so the WebView never loads a URL by itself: download links go
			// to startDownloads, and all others are reloaded in this view.
			if (url.indexOf("download.php?id=youtube") > 0) {
				// Stop web view loading
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.stopLoading();
					}
				});
				
				startDownloads(url);
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling stops any page with a certificate error from loading.
			handler.cancel();
		}
	
		@Override
		public void onLoadResource(WebView view, String url) {				
			// Re-injected on each resource load until a download starts; window.HTMLOUT must match
			// the bridge name set in initWebView.
			if (!isDownloadStarted) {
				// Load form fields
				view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}

	/**
	 * Opens the converter page in the browser.
	 * @param v
	 */
	public void onEmailButtonClick(View v) {
		// Opens the same converter URL built in onCreate in an external app, then closes this
		// screen.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		finish();
	}
	
}
