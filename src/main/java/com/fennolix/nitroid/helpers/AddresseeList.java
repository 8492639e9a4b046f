/*
 * Fills each address_selector_row with an Addressee's name and e-mail, and wires the row's delete
 * button to remove that Addressee from the adapter's list.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolix.nitroid.R;

import java.util.ArrayList;

/**
 * Adapter for address_selector_row rows: name, e-mail and a delete button that removes the row's
 * Addressee from the list.
 */
public class AddresseeList extends ArrayAdapter<Addressee>
{

	public AddresseeList(Context context, int parentViewID, int textViewResourceId, ArrayList<Addressee> objects)
	{
		super(context, parentViewID, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row=convertView;

		if (row==null)
		{
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when no recycled one is passed in; recycled rows are
			// refilled below, so every field has to be set on each call.
			row=inflater.inflate(R.layout.address_selector_row, null);
		}
		Addressee ads = getItem(position);

		TextView tv = (TextView)row.findViewById(R.id.ContactName);
		tv.setText(ads.Name);
		tv = (TextView)row.findViewById(R.id.ContactEmail);
		tv.setText(ads.Email);

		ImageButton rem = (ImageButton)row.findViewById(R.id.BtnDeleteAddress);
		// The tag holds this row's current Addressee, so a click removes the item the row shows
		// now, even after the row is reused for another position.
		rem.setTag(ads);
		rem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					remove((Addressee)v.getTag());
				} catch (Exception e) {

				}
			}
		});
		return row;
	}
}
