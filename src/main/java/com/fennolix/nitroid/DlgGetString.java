/*
 * Asks the user for a line of text. OK starts disabled, and a text watcher enables it whenever the
 * box holds at least one character. Pressing OK copies the text into mEnteredText and dismisses
 * the dialog. Cancel leaves mEnteredText null, so a caller can tell the two outcomes apart after
 * the dialog closes.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/// <summary>
/// Dialog to get a string entry from the user
/// </summary>
public class DlgGetString extends Dialog {
	public boolean Cancelled = false;
	public String mEnteredText = null;
	
	public DlgGetString(Context context, String Title, String Prompt){
        super(context);
        setContentView(R.layout.pop_getstring);
        setCancelable(true);
        setTitle(Title);
        
        TextView lbl = (TextView)findViewById(R.id.lbl_prompt);
        lbl.setText(Prompt);
        
        final Button btnok = (Button)findViewById(R.id.btnOK);
        // OK starts disabled because the box starts empty. Without this, OK could return an empty
        // string.
        btnok.setEnabled(false);
        final EditText edt = (EditText)findViewById(R.id.txtvalue);
        edt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any character enables OK, so a single space counts as valid input.
				btnok.setEnabled(s.toString()!=null && s.toString().length() > 0);
			}
		});
        setButtonHandlers();
	}
	
	private void setButtonHandlers() {
		Button btnCancel = (Button)findViewById(R.id.btnCancel);		

		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				cancel();
			}
		});

		Button btnOk = (Button)findViewById(R.id.btnOK);		

		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{
				EditText edt = (EditText)findViewById(R.id.txtvalue);
				String s = edt.getText().toString();
				// The text is stored exactly as typed, without trimming.
				mEnteredText = s;
				dismiss();
			}
		});		
	}
}
