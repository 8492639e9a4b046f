/*
 * Watches connectivity broadcasts and, when the reported network is connected, asks for the push
 * service to start if push is not already active. A partial wake lock is held during the handling
 * and released in finally.
 */
package com.fennolix.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.fennolix.nitroid.helpers.CallLogger;

public class NetStateChangeReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context cont, Intent data) {
		
		CallLogger.Log("Network connection Notification." );
        PowerManager.WakeLock wl = null;
		try
		{
			
		PowerManager pm = (PowerManager) cont.getSystemService(Context.POWER_SERVICE);        
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,  "Network Notification");
        try
        {
        	wl.acquire();
        }
        catch (Exception e) {}
        // Broadcasts without network info, or with a disconnected network, do nothing beyond
        // logging.
        NetworkInfo conn = (NetworkInfo)data.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (conn != null) {
        	if (conn.isConnected()) {
        		CallLogger.Log("Network connected...");
        		ActiveSyncListenerSvc.startPush(cont, false);
        }
        }		
        return;
    } catch (Exception e) {
    	return;
    } finally {
    	try {
    		// If creating the lock failed, wl is null here; that exception, like a release of an
    		// unheld lock, is caught and ignored.
    		wl.release();
    	} catch (Exception e) {}
    }
	}
	
}
