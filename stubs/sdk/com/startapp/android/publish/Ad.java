// Stand-in for the StartApp SDK (not served): an ad.
package com.startapp.android.publish;

public class Ad {
}
