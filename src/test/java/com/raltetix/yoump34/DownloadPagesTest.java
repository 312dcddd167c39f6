/*
 * Checks the converter-site download screens by handing their WebView pages or URLs through Host.
 * DownloadPage077Activity's buttons open the sites in a browser, and each other screen either
 * saves the mp3 from the link it finds or starts the next screen in the chain. Each test opens a
 * screen with a Video built by open and feeds it content. It then asserts on the WebView's last
 * loaded URL, the next started intent, or the saved file.
 */
package com.raltetix.yoump34;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.raltetix.yoump34.activities2download.DownloadPage077Activity;
import com.raltetix.yoump34.activities2download.DownloadPage0Activity;
import com.raltetix.yoump34.activities2download.DownloadPage1Activity;
import com.raltetix.yoump34.activities2download.DownloadPageNewActivity;
import com.raltetix.yoump34.activities2download.DownloadPageNewV2Activity;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.start.Host;
import com.zaldelor.umg34.R;

import java.io.File;

import org.junit.Test;

public class DownloadPagesTest extends AppTestBase {

	/**
	 * Two ids the tests contrast: links for PIANO end in a saved file, while the same links for
	 * UNKNOWN end in a fallback screen or browser view.
	 */
	private static final String PIANO = "mUs1cV1d30c";
	private static final String UNKNOWN = "unknownId00";
	/**
	 * The file expected from a save is the title given in open plus .mp3, in the downloads folder
	 * that AppTestBase clears before each test.
	 */
	private final File mp3 = new File(downloads, "Piano sonata in C.mp3");

	private <T extends Activity> T open(Class<T> page, String videoId) {
		// The Video title decides the saved file name; the (String) cast selects the constructor
		// whose last parameter is a String.
		return start(page, new Intent().putExtra("video_bean", new Video(videoId, "Piano sonata in C", "3:35", "", (String) null)));
	}

	private static WebView web(Activity page) {
		return page.findViewById(R.id.webView);
	}

