/*
 * Holds one notification's type, title and message; no setter changes them after construction, and
 * Serializable lets the bean be written and read back with Java serialization.
 */
package com.raltetix.yoump34.models;

import com.raltetix.yoump34.utils.NotificationTypes;

import java.io.Serializable;

public class NotificationBean implements Serializable {
    /**
     * Fixed so saved beans stay readable after recompiling.
     */
    private static final long serialVersionUID = 20151130L;
    private NotificationTypes type;
    private String title;
    private String msg;

    public NotificationBean(NotificationTypes type, String title, String msg) {
        this.type = type;
        this.title = title;
        this.msg = msg;
    }

    public NotificationTypes getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "NotificationBean(" + type + "," + title + "," + msg + ")";
    }
}
