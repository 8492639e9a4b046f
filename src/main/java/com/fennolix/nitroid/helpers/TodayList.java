/*
 * Adapter for a mixed list in which String items are section headers and MailMessage, Event and
 * Task items are rows. Headers report as disabled, and areAllItemsEnabled returns false so the
 * list checks each position. getView picks a row layout by the item's exact class and then fills
 * the subject, detail and icon views for that type. The two format methods build "From" and "To"
 * time labels.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TodayList extends ArrayAdapter<Object>

  {

	 public TodayList(Context par,int parentViewID,  int textViewResourceId, ArrayList<Object> homeItems)
    {
      super(par, parentViewID, textViewResourceId, homeItems);
    }

	/**
	 * The class comparison is exact, so only String items are disabled. A null item would throw
	 * here.
	 */
	@Override
	public boolean isEnabled(int position) {
		Object obj = getItem(position);
		return !obj.getClass().equals(String.class);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Get the data item for this position
    	Object obj = getItem(position);
		View row = convertView;
		if(!obj.getClass().equals(String.class) && (row==null || row.getId() != R.layout.today_row))
		{
			row = LayoutInflater.from(getContext()).inflate(R.layout.today_row, parent, false);
		}
		if(obj.getClass().equals(String.class) && (row==null || row.getId() != R.layout.today_hdr_row))
		{
			row = LayoutInflater.from(getContext()).inflate(R.layout.agenda_separator_row, parent, false);
			TextView tv = (TextView) row.findViewById(R.id.txtHeader);
			tv.setText((String) obj);
		}
		
			// Matching uses equals on getClass, so a subclass of these types gets no data bound.
			if(obj.getClass().equals(MailMessage.class))
			{
				MailMessage msg = (MailMessage) obj;
				TextView tv = (TextView) row.findViewById(R.id.txtSubject);
				tv.setText(msg.Subject);
				// Unread messages show their subject in bold. Both branches set the typeface, so a
				// reused row does not keep the last item's style.
				if(!msg.IsSeen)
				  tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD ); else
				  tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);	 
				
				
				tv = (TextView) row.findViewById(R.id.txtDetail);
				tv.setText(msg.StrFrom);
				tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				

				
				ImageView iv = (ImageView) row.findViewById(R.id.imgItemType);
				if(iv != null)
				{
					// The checks run in this order: recall report, delivery notification, meeting
					// request, calendar message, then unread or read.
					if(msg.IsRecallReport(msg.MessageType)) iv.setImageResource(R.drawable.recall_report); else
						if(msg.IsDeliveryNotification(msg.MessageType)) iv.setImageResource(R.drawable.delivery_not); else
							if(msg.IsMeetingRequest(msg.MessageType)) iv.setImageResource(R.drawable.meeting_req); else
								if(msg.IsCalendarMessage(msg.MessageType)) iv.setImageResource(R.drawable.calendar_msg); else
									if(!msg.IsSeen) iv.setImageResource(R.drawable.msg_unread); 
									else iv.setImageResource(R.drawable.msg_read);
				}
				
				
			}
			else if(obj.getClass().equals(Event.class))
			{
				Event evt = (Event) obj;
				TextView tv = (TextView) row.findViewById(R.id.txtSubject);
				tv.setText(evt.Subject);
				// Events not yet past are bold in both the subject and timing lines.
				if(!evt.IsPast())
				  tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD );else
					tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);	

				
				tv = (TextView) row.findViewById(R.id.txtDetail);
				tv.setText(evt.getTimingString());
				if(!evt.IsPast())
				  tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD );else
					tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);	
				 
				// If the start time has passed, the past icon is shown. Otherwise ReminderStatus 1
				// shows event_future, 2 hides the icon, and any other value shows event_comingup.
				ImageView iv = (ImageView) row.findViewById(R.id.imgItemType);
				if(iv != null)
				{
					// Are we past.
					if(evt.StartDateTime != null && Calendar.getInstance().getTimeInMillis() > evt.StartDateTime.getTime())
					{
						iv.setImageResource(R.drawable.event_past);
					} else
					if(evt.ReminderStatus == 2 || evt.ReminderStatus == 1)
					{
						if(evt.ReminderStatus == 1)
						iv.setImageResource(R.drawable.event_future); else
							iv.setVisibility(View.GONE);
					} else iv.setImageResource(R.drawable.event_comingup);
				}				
			} else if(obj.getClass().equals(Task.class))
			{
				Task tsk = (Task) obj;
				TextView tv = (TextView) row.findViewById(R.id.txtSubject);
				tv.setText(tsk.Subject);
				// Overdue tasks are red and bold, others black and normal. Colour is set in both
				// branches, so a reused row does not keep the last item's colour.
				boolean bOverdue=tsk.isOverDue();
				if(bOverdue)
				  {  tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD );
				       tv.setTextColor(Color.RED);
				  }else
				  { tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				      tv.setTextColor(Color.BLACK);
				  }
				
				tv = (TextView) row.findViewById(R.id.txtDetail);
				tv.setText(tsk.Body);
				if(bOverdue)
				      tv.setTextColor(Color.RED);
				  else
				      tv.setTextColor(Color.BLACK);		
						  
				
				ImageView iv = (ImageView) row.findViewById(R.id.imgItemType);
				if(iv != null)
				{
					// Importance 0, 1 and 2 map to low, normal and high icons. Any other value
					// leaves the image as it was.
					switch(tsk.Importance)
					{
					case 0:
						iv.setImageResource(R.drawable.priority_low);
						break;
					case 1:
						iv.setImageResource(R.drawable.small_task);
						break;
					case 2:
						iv.setImageResource(R.drawable.priority_high);
						break;
					}
					
				}
			}
		
        return row;
    }

    /**
     * Formats in the default locale; 9:05 in the morning gives "From 9:05AM", though the AM/PM
     * text depends on the locale.
     */
    protected CharSequence formatStartTime(long lstart) {
		   SimpleDateFormat sdf = new SimpleDateFormat("'From 'h:mma");		   
		   return sdf.format(new Date(lstart));
	   }
    protected CharSequence formatEndTime(long lend) {
		   SimpleDateFormat sdf = new SimpleDateFormat("'To 'h:mma");		   
		   return sdf.format(new Date(lend));
	   }

  }
