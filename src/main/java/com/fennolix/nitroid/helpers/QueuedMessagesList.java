/*
 * Fills one list row per queued MailMessage, reusing a recycled row where the list offers one, and
 * turns each message's numeric status into readable text.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.R;

import java.util.ArrayList;

/**
 * Adapter for the outgoing queue rows (contactrow layout): subject, recipients, state and the
 * last error of each queued message.
 */
public class QueuedMessagesList extends ArrayAdapter<MailMessage>
{

	public QueuedMessagesList(Context context, int parentViewID, int textViewResourceId, ArrayList<MailMessage> objects)
	{
		super(context, parentViewID, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row=convertView;

		// A null convertView means no recycled row is available; a reused row keeps its old text
		// until all four fields below are overwritten.
		if (row==null)
		{
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row=inflater.inflate(R.layout.contactrow, null);
		}
		MailMessage msg = getItem(position);

		// The contact row's views are reused here: fullName shows the subject, Company the
		// recipients, emailAddress the state and PhoneNo the error.
		TextView txt = (TextView)row.findViewById(R.id.fullName);
		txt.setText(msg.Subject);

		txt = (TextView)row.findViewById(R.id.Company);
		txt.setText(msg.StrTo);

		txt = (TextView)row.findViewById(R.id.emailAddress);
		txt.setText(getStatusText(msg.Status));

		txt = (TextView)row.findViewById(R.id.PhoneNo);
		txt.setText(msg.ErrorMessage);

		return row;
	}

	private static String getStatusText(int status)
	{
		switch(status)
		{
		case MailMessage.MSG_STATUS_SENT: return "Sent";
		case MailMessage.MSG_STATUS_RETRY: return "Waiting to retry";
		case MailMessage.MSG_STATUS_ERROR: return "Error";
		case MailMessage.MSG_STATUS_DRAFT: return "Draft";
		case MailMessage.MSG_STATUS_AUTOSAVED: return "Auto-saved draft";
		}
		// Any status without a label, including one added later, shows as empty text, so a reused
		// row never keeps an earlier state.
		return "";
	}
}
