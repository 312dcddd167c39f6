/*
 * IntentService that handles, on a background worker thread, the intents GcmBroadcastReceiver
 * forwards. For regular data messages it builds a NotificationBean from three extras. It shows
 * that bean as a notification that opens MainActivity with the bean attached, then briefly wakes
 * the screen. Other message types are only logged. Afterwards it releases the wake lock the
 * receiver took.
 */
package com.raltetix.yoump34.listeners;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.raltetix.yoump34.MainActivity;
import com.raltetix.yoump34.models.NotificationBean;
import com.raltetix.yoump34.utils.NotificationTypes;
import com.raltetix.yoump34.utils.Utils;
import com.zaldelor.umg34.R;

public class GcmMessageHandlerService extends IntentService {

	private static final String NAME = "-GcmMessageHandler-";

	/**
	 * The system creates the service through this no-argument constructor, and NAME names its
	 * worker thread.
	 */
	public GcmMessageHandlerService() {
		super(NAME);
	}

	public GcmMessageHandlerService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = null;

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		extras = intent.getExtras();

		Utils.logVerbose(messageType + " Received " + extras.toString());

		// handle only regular messages
		if (messageType != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

			// valueOf throws IllegalArgumentException when the type extra names no
			// NotificationTypes constant, and NullPointerException when it is absent.
			NotificationBean n = new NotificationBean(
					NotificationTypes.valueOf(extras.getString("gcm.notification.type")),
					extras.getString("gcm.notification.title"),
					extras.getString("gcm.notification.msg")
			);

			Utils.logVerbose(n.toString());
			showNotification(this, n);
		}

		// Releases the wake lock held since the receiver started this service.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

	public static void showNotification(Context context, NotificationBean n) {
		// One fixed value serves as both request code and notification id, so each new
		// notification replaces the one before it.
		final int REQUEST_CODE_NOTIFICATION = 20151130;

		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("notification_bean", n);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
		nBuilder.setSmallIcon(Utils.getNotificationIconByVersion());
		nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		nBuilder.setContentTitle(n.getType() + " | " + n.getTitle());

		nBuilder.setContentText(n.getMsg());
		// FLAG_UPDATE_CURRENT puts the new extras on an existing matching PendingIntent, so a tap
		// delivers the latest bean.
		nBuilder.setContentIntent(PendingIntent.getActivity(context, REQUEST_CODE_NOTIFICATION, i, PendingIntent.FLAG_UPDATE_CURRENT));
		nBuilder.setAutoCancel(true);
		nBuilder.setDefaults(Notification.DEFAULT_ALL);

		NotificationManager nnManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nnManager.notify(REQUEST_CODE_NOTIFICATION, nBuilder.build());

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, NAME);
		// This timed acquire turns the screen on and releases itself after 3000 ms, so no release
		// call is needed.
		mWakeLock.acquire(3000);
	}

}
