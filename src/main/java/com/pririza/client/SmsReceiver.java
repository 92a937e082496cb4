/*
 * Broadcast receiver that forwards each SMS_RECEIVED broadcast carrying at least one PDU to every
 * listener in a static set shared across the process. SMSConnection's constructor adds listeners,
 * and they are only ever removed all at once.
 */
package com.pririza.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class SmsReceiver extends BroadcastReceiver {
	/**
	 * A HashSet, so listeners are called in no fixed order and adding the same object twice keeps
	 * a single entry.
	 */
	public static Set<SMSListener> mListeners = new HashSet<SMSListener>();
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"; 

	public static void addListener(SMSListener listener)
	{
		mListeners.add(listener);
	}
	
	public static void removeAllListener()
	{
		mListeners.clear();
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
            	Object[] pdus = (Object[]) bundle.get("pdus");
            	if (pdus.length == 0)
            		return;
            	
            	for(SMSListener l : mListeners)
            		l.onNewMessage(bundle);
            }
        }
    }
}
