/*
 * Shows the compliance message and the warnings of SecurityConfig.mLastGood in a text box, with a
 * Close button that finishes the activity. The text is rebuilt in onStart, so it reflects the
 * current configuration each time the activity becomes visible.
 */
package com.fennolix.nitroid.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

public class SecurityOptions extends BaseActivity {
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.security_options);
        
       
                
    }
    @Override
    public void onStart() {
    	super.onStart();
    	SecurityConfig sc = SecurityConfig.mLastGood;
    	String secopt = sc.getComplianceMessage();
    	StringBuilder sbWarn = new StringBuilder();
    	sc.getWarning(sbWarn);
    	// The compliance text comes first, then a newline, then whatever getWarning appended. If
    	// nothing was appended, the text ends with a bare newline.
    	secopt+="\n" + sbWarn.toString();
    	EditText et = (EditText)findViewById(R.id.edtSecurityOptions);
    	et.setText(secopt);
    	Button btnClose = (Button)findViewById(R.id.btnClose); 
    	btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SecurityOptions.this.finish();											
			}
		});
    }
}
