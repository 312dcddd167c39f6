/*
 * Loads image ads from a server on a background thread, shows one picked at random in the first
 * view of hideMeBeforeProcess, and then tells MainActivity which ad type the server chose.
 * doInBackground fills ads and adTypeByServer, and onPostExecute reads both on the UI thread
 * before running the base class handling.
 */
package com.raltetix.yoump34.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.raltetix.yoump34.MainActivity;
import com.raltetix.yoump34.models.Ad;
import com.raltetix.yoump34.utils.AdTypes;
import com.raltetix.yoump34.utils.RequestResponse;
import com.raltetix.yoump34.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsLoaderTask extends Task {

    private List<Ad> ads;
    /**
     * Stays ADMOB if the request, the parsing or the type lookup fails, so MainActivity still gets
     * a type.
     */
    private AdTypes adTypeByServer = AdTypes.ADMOB;

    public AdsLoaderTask(Context context, View[] showMeBeforeProcess,
            View[] hideMeBeforeProcess) {
        super(context, showMeBeforeProcess, hideMeBeforeProcess);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            String url ="http://app-host.example/pages/ads/api-v1.php";
            JSONObject reqJson = new JSONObject();
            reqJson.put("from", "YouMp34");
            reqJson.put("contentType", "img");
            reqJson.put("size", "300_275");
            
            Properties reqProps = new Properties();
            reqProps.setProperty("Content-Type", "application/json");
            
            Utils.logVerbose("reqProps=" + reqProps);
            Utils.logVerbose("reqJson=" + reqJson);
            
            JSONObject res = RequestResponse.getJSONfromURL(url, reqJson, reqProps);
            Utils.logVerbose("resJson=" + res);
            
            // Each entry needs the string fields content, loaded as the image URL, and url, opened
            // on click. A missing field throws and stops the loop, but the ads parsed so far are
            // kept.
            JSONArray adsJson = res.getJSONArray("ads");
            ads = new ArrayList<>();
            for (int i = 0; i < adsJson.length(); i++) {
                Ad ad = new Ad();
                ad.setContent(adsJson.getJSONObject(i).getString("content"));
                ad.setUrl(adsJson.getJSONObject(i).getString("url"));
                ads.add(ad);
            }
            
            // valueOf throws for a name that is not an AdTypes constant; the catch then keeps the
            // default type while the parsed ads remain.
            adTypeByServer = AdTypes.valueOf(res.getString("adType"));
            
        } catch (Exception e) {
            Log.e("--YouMp34--", "There was an error while getting HS ads", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (ads != null && ads.size() > 0) {
            // Shuffling and then taking index 0 picks a random ad.
            Collections.shuffle(ads);
            final Ad ad = ads.get(0);
            // Assumes the first hidden view is an ImageView; any other view throws
            // ClassCastException here.
            ImageView iv = (ImageView) hideMeBeforeProcess[0];
            Picasso.with(context).load(ad.getContent()).into(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
                    context.startActivity(browserIntent);
                }
            });
        }
        // Runs whether or not ads loaded, so a failed request still starts the other ads with the
        // default type.
        if (context instanceof MainActivity) {
            Utils.logVerbose("adTypeByServer=" + adTypeByServer);
            ((MainActivity) context).initOtherAds(adTypeByServer);
        }
        super.onPostExecute(result);
    }

}
