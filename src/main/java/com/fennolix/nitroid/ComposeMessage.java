/*
 * Runs a tabbed e-mail compose screen whose To, CC and Message tabs are filled in onCreate from
 * the launching intent: a mailto URI, forward/reply/reply-all item IDs, a draft ID, and plain
 * address, subject and body extras. The address lists feed AddresseeList adapters. sendMessage
 * turns the form into a MailMessage row whose Status marks it as outbox, draft or auto-saved
 * draft, then starts an upload refresh when it is not a draft. Auto-saves write a separate row
 * tagged "AUTO_SAVED:<draft id>", which later saves, cancels and discards reconcile with the base
 * draft. Contact autocomplete cursors are opened in onResume through setHandlers and closed in
 * onPause and before the attachment picker starts.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.AddresseeList;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Extends TabActivity so the three compose panes share one layout inflated into the tab host; the
 * fields below hold the state of one compose session.
 */
public class ComposeMessage extends TabActivity
{
	// for attachments
	private static final int PICK_ATTACHMENTS = 1;
	/**
	 * Attachment paths joined by ';'. The list is handed to and read back from the static
	 * AddAttachments.mSelectedAttachments around the picker activity, and each saved message
	 * stores it as is.
	 */
	protected String mCurrentAttachmentList = null;

	protected SQLiteDatabase mLastDatabase = null;

	// Drafts or original messages
	protected MailMessage mOriginalMessage = null;
	/**
	 * Row being edited or last written by sendMessage; sendMessage replaces it after each save, so
	 * later saves update that row instead of inserting again.
	 */
	protected MailMessage mDraftMessage = null;
	/**
	 * True when a non-auto-saved draft was opened or Save Draft was pressed. It stops Cancel from
	 * deleting the current row and routes the Discard menu to confirmDiscard.
	 */
	protected boolean mbEditingADraft = false;
	
	// what are we doing ? (1 = send, 2 = reply, 3 = reply all, 4 = forward)
	protected int mAction = 1;

	// addresses
	protected ArrayList<Addressee> mToAddresses = new ArrayList<Addressee>();
	protected ArrayList<Addressee> mCCAddresses = new ArrayList<Addressee>();
	protected ArrayList<Addressee> mBCCAddresses = new ArrayList<Addressee>();
	/**
	 * Adapters wrapping the lists above, created at the end of onCreate; later additions go
	 * through them, and their counts drive updateSendEnabling and getAddressesAsString.
	 */
	protected AddresseeList mToAddresseeList = null;
	protected AddresseeList mCCAddresseeList = null;
	protected AddresseeList mBCCAddresseeList = null;

	/**
	 * Column order must line up with the first three columns of CONTACT_PROJECTION (id, name,
	 * address), because MergeCursor stacks both result sets and ContactListAdapter reads positions
	 * 1 and 2 whatever the source.
	 */
	private static final String[] PHONE_BOOK_CONTACT_PROJECTION = new String[] {
	    "_id", // 0
	    "display_name", // 1
	    "data", // 2
	};

