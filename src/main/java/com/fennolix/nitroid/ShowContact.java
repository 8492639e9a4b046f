/*
 * Shows one contact's details, lets the user call, mail or map its values, change its photo, and
 * edit, delete or store it locally. onCreate takes the contact either as a database row id from
 * the intent or as a serialized Contact passed whole, and flags the second case in bIsFromGal.
 * onResume reloads row-based contacts, fills each field, hides empty rows and whole empty
 * sections, and stores each value in its action button's tag so one shared listener per kind reads
 * it back on click. The options menu and its handlers branch on the same flag: a passed-in entry
 * can only be saved, and a stored one can be edited or deleted. Photo changes return through
 * onActivityResult under request codes 1, 2 and 3, which hand the image on to ContactPhotoHelper.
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.Serializable;
import java.util.Calendar;

public class ShowContact extends BaseActivity
{
	SimpleCursorAdapter mAdapter = null;
	/**
	 * The contact on screen; set in onCreate, possibly replaced in onResume, and read by every
	 * click listener and menu action.
	 */
	private Contact mContact = null;
	/**
	 * True when the contact arrived as a serialized object instead of a row id; onResume then
	 * skips the reload and the menu offers only saving.
	 */
	private boolean bIsFromGal = false;
	
    @Override
    public void onCreate(Bundle SavedInstanceState) {
    	super.onCreate(SavedInstanceState);
    	    	
         try{
        	 // requestWindowFeature must run before setContentView; any exception is swallowed so
        	 // the layout still loads.
        	 requestWindowFeature(Window.FEATURE_NO_TITLE);
         }
         catch(Exception exc)
         {            
         }
         
         setContentView(R.layout.showcontact);      
         
         Intent intent = getIntent();
         if(intent != null)
         {
	         // -1 is returned when the extra is absent, which selects the serialized-object path
	         // below.
	         long iitem = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
	         if(iitem != -1)
	         {	        	 
		         SQLiteDatabase db = BaseServiceProvider.getDatabase(this,true);
		         mContact = Contact.getContactForID(db, iitem);
	         }
	         else
	         {
	        	Serializable ser = intent.getSerializableExtra("windroid.extra.CONTACT_OBJECT");
	        	// The exact class is compared, so a subclass of Contact is rejected and the
	        	// activity finishes.
	        	if(ser.getClass().equals(Contact.class))
	        	{
	        		mContact = (Contact)ser;
	        		bIsFromGal = true;
	        	}
	        	else
	        		finish();
	         }
         }
    }
    
    @Override
    public void onStart() {
        super.onStart();     
    }  
     
    @Override
    public void onResume()
    {    	 
    	 super.onResume();    	 
    	 // Reloaded by ContactID, which a sync keeps, so an edit shows once synced.
    	 if(!bIsFromGal && mContact != null)
    	 {
    		 Contact reloaded = Contact.getContactForID(BaseServiceProvider.getDatabase(this,true), mContact.ContactID);
    		 // A null lookup keeps the copy already held rather than blanking the screen.
    		 if(reloaded != null)
    			 mContact = reloaded;
    	 }
    	 TextView txt = (TextView)findViewById(R.id.fullName);
    	 txt.setText(mContact.FullName);
    	 
    	 TextView txt1 = (TextView)findViewById(R.id.Company);
    	 // Header lines test length() without trim, unlike the sections below, so a value of only
    	 // spaces is still shown here.
    	 if(mContact.Organization != null && mContact.Organization.length()>0)
    		 txt1.setText(mContact.Organization);
    	 else 
    		 txt1.setVisibility(View.GONE);
    	 
    	 txt1 = (TextView)findViewById(R.id.Title);
    	 if(mContact.Title != null && mContact.Title.length()>0)
    		 txt1.setText(mContact.Title);
    	 else 
    		 txt1.setVisibility(View.GONE);
    	 
    	 // The header's phone line always shows the work phone; the other numbers appear only in
    	 // the phone section.
    	 txt1 = (TextView)findViewById(R.id.primaryPhone);
    	 if(mContact.WPhone != null && mContact.WPhone.length()>0)
    		 txt1.setText(mContact.WPhone); 
    	 else 
    		 txt1.setVisibility(View.GONE);
    	 
    	 updateContactPhoto(mContact);    	 
    	     	 
    	 //phones display updates...
    	 boolean noBarSoFar = true;
    	 if(mContact.WPhone != null && mContact.WPhone.trim().length()>0)
    	 {
        	 TextView txt2 = (TextView)findViewById(R.id.txtWorkPhone);
        	 txt2.setText(mContact.WPhone);
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnCallWorkPhone);
        	 // The tag carries the number so the listener works on whichever button was tapped.
        	 btn.setTag(mContact.WPhone);
        	 setupPhoneCallListener(btn);
        	 
        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 // Both the row and its separator are hidden so no stray divider is left in the
    		 // section.
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barWorkPhone);
    		 layt.setVisibility(View.GONE);
    		 LinearLayout layt1 = (LinearLayout)findViewById(R.id.barWorkPhoneSep);
    		 layt1.setVisibility(View.GONE);
    	 }
    	 
    	 if(mContact.HPhone != null && mContact.HPhone.trim().length()>0)
    	 {
        	 TextView txt2 = (TextView)findViewById(R.id.txtHomePhone);
        	 txt2.setText(mContact.HPhone);
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnCallHomePhone);
        	 btn.setTag(mContact.HPhone);
        	 setupPhoneCallListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barHomePhone);
    		 layt.setVisibility(View.GONE);
    		 LinearLayout layt1 = (LinearLayout)findViewById(R.id.barHomePhoneSep);
    		 layt1.setVisibility(View.GONE);   		 
    	 }
    	 
    	 if(mContact.MPhone != null && mContact.MPhone.trim().length()>0)
    	 {
    		 TextView txt2 = (TextView)findViewById(R.id.txtMobilePhone);
        	 txt2.setText(mContact.MPhone);
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnCallMobilePhone);
        	 btn.setTag(mContact.MPhone);
        	 setupPhoneCallListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barMobilePhone);
    		 layt.setVisibility(View.GONE);
    		 LinearLayout layt1 = (LinearLayout)findViewById(R.id.barMobilePhoneSep);
    		 layt1.setVisibility(View.GONE);   		 
    	 }
    	 
    	 //if nothing present at all, hide the phone footer..
    	 if(noBarSoFar)
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barCalls);
    		 layt.setVisibility(View.GONE);
    	 }
    	 
    	 //end phones display updates
    	 
    	 //display email updates...
    	 noBarSoFar = true;
    	 if(mContact.Email1 != null && mContact.Email1.trim().length()>0)
    	 {
        	 TextView txt2 = (TextView)findViewById(R.id.txtEmail1);
        	 // The visible text is cleaned up, while the tag keeps the raw Email1 value that the
        	 // mail intent receives.
        	 txt2.setText(ViewContacts.cleanupEmail(mContact.Email1));
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnSendEmail1);
        	 btn.setTag(mContact.Email1);
        	 setupEMailListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barEmail1);
    		 layt.setVisibility(View.GONE);
    		 LinearLayout layt1 = (LinearLayout)findViewById(R.id.barEmail1Sep);
    		 layt1.setVisibility(View.GONE);  
    	 }
    	 
    	 if(mContact.Email2 != null && mContact.Email2.trim().length()>0)
    	 {
    		 TextView txt2 = (TextView)findViewById(R.id.txtEmail2);
        	 txt2.setText(ViewContacts.cleanupEmail(mContact.Email2));
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnSendEmail2);
        	 btn.setTag(mContact.Email2);
        	 setupEMailListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barEmail2);
    		 layt.setVisibility(View.GONE);
    		 LinearLayout layt1 = (LinearLayout)findViewById(R.id.barEmail2Sep);
    		 layt1.setVisibility(View.GONE);    		 
    	 }

    	 if(mContact.Email3 != null && mContact.Email3.trim().length()>0)
    	 {
       	 	TextView txt2 = (TextView)findViewById(R.id.txtEmail3);
       	 	txt2.setText(ViewContacts.cleanupEmail(mContact.Email3));
       	 
       	 	ImageButton btn = (ImageButton)findViewById(R.id.btnSendEmail3);
       	 	btn.setTag(mContact.Email3);
            setupEMailListener(btn);

            noBarSoFar = false;
    	 }
   	 		else
   	 		{
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barEmail3);
    		 layt.setVisibility(View.GONE);
    		 LinearLayout layt1 = (LinearLayout)findViewById(R.id.barEmail3Sep);
    		 layt1.setVisibility(View.GONE);
   	 		}

    	 //if nothing present at all, hide the email footer..
    	 if(noBarSoFar)
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barEmails);
    		 layt.setVisibility(View.GONE);
    	 } 
    	 
    	 //end email display updates
    	 
    	//display address updates...
    	 noBarSoFar = true;
    	 if(mContact.WAddress != null && mContact.WAddress.trim().length()>0)
    	 {
        	 TextView txt2 = (TextView)findViewById(R.id.txtWAddress);
        	 txt2.setText(mContact.WAddress);
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnMapWAddress);
        	 btn.setTag(mContact.WAddress);
        	 setupMappingListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 // Address rows have no separator view, so only the row is hidden.
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barWAddress);
    		 layt.setVisibility(View.GONE);
    	 }
    	 
    	 if(mContact.HAddress != null && mContact.HAddress.trim().length()>0)
    	 {
        	 TextView txt2 = (TextView)findViewById(R.id.txtHAddress);
        	 txt2.setText(mContact.HAddress);
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnMapHAddress);
        	 btn.setTag(mContact.HAddress);
        	 setupMappingListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barHAddress);
    		 layt.setVisibility(View.GONE);
    	 }
    	 
    	 if(mContact.OAddress != null && mContact.OAddress.trim().length()>0)
    	 {
        	 TextView txt2 = (TextView)findViewById(R.id.txtOAddress);
        	 txt2.setText(mContact.OAddress);
        	 
        	 ImageButton btn = (ImageButton)findViewById(R.id.btnMapOAddress);
        	 btn.setTag(mContact.OAddress);
        	 setupMappingListener(btn);

        	 noBarSoFar = false;
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barOAddress);
    		 layt.setVisibility(View.GONE);
    	 }
    	 
    	 //if nothing present at all, hide the address footer..
    	 if(noBarSoFar)
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barAddresses);
    		 layt.setVisibility(View.GONE);
    	 }
    	 
    	 //NOTES section
    	 if(mContact.Note != null && mContact.Note.length()>0)
    	 {
    		 txt1 = (TextView)findViewById(R.id.txtNote);
    		 txt1.setText(mContact.Note); 
    	 }
    	 else
    	 {
    		 LinearLayout layt = (LinearLayout)findViewById(R.id.barNote);
    		 layt.setVisibility(View.GONE);
    	 }    	 
   }
    
   private void updateContactPhoto(Contact contact)
   {
		ImageView iv = (ImageView)findViewById(R.id.imgPhoto);
		// Decoding reads mContact, not the parameter; a decode or resize failure is swallowed and
		// the layout's default image stays.
		if(mContact.Photo != null)
		{
			try
			{
				Bitmap bm = BitmapFactory.decodeByteArray
							(mContact.Photo, 0, mContact.Photo.length);
				bm = ContactPhotoHelper.resizePhoto(bm);			
				iv.setImageBitmap(bm);
			}catch(Exception exc)
			{						
			}
		}
		
		// The photo becomes tappable for changing only if the provider for that account name
		// reports photo support.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if(bsp.supportsContactPhotos())
		{
			final Context contact1 = this;		
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	            	ContactPhotoHelper.setContactPhoto(contact1, mContact);
				}
			});
		}
   }
   	    
    
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
	   // Every exception in this handler is swallowed, so a failed or cancelled pick leaves the
	   // photo unchanged.
	   try
	   { 
		   	// Code 3 receives a content URI and reads the file path from its _data column before
		   	// decoding the file.
		   	if (requestCode == 3) 
		   	{
		   		Cursor curs = getContentResolver().query
		   							(data.getData(), new String[]{ "_data" }, 
	                                    null, null, null);
		   		try
		   		{
		   			if (curs != null && curs.moveToFirst()) 
		   			{
		   				//get path & load bitmap
		   				String sfile = curs.getString(0);
		   				// Closed and nulled right away so the finally block does not close it a
		   				// second time.
		   				curs.close();
		   				curs = null;
		   				Bitmap bmp = BitmapFactory.decodeFile(sfile);			
		   				ContactPhotoHelper.startCropPhoto(this, bmp);
		   			}	   			
		   		}
		   		catch(Exception exc)
		   		{}
		   		finally
		   		{
			   		// Covers the paths where moveToFirst is false or reading throws.
			   		if(curs != null)
			   			curs.close();
		   		}
		   	}
		   	else if(requestCode == 1)
		   	{
		   		// Code 1 receives the bitmap itself in the "data" extra and sends it to cropping
		   		// like code 3.
		   		Bitmap photo = (Bitmap) data.getExtras().get("data"); 
		   		ContactPhotoHelper.startCropPhoto(this, photo);
		   	}
		   	else if(requestCode == 2)  
		   	{
		   		if(data != null)
		   		{
		    		// Fetch the cropped bitmap from the crop view
			        Bitmap cropped = ImageCropView.getCroppedPhoto();
			        // Code 2 is the crop result; the bitmap comes from ImageCropView rather than
			        // the intent, and data is only checked for presence.
			        ContactPhotoHelper.resizeAndUsePhoto(this, mContact, cropped);		        
		   		}
		    }		 
	   }
	   catch(Exception exc)
	   {
	   }	   
   }
   	   
   private void setupPhoneCallListener(ImageButton btn)
   {
	    View.OnClickListener ocl = new View.OnClickListener() {
	    	public void onClick(View v) {//lets launch the dialer with the phone no...
	        	 String PhoneNo = (String)v.getTag();
	        	 if(PhoneNo != null)
	        	 {	 		 
	        		Intent i = new Intent(Intent.ACTION_CALL, 
	        				Uri.parse("tel:" + PhoneNo.toLowerCase().replace("x", ";ext=")));
	        		ShowContact.this.startActivity(i);
	        	 }
	        }};
	    	
	    btn.setOnClickListener(ocl);	    
   }
    
   private void setupEMailListener(ImageButton btn)
   {
     	// In the lite build the mail buttons get no listener, so tapping them does nothing.
     	if(LicenseHelpers.IsLite()) return;

        View.OnClickListener ocl = new View.OnClickListener() {
        	public void onClick(View v) {//use the private custom intent to start a mail editor.       	 
        		String Email = (String)v.getTag();
	        	 if(Email != null)
	        	 {	        		 
	        		 // The custom action sends the address to whichever activity handles that
	        		 // action.
	        		 Intent i = new Intent("windroid.SEND_MAIL");
	        		 i.putExtra("windroid.extra.TO_ADDRESS", Email);
	        		 ShowContact.this.startActivity(i);
	        	 }
            }};
            
        btn.setOnClickListener(ocl);	    
   }
   
   private void setupMappingListener(ImageButton btn)
   {
        View.OnClickListener ocl = new View.OnClickListener() {
        	public void onClick(View v) {//lets launch the map viewer with the address...
        		String Address = (String)v.getTag();
	        	 if(Address != null)
	        	 {
	        		 Intent i = new Intent(Intent.ACTION_VIEW , getGeoURI(Address));
	        		 ShowContact.this.startActivity(i);
	        	 }
            }
        	

   			// Whitespace becomes '+' and every other character is percent-encoded where needed. For example "1
   			// Main St" becomes "geo:0,0?q=1+Main+St".
   			private Uri getGeoURI(String address) {
   				// Tabs and line breaks are first turned into plain spaces so Uri.encode yields %20
   				// for all of them, which the last step turns into '+'.
   				String s = "";
   				for(int i=0; i<address.length(); i++) {
   					char ch = address.charAt(i);
   					if(Character.isWhitespace(ch)){
   						s += " ";
   					} else {
   						s += ch;
   					}
   				}
   				// The geo:0,0 form with q= asks the map app to search the text instead of showing
   				// fixed coordinates.
   				return Uri.parse("geo:0,0?q=" + Uri.encode(s).replace("%20", "+"));
   			}};	    	
	    btn.setOnClickListener(ocl);	    
   }
	
     @Override
     public void onPause()
     {
    	 super.onPause();
     }
     
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	boolean bres = super.onCreateOptionsMenu(menu);
    	// The lite build keeps only the base menu and adds none of the contact items.
    	if(LicenseHelpers.IsLite())
    		return bres;
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.showcontact, menu);
        
        // A passed-in entry has no local row to edit or delete, and a stored contact needs no
        // saving, so the unusable items are disabled.
        if(bIsFromGal)
        {
	        MenuItem menuItem = menu.findItem(R.id.mnuEditContact);
	        menuItem.setEnabled(false);
	        
	        menuItem = menu.findItem(R.id.mnuDeleteContact);
	        menuItem.setEnabled(false);
        }
        else
        {
            MenuItem menuItem = menu.findItem(R.id.mnuSaveContact);
            menuItem.setEnabled(false);        	
        }
        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) {
        case R.id.mnuSaveContact:
        	checkSaveGALAsContact();
        	break;
        case R.id.mnuEditContact://lets launch the edit activity. 
			Intent data = new Intent();
			// Cast to long because onCreate reads this extra with getLongExtra, which would ignore
			// an int value and return -1.
			data.putExtra("windroid.extra.ITEM_ID", (long)mContact._id);
			data.setAction("windroid.EDIT_CONTACT");									
			startActivity(data);
			break;
		case R.id.mnuDeleteContact:
			delContactAfterConfirm();
			break;
        }
        
		// Returns true for every item, including ids not handled above.
		return true;	
    }
    
    private void checkSaveGALAsContact()
    {
    	//we need to check for duplicates...
    	if(mContact.Email1 != null && mContact.Email1.length()>0)
    	{
	    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this,true);
	    	Contact dup = Contact.getContactForEmail(db, mContact.Email1);
	    	// When no email match is found, a match on the work phone is tried instead.
	    	if(dup == null)
	    		dup = Contact.getContactForPhone(db, mContact.WPhone);
	    	
	    	if(dup != null)
	    	{//ask the user whether to add or replace...
	    		final Contact dupContact = dup;
		    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		    	bldr.setTitle("Contact Exists");
		    	bldr.setMessage("A contact '" + dup.FullName + 
		    			"' already exists with the same email address.\nWould you like to add a new contact or replace the existing one?");
		    	bldr.setPositiveButton("Add", new	    			
		    			DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Add saves the entry alongside the existing contact.
							saveGALAsContact(null);
						}    	    				
					});
		    	
		    	bldr.setNeutralButton("Replace", new
		    			DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Replace passes the match so saveGALAsContact deletes it before
								// saving.
								saveGALAsContact(dupContact);
							}    	    				
						});
		    	// A null listener makes Cancel just dismiss the dialog without saving.
		    	bldr.setNegativeButton("Cancel", null);
		    	bldr.show();
	    	}
	    	else
	    		saveGALAsContact(null);
    	}
    	else
    		saveGALAsContact(null);
    }
    
    private void saveGALAsContact(Contact toReplace)
    {
    	// The row id is reset and a new ContactID made from "GAL_" plus the current time in
    	// milliseconds, so the saved entry does not reuse the passed-in identity.
    	mContact._id = -1;
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this,true);
		mContact.ContactID = "GAL_" + Calendar.getInstance().getTimeInMillis();//assigned here!
		
		String error = "";
		if(toReplace != null)
		{
			// The replaced contact's row is removed by its _id before the new one is written.
			toReplace.deleteWhere(db,"_id=" + toReplace._id, error);			
		}
		
		Contact cnt1 = new Contact();
		mContact.copyInternalFields(cnt1);
		mContact.save(db, error);
		
		// The toast tells the user the saved entry will not be synced to the server.
		Toast tst = Toast.makeText
			(ShowContact.this, "Added GAL entry as a new contact\nBUT it will not be synced to the server", 
				Toast.LENGTH_SHORT);
		tst.show();
    }
    
    private void delContactAfterConfirm()
    {
    	// With no contact loaded the menu item does nothing.
    	if(mContact != null)
    	{
	    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);
	    	bldr.setTitle("Delete ?");
	    	bldr.setMessage("Are you sure you want to delete this contact ?");
	    	bldr.setPositiveButton("Yes", new	    			
	    			DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							delContact();
						}    	    				
					});
	    	bldr.setNegativeButton("No", null);
	    	bldr.show();
    	}
    }
    
	protected void delContact() 
	{
		//we shud get the db & delete it
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try {
			Contact cnt = new Contact();
			// Instead of only deleting, a separate record is saved that copies the original's
			// ContactID, PhoneBookID and ContactChangeKey, with its own ContactID from the current
			// time and fixed Operation, Direction and Status codes.
			cnt.Operation = 3;
			cnt._id=-1;
			cnt.OriginalContactID = mContact.ContactID;
			cnt.PhoneBookID = mContact.PhoneBookID; 
			cnt.OriginalContactChangeKey = mContact.ContactChangeKey;
			cnt.ContactID = "" + Calendar.getInstance().getTime().getTime();
			cnt.Direction = 2;
			cnt.Status = 2;
			
			String error = "";
			cnt.save(db, error);
			// The local row goes after the record above is saved, so the copied identifiers are
			// read before the row is removed.
			mContact.deleteWhere(db, "_id=" + mContact._id, error);
			
		} catch (Exception exp) {
			// Errors are only logged; the refresh and finish below still run either way.
			Log.e("WND-DBG", "Exception deleting message:"+exp.getMessage());
		}
		
		//Starts a force refresh to ensure that we handle this. 
		StartupReceiver.startRefreshing(this, null, true, false, false);
		
		//we shud go back to list view, right now
		finish();
	}
}
