package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Dialog listing From, To and Cc addresses, each with a button that opens the matching contact or
 * starts adding a new one.
 */
public class DlgAddressees extends Dialog {
	public enum Operation 
	{
		none,
		create,
		launch
	};

	// Stores whether the user cancelled the operation (or OK'd it)
	public boolean Cancelled = false;
	
	// The raw address strings shown in the dialog
	public String mStrToContacts = null;
	public String mStrFromContacts = null;
	public String mStrCCContacts = null;

	protected Operation mOperation = Operation.none;
	protected String mContactEmail = null;
	
	ArrayList<Addressee> mToContacts = null; 
	ArrayList<Addressee> mFromContacts = null; 
	ArrayList<Addressee> mCCContacts = null;
	
	public DlgAddressees(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The content view must be set before setButtonHandlers, which looks up btnClose inside
		// it.
		StoopidHelpers.setContentViewWithCatch(this,R.layout.pop_addressees);
		setCancelable(true);
		
		// Wire up the button handlers
		setButtonHandlers();
	}
	
	// Inits the buttons and adds handlers
	private void setButtonHandlers()
	{
		Button btn = (Button)findViewById(R.id.btnClose);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public  void onClick(View view)
			{
				cancel();
			}
		});
	}
	
	public void populateAttendees(String sFrom,String sTo, String sCC)
	{
		LinearLayout attlist = (LinearLayout)findViewById(R.id.layAttendeeList);
		
		// Obviously only do this once!
		// WARNING: Don't populate it if the thing already has items as this can cause
		// weird exceptions!
		if(attlist.getChildCount() > 0)
			return;
		
		// Set the strings that we will show and then parse them so we can add buttons as needed
		// to links for contacts or for contacts that don't yet exist
		mStrFromContacts = sFrom;
		mStrToContacts = sTo;
		mStrCCContacts = sCC;

		// loadContacts and addContactItems both accept a null list.
		mFromContacts = Addressee.ParseAddresses(mStrFromContacts);
		mToContacts = Addressee.ParseAddresses(mStrToContacts);
		mCCContacts = Addressee.ParseAddresses(mStrCCContacts);
		
		// Load the contacts, if any, from the DB for these addresses
		loadContacts(mFromContacts);
		loadContacts(mToContacts);
		loadContacts(mCCContacts);
		
		// Purge the view itself
		attlist.removeAllViews();
			
		// Add the from contacts, if any
		addContactItems(mFromContacts,"From");
		
		// Add the to contacts, if any
		addContactItems(mToContacts,"To");
		
		// Add the CC contacts, if any
		addContactItems(mCCContacts,"Cc");
	}
	
	/**
	 * Appends a header plus one row per addressee; a null or empty list adds nothing, not even the
	 * header.
	 */
	private void addContactItems(ArrayList<Addressee> atts,String title)
	{
		final Context ctx = this.getContext();
		if(null == atts || 0 == atts.size())
			return;
		
		LinearLayout attlist = (LinearLayout)findViewById(R.id.layAttendeeList);
		
		// Add the section header
		View hdr = StoopidHelpers.inflateWithCatch(this.getContext(), R.layout.attendee_separator_row,null);
		TextView tv = (TextView)hdr.findViewById(R.id.txtHeader);
		tv.setText(title);
		attlist.addView(hdr);
		
		// Now load up the list
		for (int i = 0; i < atts.size(); i++)
		{
			Addressee ad = atts.get(i);
			View row = StoopidHelpers.inflateWithCatch(this.getContext(), R.layout.attendee_selector_row,null);
			TextView tv1 = (TextView)row.findViewById(R.id.ContactName);
			tv1.setText(ad.Name);
			tv1 = (TextView)row.findViewById(R.id.ContactEmail);
			tv1.setText(ad.Email);
			attlist.addView(row);
			
			// Hook up the add/view buttons
			ImageButton iv = (ImageButton)row.findViewById(R.id.BtnAddOrView);
			// The loop variable ad is not final, so the click handlers read it back from the
			// button tag.
			iv.setTag(ad); // set a reference to the attendee object
			if(null != ad.tdContact)
			{
				// This attendee is already in your contacts
				setBitmap(iv,R.drawable.open_contact);
				// Attach the click handler
				iv.setOnClickListener(new View.OnClickListener()
				{
					public  void onClick(View view)
					{
						// Any failure to start the activity is silently dropped.
						try 
						{							
							// Get the attendee object from the button
							Addressee ad = (Addressee)view.getTag();
							
							// Show the existing contact
							Intent intent = new Intent(ctx, ShowContact.class);
							// Passed as a long, so the receiving side must read it as a long
							// extra.
							intent.putExtra("windroid.extra.ITEM_ID", (long)ad.tdContact._id);
							ctx.startActivity(intent);														
						}
						catch (Exception ex) {}
					}
				});
			}
			else
			{
				// This isn't a contact, show an add icon to add him!
				setBitmap(iv,R.drawable.add_contact);
				// Now - attach a handler that'll add it to your contacts!
				iv.setOnClickListener(new View.OnClickListener()
				{
					public  void onClick(View view)
					{
						try {
							// Get the attendee object from the button
							Addressee ad = (Addressee)view.getTag();
							
							// Display a dialog to enter the contact details
							Intent intent = new Intent(ctx, EditContact.class);
							// No stored contact matches yet, so the email and name are handed over
							// for the new one.
							intent.putExtra("windroid.extra.CONTACT_EMAIL", ad.Email);
							intent.putExtra("windroid.extra.CONTACT_NAME", ad.Name);
							ctx.startActivity(intent);
						}
						catch (Exception ex) {}
					}
				});
			}
		}
	}
	
	/**
	 * If decoding fails, the button keeps its previous image.
	 */
	private void setBitmap(ImageButton iv,int id)
	{
		try 
		{
			Bitmap bm = BitmapFactory.decodeResource(this.getContext().getResources(), id);
			iv.setImageBitmap(bm);
		}
		catch(Exception ex) {}
	}
	
	private void loadContacts(ArrayList<Addressee> atts)
	{
		if(null == atts)
			return;
		
		// One database handle serves every lookup in this list.
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance,true);
		
		// Enum and set the contact fields where relevant
		for (int i = 0; i < atts.size(); i++)
		{
			Addressee ad = atts.get(i);
			
			// Addressees with a null or empty email are not looked up.
			if(!StoopidHelpers.isNullOrEmpty(ad.Email))
			{
				// Try get the contact for it!
				Contact ct = Contact.getContactForEmail(db, ad.Email);
				// Stored as returned; addContactItems shows the open button only when this is
				// non-null.
				ad.tdContact = ct;
			}
		}
	}
}