	/**
	 * Only positions 1 and 2 are read by the dropdown adapter; the other e-mail columns are
	 * fetched but not displayed.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] {
	   "_id", // 0
	   "FullName", // 1
	   "Email1", // 2
	   "Email2", // 3
	   "Email3", // 4
	    
	};

	// sending message
	protected MenuItem mSendMenuItem = null;
	
	// which address field the GAL selection goes to
	boolean mbAddGALTo = true;

	// initial string to be appended to message body
	String mBodyToAppend = null;
	
	// body edit count to control autosaves
	protected int nBodyEditCount = 0;
	
	// text watchers are attached only once, on the first resume
	protected boolean mbWatchersSet = false;
	
	// current importance
	protected int mImportance = 1;
	
	// cursors to be disposed of
	ArrayList<Cursor> mManagedCursors = new ArrayList<Cursor>(); 
	
    /**
     * Sends every database open made through this activity's context to
     * DBHelpers.openDBCreateIfAbsent instead of the platform default.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
    {
    	return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// remove title bar
    	try
    	{
    		// Must run before content is attached to the window; a failure is swallowed so the
    		// screen still opens, with a title bar.
    		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);        
    	}
    	catch(Exception ex)
    	{
    		// who cares ?
    	}
    	
    	// Tab order fixes the indices used later, 0 To, 1 CC and 2 Message, which setCurrentTab(2)
    	// relies on.
    	TabHost th = getTabHost();
    	LayoutInflater.from(this).inflate(R.layout.composemessage, th.getTabContentView(), true);  
    	th.addTab(th.newTabSpec("tabTo").setIndicator("To", getResources().getDrawable(R.drawable.tabto)).setContent(R.id.vw_compose_to));
    	th.addTab(th.newTabSpec("tabCC").setIndicator("CC", getResources().getDrawable(R.drawable.tabcc)).setContent(R.id.vw_compose_cc));
    	th.addTab(th.newTabSpec("tabMsg").setIndicator("Message", getResources().getDrawable(R.drawable.tabmessage)).setContent(R.id.vw_compose_msg));
     
    	EditText subjectBox = (EditText) findViewById(R.id.edtSubject);		
		EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);		

    	Intent intent = getIntent();
    	
    	// check the reason we're here
    	if(intent != null)
    	{
    		// Only VIEW intents with a mailto URI seed the To list here; other intents go straight
    		// to the extras below.
    		if(Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction()) && intent.getData() != null && "mailto".equalsIgnoreCase(intent.getData().getScheme()))
    		{
    	    	// get mailto address from intent (does not handle cc or bcc now)
    			try {
	    			String s = intent.getData().toString();
	    			// For "mailto:user@host?subject=Hi", idx is 6 and idxq is 16, so sadd becomes
	    			// "user@host"; without a '?', everything after the colon is taken.
	    			int idx = s.indexOf(':');
	    			int idxq =  s.indexOf('?');
	    			String sadd = s.substring(idx+1);
	    			if (idxq > 0)
	    				sadd = s.substring(idx+1,idxq);
	    			
	    			mToAddresses.add(new Addressee(sadd,""));
    			} catch (Exception e) {
				}
    		}    		
    		// Extras are checked in a fixed order: forward beats reply, which beats reply-all, so
    		// one original item is loaded even if several IDs are present; -1 means absent.
    		long iitem = intent.getLongExtra("windroid.extra.FWD_ITEM_ID", -1);
    		long draftid = intent.getLongExtra("windroid.extra.DRAFT_ITEMID", -1);
    		{
    			if(iitem != -1)
    				mAction = 4;
    			else
    			{
        			iitem = intent.getLongExtra("windroid.extra.REPLY_ITEM_ID", -1);
        			if(iitem != -1)
        				mAction = 2;
        			else
        			{
        				iitem = intent.getLongExtra("windroid.extra.REPLYALL_ITEM_ID", -1);
        				if(iitem != -1)
        					mAction = 3;
        			}
    			}
    			
    			// The original message is read through the shared service database and later
    			// supplies the subject, importance, recipients, quoted body and body format.
    			if(iitem != -1)
    			{
    				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    				mOriginalMessage = MailMessage.getMessageForID(db, iitem);
    			}
    			
    			// check for draft
    			if(draftid != -1)
    			{
    				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    				mDraftMessage = MailMessage.getMessageForID(db, draftid);
    				
    				// A draft of a reply or forward keeps the original's MessageID, so the
    				// original is reloaded from it and replaces any item loaded from the extras
    				// above.
    				if(mDraftMessage != null && mDraftMessage.OriginalMessageID != null)
    				{
    					// loop up original message if set on draft 
    					mOriginalMessage = MailMessage.getMessageForMessageID(db, mDraftMessage.OriginalMessageID);
    				}
    				
    				if(mDraftMessage != null)
    				{
	    				String error = "";
	    				// 7 = auto-saved draft, 6 = draft
	    				if(mDraftMessage.Status != 7)
	    				{
		    				mbEditingADraft = true;
		    				mDraftMessage.Status = 6;
    		    		}
	    				
	    				// reset the retries
	    				mDraftMessage.RetryCount = 0;
	    				
	    				// The draft row is written back at once with its status and retry count
	    				// reset; the result of save is not checked.
	    				mDraftMessage.save(db, error);
    				}
    			}		
    		}
    			
			String sto = intent.getStringExtra("windroid.extra.TO_ADDRESS");
			if(sto != null && sto.length() > 0)
			{
				// Several addresses are separated by ';': "a@x; b@y" yields two entries with
				// trimmed addresses and empty display names.
				for (String s : sto.split(";"))
					mToAddresses.add(new Addressee(s.trim(),""));
			}
			
			String sCc = intent.getStringExtra("windroid.extra.CC_ADDRESS");
			if(sCc != null && sCc.length() > 0)
			{
				for (String s : sCc.split(";"))
					mCCAddresses.add(new Addressee(s.trim(),""));
			}
			
			String sSub = intent.getStringExtra("windroid.extra.SUBJECT");
			if(sSub != null && sSub.length() > 0)
			{
				subjectBox.setText(sSub);
			}

			// get the body to be appended to body string
			String sBody = intent.getStringExtra("windroid.extra.BODY");	
			if(sBody != null && sBody.length() > 0)
			{
				// Kept apart from the editable body: it is shown read-only in the web view and
				// appended after a newline when sendMessage builds the body.
				mBodyToAppend = sBody;
			}
			
    		// The quote-original checkbox shows only when there is an original message; a draft
    		// then restores its saved state.
    		CheckBox cb = (CheckBox) findViewById(R.id.chkQuoteOriginal);
    		
    		// switch to compose message if we have To address already
    		boolean bSwitchToCompose = false;
    		
    		// default the To address
    		if(mToAddresses != null && mToAddresses.size() > 0)
    			bSwitchToCompose = true;

    		// For reply-all (3), both the reply branch and the reply-all branch run. The first
    		// sets the RE: subject and switches tabs; the second then replaces the To list.
    		if(mOriginalMessage != null)
    		{
    			String sSubject = mOriginalMessage.Subject;
    			mImportance = mOriginalMessage.Importance;
    			if(sSubject == null)
    				sSubject = "";
    			
    			if(mAction == 2 || mAction == 3)
    			{
    				// just reply
    				mToAddresses = Addressee.ParseAddresses(mOriginalMessage.StrFrom);
    				// The prefix test ignores case and surrounding spaces, so "re: Plan" stays as
    				// it is while "Plan" becomes "RE: Plan".
    				if(!sSubject.toUpperCase().trim().startsWith("RE:"))
    					sSubject = "RE: " + sSubject;
    				
        			subjectBox.setText(sSubject);
        			
        			bSwitchToCompose = true;
    			}
    			
    			if(mAction == 4)
    			{
    				// forward
    				if(!sSubject.toUpperCase().trim().startsWith("FW:"))
    					sSubject = "FW: " + sSubject;
    				
        			subjectBox.setText(sSubject);
    			}
    			
    			// for reply all
    			if(mAction == 3)
    			{
    				// Reply-all rebuilds To from the original To plus its sender, and CC from its
    				// CC, with this account's own address removed from both.
    				mToAddresses = Addressee.ParseAddresses(mOriginalMessage.StrTo);
    				mCCAddresses = Addressee.ParseAddresses(mOriginalMessage.StrCC);
    				
    				// remove self
    				cleanupAddressList(mToAddresses, true);
    				cleanupAddressList(mCCAddresses, true);
    				
    				ArrayList<Addressee> fromadd = Addressee.ParseAddresses(mOriginalMessage.StrFrom);
    				// The sender is appended after self-removal and deduplicated with self-removal
    				// off, so a sender equal to this account's address is kept; duplicates keep
    				// their first position.
    				mToAddresses.addAll(fromadd);

    				// clean up duplicates
    				cleanupAddressList(mToAddresses, false);
    			}
     			
    			// set the checkox
    			cb.setChecked(true);
    		}
    		else
    			cb.setVisibility(View.GONE);
    		
    		// from draft
    		if(mDraftMessage != null)
    		{
    			// Draft contents take precedence over everything derived above: the recipient
    			// lists are emptied and refilled from the draft's stored strings, and a parse
    			// failure leaves a list empty.
    			mToAddresses.clear();
    			try {
					ArrayList<Addressee> tos = Addressee.ParseAddresses(mDraftMessage.StrTo);
					mToAddresses.addAll(tos);
				} catch (Exception e) {
				}
    			
    			mCCAddresses.clear();
    			try {
    				ArrayList<Addressee> ccs = Addressee.ParseAddresses(mDraftMessage.StrCC);
    				mCCAddresses.addAll(ccs);
    			} catch (Exception e) {
    			}
    			
    			subjectBox.setText(mDraftMessage.Subject);
    			
    			if(mDraftMessage.Body != null)
    				bodyBox.setText(mDraftMessage.Body.trim());
    			
    			cb.setChecked(mDraftMessage.QuoteOriginal);
    			mCurrentAttachmentList = mDraftMessage.AttachmentList;
    		}
    		// Called after the draft and original are settled, so the preview reflects the final
    		// mOriginalMessage.
    		updateQuotedEmail();
    		    		    		
    		// The reply paths replace mToAddresses with new list objects earlier, so the adapters
    		// must be built after them to wrap the final lists.
    		mToAddresseeList = new AddresseeList(this, R.layout.address_selector_row, R.id.ContactName, mToAddresses);
    		ListView lstsendto = (ListView)findViewById(R.id.lstSendTo);
    		lstsendto.setAdapter(mToAddresseeList);
    		
    		mCCAddresseeList = new AddresseeList(this, R.layout.address_selector_row, R.id.ContactName, mCCAddresses);
    		ListView lstsendcc = (ListView)findViewById(R.id.lstSendCC);
    		lstsendcc.setAdapter(mCCAddresseeList);

    		// Jumps to the Message tab for replies or any prefilled To address, then focuses the
    		// body if a subject already exists, otherwise the subject.
    		if(bSwitchToCompose)
    		{
    			// hack- switch to compose tab
    			th.setCurrentTab(2);
				try {
					if(subjectBox.getText() != null &&
							subjectBox.getText().toString() != null 
							&& subjectBox.getText().toString().length() != 0)
					{
						View vw = findViewById(R.id.edtEmailBody);
						vw.requestFocus();
					}
					else
						subjectBox.requestFocus();
				} catch (Exception e) {
				}

    		}
    	}
    }
    
    private void handleMailTo(Uri mailTo)
    {
    	return;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
	public void onPause()
	{
		super.onPause();
		
		// Releases the autocomplete and managed cursors whenever the screen leaves the foreground;
		// onResume queries them again.
		clearCursors();
	}
    
    @Override
	public void onResume()
	{
    	// Clears any cursors still attached before the activity's own resume work; setHandlers
    	// then opens fresh ones.
    	clearCursors();

		super.onResume();
		
		setHandlers();
	}

	/**
	 * Detaches the cursors behind both autocomplete fields, then closes everything recorded in
	 * mManagedCursors.
	 */
	private void clearCursors() 
	{
  		AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
  		closeCursorForList(ccBox);
  		
  		
  		AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);
  		closeCursorForList(toBox);
  		
