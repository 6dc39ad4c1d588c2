/*
 * Stops audio playback through Utils.stopPlaying when the phone rings or a call goes off-hook; the
 * idle state leaves playback alone.
 */
package com.miletor.el;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.utils.Utils;

public class PhoneListener extends PhoneStateListener{
	@Override
	public synchronized void onCallStateChanged(int state,
			String incomingNumber) {
		if(state==TelephonyManager.CALL_STATE_RINGING){
        	Utils.stopPlaying();
        }else if(state==TelephonyManager.CALL_STATE_OFFHOOK){
        	Utils.stopPlaying();
        }
	}
}
