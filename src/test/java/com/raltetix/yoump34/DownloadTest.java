/*
 * Exercises the download paths against Host's answers: music through the app's mp3 server, its
 * error codes and fallbacks, video in a picked format, the Facebook share checkbox, cancelling
 * from a notification, a dropped connection, parsing of the watch page's stream list, the signer's
 * digest and file-name cleaning. Most tests share a link into ShareActivity and press its buttons,
 * while Mp3Convertor, Mp4Downloader and Mp3Downloader are also run directly with chosen URLs.
 * Files land in the downloads folder, which AppTestBase empties before each test, so names and
 * sizes can be compared exactly.
 */
package com.raltetix.yoump34;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.hs.yoump34.wss.signer.Signer;
import com.raltetix.yoump34.activities2download.DownloadPage077Activity;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.start.Host;
import com.raltetix.yoump34.tasks.Mp3Convertor;
import com.raltetix.yoump34.tasks.Mp3Downloader;
import com.raltetix.yoump34.tasks.Mp4Downloader;
import com.raltetix.yoump34.utils.Utils;
import com.sun.net.httpserver.HttpServer;
import com.zaldelor.umg34.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {

	private static final String PIANO = "mUs1cV1d30c";

	/**
	 * Same id and title as the shared PIANO link, plus the source stream URL, for passing to
	 * Mp3Convertor and Mp3Downloader directly.
	 */
	private static Video piano() {
		Video video = new Video(PIANO, "Piano sonata in C", "3:35", "", (String) null);
		video.setVideoDownloadUrlForMp3("https://r1.googlevideo.com/videoplayback?id=" + PIANO + "&itag=18");
		return video;
	}

	private static ListView formatsMenu() {
		// Reads the newest dialog's list, looking it up again on every call.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/**
	 * Falling back from the mp3 server must start DownloadPage077Activity for the same video.
	 */
	private void assertConverterPagesOpenFor(String videoId) {
		Intent pages = nextStarted();
		assertEquals(DownloadPage077Activity.class.getName(), pages.getComponent().getClassName());
		assertEquals(videoId, ((Video) pages.getSerializableExtra("video_bean")).getId());
	}

	@Test
	public void downloadMusicSavesTheServersMp3OfEachVideo() throws Exception {
		grantStorage();
		// Two videos are downloaded in turn to check that each one's title becomes its file name.
		for (String[] video : new String[][]{{"cAt9Xq2LmP0", "Cat plays the piano"}, {PIANO, "Piano sonata in C"}}) {
			press(share("https://youtu.be/" + video[0]), "Download music");
			File mp3 = new File(downloads, video[1] + ".mp3");
			byte[] saved = Files.readAllBytes(mp3.toPath());
			byte[] sound = Host.inBackground(() ->
					new URL("https://r1.googlevideo.com/videoplayback?id=" + video[0] + "&itag=18").openStream().readAllBytes());
			// The file must begin with ID3, and everything after the first 10 bytes must equal the
			// source stream, so the tag is a bare 10-byte ID3v2 header with no frames.
			assertEquals("ID3", new String(saved, 0, 3));
			assertArrayEquals(sound, Arrays.copyOfRange(saved, 10, saved.length));
			// The notification whose text is the file name must read Download complete and report
			// progress equal to the file's full length in bytes.
			Notification done = notifications().stream()
					.filter(n -> mp3.getName().equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();
			assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(saved.length, done.extras.getInt(Notification.EXTRA_PROGRESS));
			// A media-scanner broadcast for the saved path must also have been sent.
			assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(scan -> scan.getAction()
					.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE) && scan.getData().getPath().equals(mp3.getPath())));
		}
	}

	@Test
	public void theMp3ServersAnswersAreHandled() {
		grantStorage();
		press(share("https://youtu.be/aX2bY4cZ6d_"), "Download music");
		// This id is answered with the 20-minute limit, which appears as a toast.
		assertEquals("Max allowed duration for mp3 is 20 minutes.", ShadowToast.getTextOfLatestToast());
		// a video without streams: the server can't fetch it (-403) on s1, then on s2
		press(share("https://youtu.be/nStr34msX0b"), "Download music");
		// The switch to the second server shows as a log line under the app tag, after which the
		// converter pages open.
		assertTrue(logged("--YouMp34--", "Try to download from second server"));
		assertConverterPagesOpenFor("nStr34msX0b");
		// an mp3 the server doesn't know (404)
		new Mp3Convertor(share("https://youtu.be/" + PIANO), piano(), "http://s1.app-host.example/api/v1/video-2-mp3",
				"http://s2.app-host.example/api/v1/video-2-mp3/%d/%s").execute();
		Host.waitForBackground();
		assertConverterPagesOpenFor(PIANO);
	}

	@Test
	public void blockedAccountsAndOldVersionsAreTold() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Each path is answered with the path itself, so the base URL plus -2 or -3 gives the
			// convertor that code as its whole answer.
			byte[] answer = exchange.getRequestURI().getPath().substring(1).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String convertor = "http://localhost:" + server.getAddress().getPort() + "/";
		ShareActivity page = share("https://youtu.be/" + PIANO);
		new Mp3Convertor(page, piano(), convertor + "-2", convertor).execute();
		Host.waitForBackground();
		// Code -2 becomes the blocked-account toast.
		assertEquals("Dear user, your account has been blocked. Please contact us support@app-host.example", ShadowToast.getTextOfLatestToast());
		new Mp3Convertor(page, piano(), convertor + "-3", convertor).execute();
		Host.waitForBackground();
		// Code -3 becomes a new-version dialog whose positive button opens the site's address.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New version available!", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitForBackground();
		assertEquals("http://app-host.example", nextStarted().getDataString());
		server.stop(0);
	}

	@Test
	public void downloadVideoOffersTheFormatsButFlvAndSavesThePickedOne() {
		grantStorage();
		ShareActivity page = share("https://youtu.be/cAt9Xq2LmP0");
		press(page, "Download video");
		List<String> names = new ArrayList<>();
		// The menu keeps the stream-list order from the parsing test below but leaves out FLV.
		for (int i = 0; i < formatsMenu().getCount(); i++) {
			names.add(formatsMenu().getItemAtPosition(i).toString());
		}
		assertEquals(Arrays.asList("MP4 HD", "MP4", "WebM", "3GP HQ", "3GP"), names);
		// Position 0 (MP4 HD) saves an .mp4 and position 2 (WebM) a .webm, each with an exact
		// expected byte count.
		formatsMenu().performItemClick(null, 0, 0);
		Host.waitForBackground();
		assertEquals(2000 * 253, new File(downloads, "Cat plays the piano.mp4").length());
		press(page, "Download video");
		formatsMenu().performItemClick(null, 2, 2);
		Host.waitForBackground();
		assertEquals(1000 * 253, new File(downloads, "Cat plays the piano.webm").length());
		// For a video without streams, Download video skips the menu and opens an outside download
		// site in a browser.
		press(share("https://youtu.be/nStr34msX0b"), "Download video");
		assertEquals("https://ssyoutube.com/watch?v=nStr34msX0b", nextStarted().getDataString());
	}

	@Test
	public void theFacebookCheckboxIsKeptAndSharesStartedDownloads() {
		grantStorage();
		ShareActivity page = share("https://youtu.be/" + PIANO);
		assertTrue(((android.widget.CheckBox) page.findViewById(R.id.checkBoxShareOnFb)).isChecked());
		// The box starts checked, and pressing it turns sharing off, so the download logs no
		// shared event.
		press(page, "Share on Facebook");
		press(page, "Download music");
		assertFalse(logged("Flurry", "SHARED_DOWNLOAD_ON_FB"));
		page = share("https://youtu.be/" + PIANO);
		// A new screen shows the box unchecked, so the choice is kept across screens; checking it
		// again makes the download show a share dialog with the watch link and title and log the
		// event.
		assertFalse(((android.widget.CheckBox) page.findViewById(R.id.checkBoxShareOnFb)).isChecked());
		press(page, "Share on Facebook");
		press(page, "Download music");
		String shared = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(shared, shared.contains("https://www.youtube.com/watch?v=" + PIANO) && shared.contains("Piano sonata in C"));
		assertTrue(logged("Flurry", "SHARED_DOWNLOAD_ON_FB"));
	}

	@Test
	public void cancelDownloadOnItsNotificationStopsItAndDeletesThePartialFile() throws Exception {
		grantStorage();
		press(share("https://youtu.be/cNc3rTL1v3A"), "Download video");
		// Position 1 (MP4) is picked.
		formatsMenu().performItemClick(null, 1, 1);
		File partial = new File(downloads, "Rock concert live full show.mp4");
		// Waits until some bytes are written so the cancel reaches a download in progress.
		Host.waitFor(() -> partial.length() > 0);
		assertTrue(partial.exists());
		// The first action of the first notification cancels; sending it must delete the partial
		// file and clear every notification.
		notifications().get(0).actions[0].actionIntent.send();
		Host.waitForBackground();
		assertFalse(partial.exists());
		assertEquals(0, notifications().size());
	}

	@Test
	public void aDownloadWhoseConnectionDropsIsNotAnnouncedComplete() throws Exception {
		grantStorage();
		// A one-shot local server reads the request, promises 100000 bytes, sends 30000, pauses,
		// then closes with SO_LINGER 0 so the connection is reset instead of ending cleanly.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
					socket.getOutputStream().write(new byte[30000]);
					Thread.sleep(300);
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).start();
			new Mp4Downloader(app).execute(downloads.getPath(), PIANO, "Piano sonata in C.mp4", "http://localhost:" + server.getLocalPort() + "/");
			Host.waitForBackground();
		}
		// The short download must leave no notification and show the network-error toast.
		assertEquals(0, notifications().size());
		assertEquals("Error occurred while downloading.\nPlease check network connection and try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWatchPagesStreamListGivesUrlsExtensionsAndNamesInLine() throws Exception {
		List<String> urls = new ArrayList<>(), exts = new ArrayList<>(), names = new ArrayList<>();
		Host.inBackground(() -> {
			// Both calls append to the same three lists, which stay aligned by index, so index 2
			// is WebM, webm and the itag 43 URL.
			Mp4Downloader.parseVideoDownloadURLs("https://www.youtube.com/watch?v=cAt9Xq2LmP0&hl=en-US", urls, exts, names);
			Mp4Downloader.parseVideoDownloadURLs("https://www.youtube.com/watch?v=unknownId00&hl=en-US", urls, exts, names);
			return null;
		});
		// Unlike the download menu, the raw parse keeps FLV.
		assertEquals(Arrays.asList("MP4 HD", "MP4", "WebM", "FLV", "3GP HQ", "3GP"), names);
		assertEquals(Arrays.asList("mp4", "mp4", "webm", "flv", "3gp", "3gp"), exts);
		assertEquals("https://r1.googlevideo.com/videoplayback?id=cAt9Xq2LmP0&itag=43", urls.get(2));
		assertEquals(6, urls.size());
	}

	@Test
	public void signerSignsWithTheKnownDigest() throws Exception {
		// Pins the signer's output for a fixed package and id, so any change to how it signs shows
		// up here.
		assertEquals("67db59c9ae705f23cbabd2b3223bb7b1dddac5f5703f0137d693163c94ba7a5b",
				new Signer().sign("com.zaldelor.umg34", "cAt9Xq2LmP0"));
	}

	@Test
	public void fileNamesAreCleanedAndAnEmptyOneTakesTheServersName() {
		assertEquals("ACDC Back in Black", Utils.cleanForFileName("AC/DC: Back in Black?"));
		grantStorage();
		// A name made only of question marks cleans to nothing, so the file takes the server's
		// name, and the folder must hold only that file.
		new Mp3Downloader(app, piano()).execute(downloads.getPath(), PIANO, "???", "http://www.youtube-mp3.org/get?video_id=" + PIANO);
		Host.waitForBackground();
		assertEquals(Arrays.asList("Piano sonata in C.mp3"), Arrays.asList(downloads.list()));
	}
}
