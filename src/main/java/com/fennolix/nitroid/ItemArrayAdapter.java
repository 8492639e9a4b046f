/*
 * Turns a list of ObjectRef items, each carrying an object type and id, into list rows for a mixed
 * view of emails, events, contacts and tasks. For each position, getView calls
 * getCursorForObjectType, which picks a projection, selection and content URI by type and returns
 * a cursor already on the matching record. getView then inflates the layout for that type and
 * hands the cursor to a binder that reads columns by position in the matching projection array.
 * The cursor is closed in getView as soon as binding ends, so binders must read everything they
 * need right away. Subjects, names, phone numbers, addresses and body text are run through
 * SecurityConfig.decrypt before they are displayed.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.calendar.DayView;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.EventAgendaList;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ItemArrayAdapter extends ArrayAdapter<ObjectRef> {

	/**
	 * Activity whose content resolver serves every record lookup in getView.
	 */
	Activity parentActivity = null;
	/**
	 * Only passed on to EmailListAdapter.bindEmailFields; event, task and contact rows ignore it.
	 */
	boolean bHighlightSender = false;
	/**
	 * Like bHighlightSender, this only reaches the email binder.
	 */
	boolean bShowSelectors = false;
	
	 /**
	  * tvresource goes to ArrayAdapter as its resource, but getView inflates its own layout for
	  * each object type instead.
	  */
	 public ItemArrayAdapter(Activity parentAct, int tvresource, ArrayList<com.fennolix.nitroid.helpers.ObjectRef> items, boolean bSelectors,boolean highSender) {
	      super(parentAct, tvresource, items);   
	      parentActivity = parentAct;
	      bHighlightSender = highSender;
	      bShowSelectors = bSelectors;
	 }

	 
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent)
	 {
		 // ObjectType selects the layout and binder: 1 email, 2 event, 3 contact, 4 task; a fresh
		 // row is inflated on every call.
		 ObjectRef item = getItem(position);
		 View row = convertView;

		 // The cursor is fetched before branching and is either positioned on its first row or
		 // null.
		 Cursor crs = getCursorForObjectType(parentActivity,item);		 	
		 try {			 
			 if (item.ObjectType == 1) {
				 row = com.fennolix.nitroid.helpers.StoopidHelpers.inflateWithCatch(getContext(), R.layout.emailrow, null);
				 EmailListAdapter.bindEmailFields(row, crs, bShowSelectors,bHighlightSender);				     
			 }

			 else if (item.ObjectType == 4) {
				 row = com.fennolix.nitroid.helpers.StoopidHelpers.inflateWithCatch(getContext(), R.layout.taskrow, null);
				 bindTaskFields(row, crs);				     
			 }

			 else if (item.ObjectType == 2) {
				 row = com.fennolix.nitroid.helpers.StoopidHelpers.inflateWithCatch(getContext(), R.layout.day_event_row, null);
				 bindEventFields(row,crs);
			 }

			 else if (item.ObjectType ==3) {
				 row = com.fennolix.nitroid.helpers.StoopidHelpers.inflateWithCatch(getContext(), R.layout.contactrow, null);
				 bindContactFields(row,crs);
			 }
		 }
		 catch (Exception ex)

		 {
			 // If inflating or binding throws, whatever row exists so far is returned; the finally
			 // block below still closes the cursor.
			 return row;
		 }
		 finally {
			 if (crs != null) {
			 crs.deactivate();
			 crs.close();
			 }
		 }
		 return row;
	 }
	 
	 /**
	  * Every binder reads columns by index, so each projection's order is part of its contract;
	  * inserting or moving a name shifts every later index the binder uses.
	  */
	 public static String[] emailprojection = new String[] {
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
			 "FlagStatus",
			 "IsReplied",
			 "IsForwarded",
			 "MessageFlags"
	 };

	 /**
	  * bindTaskFields reads 1 Subject, 2 Body, 3 DueDate as epoch millis, 4 IsComplete, 5
	  * Importance and 6 CatIDs.
	  */
	 public static String[] taskprojection = new String[] {
			 "_id",
			 "Subject",
			 "Body",
			 "DueDate",
			 "IsComplete",
			 "Importance",
			 "CatIDs"};


	 /**
	  * bindEventFields reads 1, 2, 3, 5, 6, 8, 9 and 10; DurationMins and ReminderAt are fetched
	  * but not read there.
	  */
	 public static String[] eventprojection = new String[] {
			 "_id",
			 "Subject",
			 "CatIDs",
			 "StartDateTime",
			 "DurationMins",
			 "EndDateTime",
			 "Location",
			 "ReminderAt",
			 "ReminderStatus",
			 "FBStatus",
			 "IsAllDay"

	 };

	 /**
	  * Indexes 2 to 4 (phones) and 5 to 7 (emails) are read as fallback chains by
	  * bindContactFields.
	  */
	 public static String[] contactprojection = new String[] {
			 "_id",
			 "FullName",
			 "WPhone",	 
			 "MPhone",
			 "HPhone",
			 "Email1",
			 "Email2",
			 "Email3",
			 "Organization",
			 "CatIDs"

	 };

	


	 /**
	  * Returns a cursor moved to the record's first row, or null when nothing matches or anything
	  * throws. A null cursor from the resolver makes moveToFirst throw, and the catch then returns
	  * null. The caller owns any non-null cursor and must close it.
	  */
	 public static Cursor getCursorForObjectType(Activity act,ObjectRef obj)
	 {
		 Cursor crs = null;
		 try {
			 String[] projection = null;
			 String query = null;
			 // ObjectID is the only selection argument, so each selection string below has exactly
			 // one placeholder.
			 String[] args = {obj.ObjectID};
			 Uri uri = null;
			 switch (obj.ObjectType) {
			 case 1:
				 projection = emailprojection;
				 query= "MessageID=?";
				 uri = EmailColumns.CONTENT_URI;
				 break;
			 case 2: 
				 projection = eventprojection;
				 query= "EventID=?";
				 uri = EventColumns.CONTENT_URI;
				 break;
			 case 3:
				 projection = contactprojection;
				 query= "ContactID=?";
				 uri = ContactColumns.CONTENT_URI;
				 break;
			 case 4:
				 projection = taskprojection;
				 query= "TaskID=?";
				 uri = TaskColumns.CONTENT_URI;
				 break;
			 }

			 crs = act.getContentResolver().query(uri,projection,query,args,null);
			
			 // An empty result is closed here, so callers only ever get null or a cursor on a
			 // valid row.
			 if (crs.moveToFirst() == false) {
				 crs.deactivate();
				 crs.close();
				 crs = null;
			 }
		 }
		 catch (Exception e) 
		 {
		 }
		 return crs;
	 }


	 private void bindContactFields(View row, Cursor cursor) {
			View view = row.findViewById(R.id.fullName);
			String str = cursor.getString(1);
			if (str != null) {
				str = SecurityConfig.decrypt(str);
				((TextView)view).setText(str);
			}


			// The Company view shows the Organization column, index 8.
			view = row.findViewById(R.id.Company);
			str = cursor.getString(8);
			if (str != null) { 
				str = SecurityConfig.decrypt(str);
				((TextView)view).setText(str);
			}
			
			
			view = row.findViewById(R.id.layCatText);
			String sCats= cursor.getString(9);
			
			// The category background is applied to the parent layout of layCatText; empty CatIDs
			// or a null drawable leave that parent transparent.
			LinearLayout layCat = (LinearLayout) view.getParent();

			if (!StoopidHelpers.isNullOrEmpty(sCats)) {
				Drawable drw = CategoryManager.getCategoryDrawable(sCats);
				if (drw!=null) layCat.setBackgroundDrawable(drw);
				else layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
			else layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
			view = row.findViewById(R.id.emailAddress);
			// Shows the first non-null of Email1, Email2 and Email3. For example, Email1 null and
			// Email2 set shows Email2, decrypted and passed through ViewContacts.cleanupEmail. An
			// empty string counts as non-null and ends the chain.
			str = cursor.getString(5);
			if (str == null) str=cursor.getString(6);
			if (str == null) str=cursor.getString(7);
			if (str != null) { 
				str = SecurityConfig.decrypt(str);
				((TextView)view).setText(ViewContacts.cleanupEmail(str));
			}

			view = row.findViewById(R.id.PhoneNo);
			// Same fallback for phones: work first, then mobile, then home.
			str = cursor.getString(2);
			if (str == null) str=cursor.getString(3);
			if (str == null) str=cursor.getString(4);
			if (str != null) {
				str = SecurityConfig.decrypt(str);
				((TextView)view).setText(str);
			}


		}
		
	
		private void bindEventFields(View row, Cursor cursor) {

			//set ribbon color based on category
			LinearLayout layCat = (LinearLayout) row.findViewById(R.id.layCatTab);
			Drawable iCatdrw = CategoryManager.getCategoryDrawable(cursor.getString(2));
			if (iCatdrw != null) layCat.setBackgroundDrawable(iCatdrw);
			else layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));

			//set far left tab based on free/busy status
			LinearLayout layTab = (LinearLayout) row.findViewById(R.id.layAgendaTab);
			// FBStatus 2 and any value not listed fall through to the busy colour.
			switch (cursor.getInt(9))
			{
			case 0://free
				layTab.setBackgroundColor(DayView.TAB_COLOR_FREE); 
				break;
			case 1://tentative
				layTab.setBackgroundColor(Color.GRAY); 
				break;
			case 3: //OOF
				layTab.setBackgroundColor(Color.MAGENTA); 
				break;
			default: // busy
				layTab.setBackgroundColor(Color.BLUE); 
				break;
			}




			ImageView iv = (ImageView) row.findViewById(R.id.imgPast);

			long l = cursor.getLong(3);
			Date StartDateTime =new Date(l);

			l = cursor.getLong(5);
			Date EndDateTime = new Date(l);

			
			int ReminderStatus = cursor.getInt(8);
			

			// Order matters. An event whose start has passed always gets the past icon. Otherwise
			// ReminderStatus 1 shows the future icon, 2 hides the icon, and any other value shows
			// coming-up, so a future event with status 0 gets coming-up.
			if(StartDateTime != null &&  Calendar.getInstance().getTimeInMillis() > StartDateTime.getTime())			
				iv.setImageResource(R.drawable.event_past);
			else if (ReminderStatus != 2 && ReminderStatus != 1)
				iv.setImageResource(R.drawable.event_comingup);
			else if (ReminderStatus == 1) iv.setImageResource(R.drawable.event_future);
			else iv.setVisibility(View.GONE);

			iv = (ImageView) row.findViewById(R.id.imgPrivate);
			iv.setVisibility(View.GONE);

			iv = (ImageView) row.findViewById(R.id.imgRepeat);
			iv.setVisibility(View.GONE);

			boolean IsAllDay = false;
			// All-day only when the column is exactly 1; any other value is a timed event.
			if (cursor.getInt(10)==1) IsAllDay = true;

			TextView txttime = (TextView) row.findViewById(R.id.txtTiming);
			txttime.setText(Event.getWidgetTimingString(IsAllDay, StartDateTime, EndDateTime));

			
			String subject = cursor.getString(1);
			TextView txtsub = (TextView) row.findViewById(R.id.txtSubject);

			if (subject != null) { 
				subject = SecurityConfig.decrypt(subject);
				txtsub.setText(subject);
			}
			else txtsub.setText("");

			
			String Location =cursor.getString(6);
			TextView txtloc = (TextView) row.findViewById(R.id.txtLocation);
			if (Location != null) {
				Location = SecurityConfig.decrypt(Location);
				txtloc.setText(Location);
			}
			else txtloc.setText("");

			// Text colour depends on Event.IsPast, not on the clock check used for the icon; both
			// branches set all three views explicitly.
			if (Event.IsPast(StartDateTime)) {
				txtsub.setTextColor(EventAgendaList.DARK_RED);
				txtloc.setTextColor(EventAgendaList.DARK_RED);
				txttime.setTextColor(EventAgendaList.DARK_RED);
			}
			else {
				txtsub.setTextColor(Color.BLACK);
				txtloc.setTextColor(Color.BLACK);
				txttime.setTextColor(Color.BLACK);
			}
			
			
			


		}



		private void bindTaskFields(View row, Cursor cursor) {  
			long due = cursor.getLong(3);
			boolean bOverdue = false;
			// A due value of 0 or less means no due date: never overdue, and the DueDate text
			// stays blank. A due time one hour ago is above 0 and not later than now, so it counts
			// as overdue.
			if (due >0 && due<= Calendar.getInstance().getTimeInMillis()) bOverdue = true;

			int isComplete = cursor.getInt(4);
	
			String sCats= cursor.getString(6);
			
			View view = row.findViewById(R.id.layCatTxt);
			LinearLayout layCat = (LinearLayout) view.getParent();

		
			
			if (!StoopidHelpers.isNullOrEmpty(sCats)) {
				Drawable drw = CategoryManager.getCategoryDrawable(sCats);
				if (drw!=null) layCat.setBackgroundDrawable(drw);
				else layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
			else layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));
			
			view = row.findViewById(R.id.DueDate);
			String str = "";
			if (due > 0) str = ViewTasks.getDateString(due);
			((TextView)view).setText(str);


			view = row.findViewById(R.id.Subject);
			str = cursor.getString(1);
			if (str == null) str = "";

			((TextView)view).setText(SecurityConfig.decrypt(str));
			
			TextView tv = (TextView) view;
			
			// Completion wins over overdue: completed subjects are struck through, plain and
			// black. Open ones clear the strike flag with AND NOT, turn bold, and are red only if
			// overdue.
			if (isComplete>0) {
				tv.setTypeface(Typeface.DEFAULT);
				tv.setTextColor(Color.BLACK);
				tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				// The Subject view must sit two levels inside a LinearLayout; that grandparent's
				// background is grey when complete and cleared otherwise.
				LinearLayout parlay = (LinearLayout)tv.getParent().getParent();
				parlay.setBackgroundResource(R.color.veryltgray);
			}
			else {
				tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
				tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				LinearLayout parlay = (LinearLayout)tv.getParent().getParent();
				parlay.setBackgroundColor(0);
				if (bOverdue) tv.setTextColor(Color.RED);
				else tv.setTextColor(Color.BLACK);	
			}

			
			view = row.findViewById(R.id.imgTaskImportance);

			int imp = cursor.getInt(5);
			
			ImageView iv = (ImageView) view;
			
			// Completed tasks always show the complete icon; importance values other than 0, 1 or
			// 2 keep whatever image the layout already has.
			if (isComplete>0) iv.setImageResource(R.drawable.task_complete);
			else {
				switch(imp) {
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


			view = row.findViewById(R.id.bodyCategory);
			str = CategoryManager.getCategoryString(sCats);

			int vis = View.GONE;
			// The category label is hidden when the resolved string is null or empty, and shown
			// trimmed otherwise.
			if (str != null && str.length() !=0) vis = View.VISIBLE;

			view.setVisibility(vis);
			if (str!= null && str.length() > 0)
				((TextView)view).setText(str.trim());
			

			view = row.findViewById(R.id.bodySummary);
			str = cursor.getString(2);
			// Body is replaced with an empty string if null before decrypting, so decrypt never
			// receives null here; the result is trimmed.
			if (str == null) str = "";
			tv = (TextView) view;
			tv.setText(SecurityConfig.decrypt(str).trim());


		}



}
