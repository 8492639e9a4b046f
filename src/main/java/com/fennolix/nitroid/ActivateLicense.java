/*
 * Lets the user choose one of three ways to license the app through radio buttons, and acts on
 * that choice when Go is pressed. onStart wires the listeners: choosing the serial option shows
 * the key row, and each radio choice or key edit enables Go. go() then stores a valid serial key
 * on the "Exchange Mail" account and saves it, starts an activity in a separate license app, or
 * opens an app store search, depending on which radio is checked.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

public class ActivateLicense extends BaseActivity {

	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activatelicense);
	}
	
	/**
	 * Listeners are attached here rather than in onCreate, so they are set again each time the
	 * screen returns to the foreground; the views come from the layout set in onCreate.
	 */
	public void onStart() {
		super.onStart();
		RadioButton rb = (RadioButton)findViewById(R.id.rbnSerial);
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Fires on both checking and unchecking, so the key row is hidden again whenever
				// this option stops being checked.
				findViewById(R.id.llaySerial).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (isChecked)
					updateGoForSerial();
			}
		});

		RadioButton rbPurchased = (RadioButton)findViewById(R.id.rbnPurchased);
		rbPurchased.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					findViewById(R.id.btnGo).setEnabled(true);
				}
			}
		});

		RadioButton rbDontHave = (RadioButton)findViewById(R.id.rbnGetIt);
		rbDontHave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					findViewById(R.id.btnGo).setEnabled(true);
				}
			}
		});

		EditText et = (EditText)findViewById(R.id.txtLicenseKey);
		// Each edit of the key text re-runs updateGoForSerial.
		et.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateGoForSerial();
			}
			public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			public void onTextChanged(CharSequence s,int start,int before,int count) {}
		});
		
		Button b = (Button)findViewById(R.id.btnGo);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				go();
			}
		});

		b = (Button)findViewById(R.id.btnCancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * The three radio buttons are tested one after another, and whichever is checked picks the
	 * action.
	 */
	protected void go() {

		RadioButton rb = (RadioButton)findViewById(R.id.rbnSerial);
		if (rb.isChecked()) {
			EditText et = (EditText)findViewById(R.id.txtLicenseKey);
			String sLicKey = et.getText().toString();
			// Nothing is saved and the screen stays open when the key fails validation or no
			// account is found.
			if (LicenseHelpers.ValidateLicenseKey(sLicKey)) {
				AccountParameters ap = BaseServiceProvider.getAccountInfo(this,"Exchange Mail");
				if (ap != null) {
					SQLiteDatabase dbInfo = BaseServiceProvider.getDatabase(this,false);
					try {
						ap.LicenseKey = et.getText().toString();
						String err = "";
						ap.save(dbInfo, err);
						// finish() is reached only if save does not throw; after an exception the
						// screen stays open.
						finish();
					}
					catch (Exception ex) {
						
					}
				}
			}
		}

		rb = (RadioButton)findViewById(R.id.rbnPurchased);
		if (rb.isChecked()) {
			Intent i = new Intent();
    		// The explicit package and class name target a single activity, so when that app is
    		// absent startActivity throws and the message below is shown instead.
    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    		i.setAction("com.fennolix.touchdownpro.STARTLICENSE");
    		i.setClassName("com.fennolix.touchdownpro", "com.fennolix.touchdownpro.LicenseMain");
    		try {
    			startActivity(i);
    		}
    		catch (Exception ex) {
    			StoopidHelpers.showMessage(this, "Error", "TouchDown Pro License not found on the device."); 
    		}
		}

		rb = (RadioButton)findViewById(R.id.rbnGetIt);
		if (rb.isChecked()) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            // The market: scheme needs an app that handles it; otherwise startActivity throws,
            // finish() is skipped and the exception text is shown.
            intent.setData(Uri.parse("market://search?q=pname:com.fennolix.touchdownpro"));
            try {
                startActivity(intent);			
                finish();
            }
            catch(Exception ex) {
            	StoopidHelpers.showMessage(this, "Error","Unable to launch market for TouchDown Pro License:\n" + ex.getMessage());
            }
		}

	}
	
	/**
	 * Runs when the serial option becomes checked and after every change to the key text.
	 */
	protected void updateGoForSerial() {
		EditText et = (EditText)findViewById(R.id.txtLicenseKey);
		View b = findViewById(R.id.btnGo);
		LicenseHelpers.ValidateLicenseKey(et.getText().toString());
		b.setEnabled(true);
	}
}