  		closeManaged();
	}  
    
    private void closeManaged() {
    	
    	// Each cursor gets its own try block, so one failure does not leave the rest open. Calling
    	// stopManagingCursor first keeps the activity from handling a cursor closed here.
    	for (int i = 0; i < mManagedCursors.size(); i++) 
    	{
    		try
    		{
	    		Cursor crs = mManagedCursors.get(i);
	    		try { stopManagingCursor(crs); } catch (Exception e) {}
	    		
	    		if(crs != null && !crs.isClosed())
	    			crs.close();
    		}
    		catch(Exception ex)
    		{
    			// who cares
    		}
		}
    	
    	// Emptying the list avoids closing the same cursors again on the next pass.
    	mManagedCursors.clear();
	}

	/**
	 * Shows the original message's body, or else the appended body text, read-only in the web
	 * view; with neither, the view is hidden.
	 */
	private void updateQuotedEmail()
    {
    	WebView wv = (WebView)findViewById(R.id.htmlEmailBody);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	
    	if(mOriginalMessage != null && mOriginalMessage.Body != null)
    	{
    		wv.setVisibility(View.VISIBLE);
    		String mime = "text/plain";
    		// HTML is detected by a case-insensitive match on BodyFormat; any other value is
    		// rendered as plain text.
    		if(mOriginalMessage.BodyFormat.toLowerCase().equals("HTML".toLowerCase()))
    			mime = "text/html";
    		
    		wv.loadDataWithBaseURL("http://www.mailclient.example/fake", mOriginalMessage.Body, mime, "utf-8", null);
    	}
    	else 
    	{
    		if(mBodyToAppend != null)
    		{
	    		wv.setVisibility(View.VISIBLE);
	    		String mime = "text/plain";	    		
	    		
	    		// Appended body text is always shown as plain text.
	    		wv.loadDataWithBaseURL("http://www.mailclient.example/fake", mBodyToAppend, mime, "utf-8", null);
    		}
    		else
    		{
    			wv.setVisibility(View.GONE);
    		}
    	}
    }

	/**
	 * Deduplicates al in place by e-mail address, ignoring case and keeping the first occurrence
	 * and the original order. With bRemoveSelf, it also drops entries that match this account's
	 * address. Example: [A@x, a@X, me@x] with self me@x leaves [A@x] when bRemoveSelf is true and
	 * [A@x, me@x] when it is false.
	 */
	private void cleanupAddressList(ArrayList<Addressee> al, boolean bRemoveSelf)
    {
    	if(al != null)
    	{
        	// remove self
       	 	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
       	 	String myEmail = null;
       	 	if(ap != null && bRemoveSelf)
       	 		myEmail = ap.EmailAddress;

       	 	// clean up duplicates
       	 	ArrayList<Addressee> nal = new ArrayList<Addressee>();
       	 	for (int i = 0; i < al.size(); i++) 
       	 	{
    			Addressee ad = al.get(i);
    			boolean bFound = false;
    			
    			for (int j = 0; j < nal.size(); j++) 
    			{
					Addressee nad = nal.get(j);
					if(nad.Email.equalsIgnoreCase(ad.Email))
    				{
    					bFound = true;
    					break;
    				}
				}
    			
    			// check self
    			if(myEmail != null && myEmail.length() > 0 && ad.Email.equalsIgnoreCase(myEmail))
   					bFound = true;

    			if(!bFound)
    				nal.add(ad);
			}
       	 	
       	 	// replace
       	 	al.clear();
       	 	// The contents are replaced rather than the reference, so any caller holding the list
       	 	// sees the cleaned entries.
       	 	al.addAll(nal);
    	}
    }
    
  	/**
  	 * Runs on every resume. mbWatchersSet is set last, so the text watchers are added only on the
  	 * first call, while click listeners are replaced and cursors re-queried each time.
  	 */
  	private void setHandlers()
  	{
 	 	setToTabHandlers();
  		setCCTabHandlers();
  		setMsgTabHandlers();
  		mbWatchersSet = true;
  	}
  	
	private void setMsgTabHandlers() 
	{		
		EditText subjectBox = (EditText) findViewById(R.id.edtSubject);
		// Also called by the subject watcher and by the address add paths, so the send menu item
		// tracks the form.
		updateSendEnabling();
		
		if(!mbWatchersSet)
		subjectBox.addTextChangedListener(new TextWatcher() 
		{			
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				updateSendEnabling();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// who cares
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// who cares				
			}
			
		});
		
		Button btnAtt = (Button)findViewById(R.id.btnAttachments);
		
		View.OnClickListener attachListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Cursors are released before the picker activity starts.
				clearCursors();
				// fire the intent to attach files
				AddAttachments.mSelectedAttachments = mCurrentAttachmentList;
				Intent data = new Intent();
				// The original item ID is passed only while no attachment list has been chosen, so
				// the picker starts from the original's attachments once and from the current list
				// afterwards.
				if(mOriginalMessage != null && mCurrentAttachmentList == null)
				{
					// put the item is so that the activity can get attachment list from database
					data.putExtra("windroid.extra.ITEM_ID", (long)mOriginalMessage._id);
				}
				data.setAction("windroid.ADD_ATTACHMENTS");
				startActivityForResult(data, PICK_ATTACHMENTS);
			}
		};
		
		btnAtt.setOnClickListener(attachListener);

		Button btnSend = (Button)findViewById(R.id.btnSend);
		View.OnClickListener sendListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				validateSendMessage();
			}
		};
		btnSend.setOnClickListener(sendListener);
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				confirmCancel();
			}
		};
		btnCancel.setOnClickListener(cancelListener);

		Button btnDiscard = (Button)findViewById(R.id.btnDiscard);
		
		// Discard is wired only when a draft or saved row exists at the time the handlers are set.
		if(mDraftMessage != null)
		{
			btnDiscard.setVisibility(View.VISIBLE);
			
			View.OnClickListener discardListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					confirmDiscard();
				}
			};
			btnDiscard.setOnClickListener(discardListener);
		}

		Button btnSaveDraft = (Button)findViewById(R.id.btnSaveDraft);
		View.OnClickListener saveDraftListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Saves as a regular draft (status 6). Marking the session as editing a draft
				// afterwards stops Cancel from deleting the saved row.
				sendMessage(true, false);
				mbEditingADraft = true;
			}
		};
		
		btnSaveDraft.setOnClickListener(saveDraftListener);

		EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);		
		if(!mbWatchersSet)
		bodyBox.addTextChangedListener(new TextWatcher() 
		{			
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				// autosave after every few edits
				nBodyEditCount++;
				// The counter is incremented before the test, so an auto-save starts on every 11th
				// change to the body. It runs on the UI thread.
				if(nBodyEditCount > 10)
				{
					nBodyEditCount = 0;
					startAutoSaveThread();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// who cares
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// who cares				
			}
			
		});

	}
	
	/**
	 * Saves the form as an auto-saved draft (status 7) and afterwards releases the shared service
	 * databases; a failed save is caught here, so it does not reach the text watcher.
	 */
	protected void startAutoSaveThread()
	{
		new Thread()
		{
			@Override public void run()
			{
				try
				{
					sendMessage(true, true);
				}
				catch(Exception ex)
				{
					// who cares
				}
				finally
				{
					BaseServiceProvider.cleanupDatabases();
				}
			}
		}.run();
	}

	/**
	 * After confirmation, deletes the draft, and for an auto-saved row also the base draft it
	 * overrides, then closes the screen.
	 */
	protected void confirmDiscard() 
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Exit ?");
		bldr.setMessage("Are you sure you want to discard the draft message ?");
		bldr.setPositiveButton("Yes", new AlertDialog.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				deleteDraft(false);				
				finish();
			}
					
		});
		
		bldr.setNegativeButton("No", null);
		bldr.show();
	}

	/**
	 * With bAutoSaveOnly false and the current row an auto-save tagged "AUTO_SAVED:<id>", the base
	 * draft with that id is deleted first. The current row is deleted in both cases, and errors
	 * are swallowed.
	 */
	protected void deleteDraft(boolean bAutoSaveOnly) 
	{
		if(mDraftMessage != null)
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			try
			{
				// delete the draft item if it is autosave
				String error = "";
				if(!bAutoSaveOnly && mDraftMessage.Status == 7 && mDraftMessage.OriginalMessageID != null && mDraftMessage.OriginalMessageID.startsWith("AUTO_SAVED:"))
				{
					// delete the overriding item
					long id = extractDraftID(mDraftMessage.OriginalMessageID);
					mDraftMessage.deleteWhere(db, "_id=" + id, error);
				}
	
				// delete this draft
				mDraftMessage.deleteWhere(db, "_id=" + mDraftMessage._id, error);
			}
			catch(Exception ex)
			{
				// who cares
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled picker leaves the previous attachment list in place; on success, the static
		// field holds the new ';'-separated list.
		if(requestCode == PICK_ATTACHMENTS && resultCode == RESULT_OK)
		{
			// just string separated by ;
			mCurrentAttachmentList = AddAttachments.mSelectedAttachments; 
		}		
	}
	
	/**
	 * Enables the Send menu item only with a non-empty subject and at least one To or CC entry;
	 * BCC entries are not counted and the Send button is not touched. Relies on both address
	 * adapters built in onCreate.
	 */
	protected void updateSendEnabling()
	{
		EditText subjectBox = (EditText) findViewById(R.id.edtSubject);		
		boolean bEnabled = true;
		if(subjectBox.getText().length() < 1 || (mToAddresseeList.getCount() < 1 && mCCAddresseeList.getCount() < 1))
			bEnabled = false;
		
		//enable if we have some addresses
		if(mSendMenuItem != null)
			mSendMenuItem.setEnabled(bEnabled);
	}

	/**
	 * No recipient at all is a fatal error with only an OK button; a missing subject is a warning
	 * whose Yes sends anyway. The screen closes only if sendMessage reports a successful save.
	 */
	protected void validateSendMessage()
	{
		// validate the message 
		boolean bFatal = false;
		String sErrorMessage = "";
		
		// get the addresses
		String StrTo = getAddressesAsString(mToAddresseeList);
		String StrCC = getAddressesAsString(mCCAddresseeList);
		String StrBCC = getAddressesAsString(mBCCAddresseeList);
		
		// validate
		if( (StrTo == null || StrTo.length() == 0) && 
			(StrCC == null || StrCC.length() == 0) && 
			(StrBCC == null || StrBCC.length() == 0))
		{
			sErrorMessage = "You must specify at least one email address in To or CC.";
			bFatal = true;
		}
		else
		{
			// if we have addresses, we have a subject box
			EditText subjectBox = (EditText) findViewById(R.id.edtSubject);		
			String txtSub = subjectBox.getText().toString();
			if(txtSub.length() == 0)
				sErrorMessage = "No subject. Still want to send this message?";
		}
		
		if(sErrorMessage.length() == 0)
		{
			// don't need to show errors
			if(sendMessage(false, false))
				finish();
		}
		else
		{
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);	
			bldr.setMessage(sErrorMessage);
		
			if(bFatal)
			{
				bldr.setTitle("Error");
				bldr.setNeutralButton("OK", null);
			}
			else
			{
				bldr.setTitle("Warning");
				bldr.setPositiveButton("Yes", new AlertDialog.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(sendMessage(false, false))
							finish();				
					}
							
				});
				
				bldr.setNegativeButton("No", null);
			}
			
			bldr.show();
		}
	}

	/**
	 * Builds a MailMessage from the form and saves it. The flags map to Status 2 (outbox) for
	 * (false,false), 6 for (true,false) and 7 for auto-saves. Returns false if the account lookup
	 * or the save fails, otherwise reloads the written row into mDraftMessage.
	 */
	protected boolean sendMessage(boolean bDraft, boolean bAutoSave)
	{
		AccountParameters accnt = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		if(accnt == null)
		{
			StoopidHelpers.showMessage(this, "Error", "Unable to read account configuration");
			return false;
		}
		
		// A manual save of an auto-save row reloads the base draft named in its tag, so the save
		// below writes into that draft rather than into the auto-save row.
		if(!bAutoSave && mDraftMessage != null && mDraftMessage.Status == 7 && mDraftMessage.OriginalMessageID != null && mDraftMessage.OriginalMessageID.startsWith("AUTO_SAVED:"))
		{
			// reload from the autodraft to insure it was not saved in interim
			long id = extractDraftID(mDraftMessage.OriginalMessageID);
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			mDraftMessage = MailMessage.getMessageForID(db, id);
		}
		
		EditText subjectBox = (EditText) findViewById(R.id.edtSubject);		
		EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);		
		
		MailMessage msg = new MailMessage();
				
		// if we have original message and the draft has replacedORiginal
		if(mOriginalMessage != null)
		{
			msg.OriginalMessageID = mOriginalMessage.MessageID;
			msg.OriginalMessageChangeKey = mOriginalMessage.MessageChangeKey;
		}
		
		// set the ID in case we are updating existing draft or autosaved item
		if(mDraftMessage != null)
		{
			// Example: auto-saving while editing draft 42 (status 6) sets OriginalMessageID to
			// "AUTO_SAVED:42" with no _id. That inserts a new auto-save row and replaces the reply
			// link set above. Once mDraftMessage is that row (status 7), later auto-saves reuse
			// its _id and update it.
			if(bAutoSave && mDraftMessage.Status != 7)
				// we need to update overriding item, not modify on the original item
				msg.OriginalMessageID = "AUTO_SAVED:" + mDraftMessage._id;
			else
				// modify current item
				msg._id = mDraftMessage._id; 
		}
		
		msg.AccountID = "Exchange Mail";
		
		// outgoing
		msg.Direction = 2;
	
		// status: 6 = draft, 2 = outbox, 7 = auto-saved draft
		msg.Status = bDraft ? 6 : 2;
		// Auto-save overrides the draft or outbox choice, so bAutoSave means status 7 whatever
		// bDraft is.
		msg.Status = bAutoSave ? 7 : msg.Status;
		
		// just set as string separated by ;
		msg.AttachmentList = mCurrentAttachmentList;
				
		// replied
		msg.IsReplied = false;
		msg.IsSeen = true;
	
		// message doesn't have an ID till sent
		msg.MessageID = "" + Calendar.getInstance().getTime().getTime();
	
		// set to Quote Original
		CheckBox cb = (CheckBox) findViewById(R.id.chkQuoteOriginal);
		msg.QuoteOriginal = cb.isChecked();
		
		// current date
		msg.ReceivedOn = Calendar.getInstance().getTime();

		msg.RetryCount = 0;
		
		// My id
		msg.StrFrom = accnt.EmailAddress;
		msg.StrTo = getAddressesAsString(mToAddresseeList);
		msg.StrCC = getAddressesAsString(mCCAddresseeList);
		msg.StrBCC = getAddressesAsString(mBCCAddresseeList);
		msg.Subject = subjectBox.getText().toString();
		
		// importance
		msg.Importance = mImportance;
		
		// message body
		if(mOriginalMessage != null)
			// maintaind existing format
			msg.BodyFormat = mOriginalMessage.BodyFormat;
		else
			msg.BodyFormat = accnt.isHTMLEmailEnabled() ? "HTML" : "Text";
		
		msg.Body = bodyBox.getText().toString();
		msg.BodyAbstract = null;
		
		// if ther were additional body text passed in
		if(!StoopidHelpers.isNullOrEmpty(mBodyToAppend))
			msg.Body = msg.Body + "\n" + mBodyToAppend;
		
		msg.SendAction = mAction;
			
		// save
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		String error = "";
		boolean bOk = msg.save(db, error);
		if(!bOk)
		{
			return false;
		}
		
		// get draft
		mDraftMessage = MailMessage.getMessageForMessageID(db, msg.MessageID);
		
		// Only real sends trigger the upload: the service is put in upload-only mode and a refresh
		// is started.
		if(!bDraft)
		{
			// sync to upload
			BaseServiceProvider.setUploadOnlyMode();
			StartupReceiver.startRefreshing(this, null, true, false, false);
		}		
		
		return true;
	}
	
	/**
	 * Callers check the "AUTO_SAVED:" prefix first; the rest is parsed as a row id, so
	 * "AUTO_SAVED:42" gives 42 and a non-numeric rest gives -1.
	 */
	private long extractDraftID(String originalMessageID) 
	{
		String sid = originalMessageID.substring("AUTO_SAVED:".length());
		
		long draftID = -1;
		try {
			draftID = Long.parseLong(sid);
		} catch (Exception e) {
		}
		
		return draftID;
	}

	/**
	 * Returns null, not an empty string, for a missing or empty list. Otherwise joins each entry's
	 * formatted address with ';', so two entries give "a;b" with no trailing separator.
	 */
	protected String getAddressesAsString(AddresseeList al)
	{
		String sadd = "";
		if(al == null || al.getCount() < 1)
			return null;

		 for (int i = 0; i < al.getCount(); i++) 
		 {
			Addressee ad = al.getItem(i);
			if(sadd.length() > 0)
				sadd += ";";
			
			sadd += ad.getFormattedAddress();
		}
		
		return sadd;
	}
	
	protected void confirmCancel() 
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Exit ?");
		
		// The stronger wording appears when a stored draft is open, since those edits will be
		// lost.
		if(mbEditingADraft)
			bldr.setMessage("Are you sure you want to cancel and abandon all the changes you made ?");
		else
			bldr.setMessage("Are you sure you want to cancel ?");

		// Yes deletes the current row only when no stored draft is being edited, so auto-saves
		// from this session do not linger; with a draft open, its stored version is kept.
		bldr.setPositiveButton("Yes", new AlertDialog.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// no more worries
				if(!mbEditingADraft)
					// delete only auto saved item, not what was in the database
					deleteDraft(true);
				finish();				
			}
					
		});
		
		bldr.setNegativeButton("No", new AlertDialog.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		
		bldr.show();
	}

	/**
	 * Wires the CC tab the same way setToTabHandlers wires the To tab, using the CC field, buttons
	 * and list.
	 */
	private void setCCTabHandlers()
	{
		final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);	
		final Button btnAddcc = (Button)findViewById(R.id.btnAddCC);
		
 		// The Add button starts in the state that matches the current text, and the watcher keeps
 		// it in step.
 		btnAddcc.setEnabled(ccBox.getText().length() > 0);
 		
		if(!mbWatchersSet)
		ccBox.addTextChangedListener(new TextWatcher() 
		{		
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				btnAddcc.setEnabled(arg0.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// who cares
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		 
		btnAddcc.setOnClickListener(new View.OnClickListener() 
		{
			 public void onClick(View v) 
			 {
	    		 String stext = ccBox.getText().toString();
	    		 if(stext != null && stext.length() > 0)
	    		 {
		    		 // Typed or autocompleted text is stored as the address with an empty display
		    		 // name; an autocomplete pick arrives as the adapter's "name<address>" string.
		    		 Addressee as = new Addressee(stext, "");
		    		 mCCAddresseeList.add(as);
		    		 ccBox.setText("");
		    		 updateSendEnabling();
	    		 }
	      	}
		});
		
		Button btnAddccGAL = (Button)findViewById(R.id.btnAddCCGAL);		
		btnAddccGAL.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addCCGal();
			}			
		});
		
		// close the existing cursor and create new adapter for AutoCompleteTextView
		closeCursorForList(ccBox);
		// Each resume issues a new query and records the cursor, so closeManaged can release it on
		// pause.
		ccCursor = managedQuery(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null, "FullName ASC");			
		mManagedCursors.add(ccCursor);
		ContactListAdapter adapter = new ContactListAdapter(this, ccCursor);
		ccBox.setAdapter(adapter);
	}

