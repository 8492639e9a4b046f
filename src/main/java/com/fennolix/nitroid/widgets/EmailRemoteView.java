/*
 * Wraps RemoteViews so that inflating a widget layout and replaying its actions onto an existing
 * view each write a debug log entry tagged WND-DBG.
 */
package com.fennolix.nitroid.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

public class EmailRemoteView extends RemoteViews {

    public EmailRemoteView(String packageName, int layoutId) {
        super(packageName, layoutId);
    }

   
    @Override
    public View apply(Context context, ViewGroup parent) {
        // All inflation work stays in the base class; the log afterwards reports the parent
        // container's id, not the new view's.
        View vw = super.apply(context, parent);
        Log.d("WND-DBG", "Applying Remote View :"+parent.getId());
        return vw;
    }
    
    @Override
    public void reapply(Context context, View v)
    {
    	Log.d("WND-DBG", "Applying actions to View :"+v.getId());
    	super.reapply(context, v);
    }
}
