/*
 * Lets the user browse the device's folders and hand a chosen folder or file path back to the
 * caller as the activity result. onStart reads the start path and mode from the launching intent
 * and wires the toolbar buttons. onResume then calls refreshFiles, which rebuilds the list for
 * mCurrentPath; every navigation step changes mCurrentPath and calls refreshFiles again. The
 * current path is static, so it outlives this activity and is what getCurrentPath returns. A
 * create-folder dialog feeds createFolder, which moves into the new folder once it exists on disk.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fennolix.choosers.ChoiceItemBase;
import com.fennolix.choosers.file.FileChoiceItem;
import com.fennolix.choosers.file.FileChoiceOptions;
import com.fennolix.choosers.file.FileChoicePath;
import com.fennolix.choosers.file.FileChoiceServer;
import com.fennolix.nitroid.helpers.FileList;

import java.io.File;
import java.util.ArrayList;

public class FilePicker extends BaseActivity{
	private static final int DLG_GET_FOLDERNAME = 1;
		
	private FileList mFileList;
	/**
	 * Static, so a later launch without a valid start path resumes at the folder the previous
	 * picker was showing.
	 */
	static String mCurrentPath = "/";
	boolean mFolderMode = false;
	boolean mShowFiles = false;
	/**
	 * Target of the Home button; it is set together with mCurrentPath only when the start path
	 * names an existing directory, and stays "/" otherwise.
	 */
	String mRootPath="/"; 
	
	public static String getCurrentPath()	{
		return mCurrentPath;
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser);
       	// Long-presses on list rows then reach onCreateContextMenu.
       	registerForContextMenu(findViewById(R.id.lstFolders));
    }
    
    public void onStart()	{
    	super.onStart();
    	
    	Intent intent = getIntent();
    	if (intent != null)	{
    		// Folder mode is the default when the extra is absent: the Select button is shown and
    		// file rows cannot end the picker.
    		mFolderMode = intent.getBooleanExtra("windroid.extra.PICK_FOLDER", true);
    		String sp = intent.getStringExtra("windroid.extra.START_PATH");
    		// With no START_PATH extra, sp is null and new File throws; the catch swallows it,
    		// leaving both paths as they were.
    		try	{
    			File fl = new File(sp);
    			if (fl.exists() && fl.isDirectory())	{
       				mCurrentPath = sp;
    				mRootPath = sp;
    			}
    		}
    		catch (Exception e)	{
    			
    		}

    		//Select
    		ImageButton btn = (ImageButton) findViewById(R.id.btnFolderSelect);
    		btn.setVisibility(mFolderMode?View.VISIBLE:View.GONE);
    		if (mFolderMode) btn.setOnClickListener(new View.OnClickListener()	{
    			public void onClick(View v){
    				Intent intent = getIntent();
    				// Hands back the folder currently shown, reusing the launching intent as the
    				// result.
    				intent.putExtra("windroid.extra.SELECTED_PATH", mCurrentPath);
    				setResult(RESULT_OK, intent);
    				finish();
    			}});
    		
    		//Cancel
    		ImageButton btnCancel = (ImageButton) findViewById(R.id.btnFolderCancel);
    		btnCancel.setOnClickListener(new View.OnClickListener()	{
    			public void onClick(View v){
    				setResult(RESULT_CANCELED);
    				finish();
    			}});
    		
    		//Add
    		ImageButton btnAdd = (ImageButton) findViewById(R.id.btnFolderAdd);
    		btnAdd.setOnClickListener(new View.OnClickListener()	{
    			public void onClick(View v){
    				addFolderAndNavigateToIt();
    			}});

    		//Home
    		ImageButton btnHome = (ImageButton) findViewById(R.id.btnFolderHome);
    		btnHome.setOnClickListener(new View.OnClickListener()	{
    			public void onClick(View v){
    				mCurrentPath = mRootPath;
    				refreshFiles();
    			}});
    		//Parent
    		ImageButton btnUp = (ImageButton) findViewById(R.id.btnFolderUp);
    		btnUp.setOnClickListener(new View.OnClickListener()	{
    			public void onClick(View v){
    				try	{
    					File fl = new File(mCurrentPath);
    					String spar = fl.getParent();
    					// getParent is null at the filesystem root, so Up does nothing there.
    					if (spar!=null)	{
    						mCurrentPath=spar;
    						refreshFiles();
    					}
    				}
    				catch (Exception e){}
    			}});

    	}
    }

	protected void addFolderAndNavigateToIt() {
		showDialog(DLG_GET_FOLDERNAME);
	}

    @Override
    public Dialog onCreateDialog(int dlgid)	{
    	// The framework builds this once per id and reuses it; onPrepareDialog resets its state
    	// before each showing.
    	Dialog dlg = null;
    	switch (dlgid){
    	case DLG_GET_FOLDERNAME:{
    		DlgGetString rem = new DlgGetString(this, "Create Folder", "Folder Name");
    		dlg = rem;
    		break;
    	}
    	}
    	return dlg;
    }
    
    @Override
    public void onPrepareDialog(int dlgid, Dialog dlg){
       	switch (dlgid){
    	case DLG_GET_FOLDERNAME:{
    		DlgGetString rem = (DlgGetString) dlg;
    		// Reset on each showing, because the same dialog object is reused and a previous
    		// cancel would otherwise block the next create.
    		rem.Cancelled=false;
    		rem.setOnCancelListener(new DialogInterface.OnCancelListener()	{
				@Override
				public void onCancel(DialogInterface dlg) {
					((DlgGetString)dlg).Cancelled= true;
				}});
    		// A cancel runs its listener before the dismiss, so the flag is already set here; a
    		// cancel skips createFolder, and any other dismissal creates the folder named by
    		// mEnteredText.
    		rem.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dlg) {
					if (!((DlgGetString)dlg).Cancelled)
						createFolder(((DlgGetString)dlg).mEnteredText);
				}});
    		break;
    	}
    	}
    }
    
	protected void createFolder(String enteredText) {
		// Example: current path /sdcard and name photos give /sdcard/photos.
		String sFinal = mCurrentPath + File.separator + enteredText;
		try	{
			File fl = new File(sFinal);
			// mkdirs also creates missing parents; its result is ignored and the existence check
			// decides whether to move into the folder, so a failed create leaves the view where it
			// was.
			fl.mkdirs();
			if (fl.exists() && fl.isDirectory())	{
				mCurrentPath = sFinal;
				refreshFiles();
			}
		}
		catch (Exception e){}		
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Reloads on every return to the foreground, after onStart has set the path.
    	refreshFiles();
    }
    
    private void refreshFiles() {
    	this.setTitle(mCurrentPath);
        FileChoiceServer fcs = new FileChoiceServer();
        FileChoiceOptions fco = new FileChoiceOptions();
        fco.bFolderMode = mFolderMode;
        
        FileChoicePath fcp = new FileChoicePath();
        fcp.mPath = mCurrentPath;
        fcp.mTotalSize= -1L;
        
        ArrayList<ChoiceItemBase> cib = fcs.getChoiceList(fcp, fco);
        if (cib == null) cib = new ArrayList<ChoiceItemBase>(); // folder gone (e.g. the last one used): empty, Up and Home lead on
        // A new adapter and click listener are built on each refresh, replacing the previous ones.
        mFileList = new FileList(this, R.layout.attachment_selector_row, R.id.AttachmentName, cib);

		ListView lstsendto = (ListView) findViewById(R.id.lstFolders);
		lstsendto.setAdapter(mFileList);
		lstsendto.setClickable(true);
		
		lstsendto.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				FileChoiceItem ai = (FileChoiceItem) mFileList.getItem(pos);
				if (ai != null && ai.isFolder) { 
					mCurrentPath = ai.mPath;
					refreshFiles();
				}
				if (ai != null && !ai.isFolder) { 
					// A file row returns its path only in file mode; in folder mode tapping a file
					// does nothing.
					if (!mFolderMode) {
						Intent intent = getIntent();
						intent.putExtra("windroid.extra.SELECTED_PATH", ai.mPath);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}});
   }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)	{
		try {
			// The cast expects a long-pressed list row; any failure is swallowed and no menu is
			// filled.
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			onContextMenuRequested(menu, acmi.position, acmi.id);
			
	   	} catch (Exception e){}
    }

    /**
     * Empty hook for subclasses to fill the context menu for the row at pos.
     */
    protected void onContextMenuRequested (Menu mnu, int pos, long itemid)	{
    	
    }
    
    public boolean onContextItemSelected(MenuItem item) {
		try {
			item.getItemId();
	   	} catch (Exception e){}
	
		// Reports every context item as handled.
		return true;
	}

}
