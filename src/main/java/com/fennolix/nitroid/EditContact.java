/*
 * Shows a form for creating or editing a contact and writes it to the local SQLite database.
 * onResume fills the form once, either from a stored contact found by the ITEM_ID extra or from a
 * name and email passed in the intent. Listeners then keep the header labels (full name, company,
 * title) in step with the edit fields, format phone numbers when a field loses focus, and clear
 * fields through buttons that carry their EditText as a tag. Gallery, camera and crop results come
 * back through onActivityResult and are handed to ContactPhotoHelper. The save menu item copies
 * the form into mContact, saves it and starts a refresh, and mSaveAttempted makes a repeated save
 * keep the identifiers copied on the first attempt.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;

public class EditContact extends BaseActivity {


	SimpleCursorAdapter mAdapter = null;
	/**
	 * The contact being edited: loaded in onResume from ITEM_ID, and null for a new contact until
	 * saveContact creates it.
	 */
	private Contact mContact = null;
	/**
	 * Set on the first onResume so the form is filled only once per activity instance.
	 */
	private boolean mFieldsLoaded = false;
	/**
	 * True once saveContact has run its first-attempt branch, so a retry keeps the Operation and
	 * original IDs set by that attempt.
	 */
	private boolean mSaveAttempted = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle SavedInstanceState)
	{
		
		super.onCreate(SavedInstanceState);
		
		
		try{
			// Must run before setContentView; any exception is swallowed so the screen is still
			// shown, only with its title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		}
		catch(Exception Ex){
			
		}
		setContentView(R.layout.editcontact);
		
		
		
	}

	
	@Override
	public void onStart()
	{
		super.onStart();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The fields are filled once; later resumes keep the user's edits. A stored contact is read
		// again, as a new photo is saved straight to it, and the next save starts afresh from it.
		if(mFieldsLoaded){
			long iitem = getIntent().getLongExtra("windroid.extra.ITEM_ID", -1);
			if(iitem != -1){
				mContact = Contact.getContactForID(BaseServiceProvider.getDatabase(this, true), iitem);
				mSaveAttempted = false;
			}
			if(mContact != null){updateContactPhoto(mContact);}
			return;
		}
		mFieldsLoaded = true;
		
		String ContactFName ="";
		String ContactLName = "";
		String ContactEmail = "";
		String ContactFullName = "";

		Intent intent = this.getIntent();
		if(intent != null){
			
			// -1 is the marker for no stored contact, which sends control to the name and email
			// extras instead.
			long iitem = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			
			if(iitem != -1){
				
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
			mContact = Contact.getContactForID(db, iitem);
			}
			
			else{

			String ContactName = intent.getStringExtra("windroid.extra.CONTACT_NAME");
			ContactEmail = intent.getStringExtra("windroid.extra.CONTACT_EMAIL");
			
			if(ContactName != null && ContactName.length() > 0){
			
				// A comma means "Last, First": "Smith, Anna" gives last name "Smith" and first
				// name "Anna"; any text after a second comma is ignored.
				if(ContactName.contains(",")){

					String[] names = ContactName.split(",");

					if(names != null && names.length > 0){
						ContactLName = names[0].trim();
					}

					if(names != null && names.length > 1){
						ContactFName = names[1].trim();
					}

				}
				else{ //assume first name, last name
				// Otherwise the text is read as "First Last": "Anna Smith" gives first "Anna" and
				// last "Smith". A third word is dropped, and "Anna  Smith" with two spaces yields
				// an empty last name, because split(" ") returns an empty middle element.
				String[] names = ContactName.split(" ");
				
				if(names != null && names.length > 0){
					ContactFName = names[0].trim();
				}
				
				if(names != null && names.length > 1){
					ContactLName = names[1].trim();
					}
				}
			}
	    	// Built as "Last, First", so "Anna Smith" becomes "Smith, Anna"; with no name extra
	    	// both parts are empty and the result is ", ".
	    	ContactFullName = ContactLName + ", " + ContactFName;
			}//end lookup by name/email.
		}
		
		
		// A stored contact's values replace anything parsed from the extras.
		if(mContact != null){
			updateContactPhoto(mContact);
			ContactEmail = mContact.Email1;
			ContactFName = mContact.FirstName;
			ContactLName = mContact.LastName;
			ContactFullName = mContact.FullName;
		}
		
		// Nulls become empty strings so the setText calls below never get null for these four
		// values.
		if(ContactEmail == null){
			ContactEmail = "";
		}
		
		if(ContactFName == null){
			ContactFName = "";
		}
		
		if(ContactLName == null){
			ContactLName = "";
		}
		
		if(ContactFullName == null){
			ContactFullName = "";
		}
    	
    	
		TextView tv = (TextView) findViewById(R.id.fullName);
		tv.setText(ContactFullName);

		tv = (TextView) findViewById(R.id.Company);
		if(mContact != null){tv.setText(mContact.Organization);}
		
		tv = (TextView) findViewById(R.id.Title);
		if(mContact != null){tv.setText(mContact.Title);}
		
		tv = (TextView) findViewById(R.id.primaryPhone);
		if(mContact != null){tv.setText(mContact.WPhone);}
		
		EditText txt = (EditText) findViewById(R.id.edtFirstName);
		txt.setText(ContactFName);
		
		// Adding this watcher before the last name is set means the setText on the next field
		// fires updateFullName, which rewrites the header set above. For example, with only a last
		// name the header ends as "<New Contact>".
		setupUpdateFullNameListener(txt);
		
		txt = (EditText) findViewById(R.id.edtLastName);
		txt.setText(ContactLName);
		setupUpdateFullNameListener(txt);

		txt = (EditText) findViewById(R.id.edtMiddleName);
    	if(mContact != null) {txt.setText(mContact.MI);}
		
		txt = (EditText) findViewById(R.id.edtCompany);
    	if(mContact != null) {txt.setText(mContact.Organization);}
		setupUpdateOrgListener(txt);
		
		txt = (EditText) findViewById(R.id.edtTitle);
    	if(mContact != null) {txt.setText(mContact.Title);}
		setupUpdateTitleListener(txt);
		
		txt = (EditText) findViewById(R.id.txtWorkPhone);
    	// Phone, email and address fields are filled only when the stored value is non-empty,
    	// leaving the layout's default text otherwise.
    	if(mContact != null && mContact.WPhone != null && mContact.WPhone.length() > 0) {txt.setText(mContact.WPhone);}
    	
    	ImageButton btn = (ImageButton) findViewById(R.id.btnClearWorkPhone);
    	// The tag links each clear button to its EditText, so one listener shape serves every
    	// field.
    	btn.setTag(txt);
    	setupClearListener(btn);

    	setupPhoneFormattingListener(txt);
    	
    	txt = (EditText) findViewById(R.id.txtHomePhone);
    	if(mContact != null && mContact.HPhone != null && mContact.HPhone.length() > 0) {txt.setText(mContact.HPhone);}

    	btn = (ImageButton) findViewById(R.id.btnClearHomePhone);
    	btn.setTag(txt);
    	setupClearListener(btn);
    	
    	setupPhoneFormattingListener(txt);
    	
    	
    	txt = (EditText) findViewById(R.id.txtMobilePhone);
    	if(mContact != null && mContact.MPhone != null && mContact.MPhone.length() > 0) {txt.setText(mContact.MPhone);}

    	btn = (ImageButton) findViewById(R.id.btnClearMobilePhone);
    	btn.setTag(txt);
    	setupClearListener(btn);

    	setupPhoneFormattingListener(txt);
    	
    	txt = (EditText) findViewById(R.id.txtEmail1);
    	if(mContact != null && mContact.Email1 != null && mContact.Email1.length() > 0) {txt.setText(mContact.Email1);}
    	// For a stored contact ContactEmail equals Email1, so this only changes the field when the
    	// email came from the intent.
    	if(!StoopidHelpers.isNullOrEmpty(ContactEmail)){txt.setText(ContactEmail);}
    	
    	btn = (ImageButton) findViewById(R.id.btnClearEmail1);
    	btn.setTag(txt);
    	setupClearListener(btn);

    	
    	txt = (EditText) findViewById(R.id.txtEmail2);
    	if(mContact != null && mContact.Email2 != null && mContact.Email2.length() > 0) {txt.setText(mContact.Email2);}
    	
    	btn = (ImageButton) findViewById(R.id.btnClearEmail2);
    	btn.setTag(txt);
    	setupClearListener(btn);
    	

    	txt = (EditText) findViewById(R.id.txtEmail3);
    	if(mContact != null && mContact.Email3 != null && mContact.Email3.length() > 0) {txt.setText(mContact.Email3);}
    	
    	btn = (ImageButton) findViewById(R.id.btnClearEmail3);
    	btn.setTag(txt);
    	setupClearListener(btn);
		
    	txt = (EditText) findViewById(R.id.txtWAddress);
    	if(mContact != null && mContact.WAddress != null && mContact.WAddress.length() > 0) {txt.setText(mContact.WAddress);}
    	
    	btn = (ImageButton) findViewById(R.id.btnClearWAddress);
    	btn.setTag(txt);
    	setupClearListener(btn);

    	   	
    	txt = (EditText) findViewById(R.id.txtHAddress);
    	if(mContact != null && mContact.HAddress != null && mContact.HAddress.length() > 0) {txt.setText(mContact.HAddress);}
    	
    	btn = (ImageButton) findViewById(R.id.btnClearHAddress);
    	btn.setTag(txt);
    	setupClearListener(btn);

    	
    	txt = (EditText) findViewById(R.id.txtOAddress);
    	if(mContact != null && mContact.OAddress != null && mContact.OAddress.length() > 0) {txt.setText(mContact.OAddress);}
    	
    	btn = (ImageButton) findViewById(R.id.btnClearOAddress);
    	btn.setTag(txt);
    	setupClearListener(btn);

    	if(mContact != null && mContact.Note != null && mContact.Note.length() > 0){
    		txt = (EditText) findViewById(R.id.txtNote);
    		txt.setText(mContact.Note);
    	}
	}

	
	/**
	 * Decodes the stored photo bytes of mContact into the image view; a decode failure is
	 * swallowed and leaves the current image in place.
	 */
	private void updateContactPhoto(Contact contact){
		ImageView iv = (ImageView) findViewById(R.id.imgPhoto);

		if(mContact.Photo != null){
			try{
				
				Bitmap bm = BitmapFactory.decodeByteArray(mContact.Photo, 0, mContact.Photo.length);
				iv.setImageBitmap(bm);
			}
			catch(Exception Ex){
				
			}
		}

		// The photo becomes clickable only when the "Exchange Mail" provider reports photo
		// support; the click hands mContact to ContactPhotoHelper.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(EditContact.this, "Exchange Mail");

		if(bsp.supportsContactPhotos()){
			final Context contact1 = EditContact.this;
			
			iv.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					ContactPhotoHelper.setContactPhoto(contact1, mContact);
				}
			});
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try{
	    	
	        // picture picked from the gallery
	        if(requestCode == 3) 
	        {
	    	   // Asks the content resolver for the file path column of the picked image so it can
	    	   // be decoded from disk.
	    	   Cursor curs =  getContentResolver().query(data.getData(),
	    	                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
	    	     
	    	   if(curs != null){
	    	    try{
		    	    if (curs.moveToFirst()) {
		    	        String sfile = curs.getString(0);
		    	    
		    	        // The cursor is closed and nulled here so the finally block does not close
		    	        // it a second time.
		    	        curs.close();
		    	        curs = null;
		    	        Bitmap bmp = BitmapFactory.decodeFile(sfile);
		    	    
		    	        // Gallery and camera results both go on to cropping rather than being
		    	        // stored directly.
		    	        ContactPhotoHelper.startCropPhoto(this, bmp);

		    	    }
	    	    }
	    	    catch(Exception Ex){
	    	    	
	    	    }
	    	    finally{
	    	    	if(curs != null)
	    	    	curs.close();
	    	    }
	    	   }

	        }
	        
	        // picture taken with the camera
	        else if(requestCode == 1)  
	        {
	           Bitmap bmp = (Bitmap)data.getExtras().get("data");
	    	   ContactPhotoHelper.startCropPhoto(this, bmp);
	        } 
	        
	        // cropped picture
	        else if(requestCode == 2) {
	            if(data != null) {
	           
	                // The cropped image is read from ImageCropView, not from the returned intent,
	                // which only has to be non-null.
	                Bitmap cropped = ImageCropView.getCroppedPhoto();
	               
	                // The resized photo is attached to mContact; onResume then re-reads the stored
	                // contact and redraws the image.
	                ContactPhotoHelper.resizeAndUsePhoto(this, mContact, cropped);
	            }
	        }
	        
	    }
	    catch (Exception Ex){
	    }
	}

	/**
	 * Mirrors the title edit field into the header label after every change.
	 */
	private void setupUpdateTitleListener(EditText txt){
		TextWatcher watcher = new TextWatcher()
		{
			
			public void afterTextChanged(Editable s) {
				TextView tv = (TextView) findViewById(R.id.Title);
				tv.setText(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
				
			}

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			
		};

		txt.addTextChangedListener(watcher);
		
		
	}
	
	/**
	 * Mirrors the company edit field into the header label after every change.
	 */
	private void setupUpdateOrgListener(EditText txt){
		TextWatcher watcher = new TextWatcher()
		{
			

			public void afterTextChanged(Editable s) {
				TextView tv = (TextView) findViewById(R.id.Company);
				tv.setText(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
				
			}

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
				
			}
			
		};

		txt.addTextChangedListener(watcher);
		
		
	}
	
	private void setupPhoneFormattingListener(EditText txt){
		View.OnFocusChangeListener  ofl = new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					// An exact class comparison, so only a plain EditText is reformatted, not a
					// subclass.
					if(v != null && (v.getClass().equals(EditText.class))){
						EditText et = (EditText) v;
						String s = et.getText().toString();
						if(s != null && s.length() > 0){
				        	// PhoneNumberUtils formats by the device locale when the field loses
				        	// focus; an empty field is left untouched.
				        	s = PhoneNumberUtils.formatNumber(s);
				        	et.setText(s);
				        }
					}
				}
				
			}
		};
		
		txt.setOnFocusChangeListener(ofl);		
			
	}
	
	private void setupClearListener(ImageButton btn){
		View.OnClickListener  ocl= new View.OnClickListener() {
			
			public void onClick(View v) {
				((EditText) v.getTag()).setText("");
				
			}
		};
		
		btn.setOnClickListener(ocl);
		
		
	}
	
	/**
	 * Attached to both the first and last name fields so either change rebuilds the header.
	 */
	private void setupUpdateFullNameListener(EditText txt){
		TextWatcher watcher = new TextWatcher()
		{
			

			public void afterTextChanged(Editable s) {
				updateFullName();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
				
			}

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
				
			}
			
		};

		txt.addTextChangedListener(watcher);
	}
	
    @Override
    public void onPause()
    {
        super.onPause();
        
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater mnuInflater = getMenuInflater();
		mnuInflater.inflate(R.menu.editcontact, menu);
		
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		
		switch(item.getItemId()){

		case R.id.mnuSaveContact:
			// The screen closes only on a successful save; on failure the error dialog is shown
			// and the form stays open.
			if(saveContact()){
				finish();
			}
			
			break;
			
		case R.id.mnuDiscardContact:
			cancelAfterConfirm();
			break;
		}
		
		return true;
		
	}
	
	
	/**
	 * Returns true only when the database save succeeds. A missing first or last name, or a failed
	 * save, shows a dialog and returns false.
	 */
	private boolean saveContact(){
		
		boolean success = false;
		String txtFirstName = getControlText(R.id.edtFirstName); 
        String txtLastName = getControlText(R.id.edtLastName); 
		
        // getControlText returns null for blank or whitespace-only text, so both names must be
        // filled to save.
        if(txtLastName != null && txtFirstName != null){
	        // 1 marks a new contact, 2 an existing one.
	        int Operation=2;
			
			// If this is really a new contact
			if (mContact == null)
			{
			    mContact = new Contact();
			    Operation = 1;
			}
			else if (mSaveAttempted)
			{
			    // On a retry for a new contact, mContact is no longer null, so without this branch
			    // the second attempt would change Operation from 1 to 2.
			    Operation = mContact.Operation;
			}
			
			mContact.Operation = Operation;
			// On the first attempt, the previous ContactID and change key are copied into the Original
			// fields before ContactID is replaced. The new ID is the current time in milliseconds as a decimal
			// string, and _id -1 detaches the record from its earlier row.
			mContact._id = -1;
			if (!mSaveAttempted)
			{
				mContact.OriginalContactID = mContact.ContactID;
				mContact.PhoneBookID = mContact.PhoneBookID;
				mContact.OriginalContactChangeKey = mContact.ContactChangeKey;
				mContact.ContactID = "" + Calendar.getInstance().getTime().getTime();
				mSaveAttempted = true;
			}
			mContact.Direction = 2;
			mContact.Status  = 2;
			
			mContact.FirstName      = getControlText(R.id.edtFirstName);	   
			mContact.LastName       = getControlText(R.id.edtLastName);       
			mContact.MI            = getControlText(R.id.edtMiddleName);            
			
			  TextView tv = (TextView) findViewById(R.id.fullName);
			  // Taken from the header label, so it is in the "Last, First" form that
			  // updateFullName last built.
			  mContact.FullName = tv.getText().toString();
			 
			mContact.Organization   = getControlText(R.id.edtCompany);    
			mContact.Title          = getControlText(R.id.edtTitle); 
			 
			mContact.WPhone        = getControlText(R.id.txtWorkPhone); 
			mContact.HPhone        = getControlText(R.id.txtHomePhone); 
			mContact.MPhone        = getControlText(R.id.txtMobilePhone); 
			mContact.Email1      	= getControlText(R.id.txtEmail1); 
			mContact.Email2      	= getControlText(R.id.txtEmail2); 
			mContact.Email3       	= getControlText(R.id.txtEmail3); 
			
			mContact.WAddress = getControlText(R.id.txtWAddress); 
	        mContact.HAddress = getControlText(R.id.txtHAddress);
	        mContact.OAddress = getControlText(R.id.txtOAddress); 

	        mContact.Note 		 = getControlText(R.id.txtNote);
	        
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

			// Save this as a contact
	        String error = "";
			if (!mContact.save(db, error)){
				
				success = false;
				AlertDialog.Builder errBldr = new AlertDialog.Builder(this);
				errBldr.setTitle("Error !");
				errBldr.setMessage("The contact could not be saved.");
				errBldr.setPositiveButton("OK", null);
				errBldr.show();
	            
			}
			else
			{
				// After a successful save a refresh is started through StartupReceiver.
				StartupReceiver.startRefreshing(this, null, true, false, false);
				success=true;
			}
        }
        else{
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle("Error !");
			bldr.setMessage("Cannot save contact without a name.");
			bldr.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			// Not cancelable, so the dialog only closes with OK.
			bldr.setCancelable(false);
            	
			bldr.show();
        }	

		return success;
		
	}
	
	 /**
	  * Trims the field and turns empty text into null, so callers treat a blank field and a
	  * missing value alike.
	  */
	 private String getControlText(int id) 
     { 
         EditText txt = (EditText)findViewById(id); 
         String s = txt.getText().toString().trim(); 
         return s.length() == 0 ? null : s; 
     } 

	 /**
	  * Builds the header from the trimmed names: last "Smith" and first "Anna" give "Smith, Anna",
	  * first only gives "Anna", both blank give "", and last name alone shows "<New Contact>".
	  */
	 protected void updateFullName(){
		 String sFirstName = getControlText(R.id.edtFirstName);
		 String sLastName = getControlText(R.id.edtLastName);
		 
		 TextView tv = (TextView) findViewById(R.id.fullName);
		 
		 if(sLastName != null && sFirstName == null){
			 tv.setText("<New Contact>");
			 return;
		 }
		 
		 String s = "";
		 if(sLastName != null){ s = sLastName; }
		 
		 if(sFirstName != null){
			 	if(s.length() > 0) { s += ", "; }
			 	s += sFirstName;
		 	}
		 
		 tv.setText(s);
		 
	 }
	    /**
	     * Confirmation is asked only when a contact exists. For a new, unsaved contact, the screen
	     * closes without asking.
	     */
	    private void cancelAfterConfirm() 
	    {

	        if (mContact == null)
	        {
	            finish();
	            return;
	        }
	        // Asks before leaving an existing contact; "No" just closes the dialog and keeps the
	        // form.
	        if (mContact != null)
	        {
	            AlertDialog.Builder bldr = new AlertDialog.Builder(this);
				bldr.setTitle("Discard ?");
				bldr.setMessage("Are you sure you want to abandon your changes ?");
				bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						
						finish();				
					}
				});
				bldr.setNegativeButton("No", null);
				bldr.show();        
            
	        }
	    }

	    

	    protected class CtrlTrio 
	    {
	        public EditText TextField = null;
	        public ImageButton ClearButton = null;
	        public ImageButton AddButton = null;
	    }
}
