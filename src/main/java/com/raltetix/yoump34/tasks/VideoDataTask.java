/*
 * Fetches video details. The static loadVideos makes one videos request for a comma-separated id
 * list and maps each item to a Video, turning the ISO 8601 duration into clock form with
 * getDuration; the search screen calls it directly. Run as a task, it loads one video for
 * ShareActivity, downloads its thumbnail into a bitmap, and hands the Video, or null, to
 * showVideoData in onPostExecute.
 */
package com.raltetix.yoump34.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.raltetix.yoump34.ShareActivity;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.utils.ConstantHolder;
import com.raltetix.yoump34.utils.RequestResponse;
import com.zaldelor.umg34.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoDataTask extends Task implements ConstantHolder {

    private ShareActivity shareActivity = null;
    private String videoId = null;
    /**
     * Stays null on any exception or an empty answer, and showVideoData then receives null.
     */
    private Video video = null;

    public VideoDataTask(ShareActivity shareActivity, View[] showMeBeforeProcess, View[] hideMeBeforeProcess, String videoId) {
        super(shareActivity, showMeBeforeProcess, hideMeBeforeProcess);
        this.shareActivity = shareActivity;
        this.videoId = videoId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            List<Video> videos = loadVideos(context, videoId);
            if (videos.size() > 0) {
                // The stream is closed by try-with-resources; decodeStream returns null for data
                // it can't decode, which leaves the Video without an image but still set.
                try (InputStream img = new URL(videos.get(0).getImgUrl()).openStream()) {
                    videos.get(0).setImg(BitmapFactory.decodeStream(img));
                }
                // Assigned only after the thumbnail step, so a failed image download leaves no
                // video at all.
                video = videos.get(0);
            }
        } catch (Exception e) {
            Log.e("--YouMp34--", "Error while loading video data of " + videoId, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        shareActivity.showVideoData(video);
    }

    /**
     * Loads title, description, thumbnail url, duration and statistics of the videos (ids split by ',').
     */
    public static List<Video> loadVideos(Context context, String ids) throws IOException, JSONException {
        JSONObject res = RequestResponse.getJSONfromURL(API_YOUTUBE_URL + "videos?part=snippet,contentDetails,statistics&id="
                + ids + "&key=" + context.getString(R.string.youtube_api_key), null, null);
        JSONArray items = res.getJSONArray("items");
        List<Video> videos = new ArrayList<Video>();
        for (int i = 0; i < items.length(); i++) {
            // A missing snippet, statistics, contentDetails or default thumbnail throws
            // JSONException and fails the whole batch, while the counts use optLong and fall back
            // to 0.
            JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
            JSONObject statistics = items.getJSONObject(i).getJSONObject("statistics");
            Video video = new Video(items.getJSONObject(i).getString("id"), snippet.getString("title"),
                    getDuration(items.getJSONObject(i).getJSONObject("contentDetails").getString("duration")),
                    String.format("%,d views, %,d likes", statistics.optLong("viewCount"), statistics.optLong("likeCount")),
                    snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
            video.setAddition(snippet.optString("description"));
            videos.add(video);
        }
        return videos;
    }

    // "PT1H4M13S" -> "1:04:13", "PT4M3S" -> "4:03"
    private static String getDuration(String isoDuration) {
        // Only the PT time part matches, so a value with days such as P1DT2H comes back unchanged;
        // PT45S gives 0:45, PT2H gives 2:00:00 and a bare PT gives 0:00.
        Matcher m = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?").matcher(isoDuration);
        if (!m.matches()) {
            return isoDuration;
        }
        int hours = m.group(1) != null ? Integer.parseInt(m.group(1)) : 0;
        int minutes = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        int seconds = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
        // Minutes are not carried into hours, so PT90M gives 90:00.
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%d:%02d", minutes, seconds);
    }
}
