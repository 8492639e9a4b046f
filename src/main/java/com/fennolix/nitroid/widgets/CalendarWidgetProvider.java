/*
 * Fills a home-screen widget with up to four calendar events that have not yet ended, read from
 * the local database for the Exchange Mail account. onUpdate runs updateWidget for each widget id.
 * updateWidget filters the events, lets updateEvents fill one row per slot, and sets a footer and
 * a click that opens CalendarView. forceUpdate asks for every instance of this widget to be
 * redrawn through the same path.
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
import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.calendar.CalendarView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class CalendarWidgetProvider extends AppWidgetProvider {
	
	@Override
	public void onReceive(Context ctx, Intent data)
	{
		super.onReceive(ctx, data);
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Each id is updated on its own, and a failure is caught inside updateWidget, so one
        // broken widget does not stop the others.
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
	      
	    	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_calendar);          
	    	
	    	ArrayList<Event> ntasks=Event.getHomeAppts(db, ap, 7);
	    	ArrayList<Event> upcomingtasks=new ArrayList<Event>();
	    	// Keeps events whose end is not past and stops once four are kept. A finished event
	    	// hits continue before the size check.
	    	for(int iCounter=0;iCounter<ntasks.size();iCounter++)
	    	{
	    		if(ntasks.get(iCounter).IsEndPast()==false)
	    		{
	    			upcomingtasks.add(ntasks.get(iCounter));
	    		}
	    		else
	    			continue;
	    			
	    		if(upcomingtasks.size()>=4)
	    			break;
	    	}
	    	
	    	updateEvents(views, R.id.message1, R.id.message1_from,upcomingtasks,0);
	    	updateEvents(views, R.id.message2, R.id.message2_from,upcomingtasks,1);
	    	updateEvents(views, R.id.message3, R.id.message3_from,upcomingtasks,2);
	    	updateEvents(views, R.id.message4, R.id.message4_from,upcomingtasks,3);
	    	// Counts across the whole list, not just the four shown rows: with 6 unfinished events
	    	// the footer reads "2 more event(s)..".
	    	int nUpcoming=0;
	    	for(Event e : ntasks)
	    		if(e.IsEndPast()==false)
	    			nUpcoming++;
	    	if(nUpcoming>4)
	    	{
	    		int nEvents=nUpcoming-4;
	    		views.setTextViewText(R.id.lblInformation, nEvents+" more event(s)..");
	    	}
	    	else
	    		views.setTextViewText(R.id.lblInformation, "Click for Calendar view.");
	    	    
	    	// Create an Intent to launch the calendar view
	    	Intent intent = new Intent(context, CalendarView.class);
	    	// NEW_TASK is needed because the activity is started from a receiver rather than from
	    	// an activity.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	  	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	  	  	
	    	// Attach the on-click intent to the widget
	    	views.setOnClickPendingIntent(R.id.widget, pendingIntent);
	    	    
	    	// Tell the AppWidgetManager to perform an update on the current app widget
	    	appWidgetManager.updateAppWidget(appWidgetId, views);
    	}
    	catch(Exception ex){
    		// On any failure, updateAppWidget is never reached, so the widget keeps its previous
    		// content.
    		Log.e("CalendarWidgetProvider", "Widget update failed", ex);
    	}
    }
	
    /**
     * A slot past the end of the list gets empty text, which clears a stale row. Events with
     * IsPast true are drawn in dark red, and the rest in black.
     */
    private void updateEvents(RemoteViews views, int message,int message_from,ArrayList<Event> evts,int i) {
    	String s1="";
    	String s2="";
    	if(evts!=null && evts.size()>i)
    	{
    		Event et = evts.get(i);
    		s1=et.Subject;
    		s2=et.getWidgetTimingString();
    		if(et.IsPast()==true)    			    	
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
		   // Sends this provider an update broadcast listing all its widget ids; AppWidgetProvider
		   // routes that broadcast to onUpdate.
		   int ids[] = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, CalendarWidgetProvider.class));
		   Intent intent = new Intent(ctx, CalendarWidgetProvider.class);
		   intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		    ctx.sendBroadcast(intent);
	}
	
}
