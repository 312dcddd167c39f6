/*
 * File kind: toString gives the extension, and getDataType gives its argument's MIME type.
 */
package com.raltetix.yoump34.utils;

public enum FileType {
	MP3, MP4;

	public String getDataType(FileType fileType) {
		return fileType == MP3 ? "audio/mpeg" : "video/mp4";
	}

	// the file extension
	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
