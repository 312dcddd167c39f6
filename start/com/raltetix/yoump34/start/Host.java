package com.raltetix.yoump34.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * The host's part of running the app in Robolectric: the server stand-in with the JVM's proxy settings pointed at it,
 * and waiting for the app's background work (its AsyncTasks run one at a time, as on Android). As on Android, the
 * network refuses the main thread, and a WebView hands a page's HTML to its JavaScript interface on a thread of its own.
 */
public class Host {

	/**
	 * Created once per JVM and kept across tests. Later start() calls only point the proxy back at
	 * it.
	 */
	private static StubServer server = null;
	/**
	 * One thread with an unbounded queue: AsyncTasks run one at a time in order, and run() tells
	 * idle from busy by the active count and the queue.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

	/** Starts the stand-in once, points the proxy settings at it and runs the app's AsyncTasks where they can be waited for. */
	public static synchronized void start() throws Exception {
		if (server == null) {
			server = new StubServer(0);
			// The earlier selector is kept to delegate to, so the proxy system properties still
			// decide where connections go.
			ProxySelector platform = ProxySelector.getDefault();
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					// A connection opened on the main looper's thread fails, as on Android.
					if (Looper.getMainLooper().isCurrentThread()) {
						throw new NetworkOnMainThreadException();
					}
					return platform.select(uri);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
					platform.connectFailed(uri, address, e);
				}
			});
		}
		proxyTo(server.getPort());
		// Robolectric's paused AsyncTasks then run on this executor, where run() can watch them.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Points http and https at a proxy on this machine's loopback. */
	public static void proxyTo(int port) {
		for (String scheme : new String[]{"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
			System.setProperty(scheme + ".proxyPort", String.valueOf(port));
		}
	}

	/** Hands a page's HTML to the HTMLOUT JavaScript interface of the activity's WebView, as the page's script would. */
	public static void handHtml(WebView webView, String html) throws Exception {
		Object htmlOut = shadowOf(webView).getJavascriptInterface("HTMLOUT");
		Method processHTML = htmlOut.getClass().getMethod("processHTML", String.class);
		// Lets the method be called even when the interface class is not public.
		processHTML.setAccessible(true);
		// Called off the main thread, as a WebView does, so network work inside it is allowed. The
		// looper then runs what it posted.
		inBackground(() -> processHTML.invoke(htmlOut, html));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a url the page goes to to the WebView's client, as the WebView would, and waits for what it started. */
	public static void handUrl(WebView webView, String url) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		waitForBackground();
	}

	/** Runs work on a thread of its own, off the main thread where the network is refused, and gives its result. */
	public static <T> T inBackground(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		new Thread(task).start();
		// Blocks until done. An exception thrown by the work comes back wrapped in
		// ExecutionException.
		return task.get();
	}

	/** Runs the main looper until done is true (at most 30 s). */
	public static void waitFor(BooleanSupplier done) {
		run(done, false);
	}

	/** Runs the main looper until the background work is done and nothing more comes of it. */
	public static void waitForBackground() {
		run(() -> false, true);
	}

	private static void run(BooleanSupplier done, boolean untilQuiet) {
		long end = System.currentTimeMillis() + 30000;
		// Ends when done is true, after 30 s, or, for waitForBackground, after 5 rounds in a row
		// with the executor idle. Each round idles the looper 20 ms and sleeps 20 ms, so 5 quiet
		// rounds take about 200 ms. That gives work posted by a finishing task time to start more.
		for (int quiet = 0; System.currentTimeMillis() < end && !done.getAsBoolean() && !(untilQuiet && quiet >= 5); ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			quiet = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty() ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Returns without the final idle below.
				return;
			}
		}
		// Runs whatever is left due on the main looper, also after a timeout.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
