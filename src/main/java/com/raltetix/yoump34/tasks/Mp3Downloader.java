/*
 * Downloads an already converted mp3 from a URL carried in the task parameters and saves it under
 * a file name built from the cleaned video title. doInBackground turns each failure into
 * errorText, using fixed marker strings for known server problems. onPostExecute cancels the
 * progress notification and then routes on those markers. A 403 from the first server restarts
 * conversion on the second server. File-not-found, a conversion problem or a 403 from the second
 * server opens DownloadPage077Activity with the Video, and any other error is shown as a toast.
 */
package com.raltetix.yoump34.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.raltetix.yoump34.activities2download.DownloadPage077Activity;
import com.raltetix.yoump34.exceptions.ConverProblemOnMyServer;
import com.raltetix.yoump34.exceptions.ForbiddenDuringConvert;
import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.utils.FileType;
import com.raltetix.yoump34.utils.Utils;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;

public class Mp3Downloader extends Downloader {

    private Context context = null;
    private String errorText = null;
    private String url;
    private Video video;

    public Mp3Downloader(Context context, Video video) {
        super(context);
        this.context = context;
        this.video = video;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String videoTitle = getVideoTitle(params);
            // The URL arrives percent-encoded. A bad escape makes decode throw
            // IllegalArgumentException, which lands in the RuntimeException branch.
            url = URLDecoder.decode(getAddition(params), "UTF-8");
            Log.v("--YouMp34--", "Mp3Downloader|url=" + url);
            downloadFile(getFolderName(params), new URL(url), Utils.cleanForFileName(videoTitle) + '.' + FileType.MP3, FileType.MP3);
        } catch (FileNotFoundException e) {
            errorText = "The file not found on our server.\nPlease contact us support@app-host.example.";
            Log.v("--YouMp34--", e.getMessage());
            // Marker string that onPostExecute matches; it is not shown to the user.
            errorText = "FileNotFoundException";
        } catch (ConverProblemOnMyServer e) {
            Log.e("--YouMp34--", "My server convert problem", e);
            errorText = "ConverProblemOnMyServer";
        } catch (ForbiddenDuringConvert e) {
            Log.e("--YouMp34--", "-403 Forbidden problem on my server", e);
            errorText = "ForbiddenDuringConvert";
        } catch (RuntimeException e) {
            // Any unchecked error gets the processing message plus its own text, and onPostExecute
            // later sends it to the toast branch.
            errorText = "File is processing on our server. Please try again 5 minutes later or contact us support@app-host.example\n\n" + e.getMessage();
        } catch (Exception e) {
            Log.e("--YouMp34--", "Error while downloading mp3 from Youtube." + Arrays.toString(params), e);
            errorText = "Error occurred while downloading.\nPlease check network connection and try again. Or contact us support@app-host.example";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);

        if (errorText != null) {
            if (notifyManager != null) {
                notifyManager.cancel(notificationId);
            }
            // url holds the decoded download address, so the host check tells which server
            // answered with 403.
            if (errorText.equals("ForbiddenDuringConvert") && url.indexOf("s1.app-host.example") > -1) {
                Log.v("--YouMp34--", "Try to download from second server - s2.app-host.example");
                // Starts a new conversion on the second server; the last argument is a format
                // template filled with a number and a string.
                new Mp3Convertor(context, video, "http://s2.app-host.example/api/v1/video-2-mp3", "http://s2.app-host.example/api/v1/video-2-mp3/%d/%s").execute();
            } else if (errorText.equals("FileNotFoundException") || 
                    errorText.equals("ConverProblemOnMyServer") || 
                    (errorText.equals("ForbiddenDuringConvert") && url.indexOf("s2.app-host.example") > -1)){
                Intent downloadMp3Intent = new Intent(context, DownloadPage077Activity.class);
                downloadMp3Intent.putExtra("video_bean", video);
                context.startActivity(downloadMp3Intent);
            } else {
                Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
                // Only errors whose text contains this phrase also open an email to support with
                // the message.
                if (errorText.contains("Download failed with response code")) {
                    String to = "support@app-host.example";
                    String subject = "Download Failed";
                    String message = "\n\n" + errorText;
                    Utils.sendEmail(context, to, subject, message);
                }
            }
        }
    }
}
