/*
 * Downloads a message's attachments on a background thread and tracks which attachment ids are in
 * progress. A worker sets the static fields under the class lock, and doDownloadAttachment reads
 * them back. It records every id in mDownloads, saves each attachment through the provider, then
 * removes the id and posts the caller's Runnable to the Handler's thread. isDownloading queries
 * the same shared table.
 */
package com.fennolix.attachments;

import android.content.Context;
import android.os.Handler;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class AttachmentManager {
	protected static BaseServiceProvider mServiceProvider = null;
	/**
	 * Used as a set, with the attachment id as both key and value; Hashtable's own locking lets
	 * isDownloading read it while a worker writes.
	 */
	protected static Hashtable<String, String> mDownloads=new Hashtable<String, String>();

	
	protected static ArrayList<String> mTempAttachmentId=null;
	protected static Context mTempContext=null;
	protected static MailMessage mTempMessage=null;
	
	public static void StartDownLoad(final Context ctx,final Runnable runner,final ArrayList<String> AttachmentIds,final MailMessage msg) {
		// The no-argument Handler binds to the calling thread's Looper, so this must be called
		// from a thread that has one, normally the UI thread.
		final Handler uiThreadCallback=new Handler();
		
		// The worker receives its arguments through these static fields, and doDownloadAttachment
		// clears them when it starts.
		// Each worker sets and reads them under the class lock, so one request's arguments are not
		// replaced before its worker has taken them.
		final BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail");
		new Thread()
		{
			public void run()
			{
				try
				{
					synchronized (AttachmentManager.class)
					{
						AttachmentManager.mTempContext = ctx;
						AttachmentManager.mTempAttachmentId = AttachmentIds;
						AttachmentManager.mTempMessage = msg;
						AttachmentManager.mServiceProvider = provider;
						// The download runs inside the lock, so a second request waits until the
						// first has finished all its attachments.
						doDownloadAttachment(uiThreadCallback, runner);
					}
				}catch(Exception ex)
				{
				}
				finally
				{
					BaseServiceProvider.cleanupDatabases();
				}
			}
		}.start();		
	}
	
	protected static void doDownloadAttachment(Handler uiThreadCallback,Runnable runner) {

		ArrayList<String> AttachmentIDs = AttachmentManager.mTempAttachmentId;
		Context ctx=AttachmentManager.mTempContext;
		MailMessage msg =AttachmentManager.mTempMessage;
		BaseServiceProvider bsp = AttachmentManager.mServiceProvider;

		AttachmentManager.mTempAttachmentId=null;
		AttachmentManager.mTempContext = null;
		AttachmentManager.mTempMessage = null;
		
		AttachmentManager.markAttachmentDownloading(AttachmentIDs);		
		try
		{
			StringBuilder sbError=new StringBuilder();
			if(bsp.initializeForCall(sbError))
			{			
				for (int i=0;i<AttachmentIDs.size();i++)
				{
					try
					{
						// A failure on one attachment is swallowed so the remaining ids are still
						// tried.
						bsp.saveAttachment(msg, AttachmentIDs.get(i), sbError);
					}catch(Exception ex)
					{						
					}
					finally
					{
						AttachmentManager.markAttachmentDone(AttachmentIDs.get(i));
						// The runner is posted once per attachment, so three ids give three
						// callbacks.
						uiThreadCallback.post(runner);						
					}
				}					
			}
			else
			{
				for (int i=0;i<AttachmentIDs.size();i++)
					AttachmentManager.markAttachmentDone(AttachmentIDs.get(i));
				// When initialization fails nothing is saved, every id is cleared and the runner
				// is posted just once.
				uiThreadCallback.post(runner);
			}
		}catch(Exception ex)
		{
			
		}
		finally
		{
			if (bsp!=null)
			{
				bsp.releaseConnection();
				BaseServiceProvider.cleanupDatabases();
			}
		}
	}
		
	private static void markAttachmentDone(String attachmentId)	{
		try
		{
			mDownloads.remove(attachmentId);
		}catch(Exception ex){}
	}
	
	private static void markAttachmentDownloading(ArrayList<String> attachmentId) {
		try
		{
			for (int i=0;i<attachmentId.size();i++)
				
				mDownloads.put(attachmentId.get(i), attachmentId.get(i));
		}catch(Exception ex){}
	}

	public static boolean isDownloading(String attachmentId)
	{
		boolean res=false;
		try
		{
			// Hashtable rejects null keys, so isDownloading(null) ends in the catch and returns
			// false.
			res=mDownloads.containsKey(attachmentId);
		}catch(Exception ex) {}
		return res;
	}
}
