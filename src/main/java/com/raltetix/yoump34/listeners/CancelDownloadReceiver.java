/*
 * Handles a download notification's cancel action: the Intent's notification id is the key into
 * Downloader.downloads, and the download found there is cancelled.
 */
package com.raltetix.yoump34.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltetix.yoump34.tasks.Downloader;
import com.raltetix.yoump34.utils.Utils;

/**
 * Cancels the download whose notification's "Cancel Download" action was pressed.
 */
public class CancelDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives -1; when no downloader is found, nothing happens.
		int notificationId = intent.getIntExtra("notification_id", -1);
		Utils.logVerbose("Cancel download " + notificationId);
		Downloader downloader = Downloader.downloads.get(notificationId);
		if (downloader != null) {
			downloader.cancelDownload();
		}
	}
}