	private void assertStarted(String what, String videoId) {
		Intent next = nextStarted();
		// An intent with a component is a screen of this app and is compared by class name, while
		// one without is a browser view compared by its data URL; only screens carry a video_bean,
		// so for URLs the id check compares videoId with itself.
		assertEquals(what, next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
		assertEquals(videoId, next.getComponent() != null ? ((Video) next.getSerializableExtra("video_bean")).getId() : videoId);
	}

	private void assertSaved(Activity page) {
		// Waits for the download, requires a file over 100 bytes and a finishing screen, then
		// deletes the file so a later case in the same test can expect it again.
		Host.waitForBackground();
		assertTrue(mp3.exists() && mp3.length() > 100);
		assertTrue(page.isFinishing());
		mp3.delete();
	}

	@Test
	public void theConverterSitesButtonsOpenTheSiteForTheVideo() {
		DownloadPage077Activity page = open(DownloadPage077Activity.class, PIANO);
		// The buttons are pressed one at a time, each start checked before the next, because
		// nextStarted takes one intent per call.
		page.findViewById(R.id.buttonDownloaderSite1).performClick();
		assertStarted("http://peggo.co/dvr/" + PIANO, PIANO);
		page.findViewById(R.id.buttonDownloaderSite2).performClick();
		assertStarted("http://www.youtube2mp3.cc/api/#" + PIANO + "|mp3", PIANO);
		page.findViewById(R.id.buttonDownloaderSite3).performClick();
		assertStarted("http://convert2mp3.net/c-mp3.php?url=http://www.youtube.com/watch?v=" + PIANO, PIANO);
		page.findViewById(R.id.buttonDownloaderSite4).performClick();
		assertStarted("http://youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v=" + PIANO, PIANO);
	}

	@Test
	public void youtubeMp3OrgFillsTheFormAndSavesTheMp3OfItsLinkOrOpensYoutubeinmp3() throws Exception {
		// Storage is granted before the screen opens so its save can write into the downloads
		// folder.
		grantStorage();
		DownloadPage0Activity page = open(DownloadPage0Activity.class, PIANO);
		Host.handHtml(web(page), "<body><input id=\"youtube-url\"></body>");
		// A page that has the url input field makes the screen submit by running javascript, which
		// shows up as the WebView's last loaded URL.
		assertEquals("javascript:btnSubmitClick()", shadowOf(web(page)).getLastLoadedUrl());
		// The follow-up page carries a download link for PIANO, with &amp; escapes as in HTML.
		Host.handHtml(web(page), "<input id=\"youtube-url\"><a href=\"/get?video_id=" + PIANO + "&amp;ts_create=1&amp;s=42\">Download</a>");
		assertSaved(page);
		page = open(DownloadPage0Activity.class, PIANO);
		// Handing the link URL directly, with no page around it, must also save the file.
		Host.handUrl(web(page), "http://www.youtube-mp3.org/get?video_id=" + PIANO + "&s=42");
		assertSaved(page);
		page = open(DownloadPage0Activity.class, UNKNOWN);
		Host.handHtml(web(page), "<input id=\"youtube-url\">");
		Host.handHtml(web(page), "<input id=\"youtube-url\"><a href=\"/get?video_id=" + UNKNOWN + "&amp;s=42\">Download</a>");
		// For UNKNOWN the same two pages end in a browser view instead of a saved file.
		assertStarted("http://youtubeinmp3.com/download/?video=https://www.youtube.com/watch?v=" + UNKNOWN, UNKNOWN);
	}

	@Test
	public void peggoSavesTheMp3OfItsLinkOrGoesOnToYoutubeinmp3() {
		grantStorage();
		DownloadPage1Activity page = open(DownloadPage1Activity.class, PIANO);
		Host.handUrl(web(page), "http://www.youtube-mp3.org/get?video_id=" + PIANO + "&s=42");
		assertSaved(page);
		// The same kind of link for UNKNOWN starts the next screen instead of saving, and so does
		// pressing Try another site.
		Host.handUrl(web(open(DownloadPage1Activity.class, UNKNOWN)), "http://www.youtube-mp3.org/get?video_id=" + UNKNOWN);
		assertStarted(DownloadPageNewV2Activity.class.getName(), UNKNOWN);
		press(open(DownloadPage1Activity.class, PIANO), "Try another site");
		assertStarted(DownloadPageNewV2Activity.class.getName(), PIANO);
	}

	@Test
	public void youtubeinmp3SavesTheMp3OfItsGrabberLinkOrGoesOnToConvert2mp3() throws Exception {
		grantStorage();
		DownloadPageNewV2Activity page = open(DownloadPageNewV2Activity.class, PIANO);
		// Right after opening, the send-email button must be hidden.
		assertEquals(View.GONE, page.findViewById(R.id.buttonSendEmail).getVisibility());
		Host.handHtml(web(page), "<a href=\"http://youtubeinmp3.com/download/grabber/?mp3=" + PIANO + ".mp3&amp;t=1\">Download</a>");
		assertSaved(page);
		page = open(DownloadPageNewV2Activity.class, PIANO);
		// A page showing only a Converting block and no link moves on to DownloadPageNewActivity
		// for the same video.
		Host.handHtml(web(page), "<div style=\"width:150px;height:30px;font-size:12px;margin-top:25px\">Converting</div>");
		assertStarted(DownloadPageNewActivity.class.getName(), PIANO);
	}

	@Test
	public void convert2mp3SetsItsCookieOnceAndSavesTheMp3OfItsLinkOrOpensInTheBrowser() throws Exception {
		grantStorage();
		DownloadPageNewActivity page = open(DownloadPageNewActivity.class, PIANO);
		Host.handHtml(web(page), "<script src=\"/js/main.min.js\"></script>");
		// The cookie script runs once per screen: after a blank URL is loaded, the same page no
		// longer triggers it, so the last loaded URL stays about:blank.
		assertEquals("javascript:set_cookie('skipid3','true',365);", shadowOf(web(page)).getLastLoadedUrl());
		web(page).loadUrl("about:blank");
		Host.handHtml(web(page), "<script src=\"/js/main.min.js\"></script>");
		assertEquals("about:blank", shadowOf(web(page)).getLastLoadedUrl());
		// The success button's link is saved, just as a handed-over download URL is in the next
		// case.
		Host.handHtml(web(page), "<a class=\"btn btn-success\" href=\"http://convert2mp3.net/download.php?id=youtube_" + PIANO + "&amp;key=k\">");
		assertSaved(page);
		page = open(DownloadPageNewActivity.class, PIANO);
		Host.handUrl(web(page), "http://convert2mp3.net/download.php?id=youtube_" + PIANO + "&key=k");
		assertSaved(page);
		// Open in browser starts a view intent to the site's conversion page for this video.
		press(open(DownloadPageNewActivity.class, PIANO), "Open in browser");
		assertStarted("http://convert2mp3.net/c-mp3.php?url=http://www.youtube.com/watch?v=" + PIANO, PIANO);
	}
}
