// Stand-in for the Facebook SDK (not rebuilt): a plain dialog with the link that would be shared.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	public static void show(Activity activity, ShareLinkContent content) {
		new AlertDialog.Builder(activity)
				.setTitle("Share on Facebook")
				.setMessage(content.getContentUrl() + "\n" + content.getContentTitle() + "\n" + content.getContentDescription())
				.setPositiveButton("Post", null)
				.show();
	}
}
