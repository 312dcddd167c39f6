/*
 * Runs the search screen. The typed words, or a video_name passed in the starting intent, are sent
 * to the search endpoint under API_YOUTUBE_URL by a SearchTask. The returned ids are expanded into
 * Video records through VideoDataTask.loadVideos and appended to the list the adapter shows. An
 * EndlessScrollListener asks for later pages with searchInBackground(true), which reuses the kept
 * nextPageToken; a new search cancels the running task and resets the list, the token and
 * previousTotal. Tapping a row opens ShareActivity with the video's short link, and initOtherAds
 * starts one of two interstitial ad networks.
 */
package com.raltetix.yoump34;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.raltetix.libs.components.ProgressBar;
import com.raltetix.yoump34.adapters.SearchResultListAdapter;
import com.raltetix.yoump34.listeners.EndlessScrollListener;
import com.raltetix.yoump34.models.NotificationBean;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.tasks.AdsLoaderTask;
import com.raltetix.yoump34.tasks.Task;
import com.raltetix.yoump34.tasks.VideoDataTask;
import com.raltetix.yoump34.utils.AdTypes;
import com.raltetix.yoump34.utils.RequestResponse;
import com.zaldelor.umg34.R;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AnActivity {

	private static final String TAG = "--YouMp34--";

	// read and reset by the EndlessScrollListener
	public int previousTotal = 0;

	// Ads
	private InterstitialAd interstitial = null;
	/**
	 * Set only when initOtherAds picks STARTAPP; onDestroy closes it only if it is set.
	 */
	private StartAppAd startAppAd = null;

	// Views
	private EditText editTextSearch = null;
	private ProgressBar progressBarLoading = null;

	// Vars
	private List<Video> videoList = new ArrayList<Video>();
	/**
	 * Built over videoList itself, so every change to that list below is followed by
	 * notifyDataSetChanged.
	 */
	private SearchResultListAdapter searchResultListAdapter = null;
	/**
	 * Trimmed text of the last search button press; next-page loads reuse it unchanged.
	 */
	private String searchText = null;
	/**
	 * Next-page token from the last successful answer. It is null before any search and after the
	 * last page, and while it is null next-page loads are refused.
	 */
	private String nextPageToken = null;
	/**
	 * True from the start of any search until its onPostExecute, so next-page requests made in the
	 * meantime are dropped.
	 */
	private boolean isSearching = false;
	private SearchTask searchTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initFormFields();
		initAdmob((AdView) findViewById(R.id.adView));
		new AdsLoaderTask(this, new View[]{}, new View[]{findViewById(R.id.imageViewAd)}).execute();
	}

	private void initFormFields() {
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);
		editTextSearch = (EditText) findViewById(R.id.editTextSearch);

		ListView listViewResults = (ListView) findViewById(R.id.listViewResults);
		searchResultListAdapter = new SearchResultListAdapter(this, R.layout.search_result_row, videoList);
		listViewResults.setAdapter(searchResultListAdapter);
		listViewResults.setOnScrollListener(new EndlessScrollListener(this));
		listViewResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentShare = new Intent(MainActivity.this, ShareActivity.class);
				intentShare.putExtra(Intent.EXTRA_TEXT, "mainactivity https://youtu.be/" + videoList.get(position).getId());
				startActivity(intentShare);
			}
		});

		// An optional notification_bean extra is shown once as a dialog, and its OK button only
		// closes it.
		NotificationBean notification = (NotificationBean) getIntent().getSerializableExtra("notification_bean");
		if (notification != null) {
			new AlertDialog.Builder(this).setTitle(notification.getTitle()).setMessage(notification.getMsg())
					.setPositiveButton("OK", null).show();
		}

		String videoName = getIntent().getStringExtra("video_name");
		if (videoName != null) {
			editTextSearch.setText(videoName);
			// A video_name extra fills the box and searches at once; null works as the view
			// because onSearchButtonClick never reads its argument.
			onSearchButtonClick(null);
		}
	}

	public void onSearchButtonClick(View v) {
		searchText = editTextSearch.getText().toString().trim();
		// Blank input does nothing and keeps the current results.
		if (searchText.length() > 0) {
			searchInBackground(false);
		}
	}

	/**
	 * Searches the words typed, or loads the next page of the results.
	 */
	public void searchInBackground(boolean isNextPage) {
		// For example, after the last page optString gave a null token, so further scrolling asks
		// for nothing; a new search is never blocked, even while another one runs.
		if (isNextPage && (isSearching || nextPageToken == null)) {
			return;
		}
		isSearching = true;
		if (!isNextPage) {
			// a new search replaces the one still running
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			// Clearing the list, previousTotal and the token together gives the new query a fresh
			// first page.
			videoList.clear();
			searchResultListAdapter.notifyDataSetChanged();
			previousTotal = 0;
			nextPageToken = null;
		}
		searchTask = new SearchTask(this, searchText, nextPageToken);
		searchTask.execute();
	}

	private class SearchTask extends Task {

		private String query = null;
		private String pageToken = null;
		/**
		 * Stays null when any step fails, and onPostExecute reads null as failure.
		 */
		private List<Video> videos = null;

		public SearchTask(Context context, String query, String pageToken) {
			super(context, new View[]{progressBarLoading}, new View[]{});
			this.query = query;
			this.pageToken = pageToken;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The query is URL-encoded as UTF-8, and the two null arguments make
				// getJSONfromURL do a plain GET with no extra headers.
				JSONObject res = RequestResponse.getJSONfromURL(API_YOUTUBE_URL + "search?part=snippet&type=video&maxResults="
						+ API_VALUE_MAX_RESULTS_PER_PAGE + "&q=" + URLEncoder.encode(query, "UTF-8")
						+ (pageToken != null ? "&pageToken=" + pageToken : "")
						+ "&key=" + getResources().getString(R.string.youtube_api_key), null, null);
				JSONArray items = res.getJSONArray("items");
				// Ids are joined by commas, so ids a and b give a,b and a single videos request
				// covers the whole page.
				StringBuilder ids = new StringBuilder();
				for (int i = 0; i < items.length(); i++) {
					ids.append(i > 0 ? "," : "").append(items.getJSONObject(i).getJSONObject("id").getString("videoId"));
				}
				// An empty page skips the second request and gives an empty list, which still
				// counts as success.
				videos = items.length() > 0 ? VideoDataTask.loadVideos(context, ids.toString()) : new ArrayList<Video>();
				pageToken = res.optString("nextPageToken", null);
			} catch (Exception e) {
				Log.e(TAG, "Error while searching " + query, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isSearching = false;
			// On failure the list and nextPageToken stay as they were, so the next scroll asks for
			// the same page again.
			if (videos == null) {
				Toast.makeText(context, "Please check network connection and try again.", Toast.LENGTH_LONG).show();
			} else {
				nextPageToken = pageToken;
				videoList.addAll(videos);
				searchResultListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts the ad network the ads server picked.
	 */
	public void initOtherAds(AdTypes adType) {
		// Only ADMOB and STARTAPP do anything; any other type leaves both ad fields null.
		if (adType == AdTypes.ADMOB) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(R.string.admob_unit_id_full_screen));
			// The interstitial is only loaded here; onDestroy shows it if loading has finished by
			// then.
			interstitial.loadAd(new AdRequest.Builder().build());
		} else if (adType == AdTypes.STARTAPP) {
			startAppAd = new StartAppAd(this);
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
				}
				@Override
				public void onFailedToReceiveAd(Ad ad) {
					Log.i(TAG, "Failed to load startapp ads");
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}
		if (startAppAd != null) {
			startAppAd.close();
		}
		super.onDestroy();
	}
}
