package com.raltetix.yoump34.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zaldelor.umg34.R;

import java.util.Calendar;

public class Utils {

	private static final String TAG = "--YouMp34--";

	public static void logVerbose(String msg) {
		Log.v(TAG, msg);
	}

	/**
	 * Removes the characters a file name can't hold. A name left empty becomes "YouMp34_..."
	 * so that the downloader takes the server's file name instead.
	 */
	public static String cleanForFileName(String name) {
		// Drops backslash, slash, colon, star, question mark, quote, angle brackets, pipe and
		// control characters, then trims, so AC/DC: Back in Black? becomes ACDC Back in Black.
		String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
		return cleaned.isEmpty() ? "YouMp34_" + System.currentTimeMillis() : cleaned;
	}

	public static int getNotificationIconByVersion() {
		// API levels above Lollipop (21) get the system download-done icon, and older ones get the
		// launcher icon.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? android.R.drawable.stat_sys_download_done : R.drawable.ic_launcher;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "Version name not found", e);
			return "";
		}
	}

	public static void sendEmail(Context context, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, "Send email");
		// FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static String getCopyrightText(Context context) {
		return "\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " " + context.getString(R.string.app_name)
				+ " v" + getVersionName(context);
	}
}
