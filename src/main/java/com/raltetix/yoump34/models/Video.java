/*
 * Holds the data shown for one video: id, title, duration, statistics text, an extra addition
 * string, a thumbnail as either a Bitmap or an image URL, and an mp3 download URL. It is
 * Serializable so a whole instance can travel as an Intent extra, which Mp3Downloader does under
 * the key video_bean. Only the string fields survive that trip.
 */
package com.raltetix.yoump34.models;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Video implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable; changing it makes previously written
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 1548478415151L;
    private String id;
    private String title;
    private String duration;
    private String statistics;
    private String addition;
    /**
     * Transient, so serialization skips it and a deserialized Video has a null img; code that
     * receives a Video through an Intent has to use imgUrl.
     */
    private transient Bitmap img;
    private String videoDownloadUrlForMp3;
    private String imgUrl;

    public Video(String id, String title, String duration, String statistics, Bitmap img) {
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.statistics = statistics;
        this.img = img;
    }
    
    /**
     * Sets imgUrl instead of img; each constructor leaves the other thumbnail field null.
     */
    public Video(String id, String title, String duration, String statistics, String imgUrl) {
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.statistics = statistics;
        this.imgUrl = imgUrl;
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDuration() {
        return duration;
    }
    public void setDuration(String duration) {
        this.duration = duration;
    }
    public String getStatistics() {
        return statistics;
    }
    public void setStatistics(String statistics) {
        this.statistics = statistics;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }

    public Bitmap getImg() {
        return img;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }

    public String getVideoDownloadUrlForMp3() {
        return videoDownloadUrlForMp3;
    }

    public void setVideoDownloadUrlForMp3(String videoDownloadUrlForMp3) {
        this.videoDownloadUrlForMp3 = videoDownloadUrlForMp3;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public String toString() {
        return "Video(" + id + "," + title + ")";
    }
}
