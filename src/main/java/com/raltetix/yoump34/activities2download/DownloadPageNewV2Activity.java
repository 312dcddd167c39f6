/*
 * Loads a third-party conversion page for the selected video in a WebView and sends the page's
 * HTML back into Java after resource loads, until a download starts. If a certain styled element
 * appears, the video is handed to DownloadPageNewActivity. If a link containing "grabber/?mp3="
 * appears, that URL is extracted and the MP3 download starts. Both outcomes finish this activity.
 * The HTML callback fires repeatedly and off the UI thread, so two flags, checked under the
 * activity's monitor, keep either outcome from running twice.
 */
package com.raltetix.yoump34.activities2download;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.raltetix.yoump34.utils.Utils;
import com.zaldelor.umg34.R;

public class DownloadPageNewV2Activity extends AnActivity {

	//general fields
	private SharedPreferences settings = null;

	//ui fields
	private AdView adView = null;
	private WebView webView = null;
	private ProgressBar progressBarLoading = null;

	//application model fields
	private Video videoSelected = null;

	/**
	 * Cap for the loading bar. WebView progress runs from 0 to 100, so the bar is already full
	 * once the page reports 76.
	 */
	private int maxValueInProgress = 76;

	//state flags guarding against starting the download or conversion twice
	private boolean isDownloadStarted = false;
	private boolean isConvertStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate; startDownloads later takes the download folder preference
		// from it.
		settings = getSharedPreferences("yoump34-preferences", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader_new);

		// Must run before the URL is built, because it sets videoSelected, whose id ends the query
		// string.
		initFormFields();

		initWebView("http://youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v="+videoSelected.getId());

		initAdmob(adView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//release the ui resources: webView and adView
		if(adView != null)
			adView.destroy();
		if(webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
	}

	@Override
	protected void onPause() {
		if(adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(adView != null)
			adView.resume();
		super.onResume();
	}

	private void initFormFields() {

		//Init a video selected
		videoSelected = (Video)getIntent().getExtras().get("video_bean");
		//init a progres bar
		progressBarLoading = (ProgressBar)findViewById(R.id.progressBarLoading);
		progressBarLoading.setHorizontalScrollBarEnabled(true);
		progressBarLoading.setMax(maxValueInProgress);
		progressBarLoading.setVisibility(View.VISIBLE);

		findViewById(R.id.buttonSendEmail).setVisibility(View.GONE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String url)
	{
		webView = (WebView)findViewById(R.id.webView);
		// Every navigation stays inside this WebView, so redirected pages still trigger the HTML
		// hook in onLoadResource.
		webView.setWebViewClient(new ViewClientImpl());
		webView.setWebChromeClient(new WebChromeClientImpl());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.101 Safari/537.36");

		// Exposes processHTML to page scripts as window.HTMLOUT, the name the script injected in
		// onLoadResource calls.
		webView.addJavascriptInterface(new JavaScriptInterfaceImpl(), "HTMLOUT");
		webView.loadUrl(url);
	}

	private class ViewClientImpl extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Cancelling refuses pages with certificate errors, so such a load stops instead of
			// proceeding.
			handler.cancel();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if(!isDownloadStarted) {
				// Runs for every resource until a download starts, so the same page's HTML may be
				// sent many times; the innerHTML is wrapped in head tags and passed to
				// processHTML.
				view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}
	}

	private class WebChromeClientImpl extends  WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBarLoading.setProgress(newProgress);
		}
	}

	private class JavaScriptInterfaceImpl
	{
		@JavascriptInterface
		public void processHTML(String data)
		{
			// Called on the WebView's JavaScript bridge thread, not the UI thread, so the WebView
			// call below is posted with runOnUiThread and the flags are rechecked under a lock.
			if(!isDownloadStarted) {
				// The marker style string selects the conversion path. Once isConvertStarted is
				// set, this condition is false and later HTML falls through to the link search
				// instead.
				if(data.indexOf("width:150px;height:30px;font-size:12px;margin-top:25px") > -1 && !isConvertStarted)
				{
					synchronized (DownloadPageNewV2Activity.this) {
						// Rechecked under the lock so that two concurrent callbacks cannot both
						// launch the next activity.
						if(!isConvertStarted)
						{
							isConvertStarted = true;
							Intent convertingMp3Intent = new Intent(DownloadPageNewV2Activity.this, DownloadPageNewActivity.class);
							convertingMp3Intent.putExtra("video_bean", videoSelected);
							startActivity(convertingMp3Intent);
							finish();
						}
					}
				}
				else
				{
					int downloadURLKeyIndex = data.indexOf("grabber/?mp3=");
					if(downloadURLKeyIndex >= 0)
					{
						//the url is delimited by the quote character preceding it
						int startIndexOfUrl = data.substring(0, downloadURLKeyIndex).lastIndexOf("http");
						// Example: for a fragment ="http…grabber/?mp3=…", the start is the last
						// "http" before the key, the delimiter is the double quote just before it,
						// and the end is the next double quote. The slice therefore holds the URL
						// without its quotes, which relies on a delimiter character sitting right
						// before the URL.
						int endIndexOfUrl = data.indexOf(data.substring(startIndexOfUrl-1, startIndexOfUrl), startIndexOfUrl);
						final String url = data.substring(startIndexOfUrl, endIndexOfUrl);

						DownloadPageNewV2Activity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Halts the page so that no further resource loads inject the
								// script; WebView methods must be called on the UI thread.
								webView.stopLoading();
							}
						});

						startDownloads(url);
					}
				}
			}
		}
	}

	/**
	 * Synchronized on the activity, the same monitor processHTML uses, so only the first extracted
	 * URL starts a download.
	 */
	private synchronized void startDownloads(String url)
	{
		if(!isDownloadStarted)
		{
			isDownloadStarted = true;

			// The URL was cut from HTML source, so its &amp; entities are turned back into &
			// before it is stored on the video.
			videoSelected.setAddition(url.replace("&amp;", "&"));
			startDownloading(
					new Mp3Downloader(DownloadPageNewV2Activity.this, videoSelected),
					videoSelected,
					settings.getString("downloads_folder_mp3", PREF_FOLDER_DOWNLOADS_DEFAULT)
			);

			finish();
		}
	}

	public void onEmailButtonClick(View view) {

		// The subject names the app and its version, and the body embeds the video through its
		// string form.
		String appInfo = getResources().getString(R.string.app_name) + " v" + Utils.getVersionName(this);
		Utils.sendEmail(this,
				"support@mail.example",
				appInfo + " | mp3 download problem",
				"I have a problem while downloading " + videoSelected
		);

	}

}
