/*
 * An abstract background task that downloads one file over HTTP into a folder and reports progress
 * through a single status-bar notification. onPreExecute registers the task in the static
 * downloads map under its random notification id and posts a notification with a cancel action
 * that broadcasts that id. doInBackground is left to subclasses, which have the positional params
 * getters and downloadFile at hand. downloadFile polls MP3 requests while the server answers 206,
 * then streams the body to disk, updates the notification and requests a media scan; other replies
 * become exceptions. onPostExecute drops the map entry, and onCancelled removes the notification
 * and deletes the partly written file.
 */
package com.raltetix.yoump34.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltetix.yoump34.exceptions.ConverProblemOnMyServer;
import com.raltetix.yoump34.exceptions.ForbiddenDuringConvert;
import com.raltetix.yoump34.utils.ConstantHolder;
import com.raltetix.yoump34.utils.FileType;
import com.raltetix.yoump34.utils.Utils;
import com.zaldelor.umg34.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class Downloader extends AsyncTask<String, Integer, Void> implements ConstantHolder {
    /**
     * Registry of live downloads keyed by notification id, so a receiver of the cancel broadcast,
     * which carries "notification_id", can find the task and call cancelDownload.
     */
    public static Map<Integer, Downloader> downloads = new HashMap<>();
    private Context context = null;
    private Intent intentPendingDownloader = new Intent();
    protected NotificationManager notifyManager = null;
    private NotificationCompat.Builder notifyBuilder = null;
    /**
     * Upper bound on connection attempts while an MP3 is still answered with 206.
     */
    private int retryCount = 15;
    /**
     * Seconds slept between those attempts; for one host downloadFile lowers it by 2 per retry, to
     * no less than 3, and the lowered value stays for this task's later calls.
     */
    private long threadSleepSec = 7;
    /**
     * Random id in 0..999998 that serves as the notification id, the PendingIntent request code
     * and the downloads key, so it has to differ between live tasks.
     */
    protected int notificationId = randomizer.nextInt(999999);
    private String notifyBuilderTitle = "YouMp34 downloader ";
    /**
     * Set once downloadFile has picked the target path; null means no file has been opened, and
     * onCancelled then has nothing to delete.
     */
    private Uri fileFullPathUri = null;

    public Downloader(Context context) {
        super();
        this.context = context;
    }

    /**
     * params layout is [0] folder, [1] video id, [2] title, [3] extra value; each getter reads by
     * position and throws ArrayIndexOutOfBoundsException on a shorter array.
     */
    protected String getFolderName(String[] params) {
        return params[0];
    }

    protected String getVideoId(String[] params) {
        return params[1];
    }

    protected String getVideoTitle(String[] params) {
        return params[2];
    }

    protected String getAddition(String[] params) {
        return params[3];
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registered on the UI thread before any background work, so the task can be found by id
        // as soon as its notification appears.
        downloads.put(notificationId, this);
        notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyBuilder = new NotificationCompat.Builder(context);
        notifyBuilder.setContentTitle(notifyBuilderTitle);
        notifyBuilder.setContentText("Please wait, loading ...");
        notifyBuilder.setSmallIcon((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ? R.drawable.stat_sys_download_white : R.drawable.stat_sys_download);
        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setOnlyAlertOnce(true);
        Intent notificationIntent = new Intent();
        // Empty placeholder intent until downloadFile replaces it with an ACTION_VIEW intent for
        // the file; using the id as request code with FLAG_UPDATE_CURRENT keeps each download's
        // PendingIntent separate.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(contentIntent);
        Intent broadcastIntent = new Intent("com.raltetix.yoump34.cancel.download");
        broadcastIntent.putExtra("notification_id", notificationId);
        PendingIntent actionIntent = PendingIntent.getBroadcast(context, notificationId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel Download", actionIntent);
        notifyManager.notify(notificationId, notifyBuilder.build());
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // AsyncTask calls this only for a task that was not cancelled; cancelled tasks get
        // onCancelled instead.
        downloads.remove(notificationId);
    }
    @Override
    protected void onCancelled() {
        notifyManager.cancel(notificationId);
        if (fileFullPathUri != null) {
            // fileFullPathUri carries no scheme, so getPath gives the plain filesystem path.
            File f = new File(fileFullPathUri.getPath());
            f.delete();
        }
        super.onCancelled();
    }

    protected void downloadFile(String folder, URL url, String fileNameDefault, FileType ext) throws IOException {
        Log.v("--YouMp34--", url.toString());
        HttpURLConnection httpConn = null;
        // If the task is already cancelled the loop never runs, 303 stays and the method ends in
        // the error branch with no connection.
        int responseCode = HttpURLConnection.HTTP_SEE_OTHER;
        // an mp3 answered with 206 is not ready yet, so wait and ask again
        for (int i = 0; i < retryCount && isCancelled() == false; i++) {
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setInstanceFollowRedirects(true);
            httpConn.connect();
            responseCode = httpConn.getResponseCode();
            // Only MP3 requests are retried on 206; any other code or type breaks out with the
            // connection still open for reading.
            if ((ext == FileType.MP3) && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                try {
                    Log.v("--YouMp34--", "Retry to get file " + (i + 1));
                    httpConn.disconnect();
                    // For a URL on the matching host the waits run 7, 5, 3, 3... seconds,
                    // otherwise 7 each time; an interrupt from cancel(true) is caught below and
                    // the loop then exits through isCancelled.
                    Thread.sleep(threadSleepSec * 1000);
                    if ((threadSleepSec > 3) && url.toString().contains("s1.app-host.example")) {
                        threadSleepSec = threadSleepSec - 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String disposition = httpConn.getHeaderField("Content-Disposition");
            String contentType = httpConn.getContentType();
            int contentLength = httpConn.getContentLength();
            int downloadedContentLength = 0;
            String fileName = null;
            int bufferSize = 1024 * 11; // 11kb

            // Extract file name
            if (fileNameDefault.startsWith("YouMp34_") == false) {
                fileName = fileNameDefault;
            } else if (disposition != null) {
                disposition = disposition.trim();
                int index = disposition.trim().indexOf("filename=");
                if (index > 0) {
                    fileName = Utils.cleanForFileName(disposition.substring(index + 9, disposition.length()));
                }
            }
            if (fileName == null) {
                fileName = fileNameDefault;
            }

            // Create folder if not exist
            File folderDir = new File(folder);
            if (folderDir.exists() == false) {
                folderDir.mkdirs();
            }
            fileFullPathUri = Uri.withAppendedPath(Uri.parse(folder), fileName);
            Uri fileFullPathUriWithFilePrefix = Uri.parse("file://" + fileFullPathUri);

            // Prepare
            intentPendingDownloader.setAction(Intent.ACTION_VIEW);
            intentPendingDownloader.setDataAndType(fileFullPathUriWithFilePrefix, ext.getDataType(ext));
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intentPendingDownloader, PendingIntent.FLAG_UPDATE_CURRENT);
            notifyBuilder.setContentIntent(contentIntent);
            notifyBuilder.setContentText(fileName);
            notifyManager.notify(notificationId, notifyBuilder.build());

            Log.v("--YouMp34--", "Content-Type = " + contentType);
            Log.v("--YouMp34--", "Content-Disposition = " + disposition);
            Log.v("--YouMp34--", "Content-Length = " + contentLength);
            Log.v("--YouMp34--", "fileName = " + fileName);
            Log.v("--YouMp34--", "fileFullPathUri = " + fileFullPathUri);

            // Content-Length of -1 (unknown) or 0 aborts before the file is opened, since the
            // progress step divides by it.
            if (contentLength < 1) {
                httpConn.disconnect();
                throw new FileNotFoundException("File content length = " + contentLength);
            }
            
            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();
            byte[] buffer = new byte[bufferSize];
            FileOutputStream outputStream = null;
            int bytesRead = -1;
            int currentProgress = 0;
            try {
                // opens the file for writing
                outputStream = new FileOutputStream(fileFullPathUri.getPath());
                // The loop ends at end of stream or on cancellation; a cancelled copy leaves a
                // partial file for onCancelled to delete.
                while (((bytesRead = inputStream.read(buffer)) > 0) && isCancelled() == false) {
                    // writes to file
                    outputStream.write(buffer, 0, bytesRead);
                    downloadedContentLength = downloadedContentLength + bytesRead;
                    // Multiplying in long avoids int overflow above about 21 MB; e.g. 5,632 of
                    // 11,264 bytes gives 50.
                    currentProgress = (int) (downloadedContentLength * 100L / contentLength);
                    // Posts only at 1% and at multiples of 10%; several 11 KB reads can share one
                    // percentage and each posts again, which setOnlyAlertOnce keeps silent.
                    if (currentProgress == 1 || currentProgress % 10 == 0) {
                        notifyBuilder.setContentTitle(notifyBuilderTitle + currentProgress + "%");
                        notifyBuilder.setProgress(contentLength, downloadedContentLength, false);
                        notifyManager.notify(notificationId, notifyBuilder.build());
                    }
                }
            } catch (IOException e) {
                // On a read or write error the bar is shown full before rethrowing, so the
                // notification no longer looks active.
                notifyBuilder.setProgress(contentLength, contentLength, false);
                notifyManager.notify(notificationId, notifyBuilder.build());
                throw e;
            } finally {
                // Runs on success, error and cancellation, closing the output stream before the
                // input stream.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            Log.v("--YouMp34--", "File downloaded successfully");
            // Update notification
            if (downloadedContentLength < 100) {
                notifyManager.cancel(notificationId);
            } else {
                notifyBuilder.setSmallIcon(Utils.getNotificationIconByVersion());
                notifyBuilder.setContentTitle("Download complete");
                notifyManager.notify(notificationId, notifyBuilder.build());
                // Notify the media scanner
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileFullPathUriWithFilePrefix);
                context.sendBroadcast(intent);
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            Log.w("--YouMp34--", "File not found on our server!");
            String message = "File not found on our server\n" + url.toString();
            httpConn.disconnect();
            throw new FileNotFoundException(message);
        } else {
            Log.w("--YouMp34--", "Unknown error occured while downloading. Server replied HTTP code: " + responseCode);
            // getHeaderFieldInt returns -9999 when the header is absent or not a number; -403
            // marks a conversion the server refused.
            if (httpConn != null && httpConn.getHeaderFieldInt("Convert-Status", -9999) == -403) {
                String message = "Forbidden for downloading video\n" + url;
                httpConn.disconnect();
                throw new ForbiddenDuringConvert(message);
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
            // Remaining failures on the conversion endpoint become ConverProblemOnMyServer; other
            // URLs get a RuntimeException with the code.
            if (url.toString().indexOf("video-2-mp3") > -1) {
                String message = "There was an error while converting video\n" + url;
                throw new ConverProblemOnMyServer(message);
            }
            
            
            throw new RuntimeException("Download failed with response code " + responseCode);
        }

    }
    
    /**
     * cancel(true) also interrupts the background thread, cutting short a retry sleep.
     */
    public void cancelDownload() {
        cancel(true);
    }

}
