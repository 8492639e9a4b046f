/*
 * Binds one email row of a cursor to a list item view, filling the subject, sender or recipient,
 * timestamp and status icons from fixed cursor column positions. The adapter's bindView only
 * forwards its two flags to the static bindEmailFields, so other code can bind the same row layout
 * without the adapter. When selectors are on, the row's check area reads and toggles the selection
 * held in ViewEmail, and the row's id is stored in the view's tag.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;

public class EmailListAdapter extends SimpleCursorAdapter
{
	/**
	 * Passed to bindEmailFields on every bind. This shows or hides the selection check area.
	 */
	boolean bSelectorsEnabled = false;
	/**
	 * When true, the subject and sender texts trade places between the subject and EmailFromWho
	 * views.
	 */
	boolean bHighlightSender = false;

	public EmailListAdapter(Activity parentAct, int layout, Cursor c,
			String[] from, int[] to, boolean bSelectors, boolean highsender)
	{
		super(parentAct, layout, c, from, to);

		bSelectorsEnabled = bSelectors;
		bHighlightSender = highsender;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		EmailListAdapter.bindEmailFields(view, cursor, bSelectorsEnabled, bHighlightSender);
	}

	public static void bindEmailFields(View view, Cursor cursor,
			boolean bSelector, boolean bHighlightSender)
	{
		TextView tv = (TextView) view.findViewById(R.id.subject);
		String sSub = cursor.getString(1);
		// With highlighting on, the subject text goes into the sender view, and the sender goes
		// into the subject view further down.
		if (bHighlightSender)
			tv = (TextView) view.findViewById(R.id.EmailFromWho);

		if (sSub != null)
			tv.setText(SecurityConfig.decrypt(sSub));
		else
			tv.setText("");

		// The climb starts from tv, which can be either subject or EmailFromWho. The layout must
		// therefore nest the chosen view four levels below the layout that holds layCatTab.
		LinearLayout parlay = (LinearLayout) tv.getParent().getParent()
				.getParent().getParent();

		// unread emails get a bold subject and a green category tab
		int iSeen = cursor.getInt(4);
		// Bold is always applied to the subject view, not to tv. When highlighting is on, that
		// view holds the sender text, so the sender is the text set in bold.
		TextView subjectView = (TextView) view.findViewById(R.id.subject);
		if (iSeen == 0)
		{
			subjectView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			LinearLayout tablay = (LinearLayout) parlay
					.findViewById(R.id.layCatTab);
			if (tablay != null)
			{
				tablay.setBackgroundColor(Color.rgb(0, 200, 0));
			}
		} else
		{
			subjectView.setTypeface(Typeface.DEFAULT);

			LinearLayout tablay = (LinearLayout) parlay
					.findViewById(R.id.layCatTab);

			if (tablay != null)
				tablay.setBackgroundColor(Color.TRANSPARENT);
		}

		// Visibility is set on every bind, both shown and hidden, because list rows are reused and
		// would otherwise keep the last row's state.
		ImageView iv = (ImageView) view.findViewById(R.id.imgEmailPaperClip);
		int atts = cursor.getInt(5);
		if (atts > 0)
		{
			iv.setVisibility(View.VISIBLE);
		} else
		{
			iv.setVisibility(View.GONE);
		}

		iv = (ImageView) view.findViewById(R.id.imgEmailFlag);
		// A value of 2 shows the open flag and 1 shows the completed flag. Any other value hides
		// the icon.
		int flag = cursor.getInt(11);
		if (flag == 2)
		{
			flag = R.drawable.flag;
			iv.setImageResource(flag);
			iv.setVisibility(View.VISIBLE);
		} else if (flag == 1)
		{
			flag = R.drawable.flag_complete;
			iv.setImageResource(flag);
			iv.setVisibility(View.VISIBLE);
		} else
		{
			iv.setVisibility(View.GONE);
		}

		iv = (ImageView) view.findViewById(R.id.imgEmailImportance);
		int imp = cursor.getInt(7);
		// A value of 1 hides the icon. A value of 0 shows the low priority icon, and any other
		// value, for example 2, shows the high priority icon.
		if (imp != 1)
		{
			iv.setVisibility(View.VISIBLE);
			if (imp == 0)
			{
				imp = R.drawable.priority_low;
				iv.setImageResource(imp);
			} else
			{
				imp = R.drawable.priority_high;
				iv.setImageResource(imp);
			}
		} else
		{
			iv.setVisibility(View.GONE);
		}

		iv = (ImageView) view.findViewById(R.id.imgEmailType);

		// set the icon based on the type of message
		int msgType = cursor.getInt(6);
		// The checks run in order and the first match picks the icon. The per-message branch below
		// runs only when none of them match.
		if (MailMessage.IsRecallReport(msgType))
		{
			msgType = R.drawable.recall_report;
			iv.setImageResource(msgType);
		} else if (MailMessage.IsDeliveryNotification(msgType))
		{
			msgType = R.drawable.delivery_not;
			iv.setImageResource(msgType);
		} else if (MailMessage.IsMeetingCancel(msgType))
		{
			msgType = R.drawable.meeting_cancel_small;
			iv.setImageResource(msgType);
		} else if (MailMessage.IsMeetingRequest(msgType))
		{
			msgType = R.drawable.meeting_req;
			iv.setImageResource(msgType);
		} else if (MailMessage.IsCalendarMessage(msgType))
		{
			iv.setImageResource(R.drawable.calendar_msg);
		} else
		{
			int truncated = cursor.getInt(10);
			int isseen = cursor.getInt(4);
			int iSentItem = cursor.getInt(8);

			// deal with forwarded and replied
			int isForwarded = cursor.getInt(13);
			int isReplied = cursor.getInt(12);

			// Sent items get email_to. Received items get the full or half icon, depending on the
			// truncated column.
			if (iSentItem == 0)
			{
				if (truncated == 0)
				{
					iSentItem = R.drawable.email_from_full;
					iv.setImageResource(iSentItem);
				} else
				{
					iSentItem = R.drawable.email_from_half;
					iv.setImageResource(iSentItem);
				}
			} else
			{
				iSentItem = R.drawable.email_to;
				iv.setImageResource(iSentItem);
			}
			if (isForwarded != 0)
			{
				if (isseen == 0)
					iv.setImageResource(R.drawable.email_fwd);
				else
					iv.setImageResource(R.drawable.email_open_fwd);
			}
			// Replied is checked after forwarded, so a row that is both shows the replied icon.
			// For example, a row that is forwarded, replied and unread ends with email_replied.
			if (isReplied != 0)
			{
				if (isseen == 0)
					iv.setImageResource(R.drawable.email_replied);
				else
					iv.setImageResource(R.drawable.email_open_replied);
			}
		}

		View selCheckLayout = view.findViewById(R.id.laySelCheck);
		if (bSelector == false)
			selCheckLayout.setVisibility(View.GONE);
		else
		{
			selCheckLayout.setVisibility(View.VISIBLE);
			selCheckLayout.setClickable(true);
			// Column 0 is stored as an Integer by autoboxing. The listener reads it back from the
			// view, so a reused row always acts on the message it was last bound to.
			selCheckLayout.setTag(cursor.getInt(0));

			selCheckLayout.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					Object id = v.getTag();
					// Selection toggles only on ACTION_DOWN. Returning true for every event takes
					// the whole gesture, so the touch does not also reach the row.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (id != null && id.getClass().equals(Integer.class))
						{
							ViewEmail.toggleSelectedID((Integer) (id));

							ImageView iv = (ImageView) v
									.findViewById(R.id.imgSelCheck);
							if (ViewEmail.isIdSelected((Integer) id))
								iv.setImageResource(R.drawable.btn_ok);
							else
								iv.setImageResource(R.drawable.btn_ok_blur);
						}
					}
					return true;
				}
			});

			ImageView selCheckIcon = (ImageView) view
					.findViewById(R.id.imgSelCheck);
			// The icon is set from the current selection state when the row is bound, because the
			// touch listener only updates it while the row is touched.
			if (ViewEmail.isIdSelected(cursor.getInt(0)))
				selCheckIcon.setImageResource(R.drawable.btn_ok);
			else
				selCheckIcon.setImageResource(R.drawable.btn_ok_blur);
		}

		tv = (TextView) view.findViewById(R.id.EmailTimeStamp);
		long lng = cursor.getLong(3);

		String nicetime = ViewEmail.getDateString(lng);

		tv.setText(nicetime);
		tv = (TextView) view.findViewById(R.id.EmailFromWho);

		if (bHighlightSender)
			tv = (TextView) view.findViewById(R.id.subject);
		
		String sFrom;
		
		int iSentItem = cursor.getInt(8);
		// Sent items show the recipient from column 9, and other items show the sender from column
		// 2. Both values pass through SecurityConfig.decrypt before formatting.
		if (iSentItem == 0)
		{
			sFrom = cursor.getString(2);
			tv.setText(ViewEmail.formatFromWho(SecurityConfig.decrypt(sFrom)));
		} else
		{
			sFrom = cursor.getString(9);
			tv.setText(ViewEmail.formatToWho(SecurityConfig.decrypt(sFrom)));
		}
	}
}
