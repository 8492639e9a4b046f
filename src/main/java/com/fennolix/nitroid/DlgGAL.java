/*
 * Searches the global address book. The user types text and, when the provider supports it, picks
 * the field to search; Find runs the search on a worker thread through the "Exchange Mail"
 * account's service provider. The worker stores the results in mContacts and any error in mError,
 * then posts updateContacts to the UI thread to show them. Tapping a result stores it in
 * mSelectedContact and dismisses the dialog. The chosen field index is static, so it carries over
 * to the next dialog.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.GALContactList;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class DlgGAL extends Dialog {
	/**
	 * mgalFields and mgalFieldIDs are parallel arrays indexed by mLastSelection, so their lengths
	 * and order must match. For example, picking "Display Name" (index 1) searches field "DN".
	 */
	protected static String[] mgalFields = { "Alias", "Display Name", "First Name", "Last Name" };
	protected static String[]  mgalFieldIDs = { "AN", "DN", "FN", "LN" };
	/**
	 * This field is static, so every dialog in the process shares it. When the spinner is hidden,
	 * the search still uses the last index, which is 0 ("AN") if none was ever picked.
	 */
	protected static int mLastSelection = 0;
	
	public boolean Cancelled = false;
	ArrayList<Contact> mContacts = null;
	String mError = null;
	public Contact mSelectedContact = null;
	public DlgGAL(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_gal);
		setCancelable(true);

		setSpinnerHandler();
		setButtonHandlers();
		setStringHandlers();
	}

	
	private void setStringHandlers() {
		final Button btnFind = (Button)findViewById(R.id.btnFind);
		final Button btnClear = (Button)findViewById(R.id.btnClear);

		final EditText et = (EditText)findViewById(R.id.txtGalSearch);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Find and Clear are enabled only while the box holds at least one character, and
				// whitespace counts.
				boolean bEnabled = (et.getText().toString().length() > 0 );
				btnFind.setEnabled(bEnabled);
				btnClear.setEnabled(bEnabled);
			}
		});
	}


	private void setButtonHandlers() {
		Button btn = (Button)findViewById(R.id.btnFind);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findInGal();
			}
		});
		
		Button btn1 = (Button)findViewById(R.id.btnClear);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAll();
			}
		});
	}


	/**
	 * Setting "" runs the text watcher, which disables Find and Clear. The result list is left as
	 * it is.
	 */
	protected void clearAll() {
		((EditText)(findViewById(R.id.txtGalSearch))).setText("");
	}


	protected void findInGal() {
		// The progress dialog is passed through a final copy so the worker thread can dismiss it.
		ProgressDialog refreshProgress = ProgressDialog.show(getContext(), "Please wait", "Searching the Global Address Book", true);
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			@Override
			public void run() {
				updateContacts();
			}
		};
		
		final ProgressDialog refreshProgress1 = refreshProgress;
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// Exceptions are ignored here because findInGalBG records its own failures in
					// mError.
					findInGalBG();
				} catch(Exception e) {}
				if (refreshProgress1 != null) {
					refreshProgress1.dismiss();
				}
				// updateContacts is posted only after the search ends, so it reads the final
				// mContacts and mError.
				uiThreadCallback.post(runInUIThread);
				BaseServiceProvider.cleanupDatabases();
			}
		};

		thread.start();
		
	}


	/**
	 * If no provider is found, mContacts keeps its earlier results and mError stays null. The
	 * connection is released in the finally block even when the search throws. A non-empty error
	 * buffer becomes mError while mContacts keeps whatever SearchAddresses returned.
	 */
	protected void findInGalBG() {
		mError = null;
		try {
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(getContext(), "Exchange Mail");
			if (bsp != null) {
				StringBuilder sbError = new StringBuilder();
				String sField = mgalFieldIDs[mLastSelection];
				try {
					mContacts = bsp.SearchAddresses(sField, ((EditText)findViewById(R.id.txtGalSearch)).getText().toString(), sbError);
				} finally {
					if (bsp != null) {
						bsp.releaseConnection();
						BaseServiceProvider.cleanupDatabases();				
					}
				}
				if (sbError.length() > 0) {
					mError = sbError.toString();
				}
			}
		} catch (Exception e) {
			mContacts = null;
			mError = e.toString();
		}
	}


	private void setSpinnerHandler() {
		Spinner spn = (Spinner)findViewById(R.id.spn_Field);

		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(getContext(), "Exchange Mail");
		// The spinner is hidden only when a provider exists and reports that it cannot search
		// fields. With no provider, the spinner is still shown.
		if ( (bsp != null) && (!bsp.searchesFields()) ) {
			spn.setVisibility(View.GONE);
		} else {
			final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, mgalFields);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spn.setAdapter(spinnerArrayAdapter);
			// Restores the field chosen in an earlier dialog.
			spn.setSelection(mLastSelection);
			
			AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					mLastSelection = pos;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					mLastSelection = 0;
				}
			};

			spn.setOnItemSelectedListener(listener);
		}
	}

	/**
	 * An error toast and a result list can both appear. A null contact list clears the list view,
	 * and new results reset the selection to null.
	 */
	protected void updateContacts() {
		ListView lst = (ListView) findViewById(R.id.lstContacts);
		if (mError != null) {
			Toast.makeText(getContext(), mError, Toast.LENGTH_LONG).show();
		}
		if (mContacts == null) {
			lst.setAdapter(null);
		} else {
			GALContactList arr = new GALContactList(getContext(), R.layout.contactrow, R.id.fullName, mContacts);
			lst.setAdapter(arr);
			mSelectedContact = null;
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The row position indexes mContacts directly. Any exception is ignored
						// and the dialog stays open.
						mSelectedContact = mContacts.get(position);
						dismiss();
					} catch(Exception e) {}
				}
			});
		}
	}

	public void setInitialText(String text) {
		final Button btnFind = (Button)findViewById(R.id.btnFind);
		final Button btnClear = (Button)findViewById(R.id.btnClear);
		EditText et = (EditText)findViewById(R.id.txtGalSearch);
		// Null or empty text leaves the field and buttons unchanged. Otherwise, setText also runs
		// the text watcher, which enables the same buttons.
		if (!StoopidHelpers.isNullOrEmpty(text)) {
			et.setText(text);
			btnFind.setEnabled(true);
			btnClear.setEnabled(true);
		}
	}
}
