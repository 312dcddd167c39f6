/*
 * Robolectric tests for ShareActivity, which receives shared text. A video link loads its page in
 * the background. Song share texts and the More videos button hand a search to MainActivity
 * through a video_name extra, and any other text is refused with a toast. Tests open pages with
 * share, wait for the loading, read the visible views, and check the next started Intent with
 * assertSearchStarted.
 */
package com.raltetix.yoump34;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.raltetix.yoump34.start.Host;
import com.zaldelor.umg34.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShareActivityTest extends AppTestBase {

	/**
	 * A null videoName checks that MainActivity was opened with no video_name extra at all.
	 */
	private void assertSearchStarted(String videoName) {
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(videoName, main.getStringExtra("video_name"));
	}

	@Test
	public void aSharedLinkShowsTheLoadingIndicatorThenTheVideoPage() {
		// The activity is only created, with no waiting, so the state before the background load
		// finishes can be checked first: spinner shown and header hidden.
		ShareActivity page = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/cAt9Xq2LmP0")).create().get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.progressBarLoading).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layoutHeader).getVisibility());
		Host.waitForBackground();
		assertEquals(View.VISIBLE, page.findViewById(R.id.layoutHeader).getVisibility());
		View screen = page.getWindow().getDecorView();
		assertEquals(View.GONE, page.findViewById(R.id.progressBarLoading).getVisibility());
		assertNotNull(((ImageView) page.findViewById(R.id.imageViewVideo)).getDrawable());
		assertEquals("4:13", text(screen, R.id.textViewVideoDuration));
		assertEquals("1,204,513 views, 20,117 likes", text(screen, R.id.textViewStatistics));
		assertEquals("Cat plays the piano", text(screen, R.id.textViewTitle));
		assertEquals("A grey cat plays a tune on the piano.", text(screen, R.id.textViewDesc));
	}

	@Test
	public void videoDataThatFailsShowsTryAgainWhichReloads() throws Exception {
		// An unknown video id must already end on the Try again button.
		ShareActivity unknown = share("https://youtu.be/unknownId00");
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.buttonTryAgain).getVisibility());
		// The proxy now points at a dead port so this load fails. Host.start points it back at the
		// server before Try again, which must then reload the same link.
		Host.proxyTo(deadPort());
		ShareActivity page = share("https://youtu.be/cAt9Xq2LmP0");
		assertEquals(View.GONE, page.findViewById(R.id.layoutHeader).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.layoutFooter).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonTryAgain).getVisibility());
		Host.start();
		press(page, "Try again");
		assertEquals(View.GONE, page.findViewById(R.id.buttonTryAgain).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.layoutFooter).getVisibility());
		assertEquals("Cat plays the piano", text(page.getWindow().getDecorView(), R.id.textViewTitle));
	}

	@Test
	public void aSharedSongFromShazamOrSoundHoundIsSearched() {
		// The song title and artist, joined by one space, become the search words; the link in
		// such text is not treated as a video link.
		share("I used Shazam to discover Shape of You by Ed Sheeran. https://www.shazam.com/track/338965882");
		assertSearchStarted("Shape of You Ed Sheeran");
		share("Listen to the song Cat Blues by The Purrs on soundhound http://bnc.lt/x.soundhound.com");
		assertSearchStarted("Cat Blues The Purrs");
	}

	@Test
	public void anyOtherTextSaysNoUrlAndOpensTheSearch() {
		// Text with no video link shows the toast, opens the search with no video_name, and
		// finishes this page.
		ShareActivity page = share("hello");
		assertEquals("Youtube video URL not found.", ShadowToast.getTextOfLatestToast());
		assertSearchStarted(null);
		assertEquals(true, page.isFinishing());
	}

	@Test
	public void moreVideosSearchesTheVideosTitle() {
		press(share("https://youtu.be/mUs1cV1d30c"), "More videos");
		assertSearchStarted("Piano sonata in C");
	}

	@Test
	public void withoutStoragePermissionDownloadsAskForItAndSaveNothing() {
		// Storage permission is not granted here, so both download buttons only ask for it. The
		// toast explains why, listFiles on the downloads folder gives null, and no download
		// notification is posted.
		ShareActivity page = share("https://youtu.be/mUs1cV1d30c");
		press(page, "Download music");
		press(page, "Download video");
		assertEquals("Allow If you want to download and save mp3/mp4 files", ShadowToast.getTextOfLatestToast());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(downloads.listFiles());
		assertEquals(0, notifications().size());
	}
}
