/*
 * Robolectric tests that drive MainActivity from outside. Each test launches it through an Intent,
 * then types into the search field or hands it extras. It then checks the list rows, started
 * Intents, dialogs, notifications and log lines the activity leaves behind. Rows, thumbnails and
 * later pages come from background work, so tests wait with Host.waitFor or Host.waitForBackground
 * before asserting. Push tests carry a GCM receive broadcast through to GcmMessageHandlerService
 * by hand, so the notification it posts can be read.
 */
package com.raltetix.yoump34;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltetix.yoump34.listeners.GcmMessageHandlerService;
import com.raltetix.yoump34.models.NotificationBean;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.start.Host;
import com.raltetix.yoump34.utils.NotificationTypes;
import com.zaldelor.umg34.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

	/**
	 * Sends the same ACTION_MAIN plus CATEGORY_LAUNCHER Intent the home screen would, so the
	 * activity takes its launcher path and none of the extra-driven paths tested below.
	 */
	private MainActivity launch() {
		return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Sets the words in the search box and presses the view called Search. The search may still be
	 * loading when this returns, so callers that read rows wait first.
	 */
	private MainActivity search(String words) {
		MainActivity main = launch();
		((EditText) main.findViewById(R.id.editTextSearch)).setText(words);
		press(main, "Search");
		return main;
	}

	@Test
	public void launcherOpensTheSearchScreenAndAnEmptySearchSearchesNothing() {
		// Whitespace-only text must leave the result list empty and log no search error, so blank
		// input never reaches a search.
		MainActivity main = search("  ");
		assertEquals(View.VISIBLE, main.findViewById(R.id.editTextSearch).getVisibility());
		assertEquals(0, ((ListView) main.findViewById(R.id.listViewResults)).getCount());
		assertFalse(logged("--YouMp34--", "Error while searching"));
	}

	@Test
	public void searchShowsRowsWithThumbnailTitleDurationAndStatistics() {
		ListView list = search("cat").findViewById(R.id.listViewResults);
		// The first page for this query is expected to hold nine rows; the scrolling test below
		// builds on that count.
		assertEquals(9, list.getCount());
		View row = list.getChildAt(0);
		// The thumbnail arrives after the row text, so the main looper is run until the drawable
		// is set, for at most 30 s, before it is asserted.
		Host.waitFor(() -> ((ImageView) row.findViewById(R.id.imageViewVideo)).getDrawable() != null);
		assertNotNull(((ImageView) row.findViewById(R.id.imageViewVideo)).getDrawable());
		assertEquals("Cat plays the piano", text(row, R.id.textViewTitle));
		assertEquals("4:13", text(row, R.id.textViewVideoDuration));
		assertEquals("1,204,513 views, 20,117 likes", text(row, R.id.textViewDesc));
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageOnce() {
		ListView list = search("cat").findViewById(R.id.listViewResults);
		// Selecting index 8, the last of nine rows, asks for the next page. Selecting index 10
		// afterwards lands past the two appended rows and must not append that page a second time.
		list.setSelection(8);
		Host.waitForBackground();
		list.setSelection(10);
		Host.waitForBackground();
		// Distinct ids catch a page added twice: it would make getCount 13 while the set still
		// holds 11.
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((Video) list.getItemAtPosition(i)).getId());
		}
		assertEquals(11, list.getCount());
		assertEquals(11, ids.size());
	}

	@Test
	public void tappingARowOpensItsVideoPage() {
		ListView list = search("cat").findViewById(R.id.listViewResults);
		// Position 1 is the second row. Its tap starts an Intent carrying the video's link in
		// EXTRA_TEXT, which then starts ShareActivity to check the same video opens.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = nextStarted();
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// Passing text as the message makes a failing assertion print the actual link.
		assertTrue(text, text.contains("://youtu") && text.contains("mainactivity") && text.endsWith("/kT7nB3vWqZ1"));
		ShareActivity page = start(ShareActivity.class, intent);
		assertEquals("Funny cat compilation 2016", text(page.getWindow().getDecorView(), R.id.textViewTitle));
		// A page opened from the app's own list hides its More videos button.
		assertEquals(View.GONE, page.findViewById(R.id.buttonMoreVideos).getVisibility());
	}

	@Test
	public void aVideoNameHandedOverIsSearchedAtOnce() {
		// An Intent with only the video_name extra and no launcher action must fill the search box
		// and run the search during start, without any press.
		MainActivity main = start(MainActivity.class, new Intent().putExtra("video_name", "piano"));
		ListView list = main.findViewById(R.id.listViewResults);
		assertEquals("piano", text(main.getWindow().getDecorView(), R.id.editTextSearch));
		// Two rows are expected for piano; position 1 is the second of them.
		assertEquals(2, list.getCount());
		assertEquals("Piano sonata in C", ((Video) list.getItemAtPosition(1)).getTitle());
	}

	@Test
	public void aTappedPushNotificationShowsItsTitleAndMessage() {
		// A NotificationBean extra is what the push notification's Intent carries, as the push
		// test below checks; MainActivity must show it as an AlertDialog with its title and
		// message.
		start(MainActivity.class, new Intent().putExtra("notification_bean",
				new NotificationBean(NotificationTypes.NEWS, "New songs", "The top 10 of the week")));
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("New songs", dialog.getTitle());
		assertEquals("The top 10 of the week", dialog.getMessage());
	}

	/**
	 * Replays a GCM delivery. The receive broadcast goes out, waiting lets the receiver start a
	 * service, and that queued service Intent is then run through GcmMessageHandlerService by
	 * hand, since Robolectric only records started services.
	 */
	private void push(String messageType, String type, String title, String msg) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", messageType)
				.putExtra("gcm.notification.type", type).putExtra("gcm.notification.title", title).putExtra("gcm.notification.msg", msg);
		app.sendBroadcast(push);
		Host.waitForBackground();
		Robolectric.buildIntentService(GcmMessageHandlerService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	@Test
	public void pushMessagesAreNotifiedAndTheirNotificationOpensTheMessage() {
		// An explicit gcm type and a null message_type both count as regular messages, and the
		// notification title is expected as TYPE | title.
		push("gcm", "NEWS", "New songs", "The top 10 of the week");
		assertEquals("NEWS | New songs", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		push(null, "UPDATE", "Version 2", "Update the app");
		// After the second push, the first listed notification is expected to be the UPDATE one,
		// as its title check shows.
		Notification notification = notifications().get(0);
		assertEquals("UPDATE | Version 2", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Update the app", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's PendingIntent must reopen MainActivity with a NotificationBean extra,
		// which leads to the dialog tested above.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Version 2", ((NotificationBean) open.getSerializableExtra("notification_bean")).getTitle());
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// With all notifications cancelled, a deleted_messages delivery must post nothing at all.
		push("deleted_messages", "NEWS", "New songs", "The top 10 of the week");
		assertEquals(0, notifications().size());
	}

	@Test
	public void houseAdIsShownAndOpensItsPageAndTheAdNetworkTheServerPicksIsAsked() {
		// With the server reachable, the house ad image loads, and tapping it opens a page under
		// the app host. The ad network the server picks here is expected to be StartApp, so the
		// AdMob interstitial must not be asked.
		ImageView ad = launch().findViewById(R.id.imageViewAd);
		Host.waitFor(() -> ad.getDrawable() != null);
		assertNotNull(ad.getDrawable());
		ad.performClick();
		assertTrue(nextStarted().getDataString().startsWith("http://app-host.example/apps/"));
		assertTrue(logged("StartApp", "loadAd"));
		assertFalse(logged("AdMob", "InterstitialAd"));
	}

	@Test
	public void anAdsServerThatFailsLeavesAdmob() throws Exception {
		// With the proxy on a dead port, the ads-server request fails, and the activity must fall
		// back to the AdMob interstitial with its configured unit id.
		Host.proxyTo(deadPort());
		launch();
		assertTrue(logged("AdMob", "InterstitialAd.loadAd YOUR_ADMOB_UNIT_ID_FULL_SCREEN"));
		assertFalse(logged("StartApp", "loadAd"));
	}
}
