/*
 * Adapts a list of CallLogItem entries to rows showing number, name, relative call time and a
 * call-type icon.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.nitroid.R;

import java.util.List;

public class CallLogList extends ArrayAdapter<CallLogItem> {
	public CallLogList(Context context, int parentViewID, int textViewResourceId,List<CallLogItem> objects)
	{
		super(context,parentViewID,  textViewResourceId,objects);
	}


	/**
	 * Reuses convertView when given and inflates call_log_row only otherwise, so every field, icon
	 * included, is set on each call to clear values left by a previously shown item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
		CallLogItem cli = this.getItem(position);
		View row = convertView;
		if (row == null) 
		{ 
			row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.call_log_row, null);
		}
		TextView eml = (TextView)row.findViewById(R.id.CallerNumber);
		eml.setText(cli.Number);
		TextView nm = (TextView)row.findViewById(R.id.CallerName);
		nm.setText(cli.DisplayName);
		TextView dt = (TextView)row.findViewById(R.id.CallDate);
		// Recomputed from the current time on each bind, so the text ages as rows are redrawn.
		dt.setText(cli.getDateFormatted());
		ImageView img = (ImageView)row.findViewById(R.id.imgCallType);
		// 1 is incoming, 2 outgoing and 3 missed; other values clear the image.
		switch(cli.CallType)
		{
		case 1: 
			img.setImageResource(R.drawable.call_incoming);
				break;
		case 2: 
			img.setImageResource(R.drawable.call_outgoing);
				break;
		case 3: 
			img.setImageResource(R.drawable.call_missed);
			break;
		default:
			img.setImageDrawable(null);
			break;
		}
		
		return row; 
	}
}
