/*
 * Receives a broadcast carrying a widget mode number and stores the matching mode in the
 * parameters of the account provider looked up by the name "Exchange Mail". It then saves those
 * parameters to the database and forces the multi-mode widget to redraw.
 */
package com.fennolix.nitroid.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.servicemanager.BaseServiceProvider;

public class WidgetChooser extends BroadcastReceiver {
    
    private void switchIntent(Context ctx, int mode)
    {
	try {
	    BaseServiceProvider bsp = BaseServiceProvider
		    .getServiceProviderForAccount(ctx, "Exchange Mail");
	    if (bsp!= null && bsp.mAccountParams!=null)
	    {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false, false);
		AccountParameters mAccountParams = bsp.mAccountParams;
		// Matching is by enum ordinal; a number outside the three listed modes leaves the stored
		// mode unchanged, but the parameters are still saved and the widget refreshed.
		if (mode== MultiWidgetProvider.MODES.Email.ordinal())
		    mAccountParams.setWidgetMode(MultiWidgetProvider.MODES.Email);
		else if (mode== MultiWidgetProvider.MODES.Calendar.ordinal())
		    mAccountParams.setWidgetMode(MultiWidgetProvider.MODES.Calendar);
		else if (mode== MultiWidgetProvider.MODES.Tasks.ordinal())
		    mAccountParams.setWidgetMode(MultiWidgetProvider.MODES.Tasks);
		mAccountParams.save(db, "");
        	MultiWidgetProvider.forceUpdate(ctx);
	    }
	} catch (Exception e1) {
	}
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
	// Without this extra, the mode defaults to Email's ordinal.
	int mode =intent.getIntExtra("windroid.extra.WIDGET_MODE", MultiWidgetProvider.MODES.Email.ordinal());

	switchIntent(context, mode);
    } 
}
