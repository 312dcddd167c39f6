/*
 * Runs the app in Robolectric as a single JUnit test driven by two system properties: open picks
 * the first screen, and press lists steps split on '|'. Each step acts on the current activity,
 * its latest dialog, its notifications or its WebView, then waits for the work it started. follow
 * then shows any new activity of the app's own package. After the start and after each step, print
 * dumps visible views, started Intents, new toasts and dialogs, ad-library log lines,
 * notifications and saved files. Host.start comes first because it sets the proxy and AsyncTask
 * executor that everything after it relies on.
 */
package com.raltetix.yoump34.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltetix.yoump34.MainActivity;
import com.raltetix.yoump34.ShareActivity;
import com.raltetix.yoump34.listeners.GcmMessageHandlerService;
import com.raltetix.yoump34.tasks.VideoDataTask;
import com.raltetix.yoump34.utils.ConstantHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric, as a person would use it (see README):
 * <pre>
 *   mvn -q test -Dtest=Start -Dopen="main cat" -Dpress="row 1|allow|Download music"
 * </pre>
 * open:  "main [words]" the launcher, the words typed and searched; "share &lt;text&gt;" the share sheet;
 *        "page &lt;DownloadPage...Activity&gt; &lt;video id&gt;" a download page; "push &lt;TYPE&gt;|&lt;title&gt;|&lt;message&gt;" a push message.
 * press: steps split by '|': a view's id name or text, "allow" (the storage permission asked for), "row N" (a list row),
 *        "scroll" (the list to its end),
 *        "item &lt;text&gt;" (a dialog's or context menu's item), "cancel" (a download notification's Cancel Download),
 *        "html &lt;page&gt;" or "url &lt;url&gt;" (what the download page's WebView hands over).
 * After the start and after each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity that steps act on; show replaces it, and find and print read it.
	 */
	private Activity current = null;
	/**
	 * These three counters record how many toasts, dialogs and log entries print has already
	 * reported, so each print shows only new ones.
	 */
	private int toastsShown = 0;
	private int dialogsShown = 0;
	private int logsShown = 0;
	/**
	 * Intents to list at the next print, which then clears them. It holds each shown Intent plus
	 * other packages' Intents collected by follow.
	 */
	private List<Intent> started = new ArrayList<>();

	@Test
	public void run() throws Exception {
		Host.start();
		// The split limit of 2 keeps the rest whole. With open="share Listen to ..." open[0] is
		// share and rest is the full text; with no property, open is just main and rest is empty.
		String[] open = System.getProperty("open", "main").split(" ", 2);
		String rest = open.length > 1 ? open[1] : "";
		Intent intent;
		if (open[0].equals("share")) {
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest)
					.setClass(app, ShareActivity.class);
		} else if (open[0].equals("page")) {
			String[] page = rest.split(" ");
			// The page class is named relative to the activities2download package and gets the
			// first video loaded for the id. The load goes through Host.inBackground because the
			// proxy selector refuses network use on the main thread.
			intent = new Intent().setClassName(app, "com.raltetix.yoump34.activities2download." + page[0])
					.putExtra("video_bean", Host.inBackground(() -> VideoDataTask.loadVideos(app, page[1]).get(0)));
		} else if (open[0].equals("push")) {
			// The limit of 3 lets the message itself hold '|': NEWS|Hi|a|b gives message a|b. All
			// three parts are required.
			String[] push = rest.split("\\|", 3);
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("gcm.notification.type", push[0])
					.putExtra("gcm.notification.title", push[1]).putExtra("gcm.notification.msg", push[2]));
			Host.waitForBackground();
			// Robolectric only records the service the broadcast started, so it is taken from the
			// queue and run by hand. The saved Intent of the resulting notification then becomes
			// the screen to open.
			Intent service = shadowOf(app).getNextStartedService();
			Robolectric.buildIntentService(GcmMessageHandlerService.class, service).create().handleIntent();
			print("push");
			intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		} else {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		}
		show(intent);
		follow();
		// Typing and searching come after show and follow, so the search box found is on the
		// activity now current.
		if (open[0].equals("main") && !rest.isEmpty()) {
			((TextView) find("editTextSearch")).setText(rest);
			press("Search", false);
		}
		print("open " + String.join(" ", open));
		// Steps are split on '|' with surrounding spaces dropped. An empty property gives one
		// empty step, which stops the loop at once.
		String[] steps = System.getProperty("press", "").trim().split("\\s*\\|\\s*");
		for (int i = 0; i < steps.length && !steps[i].isEmpty(); i++) {
			// A step followed by cancel is only waited on until a download shows progress, so the
			// cancel step still has a running download to stop.
			press(steps[i], i + 1 < steps.length && steps[i + 1].equals("cancel"));
			print(steps[i]);
		}
	}

	private void show(Intent intent) throws Exception {
		started.add(intent);
		// Each Intent becomes a fresh activity taken through setup, meaning create, start and
		// resume, and replaces current; the earlier activity is not finished.
		current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		Host.waitForBackground();
	}

	// presses, then waits for the work it started (only until a download shows progress when it is to be cancelled)
	private void press(String step, boolean beforeCancel) throws Exception {
		String[] words = step.split(" ", 2);
		String what = words.length > 1 ? words[1] : "";
		if (step.equals("allow")) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else if (step.equals("scroll")) {
			ListView list = (ListView) find("listViewResults");
			list.setSelection(list.getCount() - 1);
		} else if (words[0].equals("row")) {
			ListView list = (ListView) find("listViewResults");
			// Steps count rows from 1, so row 1 is position 0. Selecting first scrolls the row
			// into view. The child index is relative to the first visible position because
			// getChildAt counts only rows on screen: row 12 with position 5 first visible is child
			// 6.
			int position = Integer.parseInt(what) - 1;
			list.setSelection(position);
			Host.waitForBackground();
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		} else if (words[0].equals("item")) {
			// Every item of the latest dialog's list whose text equals the step's text is clicked,
			// with no view passed.
			AdapterView<?> items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int i = 0; i < items.getCount(); i++) {
				if (String.valueOf(items.getItemAtPosition(i)).equals(what)) {
					items.performItemClick(null, i, i);
				}
			}
		} else if (step.equals("cancel")) {
			// Sends the first action of each notification that has actions; the usage text calls
			// that action Cancel Download.
			for (Notification n : notifications()) {
				if (n.actions != null) {
					n.actions[0].actionIntent.send();
				}
			}
		} else if (words[0].equals("html")) {
			Host.handHtml((WebView) find("webView"), what);
		} else if (words[0].equals("url")) {
			Host.handUrl((WebView) find("webView"), what);
		} else {
			find(step).performClick();
		}
		if (beforeCancel) {
			// Polls until some notification title ends in %, which is taken as a download in
			// progress.
			Host.waitFor(() -> notifications().stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TITLE).endsWith("%")));
		} else {
			Host.waitForBackground();
		}
		// Waiting comes before follow, so activities started by finished background work are shown
		// too.
		follow();
	}

	// the activities started: the app's own are shown, others are listed
	private void follow() throws Exception {
		Intent next;
		// Drains every started activity Intent. An app activity shown here may start more, and the
		// loop picks those up as well.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents with no component, such as an implicit web page Intent, or with another
			// package's component are only listed.
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				show(next);
			} else {
				started.add(next);
			}
		}
	}

	// a view of the screen (or of its top dialog) by id name or text
	private View find(String name) {
		List<View> views = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The showing dialog's views go first, so a name present both in the dialog and on the
		// screen beneath it resolves to the dialog's view.
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), views);
		}
		collect(current.getWindow().getDecorView(), views);
		for (View v : views) {
			// A view matches by its id entry name, such as buttonTryAgain, or by its exact text;
			// the first match in collection order wins.
			if (name.equals(idName(v)) || (v instanceof TextView && name.equals(((TextView) v).getText().toString()))) {
				return v;
			}
		}
		throw new IllegalArgumentException("No view named " + name + " on " + current.getClass().getSimpleName());
	}

	/**
	 * Depth-first, parent before its children, in child order; this order decides which view find
	 * returns first.
	 */
	private static void collect(View v, List<View> views) {
		views.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), views);
			}
		}
	}

	private String idName(View v) {
		try {
			// A view with no id has getId of -1, and getResourceEntryName throws for an id the
			// resources lack. Both cases give an empty string, which matches no step name.
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static boolean isInList(View v) {
		// True when any ancestor is a ListView. The recursion stops at the root, whose parent is
		// not a View.
		return v.getParent() instanceof View && (v.getParent() instanceof ListView || isInList((View) v.getParent()));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void print(String step) {
		System.out.println("== after \"" + step + "\": " + (current == null ? "-" : current.getClass().getSimpleName()
				+ (current.isFinishing() ? " (finished)" : "")));
		if (current != null) {
			List<View> views = new ArrayList<>();
			collect(current.getWindow().getDecorView(), views);
			for (View v : views) {
				// Views hidden themselves or through an ancestor are skipped.
				if (!v.isShown()) {
					continue;
				}
				String name = idName(v).isEmpty() ? "" : idName(v) + ": ";
				// A direct ListView child is one row: its texts are joined with ' | ' and numbered
				// from 1, like row steps. Deeper views inside rows are skipped below, since the
				// row line already shows their text.
				if (v.getParent() instanceof ListView) {
					StringBuilder row = new StringBuilder();
					List<View> cells = new ArrayList<>();
					collect(v, cells);
					for (View cell : cells) {
						row.append(cell instanceof TextView ? " | " + ((TextView) cell).getText() : "");
					}
					System.out.println("  row " + (((ListView) v.getParent()).getPositionForView(v) + 1) + row);
				} else if (v instanceof ListView) {
					System.out.println("  " + name + ((ListView) v).getCount() + " rows");
				} else if (isInList(v)) {
					continue;
				} else if (v instanceof Button) {
					System.out.println("  [" + ((TextView) v).getText() + "]");
				} else if (v instanceof TextView && ((TextView) v).length() > 0) {
					System.out.println("  " + name + ((TextView) v).getText());
				} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
					System.out.println("  " + name + "an image");
				}
			}
		}
		for (Intent intent : started) {
			System.out.println("  started: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
		}
		started.clear();
		// Only the latest toast is printed, even if several were shown since the last print.
		if (toastsShown < ShadowToast.shownToastCount()) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast().replace("\n", " "));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// dialogsShown carries over between prints, so each dialog is printed once. Dialogs that
		// are not AlertDialogs are counted but not printed.
		for (; dialogsShown < dialogs.size(); dialogsShown++) {
			if (dialogs.get(dialogsShown) instanceof AlertDialog) {
				AlertDialog d = (AlertDialog) dialogs.get(dialogsShown);
				System.out.println("  dialog: " + shadowOf(d).getTitle() + " / " + String.valueOf(shadowOf(d).getMessage()).replace("\n", " "));
				for (int i = 0; d.getListView() != null && i < d.getListView().getCount(); i++) {
					System.out.println("    item " + d.getListView().getItemAtPosition(i));
				}
			}
		}
		// All notifications are printed every time, not only new ones, so a progress title shows
		// how far a download has come.
		for (Notification n : notifications()) {
			System.out.println("  notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Only entries logged since the last print are read, and only those under the four library
		// tags in the pattern are shown.
		for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logsShown, ShadowLog.getLogs().size())) {
			if (item.tag.matches("AdMob|StartApp|Flurry|Facebook")) {
				System.out.println("  " + item.tag + " stand-in: " + item.msg);
			}
		}
		logsShown = ShadowLog.getLogs().size();
		// Lists whatever is in the default download folder; when listFiles gives null, nothing is
		// printed.
		File[] files = new File(ConstantHolder.PREF_FOLDER_DOWNLOADS_DEFAULT).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			System.out.println("  file saved: " + files[i] + " (" + files[i].length() + " bytes)");
		}
	}
}
