/*
 * List adapter that shows each AttachmentInfo as a row with its unique name, status text and icon,
 * inflating attachment_selector_row only when no recycled row is passed in.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

public class AttachmentList extends ArrayAdapter<AttachmentInfo>
{
	String mTempAttachmentId = null;

	public AttachmentList(Context par ,int parentViewID, int textViewResourceId, ArrayList<AttachmentInfo> attachments)
	{
		super(par, parentViewID, textViewResourceId, attachments);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AttachmentInfo ai = getItem(position);
		View row = convertView;
		if (row == null)
		{
			LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inf.inflate(R.layout.attachment_selector_row, null);
		}

		TextView eml = (TextView) row.findViewById(R.id.AttachmentName);
		eml.setText(ai.AttachmentUniqueName);

		TextView nm = (TextView) row.findViewById(R.id.AttachmentStatus);
		nm.setText("" + ai.statusString);

		ImageView img = (ImageView) row.findViewById(R.id.imgAttachmentIcon);
		// The icon is set only when IconResource is not -1, and any error from setting it is
		// swallowed so the row still shows its text.
		try
		{
			if (ai.IconResource != -1)
				img.setImageResource(ai.IconResource);
		}
		catch (Exception e)
		{
			// ignore
		}
		return row;
	}

}
