/*
 * Fills a home-screen email widget with the subject and sender of the first four entries from
 * MailMessage.getHomeMail for the Exchange Mail account. onUpdate calls updateWidget for each
 * widget id. updateWidget builds the RemoteViews, fills the rows through updateMail and sets a
 * click that opens ViewEmail. forceUpdate starts the same path for every placed widget.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class MailWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onReceive(Context ctx, Intent data)
	{
		super.onReceive(ctx, data);
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(appWidgetManager, context, appWidgetId);
        }
    }
    
    static int tmpid=1;

    private void updateWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId) {
    	try
    	{
    		AccountParameters ap=BaseServiceProvider.getAccountInfo(context, "Exchange Mail");
    		SQLiteDatabase db=BaseServiceProvider.getDatabase(context, true);
	    	// No count of further messages is shown; entries after the fourth are simply left out.
	    	ArrayList<DBBase> hmail=MailMessage.getHomeMail(db, ap);
	    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_emails);          
	    	updateMail(views, R.id.message1, R.id.message1_from,hmail,0);
	    	updateMail(views, R.id.message2, R.id.message2_from,hmail,1);
	    	updateMail(views, R.id.message3, R.id.message3_from,hmail,2);
	    	updateMail(views, R.id.message4, R.id.message4_from,hmail,3);
	    	
	    	// Create an Intent to launch the mail view
	    	Intent intent = new Intent(context, ViewEmail.class);
	    	// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
	    	// context such as this receiver.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	  	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	  	  	
	    	// Attach the on-click intent to the widget
	    	views.setOnClickPendingIntent(R.id.widget, pendingIntent);
	    	    
	    	// Tell the AppWidgetManager to perform an update on the current app widget
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
    	}
    	catch(Exception ex){
    		// Any exception skips updateAppWidget, so the widget keeps what it showed before.
    		Log.e("MailWidgetProvider", "Widget update failed", ex);
    	}
    }
	
    /**
     * A row stays empty when the index is past the end of the list, the entry is null, or its
     * class is not exactly MailMessage; getClass().equals rejects subclasses too.
     */
    private void updateMail(RemoteViews views, int message,int message_from,ArrayList<DBBase> mails,int i) {
    	String s1="";
    	String s2="";
    	if(mails!=null && mails.size()>i)
    	{
    		DBBase bs = mails.get(i);
    		if(bs!=null && bs.getClass().equals(MailMessage.class))
    		{
    			MailMessage mms = (MailMessage) bs;
    			s1=mms.Subject;
    			s2=mms.StrFrom;
    		}
    	}
    	views.setTextViewText(message, s1);        	
    	views.setTextViewText(message_from, s2);            	
	}
    
    
	public static void forceUpdate(Context ctx)
	{
		   // Broadcasting ACTION_APPWIDGET_UPDATE with every id of this provider makes
		   // AppWidgetProvider call onUpdate for all of them.
		   int ids[] = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, MailWidgetProvider.class));
		   Intent intent = new Intent(ctx, MailWidgetProvider.class);
		   intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		    ctx.sendBroadcast(intent);
	}
}
