/*
 * Draws a home-screen widget that shows up to six rows of mail, upcoming events or active tasks,
 * and picks one of three layouts from a widget mode stored on the account. onUpdate reads that
 * mode and hands off to one of three update methods. Each update method loads rows from the app's
 * SQLite database, fills six fixed row slots through a per-row method, wires the mode-switch and
 * launcher buttons, and pushes one RemoteViews to the widget ids it was given. Each per-row method
 * first calls a lookup method that writes that slot's view ids into instance fields and only then
 * reads them, so the lookup and its use must stay paired and in that order. forceUpdate lets other
 * code trigger a refresh of every placed instance by broadcasting an update.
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
import android.view.View;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.ViewContacts;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.nitroid.calendar.CalendarView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class MultiWidgetProvider extends AppWidgetProvider
{
	/**
	 * The ordinals are sent as the WIDGET_MODE extra and also used as PendingIntent request codes,
	 * so reordering these constants changes both the values receivers get and the request codes.
	 */
	public enum MODES {Email, Calendar, Tasks};
	
	enum EMAILSUB_MODES { Email_ALL, Email_UNREAD, Email_Flagged };
	enum CALENDAR_SUB_MODES { Calendar_AGENDA, Calendar_DAY, Calendar_Week, Calendar_Month };
	enum TASK_SUB_MODES { Tasks_TODAY, Tasks_PENDING, Tasks_SEVEN };
	
	/**
	 * View ids of the event row being filled, set by getEventViews; -1 until the first lookup, and
	 * they keep the last slot's ids between calls.
	 */
	int eventSubject = -1;
	int eventIcon = -1;
	int eventLocation = -1;
	int eventTime = -1;
	
	/**
	 * View ids of the task row being filled, set by getTaskViews in the same way.
	 */
	int TaskSubject = -1;
	int TaskStatus = -1;
	int TaskDetail = -1;
	int TaskWhen = -1;
	
	
	/**
	 * HolderView is the row container that every row method shows, hides and makes clickable,
	 * whatever the mode; the rest are mail row ids set by getViews. LayCatTab is also written by
	 * the event and task lookups.
	 */
	int HolderView = -1;
	int LayCatTab = -1;
	int LayRowBody = -1;
	int Subject = -1;
	int PaperClip = -1;
	int Importance = -1;
	int Flag = -1;
	int MailType = -1;
	int FromWho = -1;
	int TimeStamp = -1;
	
	
	
	/**
	 * A delete broadcast is handled here by reading its single widget id and calling onDeleted
	 * directly, without passing it to the base class; every other action goes to super.onReceive.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
	    if ( AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) ) 
	    {    	
	      // The INVALID default means a broadcast without the id extra matches nothing below, and
	      // onDeleted is not called.
	      final int appWidgetId = intent.getExtras().getInt(
	        AppWidgetManager.EXTRA_APPWIDGET_ID,
	        AppWidgetManager.INVALID_APPWIDGET_ID);
	      if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
	      {
	        this.onDeleted(context, new int[] { appWidgetId });
	      }
	    } 
	    else 
	    {
	      super.onReceive(context, intent);
	    }
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		int count = appWidgetIds.length;
		
		try
		{
			// The widget mode of the "Exchange Mail" account alone decides which layout is drawn,
			// and one mode serves every instance. Failures in this lookup are logged here, while
			// the update methods log their own. super.onUpdate runs either way.
			AccountParameters state = BaseServiceProvider.getAccountInfo(context,"Exchange Mail");
			// A failed account lookup, or a null mode reaching the switch, throws inside the try,
			// so it is only logged and the widget keeps its previous content on this pass.
			MODES em = state.getWidgetMode();
			switch (em)
			{
			case Email:
				updateEmails(context, appWidgetManager, appWidgetIds);
				break;
			case Calendar:
				updateCalendar(context, appWidgetManager, appWidgetIds);
				break;
			case Tasks:
				updateTasks(context, appWidgetManager, appWidgetIds);
				break;
			default:
				break;
			}
		}
		catch (Exception ex)
		{
			Log.d("WND-DBG","MULTIWIDGET UPDATE exception " + ex.getMessage());
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Builds the calendar layout from the home appointments and shows the ones not yet ended, each
	 * row opening its event. The container tap opens the calendar screen, and buttons switch to
	 * the mail or task mode.
	 */
	private void updateCalendar(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		try
		{
			AccountParameters state = BaseServiceProvider.getAccountInfo(context,"Exchange Mail");
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_multi_calendar);
			
			
			// Six appointments are requested, but the filter below keeps fewer rows than that.
			ArrayList<Event> appts = Event.getHomeAppts(db, state, 6);
			//Remove older dated appointments...
			ArrayList<Event> upcomingappts = new ArrayList<Event>();
			
			// Keeps events whose end is not past, in the order the query returned them, and stops
			// at four, so slots 5 and 6 are always hidden. Example: of six fetched, the first two
			// have ended; items 3 to 6 are kept, and the loop breaks once item 6 brings the count
			// to four.
			for (int i=0;i<appts.size();i++)
			{
				if (!appts.get(i).IsEndPast() )
				{
					upcomingappts.add(appts.get(i));
					
					if ( upcomingappts.size() >= 4 )
						break;
				}
			}
			
			
			// All six slots are visited, even past the list size, because each call either fills
			// its slot or sets it GONE; with four kept events, positions 4 and 5 are hidden.
			updateEvent(widget,context,0,upcomingappts);
			updateEvent(widget,context,1,upcomingappts);
			updateEvent(widget,context,2,upcomingappts);
			updateEvent(widget,context,3,upcomingappts);
			updateEvent(widget,context,4,upcomingappts);
			updateEvent(widget,context,5,upcomingappts);   
			
			// Tapping the widget outside a row opens the calendar screen, with request code 0.
			Intent i = new Intent(context, CalendarView.class);
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
		    widget.setOnClickPendingIntent(R.id.widget, p);
		    
		    // Both mode buttons broadcast the same chooser action and differ only in the extra.
		    // Extras do not make PendingIntents distinct, so the mode ordinal is used as the
		    // request code to keep the mail and task buttons from sharing one PendingIntent.
		    Intent emailButtonIntent = new Intent("windroid.WIDGET_CHOOSER");
			emailButtonIntent.putExtra("windroid.extra.WIDGET_MODE", MODES.Email.ordinal());
			PendingIntent mailB = PendingIntent.getBroadcast(context, MODES.Email.ordinal(), emailButtonIntent, 0);
			widget.setOnClickPendingIntent(R.id.BtnModeMail,mailB);
			
			Intent taskButtonIntent = new Intent("windroid.WIDGET_CHOOSER");
			taskButtonIntent.putExtra("windroid.extra.WIDGET_MODE", MODES.Tasks.ordinal());
			PendingIntent taskB = PendingIntent.getBroadcast(context, MODES.Tasks.ordinal(), taskButtonIntent, 0);
			widget.setOnClickPendingIntent(R.id.BtnModeTask,taskB);
			
			addStockButtonIntents(context,widget);
			
			// The same RemoteViews goes to every id passed in, so all instances show identical
			// content.
			appWidgetManager.updateAppWidget(appWidgetIds, widget);	
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG","MULTIWIDGET CALENDAR exception " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * pos is zero-based, while getEventViews takes the 1-based slot number, so pos 0 fills the
	 * event_1 views. The icon rule is: an event whose start is already before now gets the past
	 * icon; otherwise ReminderStatus 1 gets the future icon, 2 hides the icon, and any other value
	 * gets the coming-up icon.
	 */
	private void updateEvent(RemoteViews widget, Context context, int pos, ArrayList<Event> appts)
	{
		getEventViews(pos+1);
		if ( appts != null &&  appts.size() > pos )
		{
			widget.setViewVisibility(HolderView, View.VISIBLE);
			Event event = appts.get(pos);
			
			widget.setTextViewText(eventSubject, event.Subject != null ? event.Subject : "");
			widget.setTextViewText(eventLocation, event.Location != null ? event.Location : "");
			widget.setTextViewText(eventTime, event.getWidgetTimingString());
			

			// A null start skips the past check and falls through to the reminder status.
			if ( event.StartDateTime != null && 
					Calendar.getInstance().getTimeInMillis() > event.StartDateTime.getTime())
			{
				widget.setImageViewResource(eventIcon, R.drawable.event_past);	
			}
			else if ( event.ReminderStatus == 2 || event.ReminderStatus == 1 )
			{
				if ( event.ReminderStatus == 1  )
				{
					widget.setImageViewResource(eventIcon, R.drawable.event_future);
				}
				else
					widget.setViewVisibility(eventIcon,View.GONE);
			}
			else
				widget.setImageViewResource(eventIcon, R.drawable.event_comingup);
			
			
			Intent intent = new Intent();
			intent.setAction("windroid.SHOW_EVENT");
			// The event id travels as a long extra and is also the request code, so each row gets
			// its own PendingIntent instead of all rows sharing the one with the same action.
			intent.putExtra("windroid.extra.ITEM_ID", (long) event._id );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent p = PendingIntent.getActivity(context, event._id, intent, 0);
			widget.setOnClickPendingIntent(HolderView, p);
		}
		else
			widget.setViewVisibility(HolderView, View.GONE);
	}
	
	/**
	 * Maps slot numbers 1 to 6 onto that row's layout ids. Any other value matches no case and
	 * leaves the fields as they were.
	 */
	private void getEventViews(int pos)
	{
		switch (pos)
		{
		case 1:
			HolderView = R.id.event_1;
			LayCatTab = R.id.layCatTab_1;
			eventSubject = R.id.subject_1;
			eventIcon = R.id.imgEventStatus_1;
			eventLocation = R.id.Location_1;
			eventTime = R.id.Timing_1;
			break;
		case 2:
			HolderView = R.id.event_2;
			LayCatTab = R.id.layCatTab_2;
			eventSubject = R.id.subject_2;
			eventIcon = R.id.imgEventStatus_2;
			eventLocation = R.id.Location_2;
			eventTime = R.id.Timing_2;
			
			break;
		case 3:
			HolderView = R.id.event_3;
			LayCatTab = R.id.layCatTab_3;
			eventSubject = R.id.subject_3;
			eventIcon = R.id.imgEventStatus_3;
			eventLocation = R.id.Location_3;
			eventTime = R.id.Timing_3;
			break;
		case 4:
			HolderView = R.id.event_4;
			LayCatTab = R.id.layCatTab_4;
			eventSubject = R.id.subject_4;
			eventIcon = R.id.imgEventStatus_4;
			eventLocation = R.id.Location_4;
			eventTime = R.id.Timing_4;
			break;
		case 5:
			HolderView = R.id.event_5;
			LayCatTab = R.id.layCatTab_5;
			eventSubject = R.id.subject_5;
			eventIcon = R.id.imgEventStatus_5;
			eventLocation = R.id.Location_5;
			eventTime = R.id.Timing_5;
			break;
		case 6:
			HolderView = R.id.event_6;
			LayCatTab = R.id.layCatTab_6;
			eventSubject = R.id.subject_6;
			eventIcon = R.id.imgEventStatus_6;
			eventLocation = R.id.Location_6;
			eventTime = R.id.Timing_6;
			break;
		}
	}
	
	
	
	/**
	 * Fills the task layout from all active tasks. No limit is passed to the query, so only the
	 * first six in query order are shown. The widget tap opens the task list, and buttons switch
	 * to mail or calendar.
	 */
	private void updateTasks(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		try
		{
			AccountParameters state = BaseServiceProvider.getAccountInfo(context,"Exchange Mail");
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_multi_task);
			
			ArrayList<Task> tasks = Task.getActiveTasks(db, state);
			
			updateTask(widget,context,0,tasks);
			updateTask(widget,context,1,tasks);
			updateTask(widget,context,2,tasks);
			updateTask(widget,context,3,tasks);
			updateTask(widget,context,4,tasks);
			updateTask(widget,context,5,tasks);   
			
			Intent i = new Intent(context, ViewTasks.class);
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
		    widget.setOnClickPendingIntent(R.id.widget, p);
		    
		    // The request code is again the mode ordinal, so the mail and calendar button
		    // PendingIntents stay separate although only their extras differ.
		    Intent mailButtonIntent = new Intent("windroid.WIDGET_CHOOSER");
		    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    mailButtonIntent.putExtra("windroid.extra.WIDGET_MODE", MODES.Email.ordinal());
		    PendingIntent mailB = PendingIntent.getBroadcast(context, MODES.Email.ordinal(), mailButtonIntent, 0);
		    widget.setOnClickPendingIntent(R.id.BtnModeMail,mailB);
			
			Intent calButtonIntent = new Intent("windroid.WIDGET_CHOOSER");
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			calButtonIntent.putExtra("windroid.extra.WIDGET_MODE", MODES.Calendar.ordinal());
			PendingIntent calB = PendingIntent.getBroadcast(context, MODES.Calendar.ordinal(), calButtonIntent, 0);
			widget.setOnClickPendingIntent(R.id.BtnModeCal,calB);
			
			addStockButtonIntents(context,widget);
		
			// The layout is pushed once, after every slot and button is set.
			appWidgetManager.updateAppWidget(appWidgetIds, widget);	
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG","MULTIWIDGET TASKS exception " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Wires the main and contacts buttons that every mode's layout carries. Both use request code
	 * 0 but target different activity classes, which keeps them distinct PendingIntents.
	 */
	private void addStockButtonIntents(Context context, RemoteViews widget)
	{
		Intent i = new Intent(context, NitroidMain.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    PendingIntent p =  PendingIntent.getActivity(context, 0, i, 0);
	    widget.setOnClickPendingIntent(R.id.BtnModeMain, p);
	    
	    Intent contactsViewIntent = new Intent(context, ViewContacts.class);
	    contactsViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    p =  PendingIntent.getActivity(context, 0, contactsViewIntent, 0);
	    widget.setOnClickPendingIntent(R.id.BtnModeContacts, p);
	}
	
	/**
	 * Shows or hides task slot pos (zero-based). The subject is tinted with the category color, or
	 * black when the task has none.
	 */
	private void updateTask(RemoteViews widget, Context context, int pos, ArrayList<Task> tasks)
	{
		getTaskViews(pos+1);
		if ( tasks != null &&  tasks.size() > pos )
		{
			widget.setViewVisibility(HolderView, View.VISIBLE);
			Task tsk = tasks.get(pos);
			
			widget.setTextViewText(TaskSubject, tsk.Subject != null ? tsk.Subject : "");
			widget.setTextViewText(TaskDetail, tsk.Body != null ? tsk.Body : "");
			
			Integer catcol =tsk.getCategoryColor();
			widget.setTextColor(TaskSubject, catcol != null ? tsk.getCategoryColor().intValue() : Color.BLACK );
			
			String whenStr = "";
			// A due time of zero or less counts as no due date, and the due text is left empty.
			if ( tsk.DueDate != null && tsk.DueDate.getTime() > 0 )
				whenStr = ViewTasks.getDateString( tsk.DueDate.getTime() ); 
			
			widget.setTextViewText(TaskWhen,whenStr); 

			
			// A completed task gets the complete icon whatever its importance. Otherwise
			// importance 0, 1 and 2 pick low, normal and high icons, and any other value leaves
			// the layout's default image.
			if (tsk.IsComplete)
				widget.setImageViewResource(TaskStatus, R.drawable.task_complete);
			else 
			{
				switch (tsk.Importance)
				{
				case 0:
					widget.setImageViewResource(TaskStatus, R.drawable.priority_low);
					break;
				case 1:
					widget.setImageViewResource(TaskStatus, R.drawable.small_task);

					break;
				case 2:
					widget.setImageViewResource(TaskStatus, R.drawable.priority_high);
					break;
				}
			}
		
			Intent intent = new Intent();
			intent.setAction("windroid.SHOW_TASK");
			intent.putExtra("windroid.extra.ITEM_ID", (long) tsk._id );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The task id is the request code, so each row's open-task PendingIntent stays
			// distinct.
			PendingIntent p = PendingIntent.getActivity(context, tsk._id, intent, 0);
			widget.setOnClickPendingIntent(HolderView, p);
			
		}
		else
			widget.setViewVisibility(HolderView, View.GONE);
	}
	
	/**
	 * Task counterpart of getEventViews: slots 1 to 6 map to the task_N row ids, and any other
	 * value changes nothing.
	 */
	private void getTaskViews(int pos)
	{
		switch (pos)
		{
		case 1:
			HolderView = R.id.task_1;
			LayCatTab = R.id.layCatTab_1;
			TaskSubject = R.id.subject_1;
			TaskStatus = R.id.imgTaskStatus_1;
			TaskDetail = R.id.TaskDetail_1;
			TaskWhen = R.id.TaskDue_1;
			
			break;
		case 2:
			HolderView = R.id.task_2;
			LayCatTab = R.id.layCatTab_2;
			TaskSubject = R.id.subject_2;
			TaskStatus = R.id.imgTaskStatus_2;
			TaskDetail = R.id.TaskDetail_2;
			TaskWhen = R.id.TaskDue_2;
			break;
		case 3:
			HolderView = R.id.task_3;
			LayCatTab = R.id.layCatTab_3;
			TaskSubject = R.id.subject_3;
			TaskStatus = R.id.imgTaskStatus_3;
			TaskDetail = R.id.TaskDetail_3;
			TaskWhen = R.id.TaskDue_3;
			break;
		case 4:
			HolderView = R.id.task_4;
			LayCatTab = R.id.layCatTab_4;
			TaskSubject = R.id.subject_4;
			TaskStatus = R.id.imgTaskStatus_4;
			TaskDetail = R.id.TaskDetail_4;
			TaskWhen = R.id.TaskDue_4;
			break;
		case 5:
			HolderView = R.id.task_5;
			LayCatTab = R.id.layCatTab_5;
			TaskSubject = R.id.subject_5;
			TaskStatus = R.id.imgTaskStatus_5;
			TaskDetail = R.id.TaskDetail_5;
			TaskWhen = R.id.TaskDue_5;
			break;
		case 6:
			HolderView = R.id.task_6;
			LayCatTab = R.id.layCatTab_6;
			TaskSubject = R.id.subject_6;
			TaskStatus = R.id.imgTaskStatus_6;
			TaskDetail = R.id.TaskDetail_6;
			TaskWhen = R.id.TaskDue_6;
			break;
		}
		
	}
	
	
	/**
	 * Loads up to six home messages and fills the mail layout. The list holds DBBase items that
	 * updateMail casts to MailMessage, so an element of another type throws, which is caught and
	 * logged below, and the whole update is skipped.
	 */
	private void updateEmails(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		try
		{
			AccountParameters state = BaseServiceProvider.getAccountInfo(context,"Exchange Mail");
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
			
			ArrayList<DBBase> msgs = MailMessage.getHomeMail(db, state, 6);
			
			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_multi_email);
			updateMail(widget,context, 0, msgs);
			updateMail(widget,context, 1, msgs);
			updateMail(widget,context, 2, msgs);
			updateMail(widget,context, 3, msgs);
			updateMail(widget,context, 4, msgs);
			updateMail(widget,context, 5, msgs);
			
			
			Intent i = new Intent(context, ViewEmail.class);
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);
		    widget.setOnClickPendingIntent(R.id.widget, p);
		    
		    Intent calButtonIntent = new Intent("windroid.WIDGET_CHOOSER");
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			calButtonIntent.putExtra("windroid.extra.WIDGET_MODE", MODES.Calendar.ordinal());
			PendingIntent calB = PendingIntent.getBroadcast(context, MODES.Calendar.ordinal(), calButtonIntent, 0);
			widget.setOnClickPendingIntent(R.id.BtnModeCal,calB);
			
			Intent taskButtonIntent = new Intent("windroid.WIDGET_CHOOSER");
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			taskButtonIntent.putExtra("windroid.extra.WIDGET_MODE", MODES.Tasks.ordinal());
			PendingIntent taskB = PendingIntent.getBroadcast(context, MODES.Tasks.ordinal(), taskButtonIntent, 0);
			widget.setOnClickPendingIntent(R.id.BtnModeTask,taskB);
			
			addStockButtonIntents(context,widget);
			
			// The widget is replaced only after all six rows and the buttons are set, so a failure
			// part way leaves the old content untouched.
			appWidgetManager.updateAppWidget(appWidgetIds, widget);	
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG","MULTIWIDGET EMAIL exception " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Fills mail slot pos (zero-based). Received mail shows the formatted sender, while sent items
	 * show the formatted recipients.
	 */
	private void updateMail(RemoteViews widget, Context ctx, int pos, ArrayList<DBBase> msgs)
	{
		getViews(pos+1);
		if ( msgs != null &&  msgs.size() > pos )
		{
			widget.setViewVisibility(HolderView, View.VISIBLE);
			MailMessage msg = (MailMessage) msgs.get(pos);
			
			widget.setTextViewText(Subject, msg.Subject);

			if ( msg.IsSentItem == false )
				widget.setTextViewText(FromWho, ViewEmail.formatFromWho(msg.StrFrom));
			else
				widget.setTextViewText(FromWho, ViewEmail.formatToWho(msg.StrTo));
			
			widget.setTextViewText(TimeStamp,ViewEmail.getDateString(msg.ReceivedOn.getTime()));
			
			int msgType = msg.MessageType;
			
			// The special message types are checked in a fixed order: recall report, delivery
			// notice, meeting cancel, meeting request, then calendar message. The first match
			// wins, so a type that several tests accept gets the earliest icon. Ordinary mail
			// falls to the sent/received branch.
			if ( MailMessage.IsRecallReport(msgType))
			{
				widget.setImageViewResource(MailType, R.drawable.recall_report);
			}
			else if ( MailMessage.IsDeliveryNotification(msgType) )
				widget.setImageViewResource(MailType, R.drawable.delivery_not);
			else if (MailMessage.IsMeetingCancel(msgType))	
				widget.setImageViewResource(MailType, R.drawable.meeting_cancel_small);
			else if (MailMessage.IsMeetingRequest(msgType))
				widget.setImageViewResource(MailType, R.drawable.meeting_req); 
			else if (MailMessage.IsCalendarMessage(msgType))
				widget.setImageViewResource(MailType, R.drawable.calendar_msg);
			else
			{
				// For received mail, being seen picks the opened or unopened icon family, and a
				// non-zero TruncatedBodySize picks the half variant of either.
				if ( msg.IsSentItem == false)
				{
					if (msg.IsSeen )
					{
						if ( msg.TruncatedBodySize == 0 )
							widget.setImageViewResource(MailType, R.drawable.email_from_opened);
						else
							widget.setImageViewResource(MailType, R.drawable.email_from_opened_half);
					}
					else
					{
						if ( msg.TruncatedBodySize == 0 )
							widget.setImageViewResource(MailType, R.drawable.email_from_full);
						else
							widget.setImageViewResource(MailType, R.drawable.email_from_half);
					}
				}
				else
					widget.setImageViewResource(MailType, R.drawable.email_to);
			}
			
			// Importance 1 hides the icon. 0 shows the low icon, and any other value, for example
			// 2, shows the high icon.
			if ( msg.Importance != 1)
			{
				widget.setViewVisibility(Importance, View.VISIBLE);
				
				if ( msg.Importance == 0)
					widget.setImageViewResource(Importance ,R.drawable.priority_low);
				else
					widget.setImageViewResource(Importance,R.drawable.priority_high);
			}
			else
				widget.setViewVisibility(Importance, View.GONE);


			// FlagStatus 2 shows the flag and 1 the completed flag; any other value hides the flag
			// view.
			if ( msg.FlagStatus == 2 )
				widget.setImageViewResource(Flag, R.drawable.flag);
			else if ( msg.FlagStatus == 1 )
				widget.setImageViewResource(Flag, R.drawable.flag_complete);
			else
				widget.setViewVisibility(Flag, View.GONE);


			if (msg.AttachmentCount > 0)
				widget.setViewVisibility(PaperClip, View.VISIBLE);
			else
				widget.setViewVisibility(PaperClip, View.GONE);	
			
			Intent intent = new Intent();
			intent.setAction("windroid.VIEW_MESSAGE");
			intent.putExtra("windroid.extra.ITEM_ID" , (long) msg._id );
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code is the message id, keeping each row's open-message PendingIntent
			// separate.
			PendingIntent p = PendingIntent.getActivity(ctx, msg._id, intent, 0);
			widget.setOnClickPendingIntent(HolderView, p);
		}
		else
			widget.setViewVisibility(HolderView, View.GONE);
	}
	
	/**
	 * Mail counterpart of the slot lookups: slots 1 to 6 map to the email_N row ids, and any other
	 * value leaves the fields unchanged.
	 */
	private void getViews(int pos)
	{
		switch (pos)
		{
		case 1:
			HolderView = R.id.email_1;
			LayCatTab = R.id.layCatTab_1;
			LayRowBody = R.id.layRowBody_1;
			Subject = R.id.subject_1;
			PaperClip = R.id.imgEmailPaperClip_1;
			Importance = R.id.imgEmailImportance_1;
			Flag = R.id.imgEmailFlag_1;
			MailType = R.id.imgEmailType_1;
			FromWho = R.id.EmailFromWho_1;
			TimeStamp = R.id.EmailTimeStamp_1;
			break;
		case 2:
			HolderView = R.id.email_2;
			LayCatTab = R.id.layCatTab_2;
			LayRowBody = R.id.layRowBody_2;
			Subject = R.id.subject_2;
			PaperClip = R.id.imgEmailPaperClip_2;
			Importance = R.id.imgEmailImportance_2;
			Flag = R.id.imgEmailFlag_2;
			MailType = R.id.imgEmailType_2;
			FromWho = R.id.EmailFromWho_2;
			TimeStamp = R.id.EmailTimeStamp_2;
			break;
		case 3:
			HolderView = R.id.email_3;
			LayCatTab = R.id.layCatTab_3;
			LayRowBody = R.id.layRowBody_3;
			Subject = R.id.subject_3;
			PaperClip = R.id.imgEmailPaperClip_3;
			Importance = R.id.imgEmailImportance_3;
			Flag = R.id.imgEmailFlag_3;
			MailType = R.id.imgEmailType_3;
			FromWho = R.id.EmailFromWho_3;
			TimeStamp = R.id.EmailTimeStamp_3;
			break;
		case 4:
			HolderView = R.id.email_4;
			LayCatTab = R.id.layCatTab_4;
			LayRowBody = R.id.layRowBody_4;
			Subject = R.id.subject_4;
			PaperClip = R.id.imgEmailPaperClip_4;
			Importance = R.id.imgEmailImportance_4;
			Flag = R.id.imgEmailFlag_4;
			MailType = R.id.imgEmailType_4;
			FromWho = R.id.EmailFromWho_4;
			TimeStamp = R.id.EmailTimeStamp_4;
			break;
		case 5:
			HolderView = R.id.email_5;
			LayCatTab = R.id.layCatTab_5;
			LayRowBody = R.id.layRowBody_5;
			Subject = R.id.subject_5;
			PaperClip = R.id.imgEmailPaperClip_5;
			Importance = R.id.imgEmailImportance_5;
			Flag = R.id.imgEmailFlag_5;
			MailType = R.id.imgEmailType_5;
			FromWho = R.id.EmailFromWho_5;
			TimeStamp = R.id.EmailTimeStamp_5;
			break;
		case 6:
			HolderView = R.id.email_6;
			LayCatTab = R.id.layCatTab_6;
			LayRowBody = R.id.layRowBody_6;
			Subject = R.id.subject_6;
			PaperClip = R.id.imgEmailPaperClip_6;
			Importance = R.id.imgEmailImportance_6;
			Flag = R.id.imgEmailFlag_6;
			MailType = R.id.imgEmailType_6;
			FromWho = R.id.EmailFromWho_6;
			TimeStamp = R.id.EmailTimeStamp_6;
			break;
		}
	}
	
	/**
	 * Triggers a redraw from outside the widget. With a null context it falls back to the
	 * application instance.
	 */
	public static void forceUpdate(Context ctx)
	{
		if ( ctx == null )
			ctx = MainApp.Instance;
		
		AppWidgetManager awMan = AppWidgetManager.getInstance(ctx);
		
		// Collects the ids of every placed instance of this provider. The explicit update
		// broadcast below reaches onReceive, which passes it to the base class, and the base class
		// calls onUpdate with these ids; with none placed, the array is empty and onUpdate is not
		// reached.
		int[] ids = awMan.getAppWidgetIds(new ComponentName(ctx, MultiWidgetProvider.class));
		Intent newupdate = new Intent(ctx, MultiWidgetProvider.class);
		newupdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		newupdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		ctx.sendBroadcast(newupdate);
	}
}
