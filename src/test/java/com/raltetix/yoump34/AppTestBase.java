/*
 * Base for the Robolectric tests. Before each test it calls Host.start and empties and removes the
 * default downloads folder, so no saved file carries over between tests. Subclasses open screens
 * through start, which builds the activity up to resumed and then calls Host.waitForBackground.
 * They check results through helpers that read started intents, posted notifications, TextViews
 * and log lines.
 */
package com.raltetix.yoump34;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltetix.yoump34.start.Host;
import com.raltetix.yoump34.utils.ConstantHolder;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the server stand-in before each test and starts the app's screens as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The Robolectric application, whose shadow records granted permissions and started
	 * activities.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final File downloads = new File(ConstantHolder.PREF_FOLDER_DOWNLOADS_DEFAULT);

	@Before
	public void startServer() throws Exception {
		Host.start();
		// listFiles returns null when the folder doesn't exist, which the loop condition allows;
		// the files go first because File.delete fails on a non-empty directory.
		File[] saved = downloads.listFiles();
		for (int i = 0; saved != null && i < saved.length; i++) {
			saved[i].delete();
		}
		downloads.delete();
	}

	protected <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup drives the activity through create, start, post-create, resume and visible.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		Host.waitForBackground();
		return started;
	}

	protected ShareActivity share(String text) {
		return start(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	protected void grantStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	// presses the view showing the text, as a person would, and waits for what it started
	protected static void press(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matching is by contained text, ignoring case, and only the first match is clicked; the
		// assert fails the test when nothing shows the text.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue("no " + text, found.size() > 0);
		found.get(0).performClick();
		Host.waitForBackground();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected Intent nextStarted() {
		// Each call takes the oldest unread started intent, so successive calls see the starts in
		// order.
		return shadowOf(app).getNextStartedActivity();
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	// a port where nothing answers
	protected static int deadPort() throws Exception {
		// Port 0 asks the system for a free port, and closing the socket frees it again, so
		// nothing listens there afterwards unless another process takes it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
