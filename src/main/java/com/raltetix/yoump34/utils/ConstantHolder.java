/*
 * Shared constants; the default download folder is computed once, at interface initialization, and
 * randomizer is one shared Random.
 */
package com.raltetix.yoump34.utils;

import android.os.Environment;

import java.util.Random;

public interface ConstantHolder {
	String PREF_FOLDER_DOWNLOADS_DEFAULT = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	int API_VALUE_MAX_RESULTS_PER_PAGE = 9;
	String API_YOUTUBE_URL = "https://www.googleapis.com/youtube/v3/";
	Random randomizer = new Random();
}
