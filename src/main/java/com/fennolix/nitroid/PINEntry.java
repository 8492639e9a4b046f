/*
 * Shows a numeric PIN pad, built in code, and returns the typed PIN to the caller in the result
 * intent extra windroid.extra.SELECTED_PIN. Intent extras choose the mode: a PIN action of 1
 * switches the labels to PIN creation, and a minimum length decides when OK becomes clickable. The
 * reset button opens a password dialog. When that dialog closes without being cancelled,
 * validatePassword compares the entry with the stored account password, and on a match it clears
 * the field and enters create mode. After that match, OK finishes with RESULT_PIN_RESET instead of
 * RESULT_OK. onResume rebuilds the pad and its text watcher every time the activity comes back to
 * the foreground.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * @class PINEntry:
 * 		 Shows a PIN pad for entering or creating a PIN.
 *  The entered PIN is returned through the INTENT as
 *  	windroid.extra.SELECTED_PIN
 */
public class PINEntry extends Activity {
	
  /**
   * Returned instead of RESULT_OK when the PIN was typed after a successful password check, so the
   * caller can tell a reset apart from normal entry; 1 is the same value as
   * Activity.RESULT_FIRST_USER.
   */
  public static final int RESULT_PIN_RESET = 1;
  /**
   * OK stays disabled until the text has at least this many characters; onResume overwrites it
   * from the intent, defaulting to 4.
   */
  protected long mMinPINLength = 4;
  
  /**
   * Set only by a matching password in validatePassword and never cleared, so every later OK press
   * in this activity returns RESULT_PIN_RESET.
   */
  protected boolean mPINReset = false;
  
  /**
   * Kept so the next rebuild can detach it; otherwise each resume would add another watcher
   * driving the previous, discarded buttons.
   */
  private TextWatcher mPINWatcher;
  
  /**
   * The managed-dialog id that both onCreateDialog and onPrepareDialog switch on.
   */
  protected static final int DLG_GET_PASSWORD = 1;

 	/*
     * We use our DBHelpers to open the database, rather than the default one.
     * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String, int, android.database.sqlite.SQLiteDatabase.CursorFactory)
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
    {
    	return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
    }
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before setContentView; any exception is swallowed so the screen still
            // appears, just with a title bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch(Exception e) {
            ;
        }
        setContentView(R.layout.pinentry);
        
        Button resetPin = (Button)findViewById(R.id.btnResetPIN);
        resetPin.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View view) {
				// The managed-dialog API calls onCreateDialog only the first time, then
				// onPrepareDialog before every showing.
				PINEntry.this.showDialog(DLG_GET_PASSWORD);	
			}
		});
    }
    
    @Override
    public Dialog onCreateDialog(int dlgid) {

        Dialog dlg = null;
        switch(dlgid) {
            case DLG_GET_PASSWORD:

                DlgGetString rem = new DlgGetString(this, "Enter Password", 
                		"Enter your Exchange password");
                dlg = rem;
                break;
        }

        return dlg;
    }
    
    @Override
    public void onPrepareDialog(int dlgid, Dialog dlg) {
        switch(dlgid) {
            case DLG_GET_PASSWORD:
                DlgGetString rem = (DlgGetString)dlg;
                // The same dialog instance is reused, so the flag is reset on each showing;
                // otherwise an earlier cancel would skip every later password check.
                rem.Cancelled = false;
                rem.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
					public void onCancel(DialogInterface dlg) {
				        ((DlgGetString)dlg).Cancelled = true;						
					}
				});                
                // Dismiss also fires after a cancel, so only the Cancelled flag set by the cancel
                // listener separates a cancel from a confirmed entry.
                rem.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dlg) {
						if(!((DlgGetString)dlg).Cancelled) {
							String sPassword = ((DlgGetString)dlg).mEnteredText;
							validatePassword(sPassword);
						}
					}
				});
                break;
        }        
    }
    
    protected void validatePassword(String password) {
    	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	
    	// With no account, or an empty stored password, nothing happens and no message is shown.
    	if(ap != null && ap.StrPassword != null && ap.StrPassword.length() != 0) {
    		// Exact, case-sensitive match against the stored password of the account named in the
    		// lookup above.
    		if(ap.StrPassword.equals(password)) {
    			mPINReset = true;
    			//clear the textbox
    			((EditText)findViewById(R.id.edtPIN)).setText("");
    			//and enter create mode
    			setCreateMode();
    		}
    		else {
    			UIHelpers.showMessage("Reset Failed", "Your entry does not match the exchange password", this);
    		}
    	}
    	
    }

    @Override
    public void onStart() {       
       super.onStart();
    }

        
    @Override
    public void onResume() {
        super.onResume();
        
        //check the pin state, and show various parts of the screen
        //depending on the state
        Intent intent = getIntent();
        // Without an intent these defaults stand; only action 1 changes the screen.
        long pinAction = 2;
        if(intent != null) {
            pinAction = intent.getLongExtra("windroid.extra.PIN_ACTION", 
            		2);
            mMinPINLength = intent.getLongExtra("windroid.extra.PIN_MIN_LEN",
            		4);
        }
        
        // Create mode is never undone here, so a screen already switched stays switched across
        // resumes.
        if(pinAction == 1) {
        	setCreateMode();
        }
        
        //show any failure message passed by the caller
        String sError = intent.getStringExtra("windroid.extra.PIN_FAILURE");
        // The error label is hidden when the extra is absent or empty.
        if(StoopidHelpers.isNullOrEmpty(sError)) {
        	findViewById(R.id.lblPINError).setVisibility(View.GONE);
        }
        else {
        	findViewById(R.id.lblPINError).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.lblPINError)).setText(sError);
        }
        
        makePINScreenDigits();
        // Hides the soft keyboard so input comes from the on-screen pad; HIDE_IMPLICIT_ONLY leaves
        // it showing if the user opened it explicitly.
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
        EditText et = ((EditText)findViewById(R.id.edtPIN));
        inputManager.hideSoftInputFromWindow(et.getWindowToken(), 
        		InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    /**
     * setCreateMode:
     *  Switch the screen to creating or changing the PIN
     */
    private void setCreateMode() {
    	((TextView)PINEntry.this.findViewById(R.id.lblPIN)).
    				setText("Create/Change your PIN");   
    	((TextView)PINEntry.this.findViewById(R.id.lblCreatePIN)).
						setVisibility(View.VISIBLE);
    	((TextView)PINEntry.this.findViewById(R.id.btnResetPIN)).
    					setVisibility(View.GONE);
    }
    
