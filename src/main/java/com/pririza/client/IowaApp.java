/*
 * Application holding one Iowa for the process, created in the constructor, plus a started flag
 * and a registration state that start as false and UNREGISTERED. The setters store values without
 * checks.
 */
package com.pririza.client;

import android.app.Application;

public class IowaApp extends Application {
	
	public enum IowaState {REGISTERED, UNREGISTERED, REGISTERING, UPDATING};

	private Iowa mIowa;
	private boolean mIowaStarted;
	private IowaState mState;
	
	public IowaApp(){
		mIowa = new Iowa();
		mIowaStarted = false;
		mState = IowaState.UNREGISTERED;
	}
	
	public Iowa getIowa(){
		return mIowa;
	}

	
	public IowaState getIowaState(){
		return mState;
	}
	
	public boolean isIowaStarted(){
		return mIowaStarted;
	}
	
	public void setIowaStarted(boolean started){
		mIowaStarted = started;
	}
	
	public void setIowaState(IowaState state){
		mState = state;
	}
}
