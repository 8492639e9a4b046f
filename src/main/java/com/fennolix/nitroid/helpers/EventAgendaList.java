/*
 * List adapter for an agenda that mixes String section headers with Event rows. Strings become
 * disabled separator rows. Events become day_event_row views whose tab color follows free/busy
 * status, with icons for timing or reminder, privacy and recurrence, and red text for past events.
 * A recycled view is reused only when it matches the row type; otherwise a new one is inflated.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.calendar.DayView;

import java.util.ArrayList;
import java.util.Calendar;

public class EventAgendaList extends ArrayAdapter<Object>
{

	public static final int DARK_RED =  Color.rgb(208, 0, 0);

	public EventAgendaList(Context par,int parentViewID, int textViewResourceId, ArrayList<Object> events)
	{
		super(par, parentViewID, textViewResourceId, events);
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Header strings can't be clicked or selected; every other item is enabled.
		Object obj = getItem(position);
		return !obj.getClass().equals(String.class);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object obj = getItem(position);

		View view = null;

		
		LinearLayout layTab;
		if (obj.getClass().equals(String.class))
		{
			LinearLayout layout = null;
			// A separator layout is recognised by its view id, so an event row is never reused as
			// a header.
			if (convertView == null || convertView.getId() != R.id.agenda_separator_row)
			{
				LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (LinearLayout) mInflater.inflate(R.layout.agenda_separator_row, null);
			}
			else
				layout = (LinearLayout) convertView;
			view = layout;
			TextView tv = (TextView) layout.findViewById(R.id.txtHeader);
			tv.setText((String) obj);
		}
		else
		{
		
			Event evt = (Event) getItem(position);
			// Event rows are recognised by containing the imgPast view.
			if (convertView == null || convertView.findViewById(R.id.imgPast)==null)
			{
				LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = mInflater.inflate(R.layout.day_event_row, null);
			}
			else
				view = convertView;

			
			layTab=(LinearLayout) view.findViewById(R.id.layAgendaTab);
			// FBStatus 0 uses the day view's free color, 1 is gray, 3 is magenta, and any other
			// value is blue.
			switch (evt.FBStatus)
			{
				case 0:layTab.setBackgroundColor(DayView.TAB_COLOR_FREE);break;
				case 1:layTab.setBackgroundColor(Color.GRAY);break;
				case 3:layTab.setBackgroundColor(Color.MAGENTA);break;
				default:layTab.setBackgroundColor(Color.BLUE);
			}
			
			ImageView iv = (ImageView)view.findViewById(R.id.imgPast);
			// Visibility is reset first because a recycled row may have hidden this icon.
			iv.setVisibility(View.VISIBLE);
			// An event that has already started shows the past icon. Otherwise reminder status 1
			// shows the future icon, 2 hides the icon, and any other status shows the coming-up
			// icon.
			if ((evt.StartDateTime!=null) && (java.util.Calendar.getInstance().getTimeInMillis()>evt.StartDateTime.getTime()))
				iv.setImageResource(R.drawable.event_past);
			else if ((evt.ReminderStatus==2) || (evt.ReminderStatus==1))
			{
				if (evt.ReminderStatus==1)
					iv.setImageResource(R.drawable.event_future);
				else
					iv.setVisibility(View.GONE);
			}
			else 
				iv.setImageResource(R.drawable.event_comingup);

			iv = (ImageView)view.findViewById(R.id.imgPrivate);
			iv.setVisibility((evt.Privacy==2)?View.VISIBLE:View.GONE);

			iv = (ImageView)view.findViewById(R.id.imgRepeat);
			
			// The repeat icon shows for an occurrence that has a parent or for an event flagged as
			// recurring itself.
			iv.setVisibility((evt.RecurrenceParent!=null || evt.IsRecurrence)?View.VISIBLE:View.GONE);
			
			TextView txttime = (TextView) view.findViewById(R.id.txtTiming);
			txttime.setText(evt.getShortTimingString());

			TextView txtsub = (TextView) view.findViewById(R.id.txtSubject);
			// Null text is set to "" so a recycled row doesn't keep the previous event's subject;
			// the location below is handled the same way.
			if (evt.Subject!=null)
				txtsub.setText(evt.Subject);
			else
				txtsub.setText("");
			
			TextView txtloc = (TextView) view.findViewById(R.id.txtLocation);
			if (evt.Location != null)
				txtloc.setText(evt.Location);
			else
				txtloc.setText("");
			// Colors are set in both branches so a recycled row never keeps the other state's
			// color.
			if (evt.IsPast())
			{
				txtsub.setTextColor(DARK_RED);
				txtloc.setTextColor(DARK_RED);
				txttime.setTextColor(DARK_RED);
			}
			else
			{
				txtsub.setTextColor(Color.BLACK);
				txtloc.setTextColor(Color.BLACK);
				txttime.setTextColor(Color.BLACK);

			}
		}
		return view;
	}
}