    /**
     * makePINScreenDigits:
     *  Setup the buttons, and attach the appropriate click 
     *  handlers for these buttons
     */
    private void makePINScreenDigits() {
    	
    	// append always adds the digit at the end of the text, wherever the cursor is.
    	final View.OnClickListener clkText = new View.OnClickListener() {
			
			public void onClick(View v) {
				//append the text onto our edittext
				Button btn = (Button)v;
				EditText et = (EditText)findViewById(R.id.edtPIN);
				et.append(btn.getText());
			}
		};
		
		final View.OnClickListener clkClear = new View.OnClickListener() {
			
			public void onClick(View v) {
	            ((EditText)findViewById(R.id.edtPIN)).setText("");
			}
		};
		
		// Returns the launching intent itself, with the PIN added, as the result; the length rule
		// is enforced only by the watcher enabling this button.
		final View.OnClickListener clkOK = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				//PIN entered in textbox
				String pin;
				EditText et = (EditText)findViewById(R.id.edtPIN);	
				pin = et.getText().toString();
				
				Intent intent = getIntent();
				
				//return the entered PIN to the caller
				intent.putExtra("windroid.extra.SELECTED_PIN", pin);

				if(mPINReset) {
					PINEntry.this.setResult(RESULT_PIN_RESET, intent);
				}
				else {
					PINEntry.this.setResult(RESULT_OK, intent);
				}
				
				PINEntry.this.finish();
			}
		};
			
		// Deletes the selected range, or the single character before the cursor when nothing is
		// selected. Example: "1234" with the cursor at 2 gives i=1 and j=2, which yields "134"
		// with the cursor at 1; selecting 1..3 yields "14".
		final View.OnClickListener clkBksp = new View.OnClickListener() {
			
			public void onClick(View v) {
				EditText et = (EditText)findViewById(R.id.edtPIN);
				int i = et.getSelectionStart();
				int j = et.getSelectionEnd();
				String s = et.getText().toString();
				
				if(s.length() == 0) return;
				
				String s2 = "";
                if(i == j) {
                    //we're doing a simple backspace
                    if(i == 0) return;
                    else { i--; j = i + 1; }
                }
                
				// Keeps every character outside the half-open range [i, j).
				for(int c=0;c<s.length(); c++) {
					if(c < i || c >= j)
						s2 = s2 + s.charAt(c);
				}
				
				et.setText(s2);
				// Puts the cursor where the removed text began.
				et.setSelection(i, i);
			}
		};
		
		TableLayout tl = (TableLayout)findViewById(R.id.tablePINPad);
		// Clears the rows from a previous resume so the pad is not duplicated.
		tl.removeAllViews();
		
		TableRow tr = new TableRow(this);
		
		final ImageButton clrbtn = new ImageButton(this);
		clrbtn.setImageResource(R.drawable.clear);
		clrbtn.setOnClickListener(clkClear);
		// Clear, backspace and OK start disabled. The text watcher below sets them from the current
		// text and again as the text changes.
		clrbtn.setEnabled(false);
		// The minimum height is in pixels.
		clrbtn.setMinimumHeight(30);
		tr.addView(clrbtn);
		
		final ImageButton bkbtn = new ImageButton(this);
		bkbtn.setImageResource(R.drawable.bkspace);
		bkbtn.setOnClickListener(clkBksp);
		bkbtn.setEnabled(false);
		bkbtn.setMinimumHeight(30);
		tr.addView(bkbtn);

		final ImageButton okbtn = new ImageButton(this);
		okbtn.setImageResource(R.drawable.btn_ok);
		okbtn.setEnabled(false);
		okbtn.setMinimumHeight(30);
		tr.addView(okbtn);
		
		tl.addView(tr);
		
		okbtn.setOnClickListener(clkOK);
		
		// The rows read 1-2-3, 4-5-6 and 7-8-9; each tag matches the label, but only the label is
		// used.
		TableRow tr1 = new TableRow(this);
		Button btn = new Button(this);
		btn.setText("1");
		btn.setTag("1");
		btn.setOnClickListener(clkText);
		tr1.addView(btn);
		
		Button btn1 = new Button(this);
		btn1.setText("2");
		btn1.setTag("2");
		btn1.setOnClickListener(clkText);
		tr1.addView(btn1);
		
		Button btn2 = new Button(this);
		btn2.setText("3");
		btn2.setTag("3");
		btn2.setOnClickListener(clkText);
		tr1.addView(btn2);
		
		tl.addView(tr1);
		
		TableRow tr2 = new TableRow(this);
		Button btn3 = new Button(this);
		btn3.setText("4");
		btn3.setTag("4");
		btn3.setOnClickListener(clkText);
		tr2.addView(btn3);
		
		Button btn4 = new Button(this);
		btn4.setText("5");
		btn4.setTag("5");
		btn4.setOnClickListener(clkText);
		tr2.addView(btn4);
		
		Button btn5 = new Button(this);
		btn5.setText("6");
		btn5.setTag("6");
		btn5.setOnClickListener(clkText);
		tr2.addView(btn5);
		
		tl.addView(tr2);
		
		TableRow tr3 = new TableRow(this);
		Button btn6 = new Button(this);
		btn6.setText("7");
		btn6.setTag("7");
		btn6.setOnClickListener(clkText);
		tr3.addView(btn6);
		
		Button btn7 = new Button(this);
		btn7.setText("8");
		btn7.setTag("8");
		btn7.setOnClickListener(clkText);
		tr3.addView(btn7);
		
		Button btn8 = new Button(this);
		btn8.setText("9");
		btn8.setTag("9");
		btn8.setOnClickListener(clkText);
		tr3.addView(btn8);
		
		tl.addView(tr3);
		
		TableRow tr4 = new TableRow(this);
		// Empty text views on both sides center the 0 key in the three-column table.
		TextView tv = new TextView(this);
		tr4.addView(tv);
		Button btn9 = new Button(this);
		btn9.setText("0");
		btn9.setTag("0");
		btn9.setOnClickListener(clkText);
		tr4.addView(btn9);
		TextView tv1 = new TextView(this);
		tr4.addView(tv1);
		
		tl.addView(tr4);
		
		EditText et = (EditText)findViewById(R.id.edtPIN);
		if(mPINWatcher != null) et.removeTextChangedListener(mPINWatcher);
		mPINWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// With the default minimum of 4, "123" keeps OK disabled and "1234" enables it.
				if(s.toString().length() >= mMinPINLength) {
					//enable the ok button
					okbtn.setEnabled(true);
				}
				else {
					okbtn.setEnabled(false);
				}
	
				//clear and backspace are enabled whenever there's any text
				clrbtn.setEnabled(s.toString().length() > 0);
				bkbtn.setEnabled(s.toString().length() > 0);
			}
	
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
	
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};
		et.addTextChangedListener(mPINWatcher);
		// Runs once by hand so the buttons match text already in the field, since the watcher only
		// reacts to later changes.
		mPINWatcher.afterTextChanged(et.getText());
    }
    
    @Override
    public void onPause()
    {
       super.onPause();
    }
}