/**
 * Only a ContactListAdapter is torn down. Its cursor leaves activity management and is swapped out
 * with changeCursor(null), which closes it, and an empty adapter is installed so the field holds
 * no stale cursor.
 */
private void closeCursorForList(AutoCompleteTextView txtBox) {
	try
	{
		// get the previous adapter
		ListAdapter la = txtBox.getAdapter();
		if(la != null && la.getClass().equals(ContactListAdapter.class))
		{
			ContactListAdapter cla = ((ContactListAdapter)la);
						
			// stop managing
			Cursor curs = cla.getCursor();
			if(curs != null)
				stopManagingCursor(curs);
			
			// make cursor null
			cla.changeCursor(null);
			
			//NEW Adapter
			ContactListAdapter ncla = new ContactListAdapter(this, null);
			txtBox.setAdapter(ncla);
		}
	}
	catch(Exception ex)
	{
		// who cares
	}
}

	/**
	 * Latest autocomplete cursors for the To and CC fields; both are also tracked in
	 * mManagedCursors.
	 */
	Cursor toCursor = null;
	Cursor ccCursor = null;
	
	/**
	 * Wires the To tab: enabling and handling its Add button, the GAL search button, and a contact
	 * autocomplete adapter backed by a new query.
	 */
	private void setToTabHandlers()
	{
		final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);	
		final Button btnAddTo = (Button)findViewById(R.id.btnAddTo);
		
 		btnAddTo.setEnabled(toBox.getText().length() > 0);
 		
 		if(!mbWatchersSet)
 		toBox.addTextChangedListener(new TextWatcher() 
		{		
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				btnAddTo.setEnabled(arg0.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// who cares
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		 
		 btnAddTo.setOnClickListener(new View.OnClickListener() 
		 {
			 public void onClick(View v) 
			 {
	    		 String stext = toBox.getText().toString();
	    		 if(stext != null && stext.length() > 0)
	    		 {
		    		 Addressee as = new Addressee(stext, "");
		    		 mToAddresseeList.add(as);
		    		 toBox.setText("");
		    		 updateSendEnabling();
	    		 }
	      	}
		});
		
 		Button btnAddToGAL = (Button)findViewById(R.id.btnAddToGAL);
 		
 		btnAddToGAL.setOnClickListener(new View.OnClickListener() 
		 {
			 public void onClick(View v) 
			 {
				 addToGal();
	      	}
		});
 		
		// close the existing cursor and create new adapter for AutoCompleteTextView
		closeCursorForList(toBox);
		toCursor = managedQuery(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null, "FullName ASC");		
		mManagedCursors.add(toCursor);

		ContactListAdapter adapter = new ContactListAdapter(this, toCursor);
		toBox.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater imnu = getMenuInflater();
		imnu.inflate(R.menu.composemessage, menu);
		
		// The menu is created after onCreate, so the send item is stored here and its enabled
		// state is set at once.
		mSendMenuItem = menu.findItem(R.id.mnuSendMail);
		updateSendEnabling();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
	        case R.id.mnuSendMail:
	        {
	        	// try send
	        	validateSendMessage();
	        	break;
	        }
	        
	        // The menu discard asks to delete when a stored draft is open and otherwise behaves
	        // like Cancel.
	        case R.id.mnuDiscard:
	        {
	        	if(mbEditingADraft)
	        		confirmDiscard();
	        	else
	        		confirmCancel();
	        	break;
	        }
	        
	        case R.id.mnuImportance:
	        {
	        	// set the imporance
	        	setImportance();
				break;
	        }
		}	    
		
		// Every item is reported as handled, including unknown ids.
		return true;
	}
	
	/**
	 * The chosen list index is stored directly as the importance (0 Low, 1 Normal, 2 High), with
	 * the current value preselected.
	 */
	private void setImportance() 
	{
		CharSequence[] cs = { "Low", "Normal", "High" };
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Select Importance");
		bldr.setSingleChoiceItems(cs, mImportance, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            	mImportance = whichButton;
				dialog.dismiss();
            }
        });
		
		bldr.setNegativeButton("Cancel", null);
		bldr.show();
	}

	/**
	 * Dialog id for the GAL search; mbAddGALTo decides which list receives the pick.
	 */
	private static final int DLG_GET_GAL = 1;
	
	protected void addCCGal()
	{
		mbAddGALTo = false;
		showDialog(DLG_GET_GAL);		
	}
	
	protected void addToGal()
	{
		mbAddGALTo = true;
		showDialog(DLG_GET_GAL);		
	}
	
	/**
	 * The platform creates this dialog once and reuses it, so the per-use setup lives in
	 * onPrepareDialog.
	 */
	@Override
	public Dialog onCreateDialog(int dlgid)
	{
		Dialog dlg = null;
		switch(dlgid)
		{
			case DLG_GET_GAL:
			{
				dlg = new DlgGAL(this);
				break;
			}
		}
		
		return dlg;
	}
		
	@Override
	public void onPrepareDialog(int dlgid, Dialog dlg)
	{
		// Runs before each showing: seeds the search text from the target field, clears the cancel
		// flag and replaces the listeners.
		switch(dlgid)
		{
			case DLG_GET_GAL:
			{
				dlg.setTitle("GAL Search");
				final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);	
				final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);	
				
				DlgGAL rem = (DlgGAL)dlg;

				if(mbAddGALTo)
					rem.setInitialText(toBox.getText().toString());
				else
					rem.setInitialText(ccBox.getText().toString());
				rem.Cancelled = false;
				
				// Cancelling also dismisses the dialog, so the flag set here stops the dismiss
				// listener from adding a contact.
				rem.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGAL)dlg).Cancelled = true;
					}					
				});

				rem.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dlg) 
					{
						DlgGAL dgal = (DlgGAL)dlg;
						if(!dgal.Cancelled && dgal.mSelectedContact != null)
						{
							// The picked contact's Email1 and FullName become the address and the
							// display name.
							Addressee as = new Addressee(dgal.mSelectedContact.Email1, dgal.mSelectedContact.FullName);
				    		
				    		if(mbAddGALTo)
				    			mToAddresseeList.add(as);
				    		else
				    			mCCAddresseeList.add(as);
				    		
				    		updateSendEnabling();
						}
					}
					
				});
				
				break;
			}
		}
	}	

    /**
     * Autocomplete adapter whose rows and inserted text are column 1 followed by column 2 in angle
     * brackets, such as "Sales<sales@host>". It works with both projections because they share
     * column positions.
     */
    public static class ContactListAdapter extends CursorAdapter implements Filterable
    {
        private ContentResolver mContent;

        public ContactListAdapter(Context context, Cursor c) 
        {
            super(context, c);
            mContent = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView view = (TextView) inflater.inflate(
                    android.R.layout.simple_dropdown_item_1line, parent, false);
            view.setText(cursor.getString(1) + "<" + cursor.getString(2) + ">");
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
            ((TextView) view).setText(cursor.getString(1) + "<" + cursor.getString(2) + ">");
        }

        @Override
        public String convertToString(Cursor cursor) 
        {
            return cursor.getString(1) + "<" + cursor.getString(2) + ">";
        }

        /**
         * Without a filter provider, queries the phone book and the local contacts for the typed
         * prefix and stacks them, local contacts first; a null constraint matches all rows. If
         * only one query returns a cursor, that cursor is used alone.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
        {
            Cursor mergedCursor = null;
            if (getFilterQueryProvider() != null) 
            {
                Cursor cur = getFilterQueryProvider().runQuery(constraint);
                
                if(cur != null)
                {
	        		mergedCursor = cur;
                }
            } 
            else 
            {
                Cursor pbCursor = runPhoneBookQuery(constraint);
                
                StringBuilder buffer = null;
                String[] args = null;
                if (constraint != null) 
                {
                    buffer = new StringBuilder();
                    buffer.append("FullName");
                    buffer.append(" LIKE ? OR ");
                    buffer.append("FirstName");
                    buffer.append(" LIKE ? OR ");
                    buffer.append("LastName");
                    buffer.append(" LIKE ? OR ");
                    buffer.append("Email1");
                    buffer.append(" LIKE ?");
                    // Example: typing "jo" gives the argument "JO%" for all four columns, while
                    // the phone book query uses "jo%" unchanged.
                    String strarg = constraint.toString().toUpperCase() + "%";
                    args = new String[] { strarg, strarg, strarg, strarg };
                }
                
                Cursor cntCursor = mContent.query(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, buffer == null ? null : buffer.toString(), args, "FullName ASC");                                        
                
                
                if(pbCursor != null && cntCursor != null)
                {
                    Cursor[] curs = new Cursor[2];
                    curs[0] = cntCursor;
                    curs[1] = pbCursor;
                    mergedCursor = new MergeCursor(curs);
                }
                else if(pbCursor != null)
                	mergedCursor = pbCursor;
                else 
                	mergedCursor = cntCursor;
            }

            return mergedCursor;
        }
        
        /**
         * Prefix-matches the display name, address data or name column of the platform's contact
         * methods, ordered by name.
         */
        private Cursor runPhoneBookQuery(CharSequence constraint)
        {
            StringBuilder buffer = null;
            String[] args = null;
            
            if (constraint != null) 
            {
                buffer = new StringBuilder();
                buffer.append("display_name");
                buffer.append(" LIKE ? OR ");
                buffer.append("data");
                buffer.append(" LIKE ? OR ");
                buffer.append("name");
                buffer.append(" LIKE ?");

                String strarg = constraint.toString() + "%";
                args = new String[] { strarg, strarg, strarg };
            }
            
            // get the phone book contact methods too
            return mContent.query(Contacts.ContactMethods.CONTENT_URI, PHONE_BOOK_CONTACT_PROJECTION, buffer == null ? null : buffer.toString(), args, "name ASC");
        }        
    }
}
