package com.raltetix.yoump34.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class RequestResponse {

	/**
	 * GETs the url, or POSTs the json when it is given, and parses the answer.
	 */
	public static JSONObject getJSONfromURL(String url, JSONObject reqJson, Properties reqProps) throws IOException, JSONException {
		return new JSONObject(getPageData(url, reqJson != null ? reqJson.toString() : null, reqProps).toString());
	}

	/**
	 * GETs the url, or POSTs the data when it is given, with the request properties as headers.
	 * Returns the page's text.
	 */
	public static Object getPageData(String url, String data, Properties reqProps) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (reqProps != null) {
				for (String name : reqProps.stringPropertyNames()) {
					conn.setRequestProperty(name, reqProps.getProperty(name));
				}
			}
			if (data != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				page.write(buffer, 0, read);
			}
			in.close();
			return page.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
