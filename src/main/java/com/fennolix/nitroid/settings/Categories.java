/*
 * Lists the stored categories and lets the user recolor one. A row tap stores the chosen category
 * in mCurrentCat and shows the color dialog. onPrepareDialog loads that category's color into the
 * dialog and attaches cancel and dismiss listeners. A dismiss that was not a cancel writes the
 * picked color back, saves the category to the database and reloads the list. The dialog listeners
 * read mCurrentCat, so the dialog must only be shown after a tap has set it.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryList;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class Categories extends BaseActivity {

	private static final int COLOR_DIALOG_ID = 0;
	
	PeakSettings mCurrentPeak = null;
	ArrayList<CategoryInfo> mCategories = null;
	CategoryInfo mCurrentCat = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	
	    try
	    {
	    	// Must run before the content view is set; any exception is swallowed so the layout
	    	// still loads with a title bar.
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);    	
	    	
	    }
	    catch (Exception e)
	    {
	    	
	    }
	    
	    StoopidHelpers.setContentViewWithCatch(this, R.layout.categoryconfig);
	    
	    refreshCategories();
	    setupHandlers();
	    
    }
    
    /**
     * Rebuilds the adapter from scratch, so it is called after every color save or cancel to show
     * current data.
     */
    private void refreshCategories(){
    	
    	ListView lst = (ListView)findViewById(R.id.lstCategories);    	    	
    	// Runs before each load so the list reflects whatever this cleanup leaves in place.
    	CategoryManager.cleanupCategories(this);
    	mCategories = CategoryManager.loadCategories();
    	CategoryList catlist = new CategoryList(this, R.layout.category_info_row, R.id.txtCatName, mCategories);
		lst.setAdapter(catlist);	
    	
    }
    
    private void setupHandlers() {
    	
		Button btnCancel = (Button)findViewById(R.id.btnClose);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView lst = (ListView)findViewById(R.id.lstCategories);  
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position is checked against the loaded list so a tap outside its range opens no
				// dialog.
				if (mCategories != null && mCategories.size() > arg2)
				{
					mCurrentCat = mCategories.get(arg2);
					
					showDialog(COLOR_DIALOG_ID);
				}
			}			
		});
		
		
	}
    
	/**
	 * Called once per id; the same dialog instance is reused on later showings, which is why all
	 * per-show setup lives in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		
		switch (id)
		{
		case COLOR_DIALOG_ID:
			DlgLightColor colorDlg = new DlgLightColor(this);
			dlg = colorDlg;
			break;			
		}
		
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		switch (id)
		{
		case COLOR_DIALOG_ID:
			dlg.setTitle(R.string.category_color);
			DlgLightColor colorDlg = (DlgLightColor)dlg;
			colorDlg.setColor(mCurrentCat.CatColor);
			// Reset on every showing because the reused dialog keeps the flag from its previous
			// use.
			colorDlg.Cancelled = false;
			
			// Cancelling a dialog also dismisses it, so this flag tells the dismiss listener to
			// skip saving.
			colorDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dlg) {					
					((DlgLightColor)dlg).Cancelled = true;
					refreshCategories();
				}
			});
			final Context categories = this;
			colorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dlg) {
					if (!((DlgLightColor)dlg).Cancelled)
					{
						mCurrentCat.CatColor = ((DlgLightColor)dlg).mColor;
						String error = "";
						SQLiteDatabase db = BaseServiceProvider.getDatabase(categories, false);
						mCurrentCat.save(db, error);
						refreshCategories();
					}					
				}
			});
			break;		
		}
	}	
    
	@Override
	public void onStart() {
		super.onStart();													
	}
	
	
}
