/*
 * Stops audio playback through Utils.stopPlaying whenever any broadcast reaches this receiver.
 */
package com.miletor.el;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.utils.Utils;

public class PhoneCallReceiver extends BroadcastReceiver {

 @Override
 public void onReceive(Context context, Intent intent) {
    try {
		Utils.stopPlaying();
	} catch (Exception e) {
		e.printStackTrace();
	}
 }
}
