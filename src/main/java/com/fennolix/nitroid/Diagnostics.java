/*
 * Shows a diagnostics screen that fills one text box with CallLogger's accounting text, the
 * database status report built by DBHelpers, and the current call log. A checkbox shows
 * CallLogger's enabled state and switches it.
 */
package com.fennolix.nitroid;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;

public class Diagnostics extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diagnostics);
		try {
			EditText edtLog = (EditText)findViewById(R.id.edtLogBody);
			// The leading "" turns whatever getAccounting returns into a string, so a null result
			// shows as the text "null" and does not throw.
			String sAcc = "" + CallLogger.getAccounting(this);
			StringBuilder bldr = new StringBuilder();
			DBHelpers.checkDatabaseStatus(bldr);
			sAcc += bldr.toString() + "\n";
			String sLog = CallLogger.getCurrentLog();
			sAcc += "\n";
			sAcc += sLog;
			edtLog.setText(sAcc);
		} catch (Exception e) {
			((EditText)findViewById(R.id.edtLogBody)).append("\n" + e.toString());
		}
		// The checkbox is set here, before the listener is attached below, so this initial
		// setChecked does not run the listener and reset the log.
		CheckBox cbLogNext = (CheckBox)findViewById(R.id.chkLogNext);
		cbLogNext.setChecked(CallLogger.isEnabled());

		CompoundButton.OnCheckedChangeListener Listener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both branches reset the log after changing the enabled flag, so switching
				// logging either way throws away what was collected.
				if (isChecked) {
					CallLogger.EnableLogging();
					CallLogger.ResetLog();
				} else {
					CallLogger.DisableLogging();
					CallLogger.ResetLog();
				}
			}
		};
		cbLogNext.setOnCheckedChangeListener(Listener);
	}
}
