/*
 * Lets the user edit the category, task-mode and folder filters kept in RuntimeSettings for
 * contacts, events or tasks, as chosen by mDataType. Each onStart copies the stored values for
 * that data type into mCategories, mFilterMode and mFolder and loads the matching folders. It then
 * builds the mode spinner, the folder spinner and the category list from these values. UI events
 * edit only these working fields; apply writes them back and saves, while cancel simply drops
 * them, because the next onStart reloads from settings.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.helpers.CategoryList;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class DlgFilters extends Dialog {
	/**
	 * Task filter mode values held in mFilterMode; the mode spinner maps its positions to them
	 * through TaskFilterModes.
	 */
	public final static int TASK_ALL 		   = 0;
	public final static int TASK_COMPLETE 	   = 1;
	public final static int TASK_PENDING	   = 2;
	public final static int TASK_OVERDUE	   = 3;
	public final static int TASK_TODAY		   = 4;
	public final static int TASK_SEVEN_DAYS    = 5;
	public final static int TASK_ACTIVE     	= 6;
	public final static int TASK_NO_DUE		   = 7;
	public final static int TASK_WITH_DUE	   = 8;
	
    /**
     * Values for mDataType, choosing which set of RuntimeSettings fields onStart reads and apply
     * writes.
     */
    public final static int REQ_CONTACT_FILTERS     = 1;
    public final static int REQ_EVENT_FILTERS       = 2;
    public final static int REQ_TASK_FILTERS        = 3;
    
	public boolean Cancelled = false;

	protected int mDataType=REQ_CONTACT_FILTERS;//default
	public int mFilterMode=0;
	/**
	 * Each id is wrapped in its own commas, so chosen ids 3 and 7 read ",3,,7,"; matching searches
	 * for ",id,", so id 3 never matches inside ",13,".
	 */
	public String mCategories = null;//comma-delimited category ids..
	public String mFolder = null;//current folder...
	
	/**
	 * Parallel to mFolderNames by index; index 0 holds null, the all-folders entry, which maps to
	 * a null mFolder.
	 */
	protected ArrayList<Folder> mFolderList = new ArrayList<Folder>();
	protected ArrayList<String> mFolderNames = new ArrayList<String>();
	
	public void setMode(int mode)
	{
		mDataType=mode;
	}

	/**
	 * Spinner labels, read from MainApp.Instance when the dialog object is built; position i
	 * labels TaskFilterModes[i], so both arrays must keep the same order and length.
	 */
	final String modes[] = new String[] {
   		MainApp.Instance.getString(R.string.all),
   		MainApp.Instance.getString(R.string.completed),
   		MainApp.Instance.getString(R.string.pending),
   		MainApp.Instance.getString(R.string.overdue),
   		MainApp.Instance.getString(R.string.due_today),
   		MainApp.Instance.getString(R.string.next_seven_days),
   		MainApp.Instance.getString(R.string.no_duedate),
   		MainApp.Instance.getString(R.string.with_duedate)
    };

	final int TaskFilterModes[] = new int []{ TASK_ALL,
												TASK_COMPLETE,
											  	TASK_PENDING,
											  	TASK_OVERDUE,
											  	TASK_TODAY,
											  	TASK_SEVEN_DAYS,
											  	TASK_NO_DUE,
											  	TASK_WITH_DUE };
	
	
    /**
     * Only stores the mode; settings are read in onStart, so a setMode call before show still
     * decides which data type is edited.
     */
    public DlgFilters(Context context, int mode) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		StoopidHelpers.setContentViewWithCatch(this, R.layout.pop_filters);
		mDataType=mode;
		setCancelable(true);
		setButtonHandlers();
	}
	
	/**
	 * Runs on each show and reloads the working fields from RuntimeSettings, so edits from a
	 * cancelled session do not carry over. loadFolders must come before setupFolderSpinner, which
	 * binds mFolderNames and searches mFolderList.
	 */
	@Override
	protected void onStart()
	{		
		super.onStart();//required..
	
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getContext());
		
		switch(mDataType)
		{
		
		case REQ_CONTACT_FILTERS:
        	mCategories=rts.ContactsFilterCategories;
        	mFilterMode = rts.ContactsFilterMode;
        	mFolder= rts.CurrentContactFolder;
        	loadFolders("contacts");
        	break;
			
		case REQ_EVENT_FILTERS:
        	mCategories=rts.EventFilterCategories;
        	mFilterMode = rts.EventFilterMode;
        	mFolder= rts.CurrentEventFolder;
        	loadFolders("calendar");
        	break;
        	
		case REQ_TASK_FILTERS:
        	mCategories=rts.TaskFilterCategories;
        	mFilterMode = rts.TaskFilterMode;
        	mFolder= rts.CurrentTaskFolder;
        	loadFolders("tasks");
        	break;
		}
		
      	setupModeSpinner(); //make sure we make the right part of this available..
        setupFolderSpinner();
        setupCategoryList();
	}
		
	/**
	 * Rebuilds the folder lists with the all-folders entry first, then adds each enabled folder
	 * whose type string equals fldrType, ignoring case. Errors are swallowed; a failure in the
	 * query itself leaves the previous lists untouched.
	 */
	private void loadFolders(String fldrType)
	{
		SQLiteDatabase database= BaseServiceProvider.getDatabase(getContext(), true);
		
        try
        {
	        ArrayList<Folder> enabled = Folder.getFolderArrayWithLevels(database, false, true);
	        mFolderList.clear();
	        mFolderList.add(null);
	        mFolderNames.clear();
	        mFolderNames.add(getContext().getString(R.string._all_folders_));
	        
	        for (int i=0;i<enabled.size();i++)
	        {
	        	Folder fld=   enabled.get(i);
	        	
	        	if (fld.getASFolderTypeString().equalsIgnoreCase(fldrType))
	        	{
	        		mFolderList.add(fld);
	        		mFolderNames.add(fld.Name);
	        	}
	        }
        }
      
        catch (Exception ex)
        { }
	}
	private void setupCategoryList()
	{
		ListView lst = (ListView) findViewById(R.id.lstCategories);
		lst.setClickable(true);
		lst.setFocusable(true);
		lst.setEnabled(true);
		ArrayList<CategoryInfo> mCatItems = new ArrayList<CategoryInfo>();
		CategoryList mCatList ;
		
		ArrayList<CategoryInfo> CatItems = CategoryManager.loadCategories();

		// This loop only marks categories as chosen and never sets bChosen to false; with
		// mCategories null it does not run at all.
		for (int i = 0;mCategories!=null && i < CatItems.size();i++) {
			
			CategoryInfo ci=CatItems.get(i);
			//check if it fits..
			if (mCategories.contains(","+ci._id+","))
				ci.bChosen=true;
		}
			
		mCatList 			= new CategoryList(getContext(),
													 R.id.lstCategories,
	                                                 R.id.txtCatName, 
	                                                 CatItems,true);
		lst.setAdapter(mCatList);
		AdapterView.OnItemClickListener clicklistener=new AdapterView.OnItemClickListener() 
		{
			 @Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long itemid) {

					CategoryInfo itm = (CategoryInfo)parent.getItemAtPosition(pos);
					if (itm !=null)
					{//check/uncheck..	
						itm.bChosen=!itm.bChosen;
						
						if (itm.bChosen==false)
						{
							if (StoopidHelpers.isNullOrEmpty(mCategories)==false)
								mCategories=mCategories.replace(","+itm._id+",", "");
							
						}
						else
						{
							// Removing any existing copy before appending keeps each id in the
							// string once. Example: ",3," plus id 7 gives ",3,,7,", and
							// deselecting 3 afterwards leaves ",7,".
							if (StoopidHelpers.isNullOrEmpty(mCategories)==false)
								mCategories=mCategories.replace(","+itm._id+",", "");
							else
								mCategories="";
							mCategories +=","+itm._id+",";
							
						}
						try
						{
							//check to update selection...
							ImageView chkSel = (ImageView) view.findViewById(R.id.imgcatChecked);
							// Only the tapped row's icon is updated; the adapter is not rebuilt.
							chkSel.setImageResource(itm.bChosen ?	R.drawable.btn_ok : R.drawable.btn_ok_blur);
						}
						catch (Exception e)
						{}
					}
			}
		};
		
		lst.setOnItemClickListener(clicklistener);
		return;
	}
	
    /**
     * Shown only for task filters. The stored mode is looked up in TaskFilterModes to pick the
     * spinner position, falling back to 0 (TASK_ALL) if it is not found; for example, TASK_NO_DUE
     * (7) sits at position 6.
     */
    private void setupModeSpinner()
    {


    	Spinner spn = (Spinner) findViewById(R.id.spn_TaskFilter);
    	if (this.mDataType==REQ_TASK_FILTERS)
    	{
       	   findViewById(R.id.lbl_TaskFilter).setVisibility(View.VISIBLE);
    	   spn.setVisibility(View.VISIBLE);

    	    
    	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
    	    		getContext(), android.R.layout.simple_spinner_item, modes);
    	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    spn.setAdapter(spinnerArrayAdapter); 
    	    
    	    int offs=0;
    	    
    	    for (int i=0;i<TaskFilterModes.length;i++)
    	    {
    	    	if (TaskFilterModes[i]==mFilterMode)
    	    	{
    	    		offs=i;
    	    		break;
    	    	}
    	    }

    	    spn.setSelection(offs);
    	   
    	    
    	    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) 
				{
					mFilterMode = TaskFilterModes[pos];
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{
					// Clearing the selection resets the mode to TASK_ALL.
					mFilterMode=0;
				}});    	    
    	}
    	else
    	{
       	   findViewById(R.id.lbl_TaskFilter).setVisibility(View.GONE);
    	   spn.setVisibility(View.GONE);
    	}
    	
       	return;
    }
    
    /**
     * Selects the entry that matches mFolder: the null all-folders entry when mFolder is null or
     * empty, otherwise the folder with an equal FolderID, with position 0 as the default.
     * Exceptions from a folder's FolderID check are ignored and the search goes on.
     */
    private void setupFolderSpinner()
    {

    	Spinner spn = (Spinner) findViewById(R.id.spn_Folders);
   

    	    
    	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
	    		getContext(), android.R.layout.simple_spinner_item, mFolderNames);
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spn.setAdapter(spinnerArrayAdapter); 
	    
    	int offs=0;
	    
	    for (int i=0;i<mFolderList.size();i++)
	    {
	    	if (mFolderList.get(i)==null && StoopidHelpers.isNullOrEmpty(mFolder))
	    	{
	    		offs=i;
	    		break;
	    	}
	    	try
	    	{
		    	if (mFolderList.get(i)!=null && mFolderList.get(i).FolderID.equals(mFolder))
		    	{
		    		offs=i;
		    		break;
		    	}
	    	}
	    	catch (Exception e)
	    	{}
	    }

	   spn.setSelection(offs);
	   
	    
	   spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) 
				{
					try
					{
						// Spinner positions index mFolderList directly, which lines up because
						// loadFolders fills both lists together.
						Folder fld = mFolderList.get(pos);
						if (fld==null)
							mFolder=null;
						else
							mFolder= fld.FolderID;
							
					}
					catch (Exception e)
					{}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{
					mFolder=null;
				}});
    	
   	
       	return;
    }
    
	private void setButtonHandlers() {
        Button btn  = (Button) findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

		   		DlgFilters.this.cancel();
			}
		});
    
        btn  = (Button) findViewById(R.id.btnClear);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				DlgFilters.this.clear();
			}
		});

        btn  = (Button) findViewById(R.id.btnApply);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				DlgFilters.this.apply();
			}
		});
		
	}
	
	/**
	 * Copies the working fields into the RuntimeSettings fields for mDataType and then saves them;
	 * a failing save is ignored, and the dialog closes either way.
	 */
	protected void apply() {
		
    	RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getContext());
    	
       	switch(mDataType)
       	{
       	
       	case REQ_CONTACT_FILTERS:
       		rts.ContactsFilterCategories = mCategories;
       		rts.ContactsFilterMode=mFilterMode;
       		rts.CurrentContactFolder = mFolder;
       		break;
       	case REQ_EVENT_FILTERS:
       		rts.EventFilterCategories = mCategories;
       		rts.EventFilterMode=mFilterMode;
       		rts.CurrentEventFolder = mFolder;
       		break;
 
       	case REQ_TASK_FILTERS:
       		rts.TaskFilterCategories = mCategories;
       		rts.TaskFilterMode=mFilterMode;
       		rts.CurrentTaskFolder = mFolder;
       		break;
       	}
       	
       	String error="";
       	try
       	{
	        SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
	    	rts.save(db, error);
       	}
       	catch (Exception ex)
       	{}
        dismiss();
	}


	/**
	 * Resets only the categories; the mode and folder choices stay, and the list is rebuilt
	 * against the empty string.
	 */
	protected void clear() {
		mCategories="";
		setupCategoryList();
	}
	

}
