/*
 * Shows each Contact as a list row. A recycled row is reused when the list supplies one; otherwise
 * the contactrow layout is inflated. Four text views are then filled from the contact at that
 * position.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.R;

import java.util.List;

public class GALContactList extends ArrayAdapter<Contact>
{

	public GALContactList(Context context, int parentViewID, int textViewResourceId, List<Contact> objects)
	{
		super(context, parentViewID, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Every text view is overwritten below, so a recycled row keeps nothing from the contact
		// it showed before.
		View row=convertView;

		if (row==null)
		{
			//inflate the view if we have to create it
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row=inflater.inflate(R.layout.contactrow, null);
		}

		TextView txt = (TextView)row.findViewById(R.id.fullName);
		txt.setText(getItem(position).FullName);
		
		txt = (TextView)row.findViewById(R.id.Company);
		// The view with id Company is filled from the contact's Title field.
		txt.setText(getItem(position).Title);
		
		txt = (TextView)row.findViewById(R.id.emailAddress);
		txt.setText(getItem(position).Email1);
		
		txt = (TextView)row.findViewById(R.id.PhoneNo);
		txt.setText(getItem(position).WPhone);

		return row;

	}
}
