/*
 * Lets the user create, rename, delete, switch and relocate stored profiles from a list screen.
 * Each time the activity resumes, the list is rebuilt from DBProfile, and the current profile's
 * name is shown above it. Context-menu and dialog callbacks share the selProf field, which holds
 * the row the user long-pressed until the chosen action or dialog finishes. The static
 * switchProfile and pickProfile methods take any Context, so other screens can use them.
 * switchProfile tears down services and caches before it changes the current profile ID, then
 * refreshes the calling screen, the widgets and the categories.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.ProfileList;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.widgets.CalendarWidgetProvider;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.nitroid.widgets.TaskWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class ProfileManager extends BaseActivity {
	/**
	 * Adapter behind lstProfiles. It is replaced on every refreshProfiles call and read by
	 * position when a context menu opens.
	 */
	private ProfileList mProfileList;
	
	/**
	 * Both dialog IDs are handled by onCreateDialog and onPrepareDialog, and each builds a
	 * DlgGetString.
	 */
	private static final int DLG_GET_PROFILENAME = 1;
	private static final int DLG_RENAME_PROFILE = 2;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this,R.layout.profile_manager);
        
        // Registration is repeated in refreshProfiles, so the list has a context menu even before
        // the first refresh.
        registerForContextMenu((ListView) findViewById(R.id.lstProfiles));
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The anonymous listener below needs the activity as a Context, and inside it "this" would
    	// mean the listener.
    	final ProfileManager manager = this;
    	
		Intent intent = this.getIntent();
    	if (intent != null) {
	    	Button btn = (Button) findViewById(R.id.btnProfileAdd);
	    	btn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					addProfile();
				}
	    	});
	    	btn = (Button) findViewById(R.id.btnProfileChange);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The picker opens only if there is at least one profile other than the
					// current one.
					pickProfile(manager);
				}
			});
    	}     		
    }
	
	protected void addProfile() {
		showDialog(DLG_GET_PROFILENAME);
	}
	
	@Override
	public Dialog onCreateDialog(int dlgid) {
		Dialog dlg = null;
		
		// The two cases differ only in title. Any other ID returns null.
		switch (dlgid) {
			case DLG_GET_PROFILENAME: {
				DlgGetString createDlg = new DlgGetString(this, getString(R.string.create_profile), getString(R.string.profile_name));
				dlg = createDlg;
				break;
			}
			case DLG_RENAME_PROFILE: {
				DlgGetString renameDlg = new DlgGetString(this, getString(R.string.rename_profile), getString(R.string.profile_name));
				dlg = renameDlg;
				break;
			}
		}
		
		return dlg;
	}
	
	@Override
	public void onPrepareDialog(int dlgid, final Dialog dlg) {
		// The cast assumes that only dialogs from onCreateDialog arrive here, since both IDs
		// produce a DlgGetString.
		DlgGetString dlgString = (DlgGetString) dlg;
		
		// Managed dialogs are reused, so the text and the Cancelled flag are reset on every show
		// to stop a previous entry or cancel from leaking in.
		dlgString.mEnteredText = "";		
		switch (dlgid) {
			case DLG_GET_PROFILENAME: {
				dlgString.Cancelled = false;
				// A cancel is followed by a dismiss, so this flag is what keeps the dismiss
				// handler from acting on a cancelled entry.
				dlgString.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGetString) dlg).Cancelled = true;
					}
				});
				dlgString.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
					@Override
					public void onDismiss(DialogInterface dlg) {
						if ( !((DlgGetString) dlg).Cancelled )
							createProfile(((DlgGetString) dlg).mEnteredText);
					}
				});
				break;
			}
			case DLG_RENAME_PROFILE: {
				dlgString.Cancelled = false;
				dlgString.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGetString) dlg).Cancelled = true;
					}
				});
				final ProfileManager manager = this;
				dlgString.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if ( !((DlgGetString) dlg).Cancelled ) {
							StringBuilder sbErr = new StringBuilder();
							// selProf must already be set by renameProfile, which runs from the
							// context menu, before this dialog is shown.
							if (!DBProfile.updateProfile(selProf.mProfileID, ((DlgGetString) dlg).mEnteredText, sbErr) ) {
								UIHelpers.showMessage(getString(R.string.error), sbErr.toString(), manager);
							}
							else {
								refreshProfiles();
							}
						}
					}
				});
				break;
			}
		}
	}
	
	protected void createProfile(String enteredText) {
		StringBuilder sbErr = new StringBuilder();
		// A null return means the add failed, and sbErr then holds the message to show.
		if ( DBProfile.addProfile(enteredText, sbErr) == null ) {
			UIHelpers.showMessage(getString(R.string.error), sbErr.toString(), this);
		}
		else {
			refreshProfiles();
		}
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        refreshProfiles();
      }

    public void refreshProfiles() {
    	// The list is rebuilt from scratch on each call instead of being updated in place.
    	ArrayList<DBProfile> profs = DBProfile.listProfiles(false, true);
    	mProfileList = new ProfileList(this, R.layout.profile_selector_row, R.id.ProfileName, profs);
		ListView lstsendto = (ListView)findViewById(R.id.lstProfiles);
		lstsendto.setAdapter(mProfileList);
		
		TextView tv = (TextView) findViewById(R.id.txtProfileName);
		// Any exception while reading the current profile is ignored, and the label keeps its
		// previous text.
		try {
			DBProfile prf = DBProfile.getCurrProfile();
			if ( prf != null )
				tv.setText(prf.mProfileName);
			else
				tv.setText(R.string._none_);
		}catch (Exception ex) { }
		
		registerForContextMenu(lstsendto);
    }
    
    public void deleteProfile(DBProfile prof) {
    	// A null profile does nothing.
    	if ( prof != null ) {
    		StringBuilder sbErr = new StringBuilder();
    		if ( DBProfile.deleteProfile(prof.mProfileID, sbErr) == false ) {
				UIHelpers.showMessage(getString(R.string.error), sbErr.toString(), this);    			
    		}
    		else {
    			refreshProfiles();
    		}
    	}
    }
    
    protected DBProfile selProf = null;
    public void renameProfile(DBProfile prof) {
    	if ( prof != null ) {
    		// The profile is stored so that the rename dialog's dismiss handler can reach its ID
    		// later.
    		selProf = prof;
    		showDialog(DLG_RENAME_PROFILE);
    	}
    }
    
    public static void switchProfile(DBProfile prof, Context ctx) {
    	if ( prof != null ) {
    		// Push, account settings, databases, trusted certificates and SecurityConfig.mDes are
    		// all cleared before the profile ID changes. This keeps state from the old profile out
    		// of the new one.
    		ActiveSyncListenerSvc.stopPush(ctx);
    		BaseServiceProvider.clearAccountSettings();
    		BaseServiceProvider.cleanupDatabases();
    		BaseServiceProvider.clearDatabaseSettings();
    		MyTrustManagerFactory.resetTrusts();
    		SecurityConfig.mDes = null;
    		
    		DBProfile.setCurrentProfileID(prof.mProfileID);
    		
    		// The match is on the exact class, so a subclass of either activity receives no
    		// callback.
    		if ( ctx.getClass().equals(ProfileManager.class) ) {
    			((ProfileManager)ctx).refreshProfiles();
    		}
    		else if ( ctx.getClass().equals(NitroidMain.class) ) {
    			((NitroidMain)ctx).onProfileChanged();
    		}
    		
    		//refresh widgets
			CalendarWidgetProvider.forceUpdate(ctx);
			// Widgets are refreshed so that they show the newly selected profile's data.
			TaskWidgetProvider.forceUpdate(ctx);
			MailWidgetProvider.forceUpdate(ctx);
			MultiWidgetProvider.forceUpdate(ctx);
			
			CategoryManager.loadCategories();
    	}    		
    }
    
    public static void pickProfile(final Context ctx) {
		AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);		
		bldr.setTitle(R.string.select_profile);

		// The current profile is removed so that the user picks a different one.
		final ArrayList<DBProfile> profiles = DBProfile.listProfiles(false, false);
		for ( int i=0; i < profiles.size(); i++ ) 
			if ( profiles.get(i).mProfileID.equals(DBProfile.getCurrentProfileID()) )
				profiles.remove(i);
		
		// If no other profile is left, no dialog is shown.
		if ( profiles.size() < 1 )
			return;
		
		// Names are added in the same order as profiles, so the clicked index "which" maps
		// directly back to profiles.get(which).
		ArrayList<CharSequence> profilenames = new ArrayList<CharSequence>();
		for ( int i=0; i < profiles.size(); i++ )
			profilenames.add(profiles.get(i).mProfileName);
		
		CharSequence[] items = StoopidHelpers.getCharSequenceArray(profilenames);
		
		// With -1, no item starts checked, and one tap switches profiles and closes the picker.
		bldr.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switchProfile(profiles.get(which), ctx);
				dialog.dismiss();
			}
		});
		
		bldr.setNegativeButton(R.string.cancel, null);
		bldr.show();		
	}
    
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		try {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The long-pressed row is remembered for onContextItemSelected and the rename dialog.
			// A bad cast or lookup is swallowed and no menu is built.
			selProf = mProfileList.getItem(acmi.position);

			if ( selProf != null ) {
				onContextMenuRequested(menu, acmi.position, acmi.id);
			}
		}
		catch (Exception ex) {}
	}
	
	protected void onContextMenuRequested(Menu mnu, int pos, long itemid) {
		// Menu item IDs reuse the string resource IDs, which onContextItemSelected switches on.
		mnu.add(0, R.string.cmenu_profile_switchto, 1, R.string.cmenu_profile_switchto);
		
		// The profile with ID "1" can never be renamed or deleted, and the current profile can't
		// be deleted.
		if ( !selProf.mProfileID.equals("1") ) {
			mnu.add(0, R.string.cmenu_profile_rename, 2, R.string.cmenu_profile_rename);
			if ( !selProf.mProfileID.equals(DBProfile.getCurrentProfileID()) )
				mnu.add(0, R.string.cmenu_profile_delete, 3, R.string.cmenu_profile_delete);
		}
		
		// Exactly one move option is offered: to the SD card if the profile is on the device, and
		// back to the device otherwise.
		if ( ! selProf.mbIsOnSD )
			mnu.add(0, R.string.cmenu_profile_move_sd, 4, R.string.cmenu_profile_move_sd);
		else
			mnu.add(0, R.string.cmenu_profile_move_device, 4, R.string.cmenu_profile_move_device);
	}
	
    public boolean onContextItemSelected(MenuItem item) {
    	try {
	        switch (item.getItemId()) {
		    	case R.string.cmenu_profile_switchto: {
		    		// When this activity's class is exactly ProfileManager, switchProfile has
		    		// already refreshed it, so the list is rebuilt a second time here.
		    		switchProfile(selProf, this);
		    		refreshProfiles();
					break;
		    	}
		    	case R.string.cmenu_profile_rename: {
		    		renameProfile(selProf);
					break;
		    	}
		    	case R.string.cmenu_profile_delete: {
		    		deleteProfile(selProf);
		    		break;
		    	}
		    	case R.string.cmenu_profile_move_device: {
		    		confirmAndCopyDB(selProf, false);
		    		break;
		    	}
		    	case R.string.cmenu_profile_move_sd: {
		    		confirmAndCopyDB(selProf, true);
		    		break;
		    	}
	        }
	        // The method returns true on every path, including exceptions, so the menu event is
	        // always consumed.
	        return true;
    	}
    	catch (Exception ex) {}
    	return true;
   }

	private void confirmAndCopyDB(final DBProfile prof, final boolean bSD) {
		String strTitle = getString(R.string.move_database_to_sd_card_);
		String strMessage = getString(R.string.touchdown_database_is_currently_on_the_device_moving_it_to_sd_card_will_increase_risk_of_data_loss_do_you_wish_to_move_your_database_to_your_sd_card_);
		// When bSD is true, the move-to-SD-card text is kept. When it is false, the move-to-device
		// text replaces it.
		if ( !bSD ) {
			strTitle = getString(R.string.move_database_to_device_);
			strMessage = getString(R.string.touchdown_database_is_currently_on_the_sd_card_do_you_wish_to_move_your_database_back_to_your_device_);
		}
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(strTitle);
		bldr.setMessage(strMessage);
		bldr.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveDatabase(prof, bSD);
			}
		});
		// Choosing "no" simply closes the dialog without moving anything.
		bldr.setNegativeButton(R.string.no, null);
		bldr.show();
	}
    
    protected void moveDatabase(final DBProfile prof, final boolean bsd) {
    	try {    		
    		CallLogger.Log("Moving Database...");

    		// moveDB logs its own failures and returns false; that failure is shown here too.
    		if (!DBHelpers.moveDB(bsd, prof, this))
    			UIHelpers.showMessage(getString(R.string.error), "The database could not be moved.", this);
    		// The database is fetched again right after the move and before the list is redrawn.
    		// On failure the error is logged and shown, the database is fetched again and the list is redrawn.
    		BaseServiceProvider.getDatabase(this, false);
    		refreshProfiles();
    	}
    	catch (Exception ex) {
    		CallLogger.Log("Moving Database", ex);
    		UIHelpers.showMessage(getString(R.string.error), ex.toString(), this);
    		// The reload gets its own try block, so that a second failure is logged but does not
    		// stop the list refresh below.
    		try {
    			BaseServiceProvider.getDatabase(this, false);
    		}
    		catch (Exception ex2) {
    			CallLogger.Log("Moving Database", ex2);
    		}
    		refreshProfiles();
    	}
    	
    }
    
}
