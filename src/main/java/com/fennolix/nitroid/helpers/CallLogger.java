/*
 * Static diagnostic log that writes lines to the WND-DBG logcat tag and appends them to a file in
 * the app's data directory. File output is gated by the shared bEnabled flag set through
 * EnableLogging and DisableLogging; Log(true, ...) writes regardless. Besides plain lines, it
 * dumps whole HTTP exchanges with the Authorization value masked and times queries per thread
 * through logQuery and logQueryEnd. getCurrentLog reads the file back, and getAccounting builds a
 * separate text report of app version, account settings, folder and row counts and outgoing
 * messages from the database.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class CallLogger
{
	/**
	 * Read by every writer; when false, most calls only reach logcat or do nothing at all.
	 */
	static boolean bEnabled = false;
	static boolean bCriticalEnabled = false;
	/**
	 * SimpleDateFormat is not thread-safe, which is why Log(boolean, String) formats under a lock
	 * on this shared instance.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat();

	public static void EnableLogging()
	{
		bEnabled = true;
	}

	public static void DisableLogging()
	{
		bEnabled = false;
	}

	/**
	 * Deletes the whole file. A missing file or a failed delete is silently ignored, and the next
	 * write starts a fresh file.
	 */
	public static void ResetLog()
	{
		try
		{
			File fl = new File("/data/data/com.fennolix.nitroid/ocr.ap");
			fl.delete();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Appends one delimited block per call, opening the file in append mode and closing it each
	 * time. Unlike Log(boolean, String) it never calls truncateIfTooLong, so these blocks can grow
	 * the file past the limit.
	 */
	public static void Log(String description, String URL, String Request, Header[] reqheaders, HttpResponse Response, String respbody, Exception ex)
	{
		if (bEnabled)
		{
			try
			{
				PrintWriter pw = new PrintWriter(new FileWriter("/data/data/com.fennolix.nitroid/ocr.ap", true));
				pw.append("------------------------------------------------------\n");
				pw.append(description + "> Request at " + DateFormat.getInstance().format(new Date()) + "\n");
				pw.append("Request Headers :\n");
				if (reqheaders != null)
				{
					for (int i=0;i<reqheaders.length;i++)
					{
						// keep credentials out of the log file
						if ((reqheaders[i] != null) && "Authorization".equalsIgnoreCase(reqheaders[i].getName()))
						{
							pw.append(reqheaders[i].getName() + ": ***\n");
							continue;
						}
						pw.append(reqheaders[i].toString() + "\n");
					}
				}
				else
				{
					pw.append("None\n");
				}

				pw.append("Request URL: \n");
				if (URL != null)
				{
					pw.append(URL + "\n");
				}
				else
				{
					pw.append("None\n");
				}

				pw.append("Request body: \n");
				if (Request != null)
				{
					pw.append(Request + "\n");
				}
				else
				{
					pw.append("None\n");
				}

				pw.append("Exception : \n");
				if (ex != null)
				{
					pw.append(ex.getMessage() + "\n");
				}
				else
				{
					pw.append("None\n");
				}

				pw.append("Response : \n");
				if (Response != null)
				{
					StatusLine sl = Response.getStatusLine();
					if (sl != null)
					{
						pw.append("Response Status: " + sl.getStatusCode() + " - " + sl.getReasonPhrase() + "\n");
					}

					pw.append("Response body: \n");
					if (respbody != null)
					{
						// Written without an added newline, so the headers label follows directly
						// unless the body ends with one.
						pw.append(respbody);
					}
					else
					{
						pw.append("None\n");
					}

					pw.append("Response Headers :\n");
					Header[] respHeaders = Response.getAllHeaders();
					if (respHeaders != null)
					{
						for (int i=0;i<respHeaders.length;i++)
						{
							pw.append(respHeaders[i].toString() + "\n");
						}
					}
					else
					{
						pw.append("None\n");
					}
				}
				else
				{
					pw.append("None\n");
				}
				pw.close();
			}
			catch (Exception e)
			{
				Log.d("WND-DBG", "" + e.getMessage());
			}
		}
	}

	public static void Log(String s)
	{
		Log(false, s);
	}

	/**
	 * The limit is 1024 * 300 = 307200 bytes. File.length gives 0 for a missing file, and an
	 * oversized log is deleted outright rather than trimmed.
	 */
	private static void truncateIfTooLong()
	{
		File flLog = new File("/data/data/com.fennolix.nitroid/ocr.ap");
		if (flLog.length() > 1024 * 300)
		{
			ResetLog();
		}
	}

	/**
	 * The exception message always goes to logcat, even when logging is disabled; the file entry
	 * is written only when enabled.
	 */
	public static void Log(String s, Exception e)
	{
		Log.d("WND-DBG", "Exception :" + e.getMessage());
		if (bEnabled)
		{
			try
			{
				PrintWriter pw = new PrintWriter(new FileWriter("/data/data/com.fennolix.nitroid/ocr.ap", true));
				pw.append("------------------------------------------------------\n");
				pw.append("Exception: " + s + "\n");
				pw.append(e.getMessage() + "\n");
				pw.append(e.toString() + "\n");
				pw.close();
			}
			catch (Exception ex)
			{
				Log.d("WND-DBG", ex.getMessage());
			}
		}
	}
	
	/**
	 * Joins lines with "\n" whatever endings the file had. Any failure, such as a missing file, is
	 * appended as an "EXCEPTION READING LOG" line, so callers always get a string.
	 */
	public static String getCurrentLog()
	{
		StringBuilder sblog = new StringBuilder();
		try
		{
			FileReader fr = new FileReader("/data/data/com.fennolix.nitroid/ocr.ap");
			BufferedReader br = new BufferedReader(fr);
			
			String s;
			while((s = br.readLine()) != null)
			{
				sblog.append(s);
				sblog.append("\n");
			}
			br.close();
			fr.close();
		}
		catch (Throwable ex)
		{
			Log.d("WND-DBG", ex.getMessage());
			sblog.append("EXCEPTION READING LOG: " +ex.getMessage());
		}
			
		return sblog.toString();
	}
	
	/**
	 * Each section has its own try block, so a failure keeps everything already appended and skips
	 * only the rest of that section. Prefixing fields with "" prints null values as "null".
	 */
	public static String getAccounting(Context ctx)
	{
		StringBuilder sbLog = new StringBuilder();
		
		// Try and load the current version
		try
		{
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String currentVersion = pi.versionName;
			sbLog.append("Version : " + currentVersion + "\n");
		}
		catch (Exception e)
		{		
		}
		
		
		
		try
		{
			AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, "Exchange Mail");
			
			if (ap != null)
			{
				sbLog.append("------------------------------\n");
				sbLog.append("Configuration\n");
				sbLog.append(String.format("UserID:%s\n", "" + ap.UserID));
				sbLog.append(String.format("Domain:%s\n", "" + ap.Domain));
				sbLog.append(String.format("Server:%s\n", "" + ap.ServerName));
				sbLog.append(String.format("ActiveSync Server:%s\n", "" + ap.ASServerName));
				sbLog.append(String.format("Class :%s\n", "" + ap.ServerClass));
				sbLog.append(String.format("SSL:%s\n", "" + ap.IsSSL));
				sbLog.append(String.format("Max Days:%s\n", "" + ap.MaxDays));
				sbLog.append(String.format("Options:%s\n", "" + ap.OptionFlags));
				sbLog.append(String.format("Poll:%s\n", "" + ap.PollInterval));
				sbLog.append(String.format("ISA Flags:%s\n", "" + ap.ISAFlags));
				sbLog.append(String.format("Uses ISA:%s\n","" + ap.useISACookieAuth()));
								
				if (ap.SMTPAddress != null)
					sbLog.append(String.format("SMTP:%s\n", "" + ap.SMTPAddress));
								
				sbLog.append("------------------------------\n");
			}
		}
		catch (Exception ex)
		{
			// ignore
		}

		try
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);


			// find enabled folders
			ArrayList<Folder> fldrs = Folder.getEnabledFolders(db);
			// getMessageCounts fills the two IntWrapper objects as out-parameters, and only
			// folders whose FolderType equals "IPF.Note" get these two counts.
			if (fldrs != null)
			{
				sbLog.append("Enabled Folders :" + fldrs.size() + "\n");
				for (int i = 0; i < fldrs.size(); i++)
				{
					Folder fld = fldrs.get(i);
					sbLog.append("------------------------------\n");
					sbLog.append("Folder Name : " + fld.Name + "\n");
					sbLog.append("Folder ID : " + fld.FolderID + "\n");
					sbLog.append("ActiveSync ID : " + fld.ASFolderID + "\n");
					if ((fld.FolderType != null) && fld.FolderType.equals("IPF.Note"))
					{
						IntWrapper nTotal = new IntWrapper(0);
						IntWrapper nUnread = new IntWrapper(0);
						MailMessage.getMessageCounts(db, fld.FolderID, nTotal, nUnread);
						sbLog.append("Total Emails : " + nTotal.Value + "\n");
						sbLog.append("Unread Emails : " + nUnread.Value + "\n");
					}
				}
			}

			// A failed row count drops only the remaining counts; the queued-message listing below
			// still runs.
			try
			{
			sbLog.append("------------------------------\n");
			MailMessage msg = new MailMessage();
			int iMsgs = msg.getRowCount(db);
			sbLog.append("Messages :" + iMsgs + "\n");
	
			Contact cnt = new Contact();
			int iCnts = cnt.getRowCount(db);
			sbLog.append("Contacts :" + iCnts + "\n");
			
			Event evt = new Event();
			int iEvts = evt.getRowCount(db);
			sbLog.append("Appointments :" + iEvts + "\n");
			sbLog.append("------------------------------\n");
			}
			catch (Exception e)
			{}
						
			try
			{
				MailMessage msg = new MailMessage();
			    String error="";
				ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNames(), "Direction='2'", null, null, null, null, null, error);
				if (al != null)
				{
					sbLog.append("QUEUED/FAILED Messages :" + al.size() + "\n");
					sbLog.append("------------------------------\n");
					for (int i=0;i<al.size();i++)
					{
						MailMessage mm = (MailMessage)al.get(i);
						
						// The status checks are independent, so a status other than 2, 3, 4 or 5
						// prints only its subject and separator.
						if (mm.Status == 2)
						{
							sbLog.append("Status : Queued\n");
						}
						
						if (mm.Status == 4)
						{
							sbLog.append("Status : Retry\n");
							sbLog.append("Retry : " + mm.RetryCount + "\n");
							sbLog.append("Reason : " + mm.BodyAbstract + "\n");
						}
						
						if (mm.Status == 3)
						{
							sbLog.append("Status : Sent\n");
						}
						
						if (mm.Status == 5)
						{
							sbLog.append("Status : Error\n");
							sbLog.append("Retry : " + mm.RetryCount + "\n");
							sbLog.append("Reason : " + mm.BodyAbstract + "\n");
						}
					
						sbLog.append("Subject : " + mm.Subject + "\n" );
						sbLog.append("------------------------------\n");						
					}
				}
			}
			catch (Exception e)
			{
				
			}
			sbLog.append(BaseServiceProvider.listDBs());
		}
		catch (Exception ex)
		{
			// ignore
		}

		
		return sbLog.toString();
	}

	/**
	 * Holds each thread's start time separately, so concurrent queries on different threads do not
	 * overwrite each other's timing.
	 */
	private static ThreadLocal<Long> mQueryStart = new ThreadLocal<Long>();

	/**
	 * Logs the start of a query on table; logQueryEnd on the same thread logs how long it took.
	 */
	public static void logQuery(String table, String what)
	{
		mQueryStart.set(System.currentTimeMillis());
		Log("Query " + table + ": " + what);
	}

	/**
	 * Removing the value means a second call without a new logQuery logs nothing. The start time
	 * is stored even when logging is disabled, but the message itself reaches the file only when
	 * enabled.
	 */
	public static void logQueryEnd()
	{
		Long start = mQueryStart.get();
		mQueryStart.remove();
		if (start != null)
			Log("Query done (ms):" + (System.currentTimeMillis() - start));
	}

	public static boolean isEnabled()
	{
		return bEnabled;
	}

	/**
	 * Each line becomes "time:[threadId]:message". It is written to logcat and then appended to
	 * the file, after truncateIfTooLong has deleted the file if it was too large.
	 */
	public static void Log(boolean bForce, String s)
	{
		if (bEnabled || bForce)
		{
			// prefix with the time and the thread ID
			String sTime;
			synchronized (sdf)
			{
				sTime = sdf.format(new Date());
			}
			String s2 = sTime + ":" + "[" + Thread.currentThread().getId() + "]:" + s;
			Log.d("WND-DBG", s2);

			if (bEnabled || bForce)
			{
				truncateIfTooLong();
				try
				{

					PrintWriter pw = new PrintWriter(new FileWriter("/data/data/com.fennolix.nitroid/ocr.ap", true));
					pw.append(s2 + "\n");
					pw.close();
				}
				catch (Exception e)
				{
					Log.d("WND-DBG", e.getMessage());
				}
			}
		}
	}
}
