/*
 * Lets the user create a calendar event or edit a stored one in a form, then saves it to the
 * database and starts a refresh. onResume fills the form only once, from the launching intent's
 * extras and, when an item id is given, from the stored Event. The date and time pickers, the
 * three spinners and the attendee rows write into shared fields: mStartTime, mEndTime,
 * nReminderMins, nPrivacy, nFBStatus and the two address lists. updateTimes keeps the end after
 * the start and redraws the four date and time buttons. saveEvent copies those fields into an
 * Event and stores it; the attendee section appears only when the "Exchange Mail" provider
 * supports invites.
 */
package com.fennolix.nitroid.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.ComposeMessage;
import com.fennolix.nitroid.ContactColumns;
import com.fennolix.nitroid.DlgGAL;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EditEvent extends BaseActivity {

	/**
	 * Columns read for each contact row that backs the To and CC autocomplete adapters.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] { "_id",
			"FullName",
			"Email1",
			"Email2",
			"Email3",
	};

	/**
	 * Closed and cleared by cleanLastDB.
	 */
	protected SQLiteDatabase mLastDatabase = null;

	/**
	 * The event being edited, or null for a new one; saveEvent replaces it with a fresh Event when
	 * it is null or its _id is -1.
	 */
	private Event mEvent = null;
	/**
	 * Set on the first onResume so that later resumes, such as returning from a dialog, keep the
	 * user's edits.
	 */
	private boolean mFieldsLoaded = false;

	/**
	 * Edited in place by the picker listeners and read by updateTimes, the dialogs and saveEvent.
	 */
	private Date mStartTime = new Date();
	private Date mEndTime = new Date();
	/**
	 * Minutes before the start at which the reminder fires; -1 means no reminder. It always holds
	 * a value from ReminderMins once a spinner item is picked.
	 */
	private long nReminderMins = 10;
	/**
	 * A position in privacy, stored on the event as is.
	 */
	private int nPrivacy = 0;
	/**
	 * A position in fbstatus, stored on the event as is; the default 2 is the "Busy" entry.
	 */
	private int nFBStatus = 2;

	/**
	 * Parsed from and saved back to the event's Attendees field, filled by the To box and the GAL
	 * dialog.
	 */
	protected ArrayList<Addressee> mToAddresses = new ArrayList<Addressee>();
	/**
	 * Parsed from and saved back to the event's Optionals field, filled by the CC box and the GAL
	 * dialog.
	 */
	protected ArrayList<Addressee> mCCAddresses = new ArrayList<Addressee>();
	protected ArrayList<Addressee> mBCCAddresses = new ArrayList<Addressee>();

	/**
	 * Contact cursors behind the two autocomplete boxes; each is replaced when its handlers are
	 * set and closed in onDestroy.
	 */
	Cursor toCursor = null;
	Cursor ccCursor = null;

	/**
	 * Ids passed to showDialog, then handed back to onCreateDialog and onPrepareDialog.
	 */
	private static final int START_DATE_DIALOG_ID = 1;
	private static final int END_DATE_DIALOG_ID = 2;
	private static final int START_TIME_DIALOG_ID = 3;
	private static final int END_TIME_DIALOG_ID = 4;
	private static final int DLG_GET_GAL = 5;

	/**
	 * Closes mLastDatabase if it is open, ignores any error from closing, and always leaves the
	 * field null.
	 */
	private void cleanLastDB() {
		try {
			if (mLastDatabase != null && mLastDatabase.isOpen()) {
				mLastDatabase.close();
			}
		} catch (Exception e) {
		}
		mLastDatabase = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The window feature has to be requested before setContentView; a failure here is
			// ignored and the title bar simply stays.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		} catch (Exception e) {

		}

		setContentView(R.layout.editevent);

		// Default slot: starting now and ending one hour (3,600,000 ms) later, until onResume
		// reads the intent.
		mStartTime = new Date();
		mEndTime = new Date(mStartTime.getTime() + 1000 * 60 * 60);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (toCursor != null) {
			toCursor.close();
		}
		if (ccCursor != null) {
			ccCursor.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The form is filled once; later resumes keep the user's edits.
		if (mFieldsLoaded)
			return;
		mFieldsLoaded = true;

		Intent intent = this.getIntent();
		if (intent != null) {
			// An id of -1, or a missing extra, means a new event, and mEvent stays null.
			long iitem = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			if (iitem != -1) {
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				mEvent = Event.getEventForID(db, iitem);
			}
			long stime = intent.getLongExtra("windroid.extra.START_TIME", -1);
			if (stime != -1) {
				mStartTime = new Date(stime);
			} else {
				mStartTime = new Date();
			}

			long etime = intent.getLongExtra("windroid.extra.END_TIME", -1);
			// The end extra is used only if it is later than the start extra. For example, stime
			// 1000 and etime 500 give an end one hour after the start. When no start extra is
			// given, stime is -1, so any end extra is taken, and updateTimes later corrects an end
			// that falls before now.
			if (etime > stime) {
				mEndTime = new Date(etime);
			} else {
				mEndTime = new Date(mStartTime.getTime() + 1000 * 60 * 60);
			}

		}

		boolean bInvites = false;
		// Invites depend only on whether the "Exchange Mail" account's provider exists and reports
		// invite support.
		BaseServiceProvider bsp = BaseServiceProvider
				.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp != null && bsp.supportsInvites()) {
			bInvites = true;
		} else {
			bInvites = false;
		}

		// Button handlers are set before the event's fields are loaded, so checking the all-day
		// box below already disables the time buttons through its listener.
		setButtonHandlers();

		if (mEvent != null) {
			EditText et = (EditText) findViewById(R.id.edtTitle);
			et.setText(mEvent.Subject != null ? mEvent.Subject : "");

			et = (EditText) findViewById(R.id.edtLocation);
			et.setText(mEvent.Location != null ? mEvent.Location : "");

			et = (EditText) findViewById(R.id.edtNote);
			et.setText(mEvent.Body != null ? mEvent.Body : "");

			// These are the event's own Date objects. The picker listeners change them in place,
			// so the event's fields follow every edit before save. An all-day event ends at the
			// morning after its last day, which save adds again, so its last day is shown instead.
			mStartTime = mEvent.StartDateTime;
			mEndTime = mEvent.IsAllDay ? new Date(mEvent.EndDateTime.getTime() - 1) : mEvent.EndDateTime;

			this.mToAddresses.clear();
			this.mCCAddresses.clear();
			// The attendee lists are filled even when invites are off. The rows are then hidden,
			// but saveEvent still writes the lists back unchanged.
			ArrayList<Addressee> ads = Addressee.ParseAddresses(mEvent.Attendees);
			if (ads != null) {
				this.mToAddresses.addAll(ads);
				updateToList();
			}
			ads = Addressee.ParseAddresses(mEvent.Optionals);
			if (ads != null) {
				this.mCCAddresses.addAll(ads);
				updateCCList();
			}

			Button btn = (Button) findViewById(R.id.btnCreate);
			btn.setText("Update");
			if (mEvent.IsAllDay) {
				CheckBox cb = (CheckBox) findViewById(R.id.chkAllDay);
				cb.setChecked(true);
			}

		}

		// Without invite support the participant section is hidden and its add buttons, text
		// watchers and contact cursors are never set up.
		if (!bInvites) {
			LinearLayout lly = (LinearLayout) findViewById(R.id.llyParticipants);
			lly.setVisibility(View.GONE);
		} else {

			setToHandlers(bInvites);
			setCCHandlers(bInvites);
		}

		// The spinners are set up after mEvent is loaded so that each can start from the event's
		// stored value.
		handleReminderSpinner();
		handlePrivacySpinner();
		handleFBStatusSpinner();

		// Runs last so the buttons show the final start and end times, including an end pushed
		// past the start.
		updateTimes();

	}

	private void setButtonHandlers() {

		Button btn = (Button) findViewById(R.id.btnStartDate);
		// Each picker button opens its dialog by id. The dialog is built once in onCreateDialog
		// and refreshed with the current values in onPrepareDialog every time it is shown.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(START_DATE_DIALOG_ID);
			}
		});

		Button btn1 = (Button) findViewById(R.id.btnEndDate);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(END_DATE_DIALOG_ID);
			}
		});

		Button btn2 = (Button) findViewById(R.id.btnStartTime);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(START_TIME_DIALOG_ID);
			}
		});

		Button btn3 = (Button) findViewById(R.id.btnEndTime);
		btn3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}
		});

		Button btn4 = (Button) findViewById(R.id.btnCreate);
		btn4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The screen closes only when the save succeeds; a missing title or a failed save
				// leaves the form open.
				if (saveEvent()) {
					EditEvent.this.finish();
				}
			}
		});

		Button btn5 = (Button) findViewById(R.id.btnCancel);
		btn5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelAfterConfirm();
			}
		});

		CheckBox chk = (CheckBox) findViewById(R.id.chkAllDay);
		// All-day events use only dates, so both time buttons are disabled while the box is
		// checked. The time values are kept, and saveEvent replaces them with morning times.
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Button btn = (Button) findViewById(R.id.btnEndTime);
				btn.setEnabled(!isChecked);
				btn = (Button) findViewById(R.id.btnStartTime);
				btn.setEnabled(!isChecked);
			}
		});

	}

	/**
	 * Keeps the end strictly after the start. If it is not, the end becomes the start plus one
	 * hour: a start of 10:00 with an end of 9:30 gives an end of 11:00. Both dates are then shown
	 * as "d MMM yyyy" and both times as "h:mma".
	 */
	protected void updateTimes() {

		if (mStartTime.getTime() >= mEndTime.getTime()) {
			mEndTime = new Date(mStartTime.getTime() + 1000 * 60 * 60);
		}

		Button btn = (Button) findViewById(R.id.btnStartDate);
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		String stxt = sdf.format(mStartTime);
		btn.setText(stxt);

		btn = (Button) findViewById(R.id.btnEndDate);
		stxt = sdf.format(mEndTime);
		btn.setText(stxt);

		sdf = new SimpleDateFormat("h:mma");

		btn = (Button) findViewById(R.id.btnStartTime);
		stxt = sdf.format(mStartTime);
		btn.setText(stxt);

		btn = (Button) findViewById(R.id.btnEndTime);
		stxt = sdf.format(mEndTime);
		btn.setText(stxt);
	}

	// The callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The day is set to 1 first so that changing the month cannot overflow. Going from 31
			// Jan to 10 Feb without this would set February 31, which rolls into March, and then
			// the 10th, giving 10 Mar. With it the steps are 1 Jan, 1 Feb, 10 Feb.
			mStartTime.setDate(1);
			mStartTime.setYear(year - 1900);
			mStartTime.setMonth(month);
			mStartTime.setDate(day);
			updateTimes();
		}
	};

	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Same day-first order as the start listener, for the same month-overflow reason.
			mEndTime.setDate(1);
			mEndTime.setYear(year - 1900);
			mEndTime.setMonth(month);
			mEndTime.setDate(day);
			updateTimes();
		}
	};

	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Only the hour and minute change; the date and the seconds already on the Date are
			// kept.
			mStartTime.setHours(hour);
			mStartTime.setMinutes(minute);
			updateTimes();
		}
	};

	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hour, int minute) {
			mEndTime.setHours(hour);
			mEndTime.setMinutes(minute);
			updateTimes();
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per dialog id. The values passed here are overwritten by onPrepareDialog
		// before each showing, so they only matter for the first build.
		Dialog dialog = null;
		Calendar cal = Calendar.getInstance();

		switch (id) {
		case START_DATE_DIALOG_ID:
			cal.setTime(mStartTime);
			dialog = new DatePickerDialog(this, mStartDateSetListener, cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		case END_DATE_DIALOG_ID:
			cal.setTime(mEndTime);
			dialog = new DatePickerDialog(this, mEndDateSetListener, cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		case START_TIME_DIALOG_ID:
			cal.setTime(mStartTime);
			dialog = new TimePickerDialog(this, mStartTimeSetListener,
					cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), false);
			break;
		case END_TIME_DIALOG_ID:
			cal.setTime(mEndTime);
			dialog = new TimePickerDialog(this, mEndTimeSetListener, cal.get(Calendar.HOUR),
					cal.get(Calendar.MINUTE), false);
			break;
		case DLG_GET_GAL:
			dialog = new DlgGAL(this);
			break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Calendar cal = Calendar.getInstance();
		switch (id) {
		case START_DATE_DIALOG_ID:
			cal.setTime(mStartTime);
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			break;
		case END_DATE_DIALOG_ID:
			cal.setTime(mEndTime);
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			break;
		case START_TIME_DIALOG_ID:
			cal.setTime(mStartTime);
			((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE));
			break;
		case END_TIME_DIALOG_ID:
			cal.setTime(mEndTime);
			((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE));
			break;
		case DLG_GET_GAL:
			dialog.setTitle("GAL Search");
			final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
			final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);

			DlgGAL rem = (DlgGAL) dialog;
			// mbAddGALTo, set by addToGal or addCCGal just before showDialog, decides which box
			// supplies the search text and which list receives the result.
			if (mbAddGALTo) {
				String stxt = toBox.getText().toString();
				rem.setInitialText(stxt);

			} else {
				rem.setInitialText(ccBox.getText().toString());
			}
			// The flag is reset on every showing because the dialog object is reused. Cancelling
			// sets it before dismiss runs, so a cancelled search adds nothing.
			rem.Cancelled = false;
			rem.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dlg) {
					((DlgGAL) dlg).Cancelled = true;

				}
			});
			rem.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dlg) {
					DlgGAL dgal = (DlgGAL) dlg;
					if (dgal.Cancelled) {
						return;
					}
					if (dgal.mSelectedContact == null) {
						return;
					}
					// A picked contact is added with its Email1 and FullName, then the matching
					// list is redrawn.
					Addressee as = new Addressee(dgal.mSelectedContact.Email1,
							dgal.mSelectedContact.FullName);
					if (mbAddGALTo) {
						mToAddresses.add(as);
						updateToList();
					} else {
						mCCAddresses.add(as);
						updateCCList();
					}

				}
			});
			break;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.editevent, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mnuSaveEvent:
			if (this.saveEvent()) {
				this.finish();
			}
			break;
		case R.id.mnuDiscardEvent:
			this.cancelAfterConfirm();
			break;
		}
		return true;
	}

	private boolean saveEvent() {

		String txtTitle = getControlText(R.id.edtTitle);

		// getControlText returns null for empty or blank text, so a title made only of spaces is
		// also rejected.
		if (txtTitle == null) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Error !");
			bldr.setMessage("Cannot save event without a title.");
			bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			bldr.setCancelable(false);
			bldr.show();

			return false;
		}

		int Operation;

		// An event with _id -1 is treated as new even when mEvent is not null. Operation 1 marks
		// an insert and 2 an update.
		if (mEvent == null || mEvent._id == -1) {
			mEvent = new Event();
			Operation = 1;
			mEvent._id = -1;
			// The new EventID is the current time in milliseconds, written as a decimal string.
			mEvent.EventID = "" + Calendar.getInstance().getTime().getTime();
		} else {
			Operation = 2;
			// On update the previous id is kept in OriginalEventID before a new timestamp id
			// replaces it.
			mEvent.OriginalEventID = mEvent.EventID;
			mEvent.EventChangeKey = mEvent.EventChangeKey;
			mEvent.OriginalEventChangeKey = mEvent.EventChangeKey;
			mEvent.EventID = "" + Calendar.getInstance().getTime().getTime();
		}
		mEvent.Operation = Operation;
		mEvent.Direction = 2;
		mEvent.Status = 2;

		CheckBox chk = (CheckBox) findViewById(R.id.chkAllDay);
		mEvent.IsAllDay = chk.isChecked();

		mEvent.Subject = getControlText(R.id.edtTitle);
		mEvent.Location = getControlText(R.id.edtLocation);
		mEvent.Body = getControlText(R.id.edtNote);
		mEvent.Attendees = getAttendees();
		mEvent.Optionals = getOptionals();

		// The Date objects are shared, not copied, so later changes to mStartTime or mEndTime also
		// reach the event.
		mEvent.StartDateTime = mStartTime;
		mEvent.EndDateTime = mEndTime;
		mEvent.IsUTC = true;
		if (mEvent.IsAllDay) {
			// All-day events run from the start day's morning to the morning after the end day
			mEvent.StartDateTime = new Date(StoopidHelpers.getMorningTime(mStartTime.getTime()));
			// 86,400,000 ms is one day. A single-day event on 5 Mar therefore runs from the
			// morning of 5 Mar to the morning of 6 Mar, which is why onResume shows an all-day end
			// one millisecond earlier.
			mEvent.EndDateTime = new Date(StoopidHelpers.getMorningTime(mEndTime.getTime()) + 86400000);

		}

		// When no reminder is chosen (-1), both fields are set to 2 and ReminderAt keeps whatever
		// value it had.
		mEvent.ReminderType = nReminderMins != -1 ? 1 : 2;
		mEvent.ReminderStatus = nReminderMins != -1 ? 1 : 2;

		if (nReminderMins != -1) {
			// The reminder is measured from the stored start, which for an all-day event is the
			// morning time. For example, a 10:00 start with 15 minutes gives 9:45.
			mEvent.ReminderAt = new Date(mEvent.StartDateTime.getTime() - nReminderMins * 60 * 1000);
		}
		mEvent.Privacy = nPrivacy;
		mEvent.FBStatus = nFBStatus;

		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		StringBuilder msg = new StringBuilder();
		if (mEvent.save(db, msg.toString())) {
			// A refresh is started only after the save succeeds; on failure the method returns
			// false and the form stays open.
			StartupReceiver.startRefreshing(this, null, true, false, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Joins the CC addressees' formatted addresses with ";", for example two entries give "a;b".
	 * An empty list gives "".
	 */
	private String getOptionals() {
		String atts = "";
		if (mCCAddresses == null || mCCAddresses.size() == 0) {
			return atts;
		}
		for (int i = 0; i < mCCAddresses.size(); i++) {
			Addressee ads = mCCAddresses.get(i);
			if (atts.length() > 0) {
				atts += ";";
			}

			atts += ads.getFormattedAddress();
		}
		return atts;
	}

	/**
	 * Joins the To addressees the same way as getOptionals, producing the Attendees string.
	 */
	private String getAttendees() {
		String atts = "";
		if (mToAddresses == null || mToAddresses.size() == 0) {
			return atts;
		}
		for (int i = 0; i < mToAddresses.size(); i++) {
			Addressee ads = mToAddresses.get(i);
			if (atts.length() > 0) {
				atts += ";";
			}

			atts += ads.getFormattedAddress();
		}
		return atts;
	}

	/**
	 * Trims the field's text and returns null instead of an empty string, so callers can test for
	 * a missing value with a single null check.
	 */
	private String getControlText(int id) {
		EditText txt = (EditText) findViewById(id);
		String s = txt.getText().toString().trim();
		return (s.length() == 0) ? null : s;
	}

	/**
	 * "Yes" closes the screen without saving; "No" only closes the prompt.
	 */
	private void cancelAfterConfirm() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Discard ?");
		bldr.setMessage("Are you sure you want to abandon your changes ?");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditEvent.this.finish();
			}
		});
		bldr.setNegativeButton("No", null);
		bldr.show();
	}

	private void setCCHandlers(boolean invites) {

		final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
		final Button btnAddcc = (Button) findViewById(R.id.btnAddCC);
		final Button btnAddccGAL = (Button) findViewById(R.id.btnAddCCGAL);

		// The add button is enabled only while the box has text. It is set now for the box's
		// current text and kept in step by the watcher.
		btnAddcc.setEnabled(ccBox.getText().length() > 0);

		ccBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				btnAddcc.setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});

		btnAddcc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String stext = ccBox.getText().toString();
				if (stext != null && stext.length() > 0) {
					// Typed text is stored as the email with an empty name, and the box is cleared
					// so the same text is not added twice.
					Addressee as = new Addressee(stext, "");
					mCCAddresses.add(as);
					ccBox.setText("");
					updateCCList();
				}
			}
		});

		btnAddccGAL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addCCGal();
			}
		});

		ContentResolver content = getContentResolver();
		// The new cursor is attached to the adapter before the old one is closed, so the box is
		// never left backed by a closed cursor.
		Cursor oldCursor = ccCursor;
		ccCursor = content.query(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null,
				"FullName ASC");

		ComposeMessage.ContactListAdapter adapter = new ComposeMessage.ContactListAdapter(this, ccCursor);
		ccBox.setAdapter(adapter);
		if (oldCursor != null) {
			oldCursor.close();
		}

	}

	private void setToHandlers(boolean invites) {

		final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);
		final Button btnAddToGAL = (Button) findViewById(R.id.btnAddToGAL);
		final Button btnAddTo = (Button) findViewById(R.id.btnAddTo);

		// Mirrors setCCHandlers for the To box, its buttons and toCursor.
		btnAddTo.setEnabled(toBox.getText().length() > 0);

		toBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				btnAddTo.setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

		});

		btnAddTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String stext = toBox.getText().toString();
				if (stext != null && stext.length() > 0) {
					Addressee as = new Addressee(stext, "");
					mToAddresses.add(as);
					toBox.setText("");
					updateToList();
				}
			}
		});

		btnAddToGAL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addToGal();
			}
		});

		ContentResolver content = getContentResolver();
		Cursor oldCursor = toCursor;
		toCursor = content.query(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null,
				"FullName ASC");

		ComposeMessage.ContactListAdapter adapter = new ComposeMessage.ContactListAdapter(this, toCursor);
		toBox.setAdapter(adapter);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	/**
	 * Rebuilds every row from mCCAddresses on each call, and hides the container when the list is
	 * empty.
	 */
	protected void updateCCList() {

		LayoutInflater lyi = this.getLayoutInflater();
		LinearLayout ll = (LinearLayout) findViewById(R.id.lytCCAttendeeList);
		ll.removeAllViews();

		if (this.mCCAddresses == null || mCCAddresses.size() <= 0) {
			ll.setVisibility(View.GONE);
			return;
		}
		ll.setVisibility(View.VISIBLE);

		for (int i = 0; i < mCCAddresses.size(); i++) {
			Addressee ads = mCCAddresses.get(i);
			View vw = lyi.inflate(R.layout.address_selector_row, null);
			ll.addView(vw);

			TextView tv = (TextView) vw.findViewById(R.id.ContactName);
			tv.setText(ads.Name);
			tv.setTextColor(0xFF000000);
			tv = (TextView) vw.findViewById(R.id.ContactEmail);
			tv.setText(ads.Email);

			ImageButton rem = (ImageButton) vw.findViewById(R.id.BtnDeleteAddress);
			// The row's delete button carries its Addressee as a tag, so the click removes that
			// entry and rebuilds the list.
			rem.setTag(ads);
			rem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Addressee ads = (Addressee) v.getTag();
						mCCAddresses.remove(ads);
						updateCCList();
					} catch (Exception e) {

					}
				}
			});
		}

	}

	/**
	 * Same rebuild as updateCCList, but for mToAddresses and the To container.
	 */
	protected void updateToList() {
		LayoutInflater lyi = this.getLayoutInflater();
		LinearLayout ll = (LinearLayout) findViewById(R.id.lytToAttendeeList);
		ll.removeAllViews();

		if (this.mToAddresses == null || mToAddresses.size() <= 0) {
			ll.setVisibility(View.GONE);
			return;
		}
		ll.setVisibility(View.VISIBLE);

		for (int i = 0; i < mToAddresses.size(); i++) {
			Addressee ads = mToAddresses.get(i);
			View vw = lyi.inflate(R.layout.address_selector_row, null);
			ll.addView(vw);

			TextView tv = (TextView) vw.findViewById(R.id.ContactName);
			tv.setText(ads.Name);
			tv.setTextColor(0xFF000000);
			tv = (TextView) vw.findViewById(R.id.ContactEmail);
			tv.setText(ads.Email);

			ImageButton rem = (ImageButton) vw.findViewById(R.id.BtnDeleteAddress);
			rem.setTag(ads);
			rem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Addressee ads = (Addressee) v.getTag();
						mToAddresses.remove(ads);
						updateToList();
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * True sends a GAL result to the To list, false to the CC list.
	 */
	boolean mbAddGALTo = true;

	protected void addCCGal() {
		mbAddGALTo = false;
		showDialog(DLG_GET_GAL);
	}

	protected void addToGal() {
		mbAddGALTo = true;
		showDialog(DLG_GET_GAL);
	}

	/**
	 * reminders and ReminderMins are parallel arrays of 13 entries each. A spinner position
	 * indexes both, so "None" at position 0 maps to -1 and "1 Hour" at position 8 maps to 60.
	 */
	final String[] reminders = { "None", "5 Minutes", "10 Minutes", "15 Minutes", "20 Minutes",
			"25 Minutes", "30 Minutes", "45 Minutes", "1 Hour", "2 Hours", "3 Hours", "12 Hours",
			"24 Hours" };
	final int[] ReminderMins = { -1, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440 };

	/**
	 * Positions in privacy and fbstatus are the stored values themselves.
	 */
	final String[] privacy = { "Normal", "Personal", "Private", "Confidential" };

	final String[] fbstatus = { "Free", "Tentative", "Busy", "Out Of Office" };

	private void handleReminderSpinner() {

		int isel = getReminderSelection();

		Spinner spn = (Spinner) findViewById(R.id.spn_Reminders);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reminders);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		// A new event starts at the position of nReminderMins, which is 10 minutes at position 2
		// by default; an existing event starts at "None".
		spn.setSelection(mEvent == null && isel >= 0 ? isel : 0); // New event: current default

		// See if there's an existing event reminder & set spinner based on that.
		// Otherwise, keep the selection above.
		if (mEvent != null && mEvent.ReminderType == 1 && mEvent.ReminderAt != null) {
			// The gap from reminder to start, in whole minutes, picks the matching position. A
			// 10:00 start with a 9:30 reminder gives 30 and position 6. A gap not in the table,
			// such as 7, leaves "None" selected.
			long diff = (mEvent.StartDateTime.getTime() - mEvent.ReminderAt.getTime()) / (60 * 1000);
			switch ((int) diff) {
			case 5:
				spn.setSelection(1);
				break;
			case 10:
				spn.setSelection(2);
				break;
			case 15:
				spn.setSelection(3);
				break;
			case 20:
				spn.setSelection(4);
				break;
			case 25:
				spn.setSelection(5);
				break;
			case 30:
				spn.setSelection(6);
				break;
			case 45:
				spn.setSelection(7);
				break;
			case 60:
				spn.setSelection(8);
				break;
			case 120:
				spn.setSelection(9);
				break;
			case 180:
				spn.setSelection(10);
				break;
			case 720:
				spn.setSelection(11);
				break;
			case 1440:
				spn.setSelection(12);
				break;
			}
		}

		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The reminder minutes always come from ReminderMins through the spinner position.
				nReminderMins = ReminderMins[pos];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				nReminderMins = -1;

			}
		});

	}

	/**
	 * Linear search for nReminderMins in ReminderMins. It returns -1 when the value is not in the
	 * table, and handleReminderSpinner then falls back to position 0.
	 */
	private int getReminderSelection() {
		for (int i = 0; i < ReminderMins.length; i++) {
			if (ReminderMins[i] == nReminderMins) {
				return i;
			}
		}
		return -1;
	}

	private void handlePrivacySpinner() {

		int isel = nPrivacy;

		Spinner spn = (Spinner) findViewById(R.id.spn_Privacy);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, privacy);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		spn.setSelection(isel);

		// An existing event's stored privacy overrides the default and also becomes nPrivacy, so
		// it is kept if the spinner is never touched.
		if (mEvent != null) {
			nPrivacy = mEvent.Privacy;
			spn.setSelection(nPrivacy);
		}

		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				nPrivacy = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				nPrivacy = 0;

			}
		});

	}

	private void handleFBStatusSpinner() {

		int isel = nFBStatus;

		Spinner spn = (Spinner) findViewById(R.id.spn_FBStatus);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, fbstatus);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);
		spn.setSelection(isel);

		// An existing event's free/busy value replaces the default 2 in both the spinner and
		// nFBStatus.
		if (mEvent != null) {
			nFBStatus = mEvent.FBStatus;
			spn.setSelection(nFBStatus);
		}

		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				nFBStatus = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				nFBStatus = 0;

			}
		});

	}
}
