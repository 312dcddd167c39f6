// Stand-in for the Facebook SDK (not rebuilt): a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

	private Uri contentUrl = null;
	private String contentTitle = null;
	private String contentDescription = null;

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public static class Builder {

		private ShareLinkContent content = new ShareLinkContent();

		public Builder setContentUrl(Uri contentUrl) {
			content.contentUrl = contentUrl;
			return this;
		}

		public Builder setContentTitle(String contentTitle) {
			content.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			content.contentDescription = contentDescription;
			return this;
		}

		/**
		 * Gives the builder's object, which later setters change; the SDK builds a new one.
		 */
		public ShareLinkContent build() {
			return content;
		}
	}
}
