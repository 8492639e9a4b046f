/*
 * Static UI shortcuts: status text goes through the static StatusBarUpdater.setStatus, and dialogs
 * and toasts are built and shown at once on the Context given.
 */
package com.fennolix.nitroid.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.fennolix.nitroid.StatusBarUpdater;

import java.util.Date;

public class UIHelpers
{
	 static public void UpdateUI(StatusBarUpdater UIUpdater, String s1, String s2)
	 {
	    StatusBarUpdater.setStatus(s1, s2);
	 
	 }
	 
	 static public void showMessage(String title,String Message, Context ctx)
	 {
		 AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
			bldr.setTitle(title);
			bldr.setMessage(Message);
			bldr.setPositiveButton("OK", null);
			bldr.show();
	 }
	 
	 /**
	  * The second status line is "at " plus the current time in the default locale's format.
	  */
	 static public void showCompletionTime(String msg) {
		Date dt = new Date();
		StatusBarUpdater.setStatus(msg, "at " + dt.toLocaleString());
	 }
	 
	 static public void showToast(Context ctx, String msg)
	 {
		 Toast tst = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		 tst.show();
	 }

}
