/*
 * Treats SMS as a message channel to a CoAP server. Each instance registers itself with
 * SmsReceiver when constructed, queues the text of accepted incoming messages, and sends outgoing
 * data as multipart SMS to the host part of its server URI. receive, receiveLen and select read
 * that queue first in, first out. onNewMessage notifies the native side through the application's
 * Iowa.
 */
package com.pririza.client;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class SMSConnection implements SMSListener {
	private static final String TAG = "SMSConnection";

	public static final String COAP_URI_SCHEMA_SMS = "coap+sms://";

	private String mServerUri;
	private String mServerIncomingUri;
	
	private LinkedList<byte[]> mSMSList = new LinkedList<byte[]>();

	protected AppCompatActivity mContext = null;
	
	public SMSConnection(String serverUri, String serverIncomingUri, AppCompatActivity context)
	{
		mContext = context;

		if (serverUri.startsWith(COAP_URI_SCHEMA_SMS + "0")) {
			mServerUri = COAP_URI_SCHEMA_SMS + "+33" + serverUri.substring((COAP_URI_SCHEMA_SMS + "0").length());
		} else {
			mServerUri = serverUri;
		}

		// When only the bare scheme is passed there is no separate incoming number, so messages
		// are accepted from the raw server URI's number.
		if(!COAP_URI_SCHEMA_SMS.contentEquals(serverIncomingUri)) {
			if (serverIncomingUri.startsWith(COAP_URI_SCHEMA_SMS + "0")) {
				mServerIncomingUri = COAP_URI_SCHEMA_SMS + "+33" + serverIncomingUri.substring((COAP_URI_SCHEMA_SMS + "0").length());
			} else {
				mServerIncomingUri = serverIncomingUri;
			}
		} else {
			mServerIncomingUri = serverUri;
		}
		// Registration is static and process-wide. The instance keeps receiving messages until
		// SmsReceiver.removeAllListener is called.
		SmsReceiver.addListener(this);
	}

	public String getServerUri() { return mServerUri; }
	
	@Override
	public void onNewMessage(Bundle bundle) {
		DeviceAdmin.MainActivity.ConnectionTypes type = ((IowaApp) mContext.getApplication()).getIowa().getConnectionType();
		int id = ((IowaApp) mContext.getApplication()).getIowa().getSMSConnectionIndex(this);
	    SmsMessage[] msgs = null;
	    String msg_from = "";

	    Object[] pdus = (Object[]) bundle.get("pdus");
	    if (pdus.length == 0)
	    	return;

	    //---create the SMS message---
	    msgs = new SmsMessage[pdus.length];
	    StringBuilder buf = new StringBuilder();
	    // Bodies of all PDUs are joined in order into one message, and the sender is taken from
	    // the first PDU.
	    for(int i=0; i<msgs.length; i++) {
	    	msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	    	buf.append(msgs[i].getMessageBody());
	    }
	    msg_from = msgs[0].getOriginatingAddress();
	    final byte [] buffer = buf.toString().getBytes();

	    Uri uri = Uri.parse(mServerUri);
		Uri uriIn = Uri.parse(mServerIncomingUri);
	    // Messages from any other number are dropped without notification.
	    if (msg_from.contentEquals(uri.getHost()) || msg_from.contentEquals(uriIn.getHost())) {
	    	mSMSList.add(buffer);
	       if (type == DeviceAdmin.MainActivity.ConnectionTypes.UDP) { // In UDP mode a message from the server opens an incoming connection.
	    	   ((IowaApp) mContext.getApplication()).getIowa().newIncomingConnection(((IowaApp) mContext.getApplication()).getIowa().getIowaData(), id);
	       }
	    	((IowaApp) mContext.getApplication()).getIowa().newSMSReceive(((IowaApp) mContext.getApplication()).getIowa().getIowaData());
	    }
	}

	public void open()
	{
		Log.d(TAG, "Opening connection");
	}

	public byte[] receive()
	{
		if(mSMSList.isEmpty())
			return null;
		
		return mSMSList.removeFirst();
	}

	public int receiveLen()
	{
			if(mSMSList.isEmpty())
				return 0;
			return mSMSList.getFirst().length;
	}

	public int select()
	{
		return mSMSList.size();
	}
	
	public int send(byte[] value, int len)
	{
		SmsManager sm = SmsManager.getDefault();

		Uri uri = Uri.parse(mServerUri);
		Log.d(TAG, "Send SMS to " + uri.getHost());
		Log.d(TAG, "Buffer length = " + value.length + " / " + len);
		
		// The whole array is converted with the default charset, and len does not trim it.
		// Newlines are removed before splitting into SMS-sized parts.
		String message = new String(value);
		message = message.replace("\n", "");
		Log.d(TAG, "Base64: " + message);

		ArrayList<String> fragmentedMessage = sm.divideMessage(message);
		// No sent or delivery intents are passed, so the return value says nothing about delivery.
		sm.sendMultipartTextMessage(uri.getHost(), null, fragmentedMessage, null, null);

		return len;
	}
}
