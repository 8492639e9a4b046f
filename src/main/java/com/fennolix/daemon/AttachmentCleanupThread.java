/*
 * A background thread that deletes per-mail attachment subfolders whose modification time is older
 * than a cutoff. Each mail's attachments live in a subfolder named after its row id, which
 * deleteAttachmentForMail removes directly. Another thread can end a cleanup early through
 * stopCleanup, which the loop checks between folders. isRunning reports whether run is in
 * progress.
 */
package com.fennolix.daemon;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachmentCleanupThread extends  Thread {

	  boolean bIsRunning = false;
	  /**
	   * volatile because stopCleanup is called from another thread while run polls this flag.
	   */
	  volatile boolean bFlagStop = false;
	  /**
	   * Milliseconds since the epoch, the same scale as File.lastModified().
	   */
	  long mCutoff = 0;
	  String AttachmentsFolder = "/sdcard/fennolix/touchdown/attachments/1"; 
	  public AttachmentCleanupThread(long cutoffTime, String fldrAttachments)
	  {
		  mCutoff = cutoffTime;
		  AttachmentsFolder = fldrAttachments;
	  }

	  /**
	   * Removes the cached attachments of one mail: the folder named after its row id.
	   */
	  public static void deleteAttachmentForMail(int id)
	  {
		  File fl = new File(AccountParameters.getAttachmentCacheFolder() + File.separator + id);
		  if (fl.exists())
			  StoopidHelpers.deleteDirectory(fl);
	  }

	  public void stopCleanup()
	  {
		  bFlagStop = true;	
	  }
	  public boolean isRunning()
	  {
		  return bIsRunning;
	  }

	  @Override
	  public void run()
	  {
			try
			{
		         
			      SimpleDateFormat sdf = new SimpleDateFormat();
				  CallLogger.Log("Attachment Cleanup thread starting at " + sdf.format(new Date()));

				  // Set inside the try, so the early return below still passes through finally and
				  // resets it to false.
				  bIsRunning = true;
				  
				  File fl = new File(AttachmentsFolder);
				  //No attachments folder yet
				  if (!fl.exists() || !fl.isDirectory())
					  return;

				  File[] children = fl.listFiles();
				  File ch;				  				  
				  // listFiles() returns null on an I/O error, which ends the loop; so does stopCleanup().
				  for (int i = 0; children != null && i < children.length && !bFlagStop; i++)
				  {
					  ch = children[i];
					  // Loose files in the attachments folder are never deleted; only per-mail
					  // subfolders are.
					  if (!ch.isDirectory())
						  continue;
					  // Strictly older: a folder modified exactly at the cutoff is kept.
					  if (ch.lastModified() <  mCutoff)
					  {
						  // A failed delete is only logged; the loop moves on to the remaining
						  // folders.
						  if (!StoopidHelpers.deleteDirectory(ch))
						  {
							  CallLogger.Log("Failed to delete directory : " + ch.getAbsolutePath());
						  }
					  }
				  }				  				  
		  
			}
			catch (Exception e)
			{
				CallLogger.Log("Attachment Cleanup thread Exception", e);
			}
			finally
			{
			    SimpleDateFormat sdf = new SimpleDateFormat();
				  CallLogger.Log("Attachment Cleanup thread stopping at " + sdf.format(new Date()));
		  
				  bIsRunning = false;
			}
	  }
}
