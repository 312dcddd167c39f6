/*
 * Kind of notice that a NotificationBean carries.
 */
package com.raltetix.yoump34.utils;

public enum NotificationTypes {
	INFO, NEWS, UPDATE
}
