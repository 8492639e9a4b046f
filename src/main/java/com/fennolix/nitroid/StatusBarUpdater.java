package com.fennolix.nitroid;

import android.os.Handler;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;

/**
 * <p>StatusBarUpdater</p>
 * This class is used to update the two status lines shown to the user
 */
public class StatusBarUpdater
{
	/**
	 * This field is used to store the two TextViews that are used
	 * to display the status messages to the user
	 */
	protected static TextView tvLine1 = null;
	protected static TextView tvLine2 = null;
	
	/**
	 * These strings store the latest status messages that need to be
	 * updated on the screen
	 */
	protected static String sLine1 = null;
	protected static String sLine2 = null;
	
	/**
	 * This field stores true if the UI updater has been activated, false
	 * if not
	 */
	protected static boolean mIsActive = false;
	
	/**
	 * This field is used to marshall status updates to the thread that
	 * created the updater
	 */
	protected static Handler mCallBackHandler = null;
	
	/**
	 * This field gets posted to update the status lines on the UI
	 */
	protected static Runnable UIUpdaterThread = null;
	
	/**
	 * This field gets fired from the refresher when completed
	 */
	protected static Runnable mCompletionAction = null;
	
	/**
	 * This field gets fired from the refresher when a refresh is done
	 */
	protected static Runnable mRefreshAction = null;
	
	/**
	 * <p>StatusBarUpdater</p>
	 * Constructor
	 * @param Line1 - TextView for Line 1 of the Status Bar
	 * @param Line2 - TextView for Line 2 of the Status Bar
	 * @param CompletionAction - action posted when the refresher completes
	 * @param RefreshAction - action posted when a refresh is done
	 */
	public StatusBarUpdater(TextView Line1, TextView Line2, 
								Runnable CompletionAction, Runnable RefreshAction)
	{
		// All state is static, so a new instance replaces the views, handler and actions of any
		// earlier one.
		tvLine1 = Line1;
		tvLine2 = Line2;
		// The Handler binds to the looper of the constructing thread, so the constructor must run
		// on a thread with a looper; every post then runs there.
		mCallBackHandler = new Handler();
		UIUpdaterThread = new Runnable() {
			public void run() {
				updateUI();
			}
		};
		mCompletionAction = CompletionAction;
		mRefreshAction = RefreshAction;
		mIsActive = true;
		StartupReceiver.setUIUpdater(this);
		// Shows any lines stored by an earlier instance, because sLine1 and sLine2 survive between
		// instances.
		updateUI();
	}
	
	/**
	 * <p>Deactivate</p>
	 * This method is called to deactivate the updater
	 */
	public void Deactivate()
	{
		// Unregisters from StartupReceiver before clearing the flag; once inactive, incoming lines
		// are dropped, not stored for later.
		StartupReceiver.setUIUpdater(null);
		mIsActive = false;
	}
	
	/**
	 * <p>setStatusValues</p>
	 * Stores the given status lines and posts a UI update to the
	 * handler's thread
	 * @param s1 - first line
	 * @param s2 - second line
	 */
	public void setStatusValues(String s1, String s2)
	{
		if (mIsActive)
		{
			// A null argument keeps that line's previous text, so one line can be changed alone.
			if (s1 != null) sLine1 = s1;
			if (s2 != null) sLine2 = s2;
			mCallBackHandler.post(UIUpdaterThread);
		}
	}

	/**
	 * <p>setStatus</p>
	 * Stores the given status lines and posts a UI update to the
	 * handler's thread
	 * @param s1 - first line
	 * @param s2 - second line
	 */
	public static void setStatus(String s1, String s2)
	{
		// Same as setStatusValues, but callable without an instance; it does nothing until a
		// constructor has run and set mIsActive.
		if (mIsActive)
		{
			if (s1 != null) sLine1 = s1;
			if (s2 != null) sLine2 = s2;
			mCallBackHandler.post(UIUpdaterThread);
		}
	}
	
	/**
	 * <p>onCompleted</p>
	 * Posts the completion action to the handler's thread
	 */
	public void onCompleted()
	{
		if (mIsActive && mCompletionAction != null)
		{
			mCallBackHandler.post(mCompletionAction);
		}
	}
	
	/**
	 * <p>onRefresh</p>
	 * Posts the refresh action to the handler's thread
	 */
	public void onRefresh()
	{
		if (mIsActive && mRefreshAction != null)
		{
			mCallBackHandler.post(mRefreshAction);
		}
	}
	
	/**
	 * <p>updateUI</p>
	 * This method is called in the context of the activity
	 * and displays the UI update
	 */
	protected void updateUI()
	{
		if (tvLine1 != null && sLine1 != null)
		{
			tvLine1.setText(sLine1);
		}
		if (tvLine2 != null && sLine2 != null)
		{
			tvLine2.setText(sLine2);
		}
	}
}
