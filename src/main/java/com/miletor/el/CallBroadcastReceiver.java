package com.miletor.el;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast registers a new PhoneListener, so repeated broadcasts add more listeners
		// for call-state changes.
		TelephonyManager telephony = (TelephonyManager)
			      context.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(new PhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);
		Log.d("PhoneStateReceiver::onReceive", "set PhoneStateListener");
	}

}
