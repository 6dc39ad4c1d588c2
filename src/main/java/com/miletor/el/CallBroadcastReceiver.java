/*
 * On every received broadcast, registers the single static PhoneListener with the telephony
 * service for call-state changes and logs that it did so.
 */
package com.miletor.el;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver{

	/**
	 * Static, so the same listener object is reused across the receiver instances created for each
	 * broadcast.
	 */
	public static final PhoneListener phoneListener = new PhoneListener();

	@Override
	public void onReceive(Context context, Intent intent) {
		// One PhoneListener serves every broadcast; listening again with it keeps one registration.
		TelephonyManager telephony = (TelephonyManager)
			      context.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		Log.d("PhoneStateReceiver::onReceive", "set PhoneStateListener");
	}

}
