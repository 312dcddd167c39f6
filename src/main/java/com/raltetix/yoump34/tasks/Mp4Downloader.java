/*
 * Downloads one video stream to a file and finds the streams a watch page offers. As a Downloader
 * task, it takes its addition parameter as the stream URL. A failure in the background is only
 * recorded in errorText; onPostExecute, on the UI thread, then cancels the download's notification
 * and shows the text as a toast. parseVideoDownloadURLs is static and appends to three parallel
 * lists that the caller owns, leaving them unchanged when the page has no stream list.
 */
package com.raltetix.yoump34.tasks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.raltetix.yoump34.utils.FileType;
import com.raltetix.yoump34.utils.RequestResponse;
import com.raltetix.yoump34.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mp4Downloader extends Downloader {

    /**
     * Includes the value's opening quote, so the index just past it is the stream list's first
     * character.
     */
    private static final String STREAM_MAP_KEY = "\"url_encoded_fmt_stream_map\":\"";
    // itag -> {file extension, name in the menu}
    private static final Map<String, String[]> FORMATS = new HashMap<>();
    static {
        FORMATS.put("5", new String[]{"flv", "FLV"});
        FORMATS.put("17", new String[]{"3gp", "3GP"});
        FORMATS.put("18", new String[]{"mp4", "MP4"});
        FORMATS.put("22", new String[]{"mp4", "MP4 HD"});
        FORMATS.put("36", new String[]{"3gp", "3GP HQ"});
        FORMATS.put("43", new String[]{"webm", "WebM"});
    }

    private Context context = null;
    private String errorText = null;

    public Mp4Downloader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // The title is cleaned for use as a file name; any exception, even a malformed URL,
            // lands in the catch.
            downloadFile(getFolderName(params), new URL(getAddition(params)), Utils.cleanForFileName(getVideoTitle(params)), FileType.MP4);
        } catch (Exception e) {
            Log.e("--YouMp34--", "Error while downloading video from Youtube." + Arrays.toString(params), e);
            errorText = "Error occurred while downloading.\nPlease check network connection and try again.";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);
        if (errorText != null) {
            notifyManager.cancel(notificationId);
            Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the stream list of a YouTube watch page: streams split by ',', each an url encoded query
     * holding its itag and url. Known formats are added to the urls, their extensions and names.
     */
    public static void parseVideoDownloadURLs(String pageUrl, List<String> urls, List<String> exts, List<String> names) throws IOException {
        String page = RequestResponse.getPageData(pageUrl, null, null).toString();
        int start = page.indexOf(STREAM_MAP_KEY);
        if (start < 0) {
            Utils.logVerbose("No stream list in " + pageUrl);
            return;
        }
        start += STREAM_MAP_KEY.length();
        // The list ends at the next quote; its escaped ampersands become & so that each stream can
        // be split into its fields.
        String streamMap = page.substring(start, page.indexOf('"', start)).replace("\\u0026", "&");
        for (String stream : streamMap.split(",")) {
            Map<String, String> fields = new HashMap<>();
            for (String field : stream.split("&")) {
                int index = field.indexOf('=');
                // A piece with no '=' or with an empty name is dropped.
                if (index > 0) {
                    fields.put(field.substring(0, index), URLDecoder.decode(field.substring(index + 1), "UTF-8"));
                }
            }
            // For example, itag=22 with a url adds that url, mp4 and MP4 HD at the same index of
            // all three lists; an unknown itag or a missing url skips the stream.
            String[] format = FORMATS.get(fields.get("itag"));
            if (format != null && fields.containsKey("url")) {
                urls.add(fields.get("url"));
                exts.add(format[0]);
                names.add(format[1]);
            }
        }
    }
}
