/*
 * Handles text shared into the app: a YouTube link loads that video's details, music-recognition
 * share text is reduced to a song title and handed to MainActivity, and any other text also goes
 * to MainActivity. onCreate reads preferences, then initFormFields parses the shared text and sets
 * isFromMainActivity and downMusicUsageCount, and only after that does initAds read them to choose
 * and load ads. Download buttons first fill three parallel lists of formats through
 * VideoDownloadURLTask, then either convert to MP3 or offer a video format through a context menu.
 * Lifecycle callbacks forward pause, resume and destroy to the ad objects.
 */
package com.raltetix.yoump34;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.raltetix.libs.components.ProgressBar;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.tasks.Mp3Convertor;
import com.raltetix.yoump34.tasks.Mp4Downloader;
import com.raltetix.yoump34.tasks.Task;
import com.raltetix.yoump34.tasks.VideoDataTask;
import com.raltetix.yoump34.utils.AdTypes;
import com.raltetix.yoump34.utils.FileType;
import com.raltetix.yoump34.utils.Utils;
import com.zaldelor.umg34.R;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends AnActivity {

	private static final String TAG = "--YouMp34--";

	/**
	 * Video id taken from the text after the last '/' of the shared link, passed to VideoDataTask.
	 */
	private String parsedVideoId;
	private SharedPreferences settings = null;

	// Ads
	private AdView adView = null;
	private InterstitialAd interstitial = null;
	private StartAppAd startAppAd = null;

	// Views
	private ImageView imageViewVideo = null;
	private TextView textViewVideoDuration = null;
	private TextView textViewStatistics = null;
	private TextView textViewTitle = null;
	private TextView textViewDesc = null;
	private CheckBox checkBoxShareOnFb = null;
	private ProgressBar progressBarLoading = null;
	private Button buttonDownloadVideo = null;

	// Vars
	private Video video = null;
	/**
	 * Format labels, download URLs and file extensions are filled together by Mp4Downloader, so
	 * the same index refers to the same format in all three lists.
	 */
	private List<String> videoDownloadNameList = new ArrayList<String>();
	private List<String> videoDownloadURLList = new ArrayList<String>();
	private List<String> videoDownloadExtList = new ArrayList<String>();
	/**
	 * Records which download button started the URL task, so VideoDownloadURLTask.onPostExecute
	 * knows whether to convert to MP3 or show the format menu.
	 */
	private boolean isMp3DownloadBtnClick = false;
	private boolean isFromMainActivity = false;
	private AdTypes adType = AdTypes.NONE;
	/**
	 * Stored visit counter that initAds uses to decide when ads appear; it is only incremented for
	 * YouTube links.
	 */
	int downMusicUsageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The preferences are opened before setContentView because initFormFields reads the share
		// checkbox state and the visit counter from them.
		settings = getSharedPreferences("yoump34-preferences", Context.MODE_PRIVATE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		// initFormFields must run before initAds, which reads downMusicUsageCount and
		// isFromMainActivity set here.
		initFormFields();
		initAds();

		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this);
	}

	private void initFormFields() {

		// Copyright
		TextView textViewCopyright = (TextView) findViewById(R.id.textViewCopyright);
		textViewCopyright.setText(Utils.getCopyrightText(this));
				
		// Form
		progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);
		imageViewVideo = (ImageView) findViewById(R.id.imageViewVideo);
		textViewVideoDuration = (TextView) findViewById(R.id.textViewVideoDuration);
		textViewStatistics = (TextView) findViewById(R.id.textViewStatistics);
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewDesc = (TextView) findViewById(R.id.textViewDesc);
		checkBoxShareOnFb = (CheckBox) findViewById(R.id.checkBoxShareOnFb);
		// The checkbox starts checked when no preference is saved, and each change is written back
		// at once so shareOnFb and the next visit see it.
		checkBoxShareOnFb.setChecked(settings.getBoolean("share_fb_enabled", true));
		checkBoxShareOnFb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.edit().putBoolean("share_fb_enabled", isChecked).apply(); 
			}
		});

		buttonDownloadVideo = (Button) findViewById(R.id.buttonDownloadVideo);

		final String ExtraText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		Utils.logVerbose("Share extra=" + ExtraText);
		
		// Text without "://youtu" is either music-recognition share text, which is parsed for a
		// title, or anything else, which is logged and sent to MainActivity with no title.
		if (!ExtraText.contains("://youtu")) {
			if (ExtraText.contains("Shazam") || ExtraText.contains("soundhound.com")) {
				treatAsShazamSharePage(ExtraText);
			} else {
				Toast.makeText(this, "Youtube video URL not found.", Toast.LENGTH_SHORT).show();
				Map<String, String> params4Log = new HashMap<String, String>();
				params4Log.put("SearchedAt", "Youtube");
				params4Log.put("ExtraText", ExtraText);
				FlurryAgent.logEvent("EXTRA_SEARCH_TEXT", params4Log);
				showMainActivity();
			}
		} else {

			// A link marked "mainactivity" came from this app's own list, so the button leading
			// back there is hidden.
			if (ExtraText.contains("mainactivity")) {
				isFromMainActivity = true;
				findViewById(R.id.buttonMoreVideos).setVisibility(View.GONE);
			}

			parsedVideoId = ExtraText.substring(ExtraText.lastIndexOf('/')+1);
			loadVideoData();

			// Context menu for video download button
			registerForContextMenu(buttonDownloadVideo);

			// Facebook sdk
			if (settings.getBoolean("share_fb_enabled", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				FacebookSdk.sdkInitialize(this);
			}

			downMusicUsageCount = settings.getInt("down_page_acces_count", 0);
			// Pre-increment stores the new count, so a first visit saves and keeps 1.
			settings.edit().putInt("down_page_acces_count", ++downMusicUsageCount).apply();

			// Called here only so the permission prompt appears on arrival; the result is ignored.
			isWriteExternalStoragePermitted();
		}

	}

	/**
	 * VideoDataTask shows the progress bar, hides the header and footer while loading, and reports
	 * back through showVideoData.
	 */
	private void loadVideoData() {
		new VideoDataTask(this, new View[]{progressBarLoading}, 
				new View[]{findViewById(R.id.layoutHeader), findViewById(R.id.layoutFooter)}, 
				parsedVideoId).execute();
	}

	private void initAds() {
		initAdmob(adView);
		
		// AdMob is chosen on every third visit after the sixth: a count of 9 gives 9 > 6 and 9 % 3
		// == 0, so ADMOB; 10 does not.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && downMusicUsageCount > 6 && downMusicUsageCount % 3 == 0) {
			adType = AdTypes.ADMOB;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			startAppAd = new StartAppAd(this);
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);
			// After six visits a StartApp ad is shown as soon as it arrives and another is
			// preloaded; if loading fails, AdMob becomes the ad type.
			if (downMusicUsageCount > 6) {
				startAppAd.loadAd(new AdEventListener() {
					@Override
					public void onReceiveAd(Ad ad) {
						startAppAd.showAd();
						startAppAd.loadAd();
					}
					@Override
					public void onFailedToReceiveAd(Ad ad) {
						Log.i(TAG, "Failed to load startapp ads");
						adType = AdTypes.ADMOB;
					}
				});
			}
		}
		
		// avoid double invocation of AdMob InterstitialAd when called from MainActivity
		if (!isFromMainActivity || adType == AdTypes.ADMOB) {
			// Create the interstitial.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getResources().getString(R.string.admob_unit_id_full_screen_share));
			// Create ad request.
			AdRequest adRequest = new AdRequest.Builder().build();
			// Begin loading your interstitial.
			interstitial.loadAd(adRequest);
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					interstitial.loadAd(new AdRequest.Builder().build());
				}

			});
		}
	}

	/**
	 * A null video hides the details and shows a retry button that starts loadVideoData again;
	 * otherwise the video is kept in the field that every download and share step later reads.
	 */
	public void showVideoData(Video video) {

		final Button buttonTryAgain = (Button) findViewById(R.id.buttonTryAgain);
		if (video == null) {
			findViewById(R.id.layoutHeader).setVisibility(View.GONE);
			findViewById(R.id.layoutFooter).setVisibility(View.GONE);
			buttonTryAgain.setVisibility(View.VISIBLE);
			buttonTryAgain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					buttonTryAgain.setVisibility(View.GONE);
					loadVideoData();
				}
			});
		} else {
			findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutFooter).setVisibility(View.VISIBLE);
			buttonTryAgain.setVisibility(View.GONE);

			this.video = video;
			imageViewVideo.setImageBitmap(video.getImg());
			textViewVideoDuration.setText(video.getDuration());
			textViewStatistics.setText(video.getStatistics());
			textViewTitle.setText(video.getTitle());
			textViewDesc.setText(video.getAddition());
		}
	}

	public void onMoreVideoButtonClick(View v) {
		showMainActivity();
	}

	/**
	 * With formats already parsed, conversion starts at once; otherwise the URL task parses them
	 * first and then calls startMp3Downloader.
	 */
	public void onDownloadMusicButtonClick(View v) {
		if (isWriteExternalStoragePermitted()) {
			isMp3DownloadBtnClick = true;
			if (videoDownloadURLList.size() > 0) {
				startMp3Downloader();
			} else {
				startVideoDownloadURLTask();
			}
		}
	}

	/**
	 * When no formats are known yet, the URL task runs first and opens the menu when it finishes.
	 */
	public void onDownloadVideoButtonClick(View v) {
		if (isWriteExternalStoragePermitted()) {
			isMp3DownloadBtnClick = false;
			if (videoDownloadURLList.size() > 0) {
				buttonDownloadVideo.showContextMenu();
			} else {
				startVideoDownloadURLTask();
			}
		}
	}
	
	private void startVideoDownloadURLTask() {
		new VideoDownloadURLTask(this, new View[]{progressBarLoading}, 
				new View[]{findViewById(R.id.layoutFooter)}).execute();
	}

	/**
	 * Fetches the watch page for the loaded video in the background and fills the three parallel
	 * format lists; a failure is only logged, so the lists can stay empty.
	 */
	private class VideoDownloadURLTask extends Task {
		
		public VideoDownloadURLTask(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess) {
			super(context, showMeBeforeProcess, hideMeBeforeProcess);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Mp4Downloader.parseVideoDownloadURLs("https://www.youtube.com/watch?v=" + video.getId() + "&hl=en-US",
						videoDownloadURLList, videoDownloadExtList, videoDownloadNameList);
			} catch (Exception error) {
				Log.e(TAG, "Error occured while executing VideoDownloadURLTask", error);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isMp3DownloadBtnClick) {
				startMp3Downloader();
			} else {
				// The menu is not shown if the activity is closing by the time the background work
				// ends.
				if (!isFinishing()) {
					buttonDownloadVideo.showContextMenu();
				}
			}
		}
	}

	/**
	 * Passes the current video title as a search name when a video is loaded, or null when none
	 * is.
	 */
	private void showMainActivity() {
		showMainActivity(video != null ? video.getTitle() : null);
	}
	
	private void showMainActivity(String title) {
		Intent intent_main = new Intent(this, MainActivity.class);
		if (title != null) {
			intent_main.putExtra("video_name", title);
		}
		startActivity(intent_main);
		// finish removes this page from the back stack, so going back from MainActivity does not
		// return here.
		finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// With no parsed formats, no menu items are added and an external downloader page for the
		// video opens in the browser instead.
		if (videoDownloadNameList.size() == 0) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(String.format("https://ssyoutube.com/watch?v=%s", video.getId()))));
		} else {
			menu.setHeaderTitle("Video Downloader");
			for (int i = 0; i < videoDownloadNameList.size(); i++) {
				if (!videoDownloadNameList.get(i).equals("FLV")) {
					// The item id is the list index, which onContextItemSelected uses to read the
					// matching extension and URL; FLV entries are skipped and the order is offset
					// by 100.
					menu.add(0, i, i + 100, videoDownloadNameList.get(i));
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// A copy of the video is made whose title gets the chosen extension and whose extra
			// field holds the chosen download URL, then it is passed to the MP4 downloader.
			Video videoFormat = new Video(video.getId(), video.getTitle() + "." + videoDownloadExtList.get(item.getItemId()),
					video.getDuration(), video.getStatistics(), video.getImgUrl());
			videoFormat.setAddition(videoDownloadURLList.get(item.getItemId()));
			startDownloading(new Mp4Downloader(this), videoFormat, settings.getString("downloads_folder_mp4", PREF_FOLDER_DOWNLOADS_DEFAULT));
			shareOnFb(FileType.MP4);
			return true;
		} catch (Exception err) {
			Toast.makeText(this, "The error occured. Please tell us about it.\nsupport@example.com", Toast.LENGTH_LONG).show();
			return super.onOptionsItemSelected(item);
		}
	}

	private void startMp3Downloader() {
		String videoDownloadUrl = getVideoDownloadUrlForMp3();
		if (videoDownloadUrl == null) {
			// Means can't find any possible video downloading url
			video.setVideoDownloadUrlForMp3("http://downloader.example/cannot-parse-youtube-for-video-url");
			new Mp3Convertor(this, video).execute();
		} else {
			new Mp3Convertor(this, video).execute();
			shareOnFb(FileType.MP3);
		}
	}
	
	/**
	 * Reuses a URL already chosen for this video; otherwise it scans the MP4 entries and keeps the
	 * one whose label is shortest so far, stopping after a pick made once the best label length is
	 * 6.
	 */
	private String getVideoDownloadUrlForMp3() {
		if (video.getVideoDownloadUrlForMp3() != null) {
			return video.getVideoDownloadUrlForMp3();
		} else {
			int videoSize = 9999;
			for (int i = 0; i < videoDownloadExtList.size(); i++) {
				// Example: MP4 labels of lengths 10 then 8 pick the first, set the limit to 10,
				// then pick the second and set it to 8.
				if (videoDownloadExtList.get(i).equals("mp4") && videoDownloadNameList.get(i).length() < videoSize) {
					video.setVideoDownloadUrlForMp3(videoDownloadURLList.get(i));
					if (videoSize == 6) {
						break;
					} else {
						videoSize = videoDownloadNameList.get(i).length();
					}
				}
			}
			return video.getVideoDownloadUrlForMp3();
		}
	}
	
	/**
	 * Each supported phrasing is found by its marker text; the joining word before the artist is
	 * removed and start is moved past the marker so the title begins there.
	 */
	private void treatAsShazamSharePage(String ExtraText) {
		int start = -1;
		try {
			Map<String, String> params4Log = new HashMap<String, String>();
			params4Log.put("ExtraTextIn", ExtraText);
			if (ExtraText.contains("Shazam")) {
				params4Log.put("SearchedAt", "Shazam");
				start = ExtraText.indexOf("discover");
				if (start > -1) {
					ExtraText = ExtraText.replace(" by ", " ");
					start += 9;
				} else {
					start = ExtraText.indexOf("\u00d0\u00bd\u00d0\u00b0\u00d0\u00b9\u00d1\u201a\u00d0\u00b8");
					if (start > -1) {
						ExtraText = ExtraText.replace("\u00d0\u00bf\u00d0\u00be \u00d0\u00b8\u00d0\u00bc\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8 ", "");
						start += 6;
					} else {
						start = ExtraText.indexOf("para buscar");
						if (start > -1) {
							ExtraText = ExtraText.replace("de ", "");
							start += 9;
						} else {
							start = ExtraText.indexOf("per scoprire");
							if (start > -1) {
								ExtraText = ExtraText.replace("di ", "");
								start += 13;
							} else {
								start = ExtraText.indexOf("pour d\u00c3\u00a9couvrir");
								if (start > -1) {
									ExtraText = ExtraText.replace("Do ", "");
									start += 15;
								} else {
									start = ExtraText.indexOf("erst durch Shazam");
									if (start > -1) {
										ExtraText = ExtraText.replace("von ", "").replace(" gefunden", "");
										start += 18;
									} else {
										start = ExtraText.indexOf("para descobrir");
										if (start > -1) {
											ExtraText = ExtraText.replace("de ", "");
											start += 14;
										} else {
											start = ExtraText.indexOf("pro vyhled\u00c3\u00a1n\u00c3\u00ad");
											if (start > -1) {
												ExtraText = ExtraText.replace("podle ", "");
												start += 14;
											}
										}
									}
								}
							}
						}
					}
				}
				// The title ends two characters before the first "http" in the text.
				if (start > -1) {
					int end = ExtraText.indexOf("http") - 2;
					ExtraText = ExtraText.substring(start, end);
				}
			} else if (ExtraText.contains("soundhound.com")) {
				params4Log.put("SearchedAt", "Soundhound");
				// Adding 9 skips "the song " and the end stops before " on soundhound"; for "find
				// the song X by Y on soundhound" this gives "X by Y", then "X Y".
				start = ExtraText.indexOf("the song") + 9;
				int end = ExtraText.indexOf("on soundhound") - 1;
				ExtraText = ExtraText.substring(start, end).replace(" by ", " ");
				FlurryAgent.logEvent("SOUNDHOUND_REQUEST");
			}
		} catch (Exception err) {
			if (ExtraText != null) {
				FlurryAgent.onError("ERROR_PARSING", ExtraText, err);
			}
			Log.e(TAG, ExtraText, err);
		}
		// The parsed text is used as the search name only when it no longer contains "http:", so
		// an unparsed share opens MainActivity without a title.
		showMainActivity(!ExtraText.contains("http:") ? ExtraText : null);
	}
	
	/**
	 * Opens the Facebook share dialog with the video's YouTube link, only when the checkbox is on
	 * and the platform is new enough for the SDK started in initFormFields.
	 */
	private void shareOnFb(FileType fileType) {
		if (checkBoxShareOnFb.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			ShareLinkContent shareContent = new ShareLinkContent.Builder()
			        .setContentUrl(Uri.parse("https://www.youtube.com/watch?v=" + video.getId()))
			        .setContentTitle("Downloaded via YouMp34")
			        .setContentDescription(video.getTitle())
			        .build();
			ShareDialog.show(this, shareContent);
			Map<String, String> videoInfoMap = new HashMap<String, String>();
			videoInfoMap.put("id", video.getId());
			videoInfoMap.put("title", video.getTitle());
			FlurryAgent.logEvent("SHARED_DOWNLOAD_ON_FB", videoInfoMap);
		}
	}

	/**
	 * Without the permission it asks for it and returns false, so the calling click handler does
	 * nothing and the user has to tap again once it is granted.
	 */
	private boolean isWriteExternalStoragePermitted() {
		final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "Allow If you want to download and save mp3/mp4 files", Toast.LENGTH_LONG).show();
			Log.w(TAG, "WRITE_EXTERNAL_STORAGE Permission not granted. Show grant dialog");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// The preloaded interstitial or StartApp ad is shown while leaving the page, before the ad
		// objects are released.
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}
		if (startAppAd != null && adType == AdTypes.STARTAPP) {
			startAppAd.showAd();
		}
		if (adView != null) {
			adView.destroy();
		}
		if (startAppAd != null) {
			startAppAd.close();
		}
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Ads are paused before the activity, and resumed below before the activity, keeping them
		// in step with the lifecycle.
		if (adView != null) {
			adView.pause();
		}
		if (startAppAd != null) {
			startAppAd.onPause();
		}
		super.onPause();
	}
	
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

}
