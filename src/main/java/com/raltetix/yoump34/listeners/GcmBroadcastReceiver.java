/*
 * Broadcast receiver that forwards each incoming intent to GcmMessageHandlerService. Through
 * WakefulBroadcastReceiver it holds a wake lock until that service calls completeWakefulIntent,
 * and it logs the extras before reporting RESULT_OK.
 */
package com.raltetix.yoump34.listeners;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.raltetix.yoump34.utils.Utils;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver   {

	@Override
	public void onReceive(Context context, Intent intent) {

		Utils.logVerbose("Message Recieved!!!\n" + intent.getExtras());

		// Retargets the received intent itself, so the service gets the original extras.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmMessageHandlerService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
	
}
