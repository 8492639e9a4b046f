package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;

/**
 * Two-level list: groups are conversations, and each group's messages are queried only when its
 * children are needed.
 */
public class ConversationAdapter extends SimpleCursorTreeAdapter {

	public Activity mParentActivity = null;
	/**
	 * Static hand-off, used only while mParentActivity is null; getChildrenCursor clears it after
	 * the first use, so it serves a single adapter.
	 */
	public static Activity mParentActivityTemp = null;
	
	public ConversationAdapter(Activity act,Cursor cursor,int nGroupLayoutID,String[] groupDataField,int[] groupViewField,int nChildLayoutID,String[] itemsDataField,int[] itemViewField)
	{
		super(act,cursor,nGroupLayoutID,groupDataField,groupViewField,nChildLayoutID,itemsDataField,itemViewField);		
		mParentActivity = act;
	}
		
	// the projection for our child items
	static String childprojection[] = {
		"_id",
		"Subject",
		"StrFrom",
		"ReceivedOn",
		"IsSeen",
		"AttachmentCount",
		"MessageType",
		"Importance",
		"IsSentItem",
		"StrTo",
		"TruncatedBodySize",
		"FlagStatus"
	};

	/** Loads the items for a subgroup (category) 
	 * 
	 * Overriding this method allows the children to be loaded dynamically,
	 * such as from a database query.
	 * 
	 * @param groupCursor An open cursor to the group definitions
	 * @return The subcategory item list cursor
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Given the group, we return a cursor for all the children within that group
		String groupId = groupCursor.getString(1);
				
		Activity act = mParentActivity;
		// Falls back to the static reference once and then clears it; if both references are null,
		// the query call throws.
		if(null == act) // Try and use the temporary activity reference if this is truly first time around!
		{
			act = mParentActivityTemp;
			mParentActivity = mParentActivityTemp;
			mParentActivityTemp = null;
		}
		
		// Right - get the cursor to the required resource item and try remove any search results as they clutter things...
		Cursor cs = act.getContentResolver().query(EmailColumns.CONTENT_URI, childprojection, "Direction=? and ConversationID=? AND (IsSearchResult is null OR IsSearchResult=0)", new String[]{"1",""+groupId}, "ReceivedOn DESC");
		// Direction 1 messages of this conversation, search results excluded, newest first.
		// bindChildView reads columns by index, so the order of childprojection must not change.
		return cs;
	}
	
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		TextView tv = (TextView) view.findViewById(R.id.conversationTopic);
		// Group columns are read by index: 1 is the stored subject, 2 the seen count and 3 the
		// total count.
		String sSub = SecurityConfig.decrypt(cursor.getString(1));
		int nCount = cursor.getInt(3);
		int nSeen = cursor.getInt(2);
		// Example: 5 messages with 3 seen gives 2 unread, shown in bold as "Subject (2)".
		int nUnread = nCount - nSeen;
		// Walks three levels up from the topic text to the row container; changing the nesting of
		// the group layout breaks this cast.
		LinearLayout parlay = (LinearLayout) tv.getParent().getParent().getParent();
		if(nUnread > 0)
		{
			sSub += " (" + nUnread + ")";
			tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			parlay.setBackgroundResource(R.color.conversation_hdr);
		}
		else
		{
			tv.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
			parlay.setBackgroundColor(Color.WHITE);						
		}
		// A null subject is shown as empty text.
		if(null != sSub)
			tv.setText(sSub);
		else
			tv.setText("");		
	}
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		// Make the subject text bold if the item is unread!
		TextView tv = (TextView) view.findViewById(R.id.subject);
		// Column 1 is Subject, stored in the same form as the group subject.
		String sSub = SecurityConfig.decrypt(cursor.getString(1));
		if(null != sSub)
			tv.setText(sSub);
		else
			tv.setText("");
		// Column 4 is IsSeen; 0 means unread, which gets bold text and a green tab strip.
		int iSeen = cursor.getInt(4);
		if(0 == iSeen)
		{
			tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);					
	        // Child rows sit one level deeper than group rows, hence four getParent calls.
	        LinearLayout parlay = (LinearLayout) tv.getParent().getParent().getParent().getParent();
			parlay.setBackgroundColor(0);
	        LinearLayout tablay = (LinearLayout) parlay.findViewById(R.id.layCatTab);
	        if(null != tablay)
	        {
	        	tablay.setBackgroundColor(Color.rgb(0, 200, 0));
	        }
		}
		else
		{
			tv.setTextColor(Color.BLACK);
			tv.setTypeface(Typeface.DEFAULT);
	        LinearLayout parlay = (LinearLayout) tv.getParent().getParent().getParent().getParent();
			parlay.setBackgroundResource(R.color.veryltgray);			        
	        LinearLayout tablay = (LinearLayout) parlay.findViewById(R.id.layCatTab);
	        if(null != tablay)
	        {
	        	tablay.setBackgroundColor(0);
	        }
		}
		// Display the paperclip ONLY if there are attachments!
		LinearLayout row = (LinearLayout) view.findViewById(R.id.layRowBody);
		// Indents child rows by 40 pixels so they read as nested under their conversation.
		row.setPadding(40, 0, 0, 0);
		ImageView iv = (ImageView) view.findViewById(R.id.imgEmailPaperClip);
		int atts = cursor.getInt(5);
		if(atts > 0)
			iv.setVisibility(View.VISIBLE);
		else
			iv.setVisibility(View.GONE);			
		
		// Display the FLAG image if the item is flagged (2) or complete (1)!
		iv = (ImageView) view.findViewById(R.id.imgEmailFlag);
		// Column 11 is FlagStatus; values other than 1 and 2 hide the icon.
		int flag = cursor.getInt(11);
		if(flag == 2)
		{
			iv.setImageResource(R.drawable.flag);
			iv.setVisibility(View.VISIBLE);
		}
		else if(flag == 1)
		{
			iv.setImageResource(R.drawable.flag_complete);
			iv.setVisibility(View.VISIBLE);
		}
		else
			iv.setVisibility(View.GONE);

		// Display the Importance image unless it is normal (1); 0 is low
		iv = (ImageView) view.findViewById(R.id.imgEmailImportance);
		// Column 7 is Importance; any value other than 0 or 1 gets the high-priority icon.
		int imp = cursor.getInt(7);
		if(imp != 1)
		{
			iv.setVisibility(View.VISIBLE);
			if(imp == 0)
				iv.setImageResource(R.drawable.priority_low);
			else
				iv.setImageResource(R.drawable.priority_high);
		}
		else
			iv.setVisibility(View.GONE);
		
		// Set the image (I/O) icon
		iv = (ImageView) view.findViewById(R.id.imgEmailType);
		int msgType = cursor.getInt(6);
		
		// The first matching type wins, so the order of these checks decides the icon when a type
		// matches several of them.
		if(MailMessage.IsRecallReport(msgType))
		{
			iv.setImageResource(R.drawable.recall_report);
		}
		else if(MailMessage.IsDeliveryNotification(msgType))
		{
			iv.setImageResource(R.drawable.delivery_not);
		}
		else if(MailMessage.IsMeetingCancel(msgType))
		{
			iv.setImageResource(R.drawable.meeting_cancel_small);
		}
		else if(MailMessage.IsMeetingRequest(msgType))
		{
			iv.setImageResource(R.drawable.meeting_req);
		}
		else if(MailMessage.IsCalendarMessage(msgType))
		{
			iv.setImageResource(R.drawable.calendar_msg);
		}
		else
		{
			// Plain mail: sent items get one icon, and received items pick opened or unopened and
			// full or partial body from IsSeen and TruncatedBodySize.
			int truncated = cursor.getInt(10);
			int isseen = cursor.getInt(4);
			int iSentItem = cursor.getInt(8);
			
			if(iSentItem == 0)
			{
				if(isseen != 0)
				{
					if(truncated == 0)
						iv.setImageResource(R.drawable.email_from_opened);
					else
						iv.setImageResource(R.drawable.email_from_opened_half);
				}
				else
				{
					if(truncated == 0)
						iv.setImageResource(R.drawable.email_from_full);
					else
						iv.setImageResource(R.drawable.email_from_half);
				}
			}
			else
	        	iv.setImageResource(R.drawable.email_to);
		}
		
		// Hide the selection check box
        View lv = view.findViewById(R.id.laySelCheck);
        lv.setVisibility(View.GONE);

        // Update the time stamp
        TextView tv1 = (TextView) view.findViewById(R.id.EmailTimeStamp);
        // Column 3 is ReceivedOn, read as a long timestamp.
        long lng = cursor.getLong(3);
        tv1.setText(ViewEmail.getDateString(lng));
        
        // Update who the email is from
        tv = (TextView) view.findViewById(R.id.EmailFromWho);
		// Sent items show their recipients (column 9) instead of the sender (column 2).
		int iSentItem = cursor.getInt(8);
		if (iSentItem == 0)
		{ 
			String sFrom = cursor.getString(2);
			tv.setText((ViewEmail.formatFromWho(SecurityConfig.decrypt(sFrom))));
		}
		else
		{ 
			// This item was sent, so show the recipients
			String sTo= cursor.getString(9);
			tv.setText((ViewEmail.formatToWho(SecurityConfig.decrypt(sTo))));
		}
	}
}
