/*
 * Choice of ad network the app shows, or none.
 */
package com.raltetix.yoump34.utils;

public enum AdTypes {
	NONE, ADMOB, STARTAPP
}
