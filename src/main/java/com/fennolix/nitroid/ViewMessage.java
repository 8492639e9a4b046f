/*
 * Shows one stored mail message and the actions on it. A message id arrives in the launching
 * intent and is loaded from the database in onResume. updateMessage then fills the header, body,
 * attachment and meeting buttons and the addressee list, and marks the message read. Reply,
 * forward, delete, move and meeting responses are either queued as database operations for a
 * background refresh or handed to other activities. Horizontal flings and the previous/next
 * buttons replace the current message in place. Account display options are held in static fields,
 * so every instance shares them, and each updateMessage reloads them.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ViewMessage extends BaseActivity implements GestureDetector.OnGestureListener {
	/**
	 * When set, deleting only removes the local row and never queues a server delete; reloaded
	 * from the account on every updateMessage.
	 */
	static boolean bNoServerDelete = false;
	/**
	 * When set, opening a message updates the local IsSeen flag but does not queue a mark-read
	 * operation for the server.
	 */
	static boolean bNoServerRead = false;
	/**
	 * Chooses between the command table and the options label in updateBarVisibility;
	 * toggleCommandBar flips it and saves it to the account.
	 */
	static boolean bShowBar = true;
	/**
	 * Whether the addressee list is expanded; toggleParties flips it and saves it to the account.
	 */
	protected static boolean mbShowParties = false;


	/**
	 * Fed every touch from dispatchTouchEvent so that onFling can switch messages.
	 */
	GestureDetector mGestureDetector = null;

	/**
	 * Chooses whether moveMessage offers every folder or only enabled ones.
	 */
	boolean bMoveToAny=false;

	
    @Override
    public void onCreate(Bundle SavedInstanceState)
    {
        super.onCreate(SavedInstanceState);
        try
        {
        	// Must come before setContentView; a failure is ignored and the default title bar
        	// stays.
        	requestWindowFeature (Window.FEATURE_NO_TITLE);
        }
        catch(Exception exc){}
        setContentView(R.layout.viewmessage);
        mGestureDetector = new GestureDetector(this);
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
    	
    	
    	// An ITEM_ID of -1, or no extra at all, means there is no message to show and the screen
    	// stays as laid out.
    	Intent intent = getIntent();
    	if(intent!=null)
    	{
	    	long iitem = intent.getLongExtra("windroid.extra.ITEM_ID",-1);
	    	if( iitem != -1 )
	    	{
	    		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
	    		MailMessage msg = null;
	    		try {
	  			  // A failed lookup leaves msg null. mCurrentMessage then stays null, so the
	  			  // navigation, reply and delete handlers all return without acting.
	  			  msg = MailMessage.getMessageForID(db,iitem);
	    		}
	    		catch(Exception exc)
	    		{
	    			
	    		}
	  		  
	    		mCurrentMessage = msg;
			    if(msg!=null)
			    	updateMessage(msg);
	    	}
    	}
    	
    }


	/**
	 * Redraws the whole screen for one message and is reused by onResume, nextMessage and
	 * prevMessage. Any exception is logged with its first stack frame, and the rest of the redraw
	 * is abandoned.
	 */
	private void updateMessage(MailMessage msg) {
		try
		{
		Intent intent = getIntent();
    	if(intent!=null)
    	{
    			// Writes the shown id back into the intent, so that after previous/next navigation
    			// a later onResume reloads the message now on screen rather than the one first
    			// opened.
    			intent.putExtra("windroid.extra.ITEM_ID",(long)msg._id);    		
    	}
    	
    	AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
    	bMoveToAny = (ap.isMoveToAnyFolder());
    	bNoServerDelete = (ap.isServerDeleteSuppressed());
    	bNoServerRead = ap.isServerReadSuppressed();
    	bShowBar = (ap.showCommandBar());
    	mbShowParties = (ap.showPartiesEmail());
    	updateBarVisibility();
			
			TextView tv = (TextView)findViewById(R.id.subject);
			if(StoopidHelpers.isNullOrEmpty(msg.Subject) == false)
			    tv.setText(msg.Subject);
			else
			    tv.setText("");
			
			// Date and time are formatted separately into two views; the time uses a 12-hour clock
			// with an AM/PM marker.
			SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd");

			SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mma");
			
			
			TextView tv1 = (TextView)findViewById(R.id.EmailTimeStamp);
			if(StoopidHelpers.isNullOrEmpty(msg.ReceivedOn) == false)
			    tv1.setText(sdfTime.format(msg.ReceivedOn));
			else
			    tv1.setText("");

			tv1 = (TextView)findViewById(R.id.EmailDateStamp);
			if(StoopidHelpers.isNullOrEmpty(msg.ReceivedOn) == false)
			    tv1.setText(sdfDate.format(msg.ReceivedOn));
			else
			    tv1.setText("");

			tv1 = (TextView)findViewById(R.id.EmailFromWho);
			// The sender string is parsed for a display name. If there is none, the raw sender
			// text is shown, and if that is empty too, the field is blanked.
			Addressee from = new Addressee(msg.StrFrom,null);
			if(from.Name!=null && from.Name.length()>0)
			    tv1.setText(from.Name);
			else
				 if(StoopidHelpers.isNullOrEmpty(msg.StrFrom) == false)
				    tv1.setText(msg.StrFrom);
				 else
				    tv1.setText("");

			
			ImageButton btn = (ImageButton)findViewById(R.id.BtnAttachments);
			
			// The button needs both a positive count and a parsed list. Otherwise it is hidden so
			// a stale button from the previous message does not remain.
			if(msg.AttachmentCount>0 && msg.AttachmentList!=null )
			{
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mCurrentMessage!=null)
						{
		    	    		   // The id is read from mCurrentMessage when the button is clicked,
		    	    		   // so after navigation it refers to the message now shown.
		    	    		   long iitem = mCurrentMessage._id;
		    	    		   if(iitem!=-1)
		    	    		   {
		    	    		        Intent data = new Intent();
		    	    		        data.putExtra("windroid.extra.ITEM_ID",iitem);
		    	    		        data.setAction("windroid.VIEW_ATTACHMENTS");
		    	    		        startActivity(data);		    	    			   
		    	    		   }						
						}
					}
				});
			}
			else
			{
				btn.setVisibility(View.GONE);
			}
			
			btn = (ImageButton)findViewById(R.id.BtnMeeting);
			
			if(msg.IsMeetingRequest() )
			{
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						respondAppointment();
					}
				});
			}
			else
			{
				btn.setVisibility(View.GONE);
			}
			
			LinearLayout layoptions = (LinearLayout)findViewById(R.id.layOptions);
			layoptions.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleCommandBar();
				}
			});
			
			
			// Both body views are hidden first. Exactly one is made visible again below, depending
			// on the body format.
			WebView wv1 = (WebView)findViewById(R.id.htmlEmailBody);
			wv1.setVisibility(View.GONE);
			tv1 = (TextView)findViewById(R.id.EmailBody);
			tv1.setVisibility(View.GONE);
			boolean bShowTextView = true;
			try
			{    			
    			if(msg.Body != null && msg.BodyFormat != null) 
    			{
    				 // The format is compared case-insensitively, so "html", "HTML" and "Html" all
    				 // choose the web view. Any other format, or a null body or format, falls
    				 // through to the plain text view.
    				 if(msg.BodyFormat.toLowerCase().equals("HTML".toLowerCase()))
    				{
    					 WebView wv = (WebView)findViewById(R.id.htmlEmailBody);
    					 wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    					 wv.getSettings().setBuiltInZoomControls(true);
    					 wv.getSettings().setSupportZoom(true);
    					 wv.getSettings().setLightTouchEnabled(true);
    					 
    					 wv.setVisibility(View.VISIBLE);
    					 WebSettings ws = wv.getSettings();
    					 try
    					 {
    						 // TextSize must be an exact WebSettings.TextSize constant name such
    						 // as "LARGER". valueOf throws on anything else, and the catch then
    						 // keeps the default size.
    						 if(StoopidHelpers.isNullOrEmpty(ap.TextSize)==false)
    						     ws.setTextSize(WebSettings.TextSize.valueOf(ap.TextSize));
    					 }
    					 catch(Exception exc1)
    					 {
    						 
    					 }
    					 
    					 wv.loadDataWithBaseURL("http://www.vendor.example/fake", msg.Body,"text/html", "utf-8", null);
    					 tv1 = (TextView)findViewById(R.id.EmailBody);
    					 tv1.setVisibility(View.GONE);
    					 // Clearing the flag stops the text-view block below from also showing the
    					 // body.
    					 bShowTextView =false;
    				}
    			}
			}
			catch(Exception exc)
			{
                // If the web view throws, bShowTextView is still true, so the body falls back to
                // the plain text view below.
                CallLogger.Log("Opening Email Crashed browser :");
                CallLogger.Log(msg.Body!=null?msg.Body:"<NONE>");
			}
    		if(bShowTextView && msg.Body!=null)
            {
              tv1 = (TextView)findViewById(R.id.EmailBody);
              tv1.setVisibility(View.VISIBLE);
              // Carriage returns are stripped so CRLF line endings do not show as extra
              // characters.
              tv1.setText(msg.Body.replace("\r", ""));
              
              // remember the layout's text size once, so scaling is not applied cumulatively
              if(this.mOriginalTextSize<0)
            	  mOriginalTextSize = tv1.getTextSize();
              try 
              {
            	  // Scales from the size saved on first display, so moving between messages never
            	  // compounds the scaling. An unknown or empty TextSize throws in valueOf and
            	  // leaves the view at its current size.
            	  tv1.setTextSize(updateTextSize(mOriginalTextSize, WebSettings.TextSize.valueOf(ap.TextSize)));
              }
              catch(Exception exc1)
              {
            	  
              }
              WebView wv = (WebView)findViewById(R.id.htmlEmailBody);
              wv.setVisibility(View.GONE);
            }
    		
    		Button btnAtt = (Button)findViewById(R.id.btnShowAttendees);
    		
    		btnAtt.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleParties();
				}
			});
    		
    		// populateAttendees only builds rows into an empty list, so the old message's rows
    		// must be removed first or they would stay on screen.
    		clearAttendees();
    		updateAttendees();
    		
    		setupListeners();
    		// markAsRead runs last, so a failure earlier in the method leaves the message unread.
    		markAsRead();

		}
		catch(Exception exc)
		{
            CallLogger.Log("Exception opening email view :");
			StackTraceElement[] stes = exc.getStackTrace();
			String smessage ="";
			if(stes!=null)
				smessage = stes[0].toString(); 

            CallLogger.Log("Exception opening email view :" + exc.getMessage()+" at "+smessage);
		}
		
	}

	/**
	 * Flips the shared flag, reloads the account parameters, sets the flag and saves them so the
	 * choice persists. A database error is ignored, but the list is still redrawn with the new
	 * state.
	 */
	protected void toggleParties() {
		mbShowParties = !(mbShowParties);
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try {
	    	mAccountParams.reload(db);
	    	mAccountParams.setShowPartiesEmail(mbShowParties);
	    	String error = "";
	    	mAccountParams.save(db, error);
		}
		catch (Exception e)
		{
			
		}
		updateAttendees();
	}

	/**
	 * Same reload-set-save sequence as toggleParties, for the command bar. The visibility change
	 * happens even if saving fails.
	 */
	protected void toggleCommandBar() {
     	 bShowBar = !(bShowBar);
     	 SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
     	 try {
     	    	mAccountParams.reload(db);
     	    	mAccountParams.setShowCommandBar(bShowBar);
     	    	String error = "";
     	    	mAccountParams.save(db, error);
    	 }
    	 catch (Exception e)
    	 {
    	  		
    	 }
    	 updateBarVisibility();
		
	}

	/**
	 * A tap on the message body (a CustomWebView) shows or hides the command bar when the
	 * account's command-bar option is "toggle".
	 */
	public void onWebViewTouched(CustomWebView wv) {
		if (mAccountParams != null && mAccountParams.isToggleToolbar())
			toggleCommandBar();
	}

	private void updateBarVisibility() {
        // The two views are opposites: when the bar is hidden, the options label is shown in its
        // place, and the label's click handler toggles the bar back.
        findViewById(R.id.lblOptionsMsg).setVisibility(bShowBar?View.GONE:View.VISIBLE);
        findViewById(R.id.tblOptions).setVisibility(bShowBar?View.VISIBLE:View.GONE);
		
	}

	/**
	 * Maps a WebSettings text size onto a plain pixel size with fixed factors. For example, 20
	 * with SMALLER gives about 14.3, and with LARGEST gives 36. NORMAL, or any other value,
	 * returns the size unchanged.
	 */
	private float updateTextSize(float textSize, WebSettings.TextSize ts) {
	    if(ts == WebSettings.TextSize.NORMAL)
	    	return textSize;
	    else if(ts == WebSettings.TextSize.SMALLER)
	      return textSize/1.4f;
	    else if(ts == WebSettings.TextSize.SMALLEST)
	    	return textSize/1.8f;
	    else if(ts == WebSettings.TextSize.LARGER)
	    	return  textSize*1.4f;
	    else if(ts == WebSettings.TextSize.LARGEST)
	    	return textSize*1.8f;
	    return textSize;
	}

	/**
	 * Builds a header text. The "To:" line is always present, even when it is empty, while the cc
	 * and bcc lines appear only when they have content. When parsing yields no addressees, the raw
	 * field text is used instead. For example, two parsed recipients and empty cc and bcc give
	 * "To: Ann;Bob\n".
	 */
	private CharSequence getAddresseeString(MailMessage msg) {
		
		ArrayList<Addressee> tos = Addressee.ParseAddresses(msg.StrTo);
		StringBuilder sb = new StringBuilder();
		sb.append("To: ");
		if(tos!=null && tos.size()>0)
		{
		   appendNames(tos, sb);			
		}
		else
		{
			if(msg.StrTo!=null && msg.StrTo.length()>0)
			{
				sb.append(msg.StrTo);
			}						
		}
		sb.append("\n");
		ArrayList<Addressee> ccs = Addressee.ParseAddresses(msg.StrCC);
		if(ccs!=null && ccs.size()>0)
		{
			sb.append("cc: ");
			appendNames(ccs, sb);			
			sb.append("\n");
		}
		else
		{
			if(msg.StrCC!=null && msg.StrCC.length()>0)
			{
				sb.append("cc: ");
				sb.append(msg.StrCC);
				sb.append("\n");
			}						
		}
		ArrayList<Addressee> bccs = Addressee.ParseAddresses(msg.StrBCC);
		
		if(bccs!=null && bccs.size()>0)
		{
			sb.append("bcc: ");
			appendNames(bccs, sb);	
			sb.append("\n");		
		}
		else
		{
			if(msg.StrBCC!=null && msg.StrBCC.length()>0)
			{
				sb.append("bcc: ");
				sb.append(msg.StrBCC);
				sb.append("\n");
			}						
		}
		
		
		
		return sb.toString();
	}

	/**
	 * Joins the display names with ";" between them and no trailing separator; a null list appends
	 * nothing.
	 */
	private void appendNames(ArrayList<Addressee> tos, StringBuilder sb) {
		if(tos==null)
			return;
		for(int i=0;i<tos.size();i++)
		{
			sb.append(tos.get(i).Name);
			if(i<tos.size()-1)
				sb.append(";");
		}
		
	}

	/**
	 * Wires the navigation and action buttons. It is called on every updateMessage, which simply
	 * replaces the previous listeners.
	 */
	private void setupListeners() {
		 ImageButton btnPrev = (ImageButton)findViewById(R.id.BtnPrevious);
		 btnPrev.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	     prevMessage();        	  
		      }
		 });	
		 
		 ImageButton btnNext = (ImageButton)findViewById(R.id.BtnNext);
		 btnNext.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	     nextMessage();        	  
		      }
		 });
		 
		 ImageButton btnReplyAll = (ImageButton)findViewById(R.id.BtnReplyAll);
		 	 
		 btnReplyAll.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	     replyAllMessage();        	  
		      }
		 });
		 
		 ImageButton btnReply = (ImageButton)findViewById(R.id.BtnReply);
		 	   
		 btnReply.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	     replyMessage();        	  
		      }
		 });
		 
		 ImageButton btnForward = (ImageButton)findViewById(R.id.BtnForward);
		   
		 btnForward.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	     forwardMessage();        	  
		      }
		 });
		 
		 ImageButton btnDelete = (ImageButton)findViewById(R.id.BtnDelete);
		   
		 btnDelete.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v)
		      {
		    	     deleteMessage();        	  
		      }
		 });
		 
		
	}

	/**
	 * Forward, reply and reply-all all start the same send action. Only the extra key carrying the
	 * message id tells the composer which mode to use.
	 */
	protected void forwardMessage() {
		if(mCurrentMessage!=null)
   		{
   		   long iitem = mCurrentMessage._id;
   		   long fwditem = iitem;
   		   Intent data = new Intent();
   		   data.putExtra("windroid.extra.FWD_ITEM_ID",fwditem);
   		   
   		   data.setAction("windroid.SEND_MAIL");
   		   startActivity(data);		    	    			   
   		}
		
	}

	protected void replyMessage() {
		
		if(mCurrentMessage!=null)
   		{
   		   long iitem = mCurrentMessage._id;
   		   long fwditem = iitem;
   		   Intent data = new Intent();
   		   data.putExtra("windroid.extra.REPLY_ITEM_ID",fwditem);
   		   
   		   data.setAction("windroid.SEND_MAIL");
   		   startActivity(data);		    	    			   
   		}
		
	}

	protected void replyAllMessage() {
		
		if(mCurrentMessage!=null)
   		{
   		   long iitem = mCurrentMessage._id;
   		   long fwditem = iitem;
   		   Intent data = new Intent();
   		   data.putExtra("windroid.extra.REPLYALL_ITEM_ID",fwditem);
   		   
   		   data.setAction("windroid.SEND_MAIL");
   		   startActivity(data);		    	    			   
   		}
		
	}

	/**
	 * Starts the composer with no message id, so it opens as a new blank mail.
	 */
	protected void composeMessage()
	{
		Intent data = new Intent();
		   data.setAction("windroid.SEND_MAIL");
		   startActivity(data);
	}
	

	/**
	 * Returns early when there is no message or it is already marked seen. Otherwise the local
	 * IsSeen column is set to 1. A server mark-read is queued only if the stored row is still
	 * unseen, the run mode is not 3 and server reads are not suppressed.
	 */
	protected void markAsRead() {
			try
	    	 {
				
	    		 if(mCurrentMessage == null)
					return;
	    		 
	    		 
	    	if(mCurrentMessage.IsSeen)
	    		 return;
	    		 
		    	 long iitem = mCurrentMessage._id;
		    	 boolean bMarked = false;
		    	 
		    	 SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false); 
		    	 try
		    	 {
		    		 MailMessage msg = MailMessage.getMessageForID(db, iitem);
		   		     // The row is reloaded from the database, so this check uses the stored IsSeen
		   		     // rather than the possibly stale in-memory copy.
		   		     if(msg.IsSeen==false && LicenseHelpers.getRunMode() != 3 && (bNoServerRead==false))
		    		 {
		   			    MailMessage.queueOperation(db, iitem, MailMessage.MSG_SEND_ACTION_MARK_READ, false, true);
		   			    bMarked = true;
		    		 } 
		   		     
		   		   String error = "";
		    		 // The local flag is set whether or not a server operation was queued, so the
		    		 // list shows the message read either way.
		    		 String qry = String.format("Update %s set %s=1 where %s=%d",msg.getTableName(), "IsSeen","_id",iitem);
		    		 if(msg.doQuery(db, qry, error)==false)
					{
		    			 Log.e("WND-DBG",error);
					}
		    		 
		    	 }catch(Exception exc)
		    	 {
		    		 // Returning here still runs the finally block, so a refresh starts if the
		    		 // operation was already queued before the failure.
		    		 return;	 
		    	 }
		    	 finally
		    	 {
		    		 if(bMarked)
		    			 invokeRefreshThread(true);	 
		    	 }
		     }
		     catch(Exception exc)
		     {
		    	 Log.e("WND-DBG","Exception deleting message:"+exc.getMessage());
		     }
		
		
	}

	/**
	 * With instantRefresh false, the refresh always starts. With true, it starts only when the
	 * account's provider reports that it refreshes instantly.
	 */
	protected void invokeRefreshThread(boolean instantRefresh) {
    	 BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    	 if(instantRefresh==false || bsp.instantRefresh() )
    	     StartupReceiver.startRefreshing(this,null,true,false,false);
    	 
		
	}

	/**
	 * Asks for confirmation, and the dialog text notes when the delete affects only the device. On
	 * Yes, the delete is either queued for the server (followed by an upload-only refresh) or done
	 * as a direct local row delete. The activity then closes.
	 */
	protected void deleteMessage()
	 {
		final ViewMessage message = this;
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle("Delete ?");
		bldr.setMessage("Are you sure you want to delete this message"+(bNoServerDelete?" from the device":"")+" ?");
		bldr.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface diag, int id)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(message, false);
				 try
			     {
			    	 
					if(mCurrentMessage==null)
						return;
					
			    	 long iitem = mCurrentMessage._id;
			    	 
			    	 if(bNoServerDelete == false)
			    	 {
			    		  MailMessage.queueOperation(db, iitem, MailMessage.MSG_SEND_ACTION_DELETE, true, true);
			    		  BaseServiceProvider.setUploadOnlyMode();
                          invokeRefreshThread(true);
			    	 }
			    	 else
			    	 {
			    		String error = "";
			    		MailMessage msg = new MailMessage();
			    		if(msg.deleteWhere(db, "_id='"+iitem+"'", error)==false)
						{
							Log.e("WND-DBG",error);
						}
			    	 }
			    	 
			     }
			     catch(Exception exc)
			     {
			    	 Log.e("WND-DBG","Exception deleting message:"+exc.getMessage());
			     }
				 // Runs after both the success and the logged-failure paths, closing the view even
				 // when the delete did not happen.
				 finish();
			}

			
		} );
		
		bldr.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface diag, int id)
			{
				
			}
			
		} );
		
		bldr.show();
		
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 boolean bres = super.onCreateOptionsMenu(menu);
		 // Lite builds get no message menu and return the base class result unchanged.
		 if(LicenseHelpers.IsLite())
			return bres; 

		   MenuInflater inflater = getMenuInflater();
		   inflater.inflate(R.menu.viewmessage, menu);
		 return true; 
	 }

	    /**
	     * Invoked when an options menu item has been selected. Performs the appropriate
	     * action for each item.
	     * 
	     * @param item The menu item that was selected.
	     * @return boolean Always true.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) 
            {
	            case R.id.mnuMsgCompose:
	            	composeMessage();
	            	break;
	            case R.id.mnuMsgDelete:
	            	deleteMessage();
	            	break;
                case R.id.mnuMsgReply:
                	replyMessage();
	            	break;
                case R.id.mnuMsgReplyAll:
                	replyAllMessage();
	            	break;
                case R.id.mnuMsgForward:
                	forwardMessage();
	            	break;                    
                case R.id.mnuMsgMove:
                	moveMessage();
	            	break;
	            	
	            default:
            		break;
	           }
	        
	            return true;
	    }

		/**
		 * Offers a folder list without the message's current folder and moves the message to the
		 * chosen folder. If the folder query fails, folderlist stays null and the dialog shows
		 * with no items.
		 */
		private void moveMessage() {
			if(mCurrentMessage==null)
				return;
			     
			
			
			String[] folderlist = null;
		    SQLiteDatabase db =  BaseServiceProvider.getDatabase(this,true);
		    mFolderOffsetMap = new Hashtable<Integer, Folder>();
		    try
		    {
		    	ArrayList<Folder> fldrs;
		    	if(bMoveToAny)
		    		fldrs = Folder.getFolderArray(db);
		    	else
		    	    fldrs = Folder.getEnabledFolders(db);
		    	
		    	// The count is checked after trimming: fewer than two mail folders leaves no
		    	// destination other than the message's own.
		    	if(fldrs==null || ViewEmail.trimNonSelectableFolders(fldrs).size()<2)
		    	{
		    		UIHelpers.showMessage("Oops!", "You don't have other enabled folders to move these messages to.", this);
		    		return;
		    	}
		    	fldrs = ViewEmail.trimNonSelectableFolders(fldrs);

		    	// list every folder except the message's own; the map turns a list position back into its folder
		    	ArrayList<String> names = new ArrayList<String>();
		    	// dest counts only folders that were added, so dialog position n always matches
		    	// names[n] and the map entry n. For example, with Inbox, Sent and Archive and the
		    	// message in Inbox, the map becomes {0: Sent, 1: Archive}.
		    	int dest = 0; 
		    	for(int i = 0; i < fldrs.size();i++)
	            {
		    		if(fldrs.get(i).FolderID.equals(mCurrentMessage.FolderID))
		    			continue;
		    		
		    		mFolderOffsetMap.put(dest++, fldrs.get(i));
	                names.add(fldrs.get(i).Name);
	            }
		    	folderlist = names.toArray(new String[names.size()]);
		    }
		    catch(Exception exc)
		    {
		    	
		    }

		    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setItems(folderlist, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try
					{
				    	// Positions missing from the map return null and are ignored.
				    	Folder fldr = mFolderOffsetMap.get(which);
				    	if(fldr !=null)
				    	{
				    		moveToFolder(mCurrentMessage, fldr);
				    	}
					}
					catch(Exception exc)
					{
						
					}
					
				}
			});
            
           bldr.setTitle("Move message to");
		   bldr.show();
			
		}

		/**
		 * Rejects a move to the folder the message is already in, queues the move operation and
		 * closes the view. A queueing error is ignored, and finish still runs.
		 */
		protected void moveToFolder(MailMessage currentMessage, Folder fldr) {
			if(currentMessage.FolderID.equals(fldr.FolderID))
			{
				UIHelpers.showMessage("Oops!", "The message is already in the selected folder.", this);
				return;
			}
			
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
			
			try
			{
			   MailMessage.queueMoveOperation(db, currentMessage._id, fldr.FolderID);
			}
			catch(Exception exc)
			{	
			}
			finish();
			
		}

		

		/**
		 * Holds the selected position in the meeting response dialog between the choice click and
		 * the OK click; it is reset to 0 to match the preselected first choice.
		 */
		protected int tempiitem = -1;

		/**
		 * Rebuilt on every moveMessage; maps the dialog item position to the Folder it names.
		 */
		Hashtable<Integer,Folder> mFolderOffsetMap = null;

		MailMessage mCurrentMessage = null;

		/**
		 * -1 means the body text size has not been captured yet.
		 */
		float mOriginalTextSize = -1;
		
		
		/**
		 * Shows a single-choice dialog, with the first item preselected. On OK, the chosen
		 * position becomes the code passed on: 0 gives 9, 1 gives 10, 2 gives 11, and anything
		 * else keeps the default 9.
		 */
		private void respondAppointment() {
	    	 
	    	 tempiitem = 0;
	    	 String[] Choices = {"Accept","Decline", "Tentative"};
	    	 
	    	 AlertDialog.Builder bldr = new AlertDialog.Builder(this);
	    	 bldr.setSingleChoiceItems(Choices, 0, new DialogInterface.OnClickListener()
	    	 {
	    		public void onClick(DialogInterface dlg, int which)
	    		{
	    			tempiitem = which;
	    		}
	    	 } );
	    	 
	    	 bldr.setNegativeButton("Cancel",null);
	    	 bldr.setPositiveButton("OK", new DialogInterface.OnClickListener()
	    	 {
	    		 public void onClick(DialogInterface dl, int which)
	    		 { 
                      int response = 9;
                      switch(tempiitem)
                      {
                         case 0:
            	           response = 9;
            	           break;
                         case 1:
                           response = 10;
                           break;
                         case 2:
                           response = 11;
                           break;
                         default:
                           break;
                      }

                      respondAppointment(response);

	    		 }
	    		 
	    	 } );
	    	 bldr.setTitle("Select response");
	    	 bldr.show();
	     }
		
		
		
		/**
		 * Deletes any rows with this message id and Direction=2, queues the response code as an
		 * operation for this message and starts a refresh. The finally block closes the view
		 * whether or not this succeeded.
		 */
		protected void respondAppointment(int response)
		{
			 long messageItemID = mCurrentMessage._id;
		     SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			 try
		     {
		    	String error = "";
		    	MailMessage msg = new MailMessage();
		    	if(msg.deleteWhere(db, "_id='"+messageItemID+"' AND Direction=2", error)==false)
				{
						Log.e("WND-DBG",error);
				}

	    		MailMessage.queueOperation(db, messageItemID, response, true,false);
                invokeRefreshThread(true);
		    	 
		     }
		     catch(Exception exc)
		     {
		    	 Log.e("WND-DBG","Exception responding appointment:"+exc.getMessage());
		     }
			 finally
			 {
				finish(); 
			 }
			
		} 

		 // lets the gesture detector see every touch so horizontal flings switch messages
		 @Override
		 public boolean dispatchTouchEvent(MotionEvent evt)
		 {
			 boolean bret = super.dispatchTouchEvent(evt);
			 // The non-short-circuit | is used so the gesture detector is called even when a child
			 // view already consumed the event.
			 return bret | (mGestureDetector.onTouchEvent(evt));
		 }
		 
		 @Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
	    	// A fling counts only if it is mostly horizontal (more than five times the vertical
	    	// speed) and faster than 1000. For example, vx -1500 with vy 200 passes, since 1500 >
	    	// 1000, and goes to the next message. A positive vx goes to the previous one.
	    	if(Math.abs(velocityX)>Math.abs(velocityY)*5 && Math.abs(velocityX)>1000)
	    	{
	    		if(velocityX>0)
		    	{
	    			prevMessage();
		    	}
		    	else
		    	{
		    		nextMessage();
		    	}
	    	}
			// Returning false leaves the event unconsumed, so normal touch handling goes on.
			return false;
		}


		/**
		 * Asks the current message for its successor. A null result or a lookup exception only
		 * shows a toast and keeps the current message. Otherwise the message is replaced and the
		 * screen redrawn, which also marks it read.
		 */
		private void nextMessage() {
			
			if(mCurrentMessage == null)
				return;
			
			
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			MailMessage msg = null;
			try
			{
				msg = mCurrentMessage.getNextMessage(db);
			}
			catch(Exception exc)
			{
				
			}
			if(msg == null)
			{
				UIHelpers.showToast(this, "No more messages!");
				return;
			}
			else
			{
				UIHelpers.showToast(this, "Next Message");
				mCurrentMessage = msg;
				updateMessage(msg);
			}
			
		}


		/**
		 * Mirror of nextMessage using the predecessor.
		 */
		private void prevMessage() {
			
			if(mCurrentMessage == null)
				return;
			
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			MailMessage msg = null;
			try
			{
				msg = mCurrentMessage.getPrevMessage(db);
			}
			catch(Exception exc)
			{
				
			}
			if(msg == null)
			{
				UIHelpers.showToast(this, "No more messages!");
				return;
			}
			else
			{
				UIHelpers.showToast(this, "Previous Message");
				mCurrentMessage = msg;
				updateMessage(msg);
			}
			
			
		}


		@Override
		public void onLongPress(MotionEvent e) {
			return;
			
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}


		@Override
		public void onShowPress(MotionEvent e) {
			
		}


		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		private void updateAttendees()
    	{
	      LinearLayout layt = (LinearLayout)this.findViewById(R.id.layAttendeeList);

	      // The list is hidden when the toggle is off, or when To, CC and From are all empty. BCC
	      // is not considered here.
	      if(mbShowParties==false || (StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrTo) && StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrCC) && StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrFrom)))
	      {
	    	layt.setVisibility(View.GONE);
	      }
	      else
	      {
	    	layt.setVisibility(View.VISIBLE);
	        populateAttendees();
	      }
	      Button btnShow = (Button)this.findViewById(R.id.btnShowAttendees);
	      if(mbShowParties)
	      {
	    	  btnShow.setText("Hide Addressees");
	      }
	      else
	      {
	    	  btnShow.setText("Show Addressees");
	      }
	    

    	}
		
		
		/**
		 * Builds rows only into an empty list. Each call after clearAttendees rebuilds from the
		 * current message, while a repeat toggle reuses the rows already built. Contacts are
		 * looked up before the rows are made, because each row's button depends on whether a
		 * contact was found.
		 */
		private void populateAttendees() {
			LinearLayout attlist = (LinearLayout)findViewById(R.id.layAttendeeList);
			if(attlist.getChildCount()>0)
			{
				
			}
			else
			{
				ArrayList<Addressee> from = Addressee.ParseAddresses(mCurrentMessage.StrFrom);
				ArrayList<Addressee> to = Addressee.ParseAddresses(mCurrentMessage.StrTo);
				ArrayList<Addressee> cc = Addressee.ParseAddresses(mCurrentMessage.StrCC);
				
				loadContacts(from);
				loadContacts(to);
				loadContacts(cc);
				
				attlist.removeAllViews();
				
				addContactItems(from,"From");
				addContactItems(to,"To");
				addContactItems(cc,"Cc");
				
			}
			
		}

		private void clearAttendees() {
			LinearLayout attlist = (LinearLayout)findViewById(R.id.layAttendeeList);
			attlist.removeAllViews();
			
		}
		

		/**
		 * Adds a titled header followed by one row per addressee; an empty or null list adds
		 * nothing, not even the header.
		 */
		private void addContactItems(ArrayList<Addressee> atts, String title) {
			if(atts == null || atts.size()==0)
				return;
			LinearLayout attlist = (LinearLayout)findViewById(R.id.layAttendeeList);
            View hdr = getLayoutInflater().inflate(R.layout.attendee_separator_row, null);
			TextView tv = (TextView)hdr.findViewById(R.id.txtHeader);
			tv.setText(title);
			attlist.addView(hdr);
			for(int i=0;i<atts.size();i++)
			{
				
				Addressee ad = atts.get(i);
				View row = getLayoutInflater().inflate(R.layout.attendee_selector_row, null);
				TextView tv1 = (TextView)row.findViewById(R.id.ContactName);
				tv1.setText(ad.Name);
				TextView tv2 = (TextView)row.findViewById(R.id.ContactEmail);
				tv2.setText(ad.Email);
				attlist.addView(row);
			    
				ImageButton iv = (ImageButton)row.findViewById(R.id.BtnAddOrView);
			    // The Addressee is stored as the button tag so the shared click handler can tell
			    // which row was tapped.
			    iv.setTag(ad);
				// A matched contact gets an open button that shows it by id. An unmatched address
				// gets an add button that opens the contact editor prefilled with the email and
				// name.
				if(ad.tdContact!=null)
				{
					setBitmap(iv,R.drawable.open_contact);
					final ViewMessage vm = this;
					iv.setOnClickListener(new View.OnClickListener() {
						
						
						@Override
						public void onClick(View v) {
							try
							{
								Addressee ad = (Addressee)v.getTag();
								Intent intent = new Intent(vm,ShowContact.class);
								intent.putExtra("windroid.extra.ITEM_ID",(long)ad.tdContact._id);
								vm.startActivity(intent);
							}
							catch(Exception exc)
							{
								
							}
							
						}
					});
					
				}
				else
				{
					setBitmap(iv,R.drawable.add_contact);
					final ViewMessage vm = this;
					
					iv.setOnClickListener(new View.OnClickListener() {
						
						
						@Override
						public void onClick(View v) {
							try
							{
								Addressee ad = (Addressee)v.getTag();
								Intent intent = new Intent(vm,EditContact.class);
								intent.putExtra("windroid.extra.CONTACT_EMAIL",ad.Email);
								intent.putExtra("windroid.extra.CONTACT_NAME",ad.Name);
								vm.startActivity(intent);
							}
							catch(Exception exc)
							{
								
							}
							
						}
					});
				}
				
			
			}
				
		}
		
		/**
		 * Decodes the drawable and sets it on the button; if decoding fails, the button keeps its
		 * current image.
		 */
		private void setBitmap(ImageButton iv, int id)
		{
			try
			{
              Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
              iv.setImageBitmap(bm);
			}
			catch(Exception exc)
			{
				
			}
		}
		

		/**
		 * Looks up a stored contact for each addressee that has an email and stores the result,
		 * which may be null, in tdContact. Addressees without an email keep whatever tdContact
		 * they had.
		 */
		private void loadContacts(ArrayList<Addressee> atts) {
			if(atts==null)
				return;
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
			for(int i=0;i<atts.size();i++)
			{
				Addressee ad = atts.get(i);
				if(StoopidHelpers.isNullOrEmpty(ad.Email)==false)
				{
					Contact ct = Contact.getContactForEmail(db, ad.Email);
					ad.tdContact = ct;
				}
			}
			
		}

      	
    
}
