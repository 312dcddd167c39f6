// Stand-in for the servers YouMp34 talks to that can't be had here: YouTube (the Data API v3 search and videos,
// watch pages with their stream list, thumbnails, the streams), the app's own servers (s1/s2.app-host.example mp3
// convert API, app-host.example ads API) and the converter sites' download links. It is an HTTP proxy on loopback
// that answers by host: plain requests, and CONNECT for https with the self-signed certificate the build makes
// (target/stubserver.p12). It works on its own catalogue (catalogue.tsv) and ads (ads.properties) beside it.
// Run alone from the project's root, after `mvn -q test-compile`:  java stubs/server/stubserver/StubServer.java 8080
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

	public static final String KEYSTORE = "target/stubserver.p12";
	public static final String PASSWORD = "changeit";
	private static final String DATA = "stubs/server/";
	private static final int MAX_MP3_SECONDS = 20 * 60;

	static class Video {
		String id, title, description;
		int seconds;
		long views, likes;
		String[] itags;
	}

	// one conversion on an mp3 server: mp3 is null while converting
	static class Job {
		String youtubeId, title;
		volatile byte[] mp3;
		volatile boolean failed;
	}

	private final Map<String, Video> catalogue = new LinkedHashMap<>();
	private final Properties ads = new Properties();
	private final Map<String, Map<Long, Job>> jobsByHost = new ConcurrentHashMap<>();
	private final AtomicLong jobIds = new AtomicLong();
	private final SSLContext sslContext;
	private final ServerSocket serverSocket;

	public StubServer(int port) throws Exception {
		for (String line : Files.readAllLines(Paths.get(DATA + "catalogue.tsv"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (line.startsWith("#") || f.length < 7) {
				continue;
			}
			Video v = new Video();
			v.id = f[0];
			v.seconds = Integer.parseInt(f[1]);
			v.views = Long.parseLong(f[2]);
			v.likes = Long.parseLong(f[3]);
			v.itags = f[4].isEmpty() ? new String[0] : f[4].split(",");
			v.title = f[5];
			v.description = f[6];
			catalogue.put(v.id, v);
		}
		try (FileReader reader = new FileReader(DATA + "ads.properties")) {
			ads.load(reader);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread worker = new Thread(() -> serve(socket));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException closed) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in proxy on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort()
				+ " (trust store " + KEYSTORE + ", password " + PASSWORD + ")");
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	static class Request {
		String method, target, host, path;
		Map<String, String> headers = new HashMap<>();
		Map<String, String> query = new HashMap<>();
		byte[] body = new byte[0];
	}

	private void serve(Socket socket) {
		try (Socket plain = socket) {
			Request req = read(plain.getInputStream(), null);
			if (req != null && req.method.equals("CONNECT")) {
				plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				String host = req.target.substring(0, req.target.indexOf(':'));
				// Every tunnelled host gets the certificate from the build's keystore, not that
				// host's own, so a client must trust the keystore to connect.
				try (SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, host, 443, true)) {
					tls.setUseClientMode(false);
					req = read(tls.getInputStream(), host);
					if (req != null) {
						route(req, tls.getOutputStream());
					}
				}
			} else if (req != null) {
				route(req, plain.getOutputStream());
			}
		} catch (Exception e) {
			System.err.println("stand-in: " + e);
		}
	}

	// reads a request head byte by byte (nothing of a tunnel's handshake is read ahead) and its body
	private static Request read(InputStream in, String tunnelHost) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			head.write(b);
			if (head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				break;
			}
		}
		String[] lines = head.toString("ISO-8859-1").split("\r\n");
		String[] first = lines[0].split(" ");
		if (first.length < 3) {
			return null;
		}
		Request req = new Request();
		req.method = first[0];
		req.target = first[1];
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				req.headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
			}
		}
		String target = req.target.replaceFirst("^https?://[^/]+", "");
		req.host = (tunnelHost != null ? tunnelHost : req.target.startsWith("http://")
				? req.target.substring(7).split("[/:]")[0] : String.valueOf(req.headers.get("host")).split(":")[0]);
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					req.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		// Only a content-length body is read; a chunked body, which HTTP/1.1 allows, is not
		// decoded.
		int length = Integer.parseInt(req.headers.getOrDefault("content-length", "0"));
		req.body = new byte[length];
		for (int read = 0; read < length; ) {
			int n = in.read(req.body, read, length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		return req;
	}

	private static void respond(OutputStream out, int status, String type, byte[] body, String... headers) throws IOException {
		// The reason phrase is only OK below 300 and Error otherwise, unlike HTTP's standard ones
		// such as Not Found or Partial Content.
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n");
		head.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n");
		for (String header : headers) {
			head.append(header).append("\r\n");
		}
		// Every response closes the connection, so each socket serves one request, where HTTP/1.1
		// keeps connections open by default.
		out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
		// as a network would: about 4 MB a second
		for (int off = 0; off < body.length; off += 8192) {
			out.write(body, off, Math.min(8192, body.length - off));
			out.flush();
			if (body.length > 8192) {
				sleep(2);
			}
		}
		out.flush();
	}

	private static void text(OutputStream out, int status, String type, String body, String... headers) throws IOException {
		respond(out, status, type, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	private void route(Request req, OutputStream out) throws Exception {
		String host = req.host, path = req.path;
		String url = "//" + host + req.target.replaceFirst("^https?://[^/]+", "");
		Video video = catalogue.get(req.query.getOrDefault("id", req.query.get("v")));
		if (host.equals("www.googleapis.com") && path.equals("/youtube/v3/search")) {
			text(out, 200, "application/json", search(req.query));
		} else if (host.equals("www.googleapis.com") && path.equals("/youtube/v3/videos")) {
			text(out, 200, "application/json", videos(req.query.getOrDefault("id", "")));
		} else if (host.equals("i.ytimg.com") && path.matches("/vi/[^/]+/default.jpg") && catalogue.containsKey(path.split("/")[2])) {
			respond(out, 200, "image/jpeg", image(path, 120, 90));
		} else if (host.equals("www.youtube.com") && path.equals("/watch")) {
			text(out, 200, "text/html", watchPage(video));
		} else if (host.endsWith("googlevideo.com") && path.equals("/videoplayback") && video != null) {
			respond(out, 200, "video/mp4", stream(video, req.query.get("itag")));
		} else if (host.matches("s[12]\\.app-host\\.example") && path.startsWith("/api/v1/video-2-mp3")) {
			mp3Server(req, out);
		} else if (host.equals("app-host.example") && path.equals("/pages/ads/api-v1.php")) {
			text(out, 200, "application/json", ads());
		} else if (host.equals("app-host.example") && path.startsWith("/pages/ads/img/")) {
			respond(out, 200, "image/png", image(path, 300, 275));
		} else if (url.contains("outube-mp3.org/get") || url.contains("grabber/?mp3=") || url.contains("download.php?id=youtube")) {
			// a converter site's download link: the mp3 of the catalogue's video the link names
			for (Video named : catalogue.values()) {
				if (url.contains(named.id) && named.itags.length > 0) {
					respond(out, 200, "audio/mpeg", mp3(stream(named, named.itags[0])), disposition(named.title));
					return;
				}
			}
			text(out, 404, "text/plain", "no such video");
		} else {
			text(out, 404, "text/plain", "not found: " + url);
		}
	}

	// ---- YouTube ----

	private String search(Map<String, String> query) {
		// Results are the videos whose title and description hold every query word, in catalogue
		// order, with none of the relevance ranking that YouTube's search applies.
		String[] words = query.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
		List<Video> found = new ArrayList<>();
		for (Video v : catalogue.values()) {
			String text = (v.title + " " + v.description).toLowerCase();
			boolean all = true;
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(v);
			}
		}
		int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
		String token = query.get("pageToken");
		// Page tokens are plain offsets, so page5 starts at the sixth result, whereas YouTube's
		// tokens are opaque strings.
		int offset = token == null ? 0 : Integer.parseInt(token.substring("page".length()));
		StringBuilder items = new StringBuilder();
		for (int i = offset; i < Math.min(offset + max, found.size()); i++) {
			Video v = found.get(i);
			// Each result carries only its id and title, while YouTube's snippets hold more
			// fields.
			items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#video\",\"videoId\":")
					.append(json(v.id)).append("},\"snippet\":{\"title\":").append(json(v.title)).append("}}");
		}
		return "{\"kind\":\"youtube#searchListResponse\","
				+ (offset + max < found.size() ? "\"nextPageToken\":\"page" + (offset + max) + "\"," : "")
				+ "\"pageInfo\":{\"totalResults\":" + found.size() + "},\"items\":[" + items + "]}";
	}

	private String videos(String ids) {
		StringBuilder items = new StringBuilder();
		for (String id : ids.split(",")) {
			Video v = catalogue.get(id);
			if (v != null) {
				items.append(items.length() > 0 ? "," : "").append("{\"kind\":\"youtube#video\",\"id\":").append(json(v.id))
						.append(",\"snippet\":{\"title\":").append(json(v.title)).append(",\"description\":").append(json(v.description))
						.append(",\"thumbnails\":{\"default\":{\"url\":\"https://i.ytimg.com/vi/").append(v.id).append("/default.jpg\"}}}")
						.append(",\"contentDetails\":{\"duration\":\"PT").append(v.seconds >= 3600 ? v.seconds / 3600 + "H" : "")
						.append(v.seconds % 3600 >= 60 ? v.seconds % 3600 / 60 + "M" : "").append(v.seconds % 60).append("S\"}")
						.append(",\"statistics\":{\"viewCount\":\"").append(v.views).append("\",\"likeCount\":\"").append(v.likes).append("\"}}");
			}
		}
		return "{\"kind\":\"youtube#videoListResponse\",\"items\":[" + items + "]}";
	}

	private String watchPage(Video v) throws IOException {
		if (v == null) {
			return "<html><body><div id=\"player-unavailable\">This video is unavailable.</div></body></html>";
		}
		StringBuilder streams = new StringBuilder();
		for (String itag : v.itags) {
			String url = "https://r1.googlevideo.com/videoplayback?id=" + v.id + "&itag=" + itag;
			streams.append(streams.length() > 0 ? "," : "").append("itag=").append(itag).append("\\u0026url=").append(URLEncoder.encode(url, "UTF-8"));
		}
		return "<html><head><title>" + v.title + " - YouTube</title></head><body><script>var ytplayer = {\"args\":{\"video_id\":\""
				+ v.id + "\"" + (v.itags.length > 0 ? ",\"url_encoded_fmt_stream_map\":\"" + streams + "\"" : "") + "}};</script></body></html>";
	}

	// the stream's bytes: 1000 a second of video (2000 for HD), the same each time for a video and format
	private static byte[] stream(Video v, String itag) {
		// This is not a playable video: the bytes are random, though they are served as video/mp4.
		byte[] bytes = new byte[v.seconds * ("22".equals(itag) ? 2000 : 1000)];
		new Random((v.id + itag).hashCode()).nextBytes(bytes);
		return bytes;
	}

	private static byte[] image(String path, int width, int height) throws IOException {
		// Thumbnails are a pattern drawn from the path's hash, not the video's picture.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				img.setRGB(x, y, new Color(path.hashCode() ^ (x * y)).getRGB());
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", bytes);
		return bytes.toByteArray();
	}

	// ---- the app's servers ----

	private void mp3Server(Request req, OutputStream out) throws Exception {
		Map<Long, Job> jobs = jobsByHost.computeIfAbsent(req.host, h -> new ConcurrentHashMap<>());
		if (req.method.equals("POST")) {
			String body = new String(req.body, StandardCharsets.UTF_8);
			if (seconds(field(body, "duration")) > MAX_MP3_SECONDS) {
				text(out, 200, "text/plain", "-10");
				return;
			}
			Job job = new Job();
			job.youtubeId = field(body, "youtubeId");
			job.title = field(body, "title");
			String source = field(body, "videoDownloadUrl");
			long id = jobIds.incrementAndGet();
			jobs.put(id, job);
			Thread converter = new Thread(() -> convert(job, source));
			converter.start();
			converter.join(3000);
			text(out, 200, "text/plain", String.valueOf(id));
			return;
		}
		String[] parts = req.path.split("/");
		Job job = parts.length == 6 && parts[4].matches("\\d+") ? jobs.get(Long.valueOf(parts[4])) : null;
		if (job == null || !job.youtubeId.equals(parts[5])) {
			text(out, 404, "text/plain", "no such mp3");
		} else if (job.failed) {
			text(out, 500, "text/plain", "the video could not be fetched", "Convert-Status: -403");
		} else if (job.mp3 == null) {
			text(out, 206, "text/plain", "");
		} else {
			respond(out, 200, "audio/mpeg", job.mp3, disposition(job.title));
		}
	}

	// fetches the video through this proxy and makes its mp3
	private void convert(Job job, String source) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(source)
					.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), getPort())));
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			if (conn.getResponseCode() != 200) {
				throw new IOException(source + " answered " + conn.getResponseCode());
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream video = new ByteArrayOutputStream();
				in.transferTo(video);
				job.mp3 = mp3(video.toByteArray());
			}
		} catch (Exception e) {
			System.err.println("stand-in: convert failed: " + e);
			job.failed = true;
		}
	}

	// an ID3v2 header before the sound
	private static byte[] mp3(byte[] sound) {
		// The sound after the header is the video's bytes unchanged, not encoded MP3 audio.
		byte[] mp3 = new byte[10 + sound.length];
		System.arraycopy(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0}, 0, mp3, 0, 10);
		System.arraycopy(sound, 0, mp3, 10, sound.length);
		return mp3;
	}

	private String ads() {
		StringBuilder items = new StringBuilder();
		for (String key : ads.stringPropertyNames()) {
			if (key.startsWith("ad.")) {
				items.append(items.length() > 0 ? "," : "").append("{\"content\":").append(json("http://app-host.example/pages/ads/img/" + key.substring(3)))
						.append(",\"url\":").append(json(ads.getProperty(key))).append("}");
			}
		}
		return "{\"adType\":" + json(ads.getProperty("adType", "NONE")) + ",\"ads\":[" + items + "]}";
	}

	// ---- helpers ----

	private static String disposition(String title) {
		return "Content-Disposition: attachment; filename=\"" + title + ".mp3\"";
	}

	// "1:04:13" -> 3853
	private static int seconds(String duration) {
		int seconds = 0;
		for (String part : duration.split(":")) {
			seconds = seconds * 60 + Integer.parseInt(part.trim());
		}
		return seconds;
	}

	// a string field of a JSON object, unescaped
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find()) {
			return "";
		}
		StringBuilder value = new StringBuilder();
		String raw = m.group(1);
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			// Apart from the backslash-u and backslash-n escapes, a backslash just keeps the next
			// character, so an escaped t stays t rather than the tab JSON defines.
			if (c == '\\') {
				c = raw.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n') {
					c = '\n';
				}
			}
			value.append(c);
		}
		return value.toString();
	}

	private static String json(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
