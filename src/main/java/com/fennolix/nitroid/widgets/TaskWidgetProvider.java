/*
 * Shows up to four active tasks from Task.getActiveTasks in a home-screen widget, with overdue
 * tasks in red and a footer that counts the rest. onUpdate passes each widget id to updateWidget.
 * updateWidget fills the rows through updateTasks, sets the footer and a click that opens
 * ViewTasks, then pushes the views. forceUpdate sends a redraw of every instance through onUpdate.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class TaskWidgetProvider extends AppWidgetProvider{
	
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
	      
	    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_task);          

    		// The list comes from the Exchange Mail account's database, and its first four entries
    		// fill the rows in order.
    		ArrayList<Task> t=Task.getActiveTasks(db, ap);
    		updateTasks(views, R.id.message1, R.id.message1_from,t,0);
	    	updateTasks(views, R.id.message2, R.id.message2_from,t,1);
	    	updateTasks(views, R.id.message3, R.id.message3_from,t,2);
	    	updateTasks(views, R.id.message4, R.id.message4_from,t,3);	    	
	    	
	    	// A null list counts as empty. With 7 active tasks, four are shown and the footer
	    	// reads "3 more task(s)..".
	    	if(t!=null && t.size()>4)
	    	{
	    		int nEvents=t.size()-4;
	    		views.setTextViewText(R.id.lblInformation, nEvents+" more task(s)..");
	    	}
	    	else
	    		views.setTextViewText(R.id.lblInformation, "Click for Task view.");
	    	  	    
	    	// Create an Intent to launch the task view
	    	Intent intent = new Intent(context, ViewTasks.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	  	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	  	  	
	    	// Attach the on-click intent to the widget
	    	views.setOnClickPendingIntent(R.id.widget, pendingIntent);
	    	    
	    	// Tell the AppWidgetManager to perform an update on the current app widget
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
    	}
    	catch(Exception ex){
    		// Failures are only logged; the widget keeps its old content because updateAppWidget
    		// is skipped.
    		Log.e("TaskWidgetProvider", "Widget update failed", ex);
    	}
    }
	
    /**
     * Row i stays empty when the list is null or has no entry i. Otherwise the subject goes in the
     * first view and getTimingString in the second, in red (192,0,0) if isOverDue and in black
     * otherwise.
     */
    private void updateTasks(RemoteViews views, int message,int message_from,ArrayList<Task> evts,int i) {
    	String s1="";
    	String s2="";
    	if(evts!=null && evts.size()>i)
    	{
    		Task et = evts.get(i);
    		s1=et.Subject;
    		s2=et.getTimingString();
    		if(et.isOverDue()==true)    			    	
	    	{
    			views.setTextColor(message, Color.rgb(192, 0, 0));
	    	}
	    	else
	    	{
	    		views.setTextColor(message, Color.BLACK);	    			
	    	}
    	}
    	views.setTextViewText(message, s1);        	
    	views.setTextViewText(message_from, s2);            	
	}
    
	public static void forceUpdate(Context ctx)
	{
		   // Lets other code refresh all task widgets at once by sending this provider the
		   // standard update broadcast with all its ids.
		   int ids[] = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, TaskWidgetProvider.class));
		   Intent intent = new Intent(ctx, TaskWidgetProvider.class);
		   intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		    ctx.sendBroadcast(intent);
	}
	
}
