/*
 * Sends a prebuilt MIME message as the raw request body with Content-Type message/rfc822, under
 * command code 1 by default. When smart commands are not disabled and the message quotes its
 * original, the constructor switches to command 2 for SendAction 4, or to command 3 for SendAction
 * 2 or 3. getAdditionalCommandOptions and getAdditionalParameters121 apply the same SendAction and
 * QuoteOriginal test to attach the original message id. The query-string form also adds the parent
 * folder id.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class ASRequestSendMail extends ActiveSyncRequestBase {
	
	String Mime = "";
	MailMessage mMessage = null;
	Folder mParentFolder = null;
	
	public ASRequestSendMail(String BaseURL, String MIMEBody, MailMessage msg, Folder parentFolder, String User, String Domain, boolean bDisableSmarts) {
		super((byte)1,BaseURL,User,Domain);
		Mime = MIMEBody;
		mMessage = msg;
		mParentFolder = parentFolder;
		// msg must be non-null whenever bDisableSmarts is false, because its fields are read
		// directly here.
		if (!bDisableSmarts)
		{
			if (mMessage.SendAction == 4 && mMessage.QuoteOriginal)
			{
				this.mCommand = 2;
				// refreshURI is called right after each change to mCommand.
				this.refreshURI();
			}
			else if ((mMessage.SendAction == 3 || mMessage.SendAction == 2) && mMessage.QuoteOriginal)
			{
				this.mCommand = 3;
				this.refreshURI();
			}
		}
	}

	@Override
	protected String getAdditionalCommandOptions()
	{
		// SaveInSent=T is always present. For SendAction 2, 3 or 4 with QuoteOriginal set and a
		// non-null parent folder, ItemId and CollectionId follow. For example, with folder id "5"
		// this yields "&SaveInSent=T&ItemId=<original id>&CollectionId=5".
		String sparams="&SaveInSent=T";
		if (mMessage != null && mParentFolder != null && (mMessage.SendAction == 3 || 
				mMessage.SendAction == 4 ||
				mMessage.SendAction == 2) && mMessage.QuoteOriginal)
		{
			sparams+="&ItemId="+mMessage.OriginalMessageID;
			sparams+="&CollectionId="+mParentFolder.ASFolderID;
		}
		
		return sparams;
	}

	/* (non-Javadoc)
	 * @see com.fennolix.activesync.ActiveSyncRequestBase#getAdditionalParameters121()
	 */
	@Override
	protected Hashtable<Integer, byte[]> getAdditionalParameters121() {
		Hashtable<Integer, byte[]> parms = new Hashtable<Integer, byte[]>();
		// Key 7 always holds the single byte 1. Key 3 gets the UTF-8 bytes of the original message
		// id under the same SendAction and QuoteOriginal test, but without needing a parent
		// folder.
		parms.put(new Integer(7), new byte[]{1});
		if (mMessage != null && (mMessage.SendAction == 3 || 
				mMessage.SendAction == 4 ||
				mMessage.SendAction == 2) && mMessage.QuoteOriginal)
		{
			try {
				parms.put(new Integer(3), mMessage.OriginalMessageID.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return parms;
	}

	@Override
	public Hashtable<String, String> getRequestHeaders() {
		Hashtable<String, String> hdrs = super.getRequestHeaders();
		hdrs.put("Content-Type", "message/rfc822");
		return hdrs;
	}

	@Override
	public byte[] getRequestBody() {
		byte[] res = null;
		if (Mime != null)
		{
			// getBytes() uses the platform default charset. A null Mime yields a null body.
			res = Mime.getBytes();
		}
		return res;
	}
	

}
