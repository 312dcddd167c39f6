/*
 * Asks a server to convert a video to MP3 and, on success, starts an Mp3Downloader for the result.
 * doInBackground posts a JSON body with the video's id, title, duration, source URL, client
 * package and version and a signature, and reads the reply as a number. onPostExecute, on the UI
 * thread, treats a positive number as a conversion id, builds the download URL from it and the
 * video id and passes the MP3 folder from preferences; -10, -2 and -3 show messages to the user,
 * and any other code is only logged.
 */
package com.raltetix.yoump34.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.raltetix.yoump34.models.Video;
import com.raltetix.yoump34.utils.ConstantHolder;
import com.raltetix.yoump34.utils.RequestResponse;
import com.raltetix.yoump34.utils.Utils;
import com.hs.yoump34.wss.signer.Signer;

import java.util.Properties;

import org.json.JSONObject;

public class Mp3Convertor extends AsyncTask<Void, Void, Long> implements ConstantHolder {
    private Video video;
    private Context context;
    private String convertorURL;
    private String downloaderURL;

    public Mp3Convertor(Context context, Video video) {
        // The template's %d takes the conversion id and %s the video id; Downloader's retry
        // speed-up and its error mapping both match this host and the "video-2-mp3" path.
        this(context, video, "http://s1.app-host.example/api/v1/video-2-mp3", "http://s1.app-host.example/api/v1/video-2-mp3/%d/%s");
    }
    public Mp3Convertor(Context context, Video video, String convertorURL, String downloaderURL) {
        super();
        this.context = context;
        this.video = video;
        this.convertorURL = convertorURL;
        this.downloaderURL = downloaderURL;
    }

    @Override
    protected Long doInBackground(Void... params) {
        // Stays -9999 if building, sending or parsing throws, which onPostExecute falls through to
        // logging.
        Long convertCode = -9999L;
        try {
            JSONObject req = new JSONObject();
            req.put("youtubeId", video.getId());
            req.put("title", video.getTitle());
            req.put("duration", video.getDuration());
            req.put("videoDownloadUrl", video.getVideoDownloadUrlForMp3());
            req.put("clientInfo", context.getPackageName() + " - " + Utils.getVersionName(context));
            // The signature is computed from the package name and the video id.
            req.put("sign", new Signer().sign(context.getPackageName(), video.getId()));
            Utils.logVerbose("req:\n" + req.toString());

            Properties reqProps = new Properties();
            reqProps.setProperty("Content-Type", "application/json");
            
            // The reply must be a decimal number; a non-numeric reply makes Long.valueOf throw,
            // and that is caught below like any other failure.
            Object res = RequestResponse.getPageData(convertorURL, req.toString(), reqProps);

            Utils.logVerbose("res:\n" + res.toString());
            convertCode = Long.valueOf(res.toString());

        } catch (Exception e) {
            Log.e("--YouMp34--", "Mp3 convertion error occured", e);
        } 
        return convertCode;
    }
    
    @Override
    protected void onPostExecute(Long result) {
        // result is never null because doInBackground always returns a Long. Example: result 42
        // and id "abc" fill the template as ".../42/abc".
        if (result > 0) {
            SharedPreferences settings = context.getSharedPreferences("yoump34-preferences", Context.MODE_PRIVATE);
            String downloadFolder = settings.getString("downloads_folder_mp3", PREF_FOLDER_DOWNLOADS_DEFAULT);
            // Order matches Downloader's getters: folder, video id, title, then the download URL
            // as the fourth value.
            String[] params = {downloadFolder, video.getId(), video.getTitle(), String.format(downloaderURL, result, video.getId())};
            new Mp3Downloader(context, video).execute(params);
        } else if (result == -10) {
            Toast.makeText(context, "Max allowed duration for mp3 is 20 minutes.", Toast.LENGTH_LONG)
                .show();
        } else if (result == -2) {
            Toast.makeText(context, "Dear user, your account has been blocked. Please contact us support@app-host.example", Toast.LENGTH_LONG)
                .show();
        } else if (result == -3) {
            showMessageDeactivatedPackage();
        } else {
            Log.e("--YouMp34--", "There was an error while converting on server result code = " + result);
        }
    }
    
    /**
     * Non-cancelable dialog whose Download button opens the web site through ACTION_VIEW; showing
     * it needs a context that can host a dialog, such as an Activity.
     */
    private void showMessageDeactivatedPackage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("New version available!");
        alertDialogBuilder
                .setMessage("Dear User,\n\nThis version has been deprecated, please use new version of app.\nYou can download it from www.app-host.example\n\nPlease remove this version and download/install latest version of app.\nThanks")
                .setCancelable(false)
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-host.example"));
                        context.startActivity(browserIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        
        alertDialog.show();
    }
}
