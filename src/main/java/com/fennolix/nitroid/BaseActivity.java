/*
 * Base for the app's screens: each onStart loads the "Exchange Mail" account's security settings
 * and, when a device password is enabled, asks for a PIN through an external "windroid.PIN"
 * activity. A PIN is asked for when the last prompt is older than the inactivity limit in minutes,
 * or, with no limit, while the static session flag is unset; with no stored PIN the user must set
 * one. onActivityResult checks the returned PIN, counts failures and closes the screen on cancel
 * or too many failures. onResume and onPause register the screen with RefreshManager.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

public class BaseActivity extends Activity implements RefreshableView {
	private static final int SET_PIN = 0;
	private static final int VALIDATE_PIN = 1;

	/**
	 * Static, so failed attempts, the session flag and the last failure message are shared by
	 * every screen built on this class for the life of the process.
	 */
	private static int numFailedPINS = 0;
	private static boolean mPINOKForSession = false;
	private static String mPinFailure = null;

	protected SecurityConfig mSecurityConfig = null;
	protected AccountParameters mAccountParams = null;
	
	protected Handler updateHandler = null;
	protected Runnable updateRunnable = null;

	/**
	 * Every database opened through this activity is opened by DBHelpers.openDBCreateIfAbsent.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	}
	
	public void onStart() {
		super.onStart();
		initializePage();
	}
	
	/**
	 * Returns true only when the security config loaded; when it did not, popPinQuestion sees a
	 * null config and asks for nothing.
	 */
	protected boolean initializePage() {
		boolean bSuccess = false;
		try {
			BaseServiceProvider serviceProvider = BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
			if (serviceProvider != null && serviceProvider.mAccountParams!= null) {
				SQLiteDatabase dbInfo = BaseServiceProvider.getDatabase(this,false,false);
				try {
					mSecurityConfig = SecurityConfig.getConfig(dbInfo,serviceProvider.mAccountParams.AccountID);
				}
				catch (Exception ex) {
					
				}
				mAccountParams = serviceProvider.mAccountParams;
				popPinQuestion();
				bSuccess = mSecurityConfig != null;
			}
		}
		catch (Exception ex) {
			
		}
		return bSuccess;
	}
	
	/**
	 * False for screens that open without asking for the PIN.
	 */
	protected boolean needsPINPrompt() {
		return true;
	}

	/**
	 * Opens the main screen on top of a fresh task, as the widgets do.
	 */
	public static void LaunchMainScreen(Activity act) {
		Intent i = new Intent(act, NitroidMain.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(i);
	}

	private void popPinQuestion() {
        boolean bPINOK = true;
        if (needsPINPrompt() && mSecurityConfig != null && mSecurityConfig.DevicePasswordEnabled) {
                
                if (mSecurityConfig.MaxInactivityTimeDeviceLock > 0) {
                        Date lastPinChangeTime = mSecurityConfig.LastPINPromptTime;
                        if (lastPinChangeTime != null) {
                                long now = Calendar.getInstance().getTimeInMillis();
                                // Whole minutes since the last prompt; example: limit 15, last
                                // prompt 16 minutes ago gives 16 > 15 and a prompt, while 15 min
                                // 59 s truncates to 15 and passes.
                                long diff = (now - lastPinChangeTime.getTime()) / (60 * 1000);
                                if (diff > mSecurityConfig.MaxInactivityTimeDeviceLock)
                                        bPINOK = false;
                                else
                                        bPINOK = true;
                        }
                        else
                                bPINOK = false; 
                }
                else
                        bPINOK = mPINOKForSession;
        }
        
        if (!bPINOK) {
	        // bPINOK is false only inside the branch that checked mSecurityConfig for null, so the
	        // field read here has a config.
	        if (mSecurityConfig.PINIfRequired==null) {
	        	setNewPIN();
	        }
	        else {
	        	Intent i = new Intent();
	    		i.setAction("windroid.PIN");
	    		// Action 2 goes with VALIDATE_PIN, while setNewPIN sends action 1 with SET_PIN;
	    		// the minimum length is sent as a long.
	    		i.putExtra("windroid.extra.PIN_ACTION", 2L);
	    		i.putExtra("windroid.extra.PIN_MIN_LEN", (long)mSecurityConfig.MinDevicePasswordLength);
	    		startActivityForResult(i,VALIDATE_PIN);
	        }
        }
        else {
        	// A passing check stamps the prompt time and saves it, restarting the inactivity clock
        	// each time a screen starts.
        	if (mSecurityConfig != null) {
        		mSecurityConfig.LastPINPromptTime = new Date();
        		updateSecurityConfig();
            }
        }
	}

	private void updateSecurityConfig() {
        SQLiteDatabase dbInfo = BaseServiceProvider.getDatabase(this,false,false);
        try {
        	String err = "";
        	mSecurityConfig.save(dbInfo, err);
        }
        catch (Exception ex) {
        	
        }
	}

	protected void setNewPIN() {
   		Intent i = new Intent();
   		i.setAction("windroid.PIN");
   		i.putExtra("windroid.extra.PIN_ACTION", 1L);
   		i.putExtra("windroid.extra.PIN_MIN_LEN", (long)mSecurityConfig.MinDevicePasswordLength);
   		// Passes along the reason the last attempt to set a PIN was rejected, if any.
   		if (mPinFailure != null)
   			i.putExtra("windroid.extra.PIN_FAILURE", mPinFailure);
   		startActivityForResult(i,SET_PIN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		boolean bSuccess = false;
		
		mPinFailure = null;

		// For any request code, a result other than RESULT_OK or RESULT_FIRST_USER, or missing
		// data, closes the screen, so backing out of the PIN prompt leaves it.
		if ((resultCode != RESULT_OK && resultCode != RESULT_FIRST_USER) || data == null)
			finish();
		else if (requestCode == SET_PIN || requestCode == VALIDATE_PIN) {
			
			// A RESULT_FIRST_USER answer to a validation request is handled like setting a PIN:
			// the returned PIN replaces the stored one without a comparison.
			if (requestCode == SET_PIN || resultCode == RESULT_FIRST_USER) {
				bSuccess = true;
				String pin = data.getStringExtra("windroid.extra.SELECTED_PIN");
				if (requestCode == SET_PIN) {
					StringBuilder pinErr = new StringBuilder();
					// A rejected new PIN clears the stored PIN, session flag and prompt time, so
					// the next popPinQuestion asks to set a PIN again and passes mPinFailure.
					if (!isValidPIN(pin,pinErr)) {
						mPinFailure = pinErr.toString();
						bSuccess = false;
						mSecurityConfig.PINIfRequired = null;
						mPINOKForSession = false;
						mSecurityConfig.LastPINPromptTime = null;
						updateSecurityConfig();
						return;
					}
				}

				mSecurityConfig.PINIfRequired = pin;
			    mSecurityConfig.LastPINPromptTime= new Date();
		        updateSecurityConfig();
			}

			if (requestCode == VALIDATE_PIN && resultCode == RESULT_OK && data != null) {
				String pin = data.getStringExtra("windroid.extra.SELECTED_PIN");
				// A wrong PIN raises the counter; with a positive maximum, e.g. 3, the third wrong
				// entry in a row closes the screen, otherwise the prompt is shown again. A maximum
				// of 0 allows unlimited tries.
				if (!mSecurityConfig.PINIfRequired.equals(pin)) {
					numFailedPINS++;
					if (mSecurityConfig.MaxDevicePasswordFailedAttempts > 0 && numFailedPINS >= mSecurityConfig.MaxDevicePasswordFailedAttempts) {
						finish();
						return;
					}
					mPINOKForSession = false;
					popPinQuestion();
					return;
				}
				else {
					bSuccess = true;
					numFailedPINS = 0;
					mSecurityConfig.LastPINPromptTime= new Date();
					updateSecurityConfig();
				}
			}

			// Reached after a PIN is set or validated; this flag alone decides later prompts when
			// no inactivity limit is set.
			mPINOKForSession = bSuccess;
		}		
	}
	
    private boolean isValidPIN(String pin,StringBuilder pinErr) {
            boolean bSuccess = false;
            if (mSecurityConfig == null) {
                    pinErr.append("System Error: No security config loaded");
                    bSuccess = false;
            }
            else if (mSecurityConfig.MinDevicePasswordLength > 0 && pin.length() < mSecurityConfig.MinDevicePasswordLength) {
                    pinErr.append("PIN must be at least " + mSecurityConfig.MinDevicePasswordLength + " digits long");
                    bSuccess = false;
            }
            else if (!mSecurityConfig.AllowSimpleDevicePassword || mSecurityConfig.AlphaNumericDevicePasswordRequired) {
                    int numComplex = numNonSimpleDigits(pin);
                    if (numComplex == 0) {
                            pinErr.append("PIN must have both numbers and letters");
                            return false;
                    }
                    
                    if (mSecurityConfig.MinDevicePasswordComplexCharacters > 0 && numComplex < mSecurityConfig.MinDevicePasswordComplexCharacters) {
                            pinErr.append("PIN must be at least " + mSecurityConfig.MinDevicePasswordComplexCharacters + " non-digits");
                            return false;
                    }                                       
                    bSuccess = true;
            }
            else
            	bSuccess = true;
            return bSuccess;
    }

    /**
     * Counts characters that are not digits; a null or empty PIN gives 0.
     */
    private static int numNonSimpleDigits(String pin) {
            if (pin == null || pin.length() == 0)
                    return 0;
            
            int numNonSimple = 0;
            for (int i = 0; i < pin.length(); i++) {
                    if (!Character.isDigit(pin.charAt(i)))
                            numNonSimple++;
            }
            return numNonSimple;
    }
	
	@Override
	public void onPause() {
		// Cleared and unregistered on pause, so getHandler and getRefresher return null while the
		// screen is paused.
		updateHandler = null;
		updateRunnable = null;
		RefreshManager.registerRefresher(null);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		updateHandler = new Handler();
		// The Thread is only used as a Runnable; the Handler is created in onResume on the main
		// thread, so runnables posted to it run doRefreshView there.
		updateRunnable = new Thread() { public void run() { doRefreshView(); } };
		RefreshManager.registerRefresher(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// RefreshableView
	@Override
	public Handler getHandler() {
		return updateHandler;
	}
	
	@Override
	public Runnable getRefresher() {
		return updateRunnable;
	}
	
	@Override
	public VIEW_TYPE getViewType() {
		return null;
	}

	// Default impl
	@Override
	public void doRefreshView() {	    
	}

}
