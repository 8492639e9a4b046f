/*
 * Collects an integer from the user. The constructor sets the title and two prompt labels and
 * fills the box with the minimum. A text watcher then enables OK only while the text parses as an
 * int between mMin and mMax, inclusive. Pressing OK stores the parsed value in mEnteredNumber and
 * dismisses the dialog. Cancel closes it through cancel(), which leaves mEnteredNumber at -1.
 * Callers read mEnteredNumber once the dialog has closed.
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
/// Form to get a number (int) entry from the user
/// </summary>
public class DlgGetNumber extends Dialog {
	public boolean Cancelled = false;
	/**
	 * Holds -1 until OK is pressed with text that parses.
	 */
	public int mEnteredNumber = -1;
	
	protected int mMin = 1;
	protected int mMax = 10;
	
	public DlgGetNumber(Context context, String Title, String Prompt, String Prompt2,
			int MinValue, int MaxValue){
        super(context);
        
        // Both bounds must be set before the box is filled and the watcher is attached, because
        // both read them.
        mMax = MaxValue;
        mMin = MinValue;
        
        setContentView(R.layout.pop_getnumber);
        setCancelable(true);
        setTitle(Title);
        
        TextView lbl = (TextView)findViewById(R.id.lbl_prompt);
        lbl.setText(Prompt);
        
        lbl = (TextView)findViewById(R.id.lbl_prompt2);
        lbl.setText(Prompt2);
        
        final Button btnok = (Button)findViewById(R.id.btnOK);
        
        final EditText edt = (EditText)findViewById(R.id.txtvalue);
        
        // The box is filled before the watcher is added, so this first text does not change the OK
        // button's enabled state.
        edt.setText("" + mMin);        
        edt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{}
			
			@Override
			public void afterTextChanged(Editable s) {
				// With bounds 1 to 10, typing "11" or clearing the box disables OK, and typing "7"
				// enables it.
				btnok.setEnabled(isValidNumber(s.toString()));
			}
		});
        setButtonHandlers();
	}
	/// <summary>
	/// Function to validate a valid number
	/// </summary>
	protected boolean isValidNumber(String s)
	{
		// Parsing throws for empty text, non-digits or values past the int range, such as
		// "99999999999". The catch turns each of these into false.
		try{
			int ival=Integer.parseInt(s);
			if(ival >= mMin && ival <= mMax)
				return true;
		}catch(Exception ex)
		{}
		return false;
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
				// The range is not checked again here. The watcher disabling OK is what keeps
				// out-of-range values from reaching this point. If parsing fails, the dialog stays
				// open.
				try{
					int ival = Integer.parseInt(s);
					mEnteredNumber = ival;
					dismiss();
				}catch(Exception ex)
				{}
			}
		});		
	}
}
