/*
 * Listens for phone-state changes and logs them. When a call starts ringing, it asks the contacts
 * bridge to ensure a contact exists for the caller's number.
 */
package com.fennolix.daemon;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fennolix.contacthelpers.ContactsBridge;
import com.fennolix.nitroid.helpers.CallLogger;

public class CallReceiver extends PhoneStateListener 
{

	/**
	 * Static, so each new CallReceiver replaces the context used by all instances.
	 */
	protected static Context mContext = null;
	public CallReceiver(Context ctx)
	{
		mContext = ctx;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) 
	{	
		CallLogger.Log("Calling No is :" + incomingNumber );
		
        CallLogger.Log("Phone state is :" + state );
        // Only the ringing state triggers contact work; the off-hook and idle states are just
        // logged.
        if (state == TelephonyManager.CALL_STATE_RINGING)
        {
        	ContactsBridge.EnsureContactForPhoneNo(mContext, incomingNumber);
        }								
	}	
	
	
    @Override
    public void onDataConnectionStateChanged(int state) {
        CallLogger.Log("Data connection state changed:" + state);
    }	
	
}
