/*
 * Shows one calendar event, loaded by the row id in the intent's ITEM_ID extra, as a subject, a
 * timing line, a map button, a collapsible parties list, an HTML notes pane and a reminder button.
 * onCreate loads the event, and finishes if the id has no row. onResume reloads it and calls
 * refreshView, which rebuilds the widgets from mEvent. The options menu starts edit, reply or
 * reply-all intents, or a confirmed delete that queues an outgoing delete record, removes the
 * local rows and starts a refresh. The reminder button opens dialog 3, whose dismiss listener
 * passes the chosen minutes to setReminderTime, which redraws the view.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.settings.DlgSnoozeSettings;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class ShowEvent extends BaseActivity {
	SimpleCursorAdapter mAdapter = null;
	/**
	 * The event on screen; it stays null when the intent has no ITEM_ID extra, and each onResume
	 * replaces it with a fresh copy from the database.
	 */
	private Event mEvent = null;

	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		try {
			// Must run before setContentView; an exception here is ignored and the screen simply
			// keeps its title bar.
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}
		setContentView(R.layout.showevent);
		Intent intent = getIntent();
		if (intent != null) {
			// -1 marks a missing extra; in that case no database lookup is made and mEvent keeps
			// its previous value.
			long itemId = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			if (itemId != -1) {
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				mEvent = Event.getEventForID(db, itemId);
				if (mEvent == null)
					finish();
			}
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
		// Reloaded so that an edit made from this screen shows on return.
		Event reloaded = (mEvent == null) ? null : Event.getEventForID(BaseServiceProvider.getDatabase(this, true), (long) mEvent._id);
		// If the row can no longer be read, the copy loaded earlier is kept and still drawn.
		if (reloaded != null)
			mEvent = reloaded;
		refreshView();
	}

	/**
	 * Called from onResume and again after a reminder change, so it must work when run repeatedly:
	 * it resets texts, visibilities and click listeners each time instead of adding to them.
	 */
	private void refreshView() {
		TextView txtSubject = (TextView) findViewById(R.id.txtSubjectAppointment);
		txtSubject.setText(mEvent.Subject);

		TextView txtTiming = (TextView) findViewById(R.id.txtFromTo);
		txtTiming.setText(mEvent.getTimingStringShort());

		if (mEvent.Location != null && mEvent.Location.length() > 0) {
			Button btn = (Button) findViewById(R.id.btnMapLocation);
			// The location travels in the button's tag and is read by the listener at click time,
			// so a later refresh with a new location needs no new listener.
			btn.setTag(mEvent.Location);
			setupMappingListener(btn);
		}
		// Visibility is set outside the if above, so a refresh after the location was cleared
		// hides a button that an earlier pass showed.
		findViewById(R.id.btnMapLocation).setVisibility((mEvent.Location != null && mEvent.Location.length() > 0) ? View.VISIBLE : View.GONE);

		TextView txtOrganizer = (TextView) findViewById(R.id.txtOrganizer);
		if (mEvent.Organizers != null && mEvent.Organizers.length() > 0) {
			// Organizers are stored separated by semicolons; "a@x;b@y" shows as two lines.
			txtOrganizer.setText(mEvent.Organizers.replace(";", "\n"));
			txtOrganizer.setVisibility(View.VISIBLE);
		} else
			txtOrganizer.setVisibility(View.GONE);
		// populate organizer, required, optional and resources
		AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		// The persisted show-parties choice of the "Exchange Mail" account seeds the shared flag
		// on every refresh.
		mbShowAttendees = ap.showPartiesEvent();
		populateAttendees(mEvent.Organizers, mEvent.Attendees, mEvent.Optionals, mEvent.Resources);
		updateAttendees(mbShowAttendees);

		// The notes pane is hidden only when body, location and subject are all empty.
		if (StoopidHelpers.isNullOrEmpty(mEvent.Body) && StoopidHelpers.isNullOrEmpty(mEvent.Location)
				&& StoopidHelpers.isNullOrEmpty(mEvent.Subject))
			((LinearLayout) findViewById(R.id.barEventNotes)).setVisibility(View.GONE);
		else {
			WebView wv = ((WebView) findViewById(R.id.htmlEventBody));
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			String mime = "text/html";
			String encoding = "utf-8";
			// Newlines become <br/> before the "<html" test, so an HTML body has its newlines
			// replaced as well.
			String sFixedUp = StoopidHelpers.fixupPhoneHighlights(mEvent.Body).replace("\n", "<br/>");
			// plain-text bodies get wrapped in a simple HTML page with subject and location
			if (!sFixedUp.contains("<html")) {
				String sBody = "";
				if (!StoopidHelpers.isNullOrEmpty(mEvent.Subject))
					sBody = "<b>What:</b> " + StoopidHelpers.fixupPhoneHighlights(TextUtils.htmlEncode(mEvent.Subject)).replace("\n", "<br/>");
				if (!StoopidHelpers.isNullOrEmpty(mEvent.Location)) {
					if (sBody.length() > 0)
						sBody += "<br/>";
					sBody += "<b>Where:</b> <i>" + StoopidHelpers.fixupPhoneHighlights(TextUtils.htmlEncode(mEvent.Location)).replace("\n", "<br/>")
							+ "</i>";
				}
				if (sBody.length() > 0)
					sBody += "<br/>";
				sBody += "<b>Notes:</b><br/>" + sFixedUp;
				sFixedUp = "<html><body>" + sBody + "</body></html>";
			}
			// Loaded with an explicit base URL, MIME type and UTF-8 encoding rather than plain
			// loadData.
			wv.loadDataWithBaseURL("http://www.vendor.example/fake", sFixedUp, mime, encoding, null);
		}
		Button btnReminder = (Button) findViewById(R.id.btnReminder);
		// Past events get no reminder button; upcoming ones show the current reminder text and
		// open the snooze dialog.
		if (!mEvent.IsPast()) {
			btnReminder.setText(mEvent.getReminderDescription());
			btnReminder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupReminder();
				}
			});
		} else
			btnReminder.setVisibility(View.GONE);
		
		Button btnAtt = (Button) findViewById(R.id.btnShowAttendees);
		btnAtt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAttendees();
			}
		});
	}
	
	/**
	 * Flips the flag and stores it in the account parameters. The parameters are reloaded before
	 * saving so that the other stored values are written back as they are in the database. Any
	 * failure is swallowed, so the list still toggles on screen even when nothing was saved.
	 */
	protected void toggleAttendees(){
		mbShowAttendees = !mbShowAttendees;
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try {
			mAccountParams.reload(db);
			mAccountParams.setShowPartiesEvent(mbShowAttendees);
			String error = "";
			mAccountParams.save(db, error);
		} catch (Exception e) {
		}
		updateAttendees(mbShowAttendees);
	}

	/**
	 * The whole parties block shows when any of the four address strings is non-empty; bshow then
	 * decides whether the list itself is visible and which label the button shows.
	 */
	private void updateAttendees(boolean bshow) {
		LinearLayout layt = (LinearLayout)findViewById(R.id.layAttendees);
		if ((mEvent.Attendees != null && mEvent.Attendees.length() > 0) || (mEvent.Optionals != null && mEvent.Optionals.length() > 0)
				|| (mEvent.Resources != null && mEvent.Resources.length() > 0)
				|| (mEvent.Organizers != null && mEvent.Organizers.length() > 0)) {
			layt.setVisibility(View.VISIBLE);
			LinearLayout attlist = (LinearLayout) findViewById(R.id.layAttendeeList);
			attlist.setVisibility(bshow ? View.VISIBLE : View.GONE);
			Button btnShow = (Button) findViewById(R.id.btnShowAttendees);
			if (bshow)
				btnShow.setText("Hide Parties");
			else
				btnShow.setText("Show Parties");
		} else
			layt.setVisibility(View.GONE);
	}

	/**
	 * Each string is parsed and matched against stored contacts, then the list is rebuilt in the
	 * fixed order Organizer, Required, Optional, Resources. The removeAllViews call keeps repeated
	 * refreshes from duplicating rows.
	 */
	private void populateAttendees(String org, String attendees, String opt, String res) {
		ArrayList<Addressee> requireds = Addressee.ParseAddresses(attendees);
		ArrayList<Addressee> optionals = Addressee.ParseAddresses(opt);
		ArrayList<Addressee> resources = Addressee.ParseAddresses(res);
		ArrayList<Addressee> organizer = Addressee.ParseAddresses(org);

		loadContacts(requireds);
		loadContacts(optionals);
		loadContacts(resources);
		loadContacts(organizer);

		LinearLayout attlist = (LinearLayout) findViewById(R.id.layAttendeeList);
		attlist.removeAllViews();
		addContactItems(organizer, "Organizer");
		addContactItems(requireds, "Required");
		addContactItems(optionals, "Optional");
		addContactItems(resources, "Resources");
	}

	/**
	 * A null or empty list adds nothing, not even its header row.
	 */
	private void addContactItems(ArrayList<Addressee> atts, String title) {
		if (atts != null && atts.size() != 0) {
			LinearLayout attlist = (LinearLayout) findViewById(R.id.layAttendeeList);
			View hdr = getLayoutInflater().inflate(R.layout.attendee_separator_row, null);

			TextView tv = (TextView) hdr.findViewById(R.id.txtHeader);
			tv.setText(title);

			attlist.addView(hdr);
			for (int i = 0; i < atts.size(); i++) {
				Addressee ad = atts.get(i);
				View row = getLayoutInflater().inflate(R.layout.attendee_selector_row, null);

				TextView tvName = (TextView) row.findViewById(R.id.ContactName);
				tvName.setText(ad.Name);

				TextView tvEmail = (TextView) row.findViewById(R.id.ContactEmail);
				tvEmail.setText(ad.Email);
				attlist.addView(row);

				ImageButton iv = (ImageButton) row.findViewById(R.id.BtnAddOrView);
				// The Addressee rides in the tag so that the listener reads the row's own entry
				// when clicked.
				iv.setTag(ad);
				final ShowEvent event = this;
				// A matched contact opens by its id; otherwise the button opens the contact editor
				// with this row's email and name prefilled.
				if (ad.tdContact != null) {
					setBitmap(iv, R.drawable.open_contact);
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Addressee ad = (Addressee) v.getTag();
								Intent intent = new Intent(event, com.fennolix.nitroid.ShowContact.class);
								intent.putExtra("windroid.extra.ITEM_ID", (long) ad.tdContact._id);
								event.startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
				} else {
					setBitmap(iv, R.drawable.add_contact);
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Addressee ad = (Addressee) v.getTag();
								Intent intent = new Intent(event, com.fennolix.nitroid.EditContact.class);
								intent.putExtra("windroid.extra.CONTACT_EMAIL", ad.Email);
								intent.putExtra("windroid.extra.CONTACT_NAME", ad.Name);
								event.startActivity(intent);
							} catch (Exception e) {
							}
						}
					});
				}
			}
		}
	}

	/**
	 * A decode failure is ignored and the button keeps whatever image it had.
	 */
	private void setBitmap(ImageButton iv, int id) {
		try {
			Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
			iv.setImageBitmap(bm);
		} catch (Exception ex) {

		}
	}

	/**
	 * Sets tdContact from an email lookup for each addressee; entries with a blank email are left
	 * as parsed.
	 */
	private void loadContacts(ArrayList<Addressee> atts) {
		if (atts != null) {
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
			for (int i = 0; i < atts.size(); i++) {
				Addressee ad = atts.get(i);
				if (StoopidHelpers.isNullOrEmpty(ad.Email) == false) {
					Contact ct = Contact.getContactForEmail(db, ad.Email);
					ad.tdContact = ct;
				}
			}
		}
	}

	/**
	 * Static, so every ShowEvent in the process shares one value; refreshView overwrites it from
	 * the account setting each time.
	 */
	private static boolean mbShowAttendees = false;

	protected void popupReminder() {
		// The id 3 must match the case in onCreateDialog and onPrepareDialog; the dialog is
		// created once and prepared before each showing.
		showDialog(3);
	}

	private void setupMappingListener(Button btn) {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String Address = (String) v.getTag();
				if (Address != null) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, getGeoURI(Address));
						startActivity(i);
					} catch (Exception ex) {
					}
				}
			}

			// builds a map query URI, replacing whitespace with '+'
			private Uri getGeoURI(String address) {
				// Whitespace of any kind becomes a plain space, spaces are left unescaped by
				// Uri.encode and then turned into '+'. "Main St\n5" gives geo:0,0?q=Main+St+5.
				String s = "";
				for (int i = 0; i < address.length(); i++) {
					char ch = address.charAt(i);
					if (Character.isWhitespace(ch))
						s += " ";
					else
						s += ch;
				}
				return Uri.parse("geo:0,0?q=" + Uri.encode(s, " ").replace(' ', '+'));
			}
		};
		btn.setOnClickListener(clickListener);
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Lite builds get only the base menu. Other builds add this screen's items but drop Edit
		// for a recurrence or an occurrence of a series.
		boolean bres = super.onCreateOptionsMenu(menu);
		if (!LicenseHelpers.IsLite()) {
			getMenuInflater().inflate(R.menu.showevent, menu);
			if (mEvent.IsRecurrence || mEvent.RecurrenceParent != null)
				menu.removeItem(R.id.mnuEditEvent);
			bres = true;
		}
		return bres;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuEditEvent:
			// Edit goes through an implicit action carrying the row id; the reload in onResume
			// shows the edit on return.
			Intent data = new Intent();
			data.putExtra("windroid.extra.ITEM_ID", (long) mEvent._id);
			data.setAction("windroid.EDIT_EVENT");
			startActivity(data);
			break;
		case R.id.mnuDeleteEvent:
			delEventAfterConfirm();
			break;
		case R.id.mnuEvtReply:
			replyEvent(false);
			break;
		case R.id.mnuEvtReplyAll:
			replyEvent(true);
			break;
		default:
			break;
		}
		// Returns true for every item, including ids not handled here.
		return true;
	}
	
	/**
	 * The reply goes to the organizers. Reply-all also copies attendees and optionals joined by
	 * ';': Attendees "a" with Optionals "b" gives "a;b", and empty Attendees with Optionals "b"
	 * gives just "b".
	 */
	private void replyEvent(boolean replyAll){
		if (mEvent != null) {
			Intent data = new Intent();
			data.setAction("windroid.SEND_MAIL");
			if (StoopidHelpers.isNullOrEmpty(mEvent.Organizers) == false)
				data.putExtra("windroid.extra.TO_ADDRESS", mEvent.Organizers);
			if (replyAll){
				String others = mEvent.Attendees;
				if (StoopidHelpers.isNullOrEmpty(others))
					others = mEvent.Optionals;
				else 
					if (!StoopidHelpers.isNullOrEmpty(mEvent.Optionals))
						others += ";"+mEvent.Optionals;
				if (!StoopidHelpers.isNullOrEmpty(others))
					data.putExtra("windroid.extra.CC_ADDRESS", others);	
			}
			
			if (StoopidHelpers.isNullOrEmpty(mEvent.Subject) == false)
				data.putExtra("windroid.extra.SUBJECT", "RE:" + mEvent.Subject);
			String sEventBody = mEvent.getEventBody();
			if (!StoopidHelpers.isNullOrEmpty(sEventBody))
				data.putExtra("windroid.extra.BODY", sEventBody);
			startActivity(data);
		}
	}

	private void delEventAfterConfirm() {
		if(mEvent != null){
			String tit = "Delete Event";
			String msg = "Are you sure you want to delete this event ?";
			// For an occurrence the wording changes to delete the whole series, matching what
			// deleteEvent removes.
			if (mEvent.RecurrenceParent != null){
				tit = "Delete Parent Series";
				msg = "Touchdown does not delete individual events in a recurring series. Would you like to delete the series to which this event belongs ?";
			}
			
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle(tit);
			bldr.setMessage(msg);
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					deleteEvent();
				}
			});
			bldr.setNegativeButton("No", null);
			bldr.show();
		}
	}

	/**
	 * Writes a new row with _id -1 and the fixed Operation, Direction and Status values shown, and
	 * with EventID set to the current time in milliseconds as text. OriginalEventID names the
	 * event to remove, or the series parent for an occurrence.
	 */
	protected void deleteEvent(){
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try {
			// queue an outgoing delete operation for the server
			Event evt = new Event();
			evt.Operation = 3;
			evt._id = -1;
			
			evt.OriginalEventID = mEvent.EventID;
			evt.OriginalEventChangeKey = mEvent.EventChangeKey;
			evt.EventID = "" + Calendar.getInstance().getTime().getTime();
			evt.Direction = 2;
			evt.Status = 2;
			if (mEvent.RecurrenceParent != null)
				evt.OriginalEventID = mEvent.RecurrenceParent;
			String error = "";
			evt.save(db, error);

			// Single quotes are doubled because the id sits inside an SQL string literal; ab'c
			// becomes 'ab''c'.
			String eventIdSql = String.valueOf(evt.OriginalEventID).replace("'", "''");
			// Three deletes: this row by _id, any row with the EventID the request targets (the
			// parent series for an occurrence), and any occurrences whose RecurrenceParent is it.
			mEvent.deleteWhere(db, "_id=" + mEvent._id, error);
			mEvent.deleteWhere(db, "EventID='" + eventIdSql + "'", error);
			mEvent.deleteWhere(db, "RecurrenceParent='" + eventIdSql + "'", error);
		} catch (Exception ex) {
			Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
		}
		// These run outside the try, so the refresh starts and the screen closes even when a step
		// above failed.
		StartupReceiver.startRefreshing(this, null, true, false, false);
		finish();
	}

	/**
	 * After confirmation sets Status to 6, saves the event, and closes the screen; a save failure
	 * is only logged.
	 */
	private void dismissEventAfterConfirm() {
		if(mEvent != null){			
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Hide ?");
			bldr.setMessage("Are you sure you want to hide this event ?");
			final ShowEvent event = this;
			bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					SQLiteDatabase db = BaseServiceProvider.getDatabase(event, false);
					try {
						String error = ""; 
						mEvent.Status = 6;
						mEvent.save(db, error);
					} catch (Exception ex) {
						Log.e("WND-DBG", "Exception dismissing event:" + ex.getMessage());
					}
					finish();
				}
			});
			bldr.setNegativeButton("No", null);
			bldr.show();
		}
	}

	@Override
	public Dialog onCreateDialog(int dlgid) {
		// Only id 3 builds a dialog; any other id returns null.
		Dialog dlg = null;
		switch (dlgid) {
		case 3:
			DlgSnoozeSettings rem = new DlgSnoozeSettings(this);
			dlg = rem;
			break;
		}
		return dlg;
	}

	@Override
	public void onPrepareDialog(int dlgid, Dialog dlg) {
		switch (dlgid) {
		case 3:
			dlg.setTitle("Reminder");
			DlgSnoozeSettings rem = (DlgSnoozeSettings) dlg;
			rem.SnoozeMinutes = getEventReminderTime();
			rem.Cancelled = false;
			rem.ReminderSetting = true;
			rem.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					((DlgSnoozeSettings) dlg).Cancelled = true;
				}
			});

			// A dismiss also follows a cancel; the Cancelled flag set by the cancel listener stops
			// the value from being applied then.
			rem.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					if (!((DlgSnoozeSettings) dlg).Cancelled) {
						setReminderTime(((DlgSnoozeSettings) dlg).SnoozeMinutes);
					}
				}
			});
			break;
		}
	}

	/**
	 * Snoozes the event, has the account's provider reschedule its appointment alarms, then
	 * redraws so the reminder text shows the new time.
	 */
	protected void setReminderTime(int snoozeMinutes) {
		mEvent.snooze(this, snoozeMinutes);
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		bsp.RefreshAppointmentAlarms();
		refreshView();
	}

	// minutes until the pending reminder fires, or 0 if none is scheduled or snoozed
	private int getEventReminderTime() {
		int i = 0;
		// Minutes are computed only when ReminderAt is set and ReminderStatus is 1 or 11; anything
		// else gives 0.
		if (mEvent == null || mEvent.ReminderAt == null || (mEvent.ReminderStatus != 1 && mEvent.ReminderStatus != 11))
			i = 0;
		else {
			long remtime = mEvent.ReminderAt.getTime();
			long now = Calendar.getInstance().getTimeInMillis();
			// Integer division drops the remainder, so a reminder 150,000 ms ahead gives 2
			// minutes, and one already past gives 0.
			long nmins = (remtime - now) / (1000 * 60);
			i = nmins <= 0 ? 0 : (int)nmins;
		}
		return i;
	}
}
