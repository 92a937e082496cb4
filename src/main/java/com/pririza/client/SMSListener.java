/*
 * Callback interface SmsReceiver uses to hand each SMS broadcast bundle to listeners.
 */
package com.pririza.client;

import android.os.Bundle;

public interface SMSListener
{
	void onNewMessage(Bundle bundle);
}
