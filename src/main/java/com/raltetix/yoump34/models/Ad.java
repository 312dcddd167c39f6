/*
 * Plain holder for an ad's content text and the url it links to, with getters and setters and no
 * checks.
 */
package com.raltetix.yoump34.models;

public class Ad {
    private String content;
    private String url;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
