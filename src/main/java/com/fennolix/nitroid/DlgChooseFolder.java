/*
 * Shows a dialog that lists folders from the local database and lets the user pick one or, in sync
 * style, switch several on or off. The constructor loads the layout and calls
 * setStyleConfiguration, which sets bMailOnly and bEnabledOnly and wires the buttons for the
 * chosen DISPLAY_STYLE. onStart then sets the recent toggle and calls updateFolders to fill the
 * list. A list click either stores mSelectedFolder and dismisses, or in sync style flips the
 * folder's enabled state and collects the folder in mChangedFolders. Callers read bRecent,
 * mSelectedFolder and mChangedFolders after the dialog closes.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.ToggleButton;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.helpers.FolderList;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class DlgChooseFolder extends Dialog {

	public boolean Cancelled = false;
	public boolean bMailOnly=true;
	public boolean bEnabledOnly= true;
	/**
	 * Upper bound on the entries fetched when the recent toggle is on.
	 */
	protected final int MAX_RECENT=10;
	
	public static enum DISPLAY_STYLE { display_folder, moveto_folder, sync_folder };
	
	/**
	 * Set in the constructor; decides which controls setStyleConfiguration shows and what a list
	 * click does.
	 */
	public DISPLAY_STYLE mStyle = DISPLAY_STYLE.display_folder;
	
	
	//and result values..
	public boolean bRecent = false;
	/**
	 * Set by a list click; stays null when the show-all button closes the dialog.
	 */
	public Folder  mSelectedFolder = null;
	public ArrayList<Folder> mChangedFolders = null;//used for config mode...
	
	
	/**
	 * A null sTitle hides the title bar. bEnabled is stored before setStyleConfiguration runs,
	 * which may overwrite it: display style forces true, sync style forces false, and move-to
	 * style replaces it when the account provider is found.
	 */
	public DlgChooseFolder(Context context, DISPLAY_STYLE style, String sTitle, boolean bEnabled) {
			
		super(context);
		if (sTitle==null)//remove default caption..
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			setTitle(sTitle);
		
		StoopidHelpers.setContentViewWithCatch(this, R.layout.pop_choosefolder);
		
		mStyle = style;
		bEnabledOnly = bEnabled;
		
		setCancelable(true);
		
		setStyleConfiguration();
		
		setButtonHandlers();
	}
		
	private void setStyleConfiguration()
	{
		Button btnOK = 			(Button) this.findViewById(R.id.btnOK);
		Button btnCancel = 		(Button) this.findViewById(R.id.btnCancel);
		Button btnShowAll = 	(Button) this.findViewById(R.id.btnShowAllFolders);
		TableLayout tblControl = (TableLayout)this.findViewById(R.id.tblControls);
		ToggleButton btnRecent = (ToggleButton) findViewById(R.id.tbtnRecent);
		
		RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getContext());
		
		switch(mStyle)
		{
		case display_folder:
			btnShowAll.setVisibility(View.VISIBLE);
			tblControl.setVisibility(View.GONE);
			btnShowAll.setOnClickListener(showAllListener);
			btnRecent.setOnCheckedChangeListener(recentListener);
			bMailOnly=true;
			bEnabledOnly=true;
			break;
		case moveto_folder:
			
			// When this account's provider exists, enabled-only filtering is on only if the
			// account does not allow moving to any folder; otherwise the constructor's value
			// stays.
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
			if (bsp!=null)
				bEnabledOnly=!bsp.mAccountParams.isMoveToAnyFolder();
			
			btnShowAll.setVisibility(View.GONE);
			tblControl.setVisibility(View.GONE);
			btnShowAll.setOnClickListener(null);
			btnRecent.setOnCheckedChangeListener(recentListener);
			bMailOnly=true;
			break;
		case sync_folder:
			btnShowAll.setVisibility(View.GONE);
			btnRecent.setVisibility(View.GONE);
			tblControl.setVisibility(View.VISIBLE);
			btnShowAll.setOnClickListener(null);
			btnRecent.setOnCheckedChangeListener(null);
			btnOK.setOnClickListener(okListener);
			btnCancel.setOnClickListener(cancelListener);
			// OK starts disabled and is enabled by the first toggle in the list.
			btnOK.setEnabled(false);
			
			bMailOnly=false;
			bEnabledOnly=false;
			break;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		//check if we have to show recent..
		ToggleButton btnRecent = (ToggleButton) findViewById(R.id.tbtnRecent);
		// Restores the toggle from bRecent before loading; if this changes the checked state, the
		// recent listener also fires and reloads the list.
		btnRecent.setChecked(bRecent);		
		updateFolders();
	}
		
	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DlgChooseFolder.this.dismiss();
		}
	};
	
	private void setButtonHandlers() {

		return;
	}
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DlgChooseFolder.this.cancel();
		}
	};
	
	View.OnClickListener showAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mSelectedFolder = null;
			DlgChooseFolder.this.dismiss();
		}
	};
		
	
	CompoundButton.OnCheckedChangeListener recentListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			bRecent = isChecked;
			updateFolders();
		}
	};
	
	
	/**
	 * Rebuilds the adapter from the database on each call: the last MAX_RECENT folders when
	 * bRecent is set, otherwise the levelled folder array filtered by bMailOnly and bEnabledOnly.
	 * A null result empties the list. Unread and total counts are refreshed for each folder only
	 * in display style.
	 */
	protected void updateFolders()
	{
		ListView lst = (ListView) findViewById(R.id.lstFolders);
		SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(), false);
		ArrayList<Folder> flds;
		
		if (bRecent)
			flds= Folder.getLastFolders(db, MAX_RECENT);
		else
			flds =  Folder.getFolderArrayWithLevels(db, bMailOnly, bEnabledOnly);
		
		if (flds==null)
		{
			lst.setAdapter(null);
			return;
		}
			
		if (mStyle==DISPLAY_STYLE.display_folder) //update counts..
		{
			for (int i=0;i<flds.size();i++)
			{
				Folder fld = flds.get(i);
				fld.updateCounts(db);
			}
		}
		FolderList fl=new FolderList(getContext(), R.layout.folder_row, R.id.txtFolderName, flds, false,bEnabledOnly, bRecent==false);
		
		lst.setAdapter(fl);
		lst.setOnItemClickListener(listClickListener);
	}

	AdapterView.OnItemClickListener listClickListener = 
		new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter,
										View v, 
										int pos, 
										long id) 
				{
					Object itm = adapter.getItemAtPosition(pos);
					try
					{
						if (itm==null )
							return;
						
						Folder fld = (Folder) itm; 
						
						// In enabled-only mode a tap on a disabled folder is ignored and the
						// dialog stays open.
						if (bEnabledOnly && fld.IsEnabled==false)
							return ;
						
						
						mSelectedFolder = fld; 
						if (mStyle==DISPLAY_STYLE.display_folder || mStyle==DISPLAY_STYLE.moveto_folder)
							dismiss();
						else //sync 
						{
							// The list is created lazily, so it stays null if nothing was toggled.
							if (mChangedFolders==null)
								mChangedFolders = new ArrayList<Folder>();
							//only one entry for a folder..
							if (mChangedFolders.contains(fld)==false)
								mChangedFolders.add(fld);
							
							//toggle state
							fld.IsEnabled = !fld.IsEnabled;
							
							// Types "10" and "6" are forced back to disabled after the toggle, so
							// tapping them can never enable them.
							if (fld.ASFolderType!=null)
								if (fld.ASFolderType.equals("10") ||fld.ASFolderType.equals("6"))  //these folder types are never synced..
									fld.IsEnabled=false;
							
							fld.FolderChangeKey = null;//so that the mods will get reported at the next sync cycle..
								//and we need to do a full sync for this folder..
							fld.ASSyncKey = null;
							//and now update the icon, no need to reconstruct the adapter..
							ImageView iv = (ImageView) v.findViewById(R.id.imgFolderType);
							FolderList.updateFolderIcons(iv, fld);
							
							Button btnOK = (Button)DlgChooseFolder.this.findViewById(R.id.btnOK);
							btnOK.setEnabled(true);//there are changes to confirm now
							
							
						}//move_or_display
					}
					catch (Exception ex)
					{
						//ignore failures on a bad selection..
					}
				}//onItemClick
		};
	
}
