/*
 * Holds an account's settings on top of the ND_AccountData columns and turns them into server
 * addresses and option switches. After a row is loaded, afterLoad fills defaults and pushes the
 * language, the email history days and this object itself into shared static state. beforeSave
 * rebuilds Password from StrPassword. Most yes/no options are bits in two int fields, OptionFlags
 * and RuntimeFlags, read and written through small accessors. Saves and reloads hold the DBBase
 * lock, and restoreSettings can refill this object, runtime and peak settings and a folder list
 * from a properties file.
 */
package com.fennolix.data.appobjects;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ASRequestSync;
import com.fennolix.data.dataobjects.ND_AccountData;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class AccountParameters extends ND_AccountData
{
    /**
     * Folder names for WebDAV addresses; OWAFolderName is static and starts as
     * OWA_FOLDER_EXCHANGE, so changing it affects the WebDAV URIs of every instance.
     */
    public static String OWA_FOLDER_EXCHANGE = "exchange";
    public static String OWA_FOLDER_OWA = "owa";

	public static String OWAFolderName = OWA_FOLDER_EXCHANGE;
	/**
	 * Working copy of the password: afterLoad fills it from Password and beforeSave writes it
	 * back, so edits here reach Password only once beforeSave runs.
	 */
	public String StrPassword = null;

	public boolean afterLoad()
	{
		if(Password!=null)
		{
			// StrPassword takes whatever StoopidHelpers.decrypt returns for the stored Password.
			StrPassword = StoopidHelpers.decrypt(Password);
		}
		else
		{
			StrPassword = "";
		}

        if(FolderLanguage==null)
        {
            FolderLanguage = "English";
        }
        
        // A null or empty ASServerName falls back to ServerName, so getActiveSyncURI then builds
        // on the same host.
        if(ASServerName==null||ASServerName.length()==0){ASServerName = ServerName;}

        // FolderLanguage is defaulted first so setLanguage never gets null; these calls change
        // process-wide state, and this instance becomes BaseServiceProvider.mLastSavedAccountInfo,
        // which saveRuntime later updates.
        LanguageHelpers.setLanguage(FolderLanguage);
        BaseServiceProvider.mLastSavedAccountInfo = this;
        ASRequestSync.setEmailHistorySetting(MaxDays);
        return true;
	}
	
	public boolean beforeSave()
	{
		// A null or empty StrPassword stores Password as null, which afterLoad turns back into an
		// empty string.
		if(StrPassword!=null&&StrPassword.length()>0)
		{
			Password = StoopidHelpers.encrypt(StrPassword);
		}
		else
		{
			Password=null;
		}
		
		return true;
	}



	////////////////////////////////////////////////////////////
    public boolean save(final SQLiteDatabase db, String error)
    {
        boolean bres;
        try
        {
            // The lock is released in finally even when super.save throws; cached settings are
            // cleared whenever super.save returns, whatever its result, and an exception gives
            // false.
            DBBase.lockDBAccess();
            bres = super.save(db, error);
            BaseServiceProvider.clearAccountSettings();
        }
        catch(Exception ex){return false;}
        finally
        {
            DBBase.unlockDBAccess();
        }
        return bres;
    }

    ////////////////////////////////////////////////////
    public boolean isNotifyOnPollSuccess()
    {
        // OptionFlags bits read by these accessors: 0x01 HTML email, 0x02 open email on start,
        // 0x04 appointment reminders (checked by the task reminder service), 0x08 new-email
        // notice, 0x10 poll failure, 0x20 poll success, 0x80 useISACookieAuth, 0x200 push, 0x400
        // and 0x800 server delete and read suppression, 0x1000 constant contact sync.
        return (OptionFlags&0x20)==0x20;
    }
	public boolean isNotifyOnPollFailure()
	{
		return (OptionFlags&0x10)==0x10;
	}

    public boolean isNotifyOnNewEmail()
    {
        return (OptionFlags&0x08)==0x08;
    }

	public boolean isAppointmentReminders()
	{
		return (OptionFlags&0x04)==0x04;
	}

	public boolean isOpenEmailOnStart()
	{
		return (OptionFlags&0x02)==0x02;
	}

	public boolean isHTMLEmailEnabled()
	{
		return (OptionFlags&0x01)==0x01;
	}

	public boolean useISACookieAuth()
	{
		return (OptionFlags&0x80)==0x80;
	}

	public boolean isPushEnabled()
	{
		return (OptionFlags&0x200)==0x200;
	}

    public boolean isServerDeleteSuppressed()
    {
        return (OptionFlags&0x400)==0x400;
    }
    public boolean isServerReadSuppressed()
    {
        return (OptionFlags&0x800)==0x800;
    }

    public boolean isConstantContactSync()
    {
        return (OptionFlags&(0x1000))==(0x1000);
    }

	public DBBase newInstance()
	{
		return new AccountParameters();
	}

	public String getURI()
	{
		String sURI;
		if(IsSSL){sURI="https://";}
		else
		{
			sURI = "http://";
		}
		sURI += StoopidHelpers.getHostNameOnly(ServerName);
		sURI += EWSPath;
		return sURI;
	}

	public String getBaseURI()
	{
		String sURI;
		if(IsSSL){sURI="https://";}
		else
		{
			sURI = "http://";
		}
		sURI += StoopidHelpers.getHostNameOnly(ServerName);
		return sURI;
	}

    public int getPollIntervalMillis()
    {
        // PollInterval is in minutes; the default of 60 gives 3,600,000 ms.
        return (PollInterval)*(60000);
    }

	public boolean reload(SQLiteDatabase db)
	{
        Cursor curs = null;
		try
		{
            DBBase.lockDBAccess();
			// Loads the row whose _id equals this object's _id into this same instance; afterLoad
			// runs only when loadFromRow returns true.
			String where = "_id=?";

            try
            {
                db.beginTransaction();
                curs = db.query(true, getTableName(), this.getColumnNames(), where,
                        new String[]{""+_id}, null, null, null, null);

                if(curs != null&&curs.moveToFirst())
                {
                    this.newInstance();
                    boolean bres = this.loadFromRow(curs);
                    if(bres==true){bres = this.afterLoad();}

                    // Returning here still runs both finally blocks: the cursor closes, the
                    // transaction ends, and then the DBBase lock is released.
                    return bres;
                }

            }
            catch(Exception ex)
            {
                Log.e("WND-DBG","Exception performing query on table '" + getTableName() + "' :" + ex.getMessage());
                return false;
            }
            finally
            {
                if(curs!=null){curs.close();}
                // The transaction is marked successful on every path before endTransaction; it
                // only wraps a read.
                try {db.setTransactionSuccessful();} catch(Exception ex){}
                db.endTransaction();
                
            }

			// Reached when no row has this _id.
			return false;
		}
		catch(Exception ex){return false;}
        finally
        {
            DBBase.unlockDBAccess();
        }
	}
	
	public String getURIWebDAVRoot()
	{
		String sURI;
		if(IsSSL){sURI="https://";}
		else
		{
			sURI = "http://";
		}
		sURI += StoopidHelpers.getHostNameOnly(ServerName);
		// WebDAV URIs use the static OWAFolderName; getURIWebDAV appends UserID as given, while
		// getURIWebDAVUser below prefers SMTPAddress.
		sURI +="/" + OWAFolderName;
		return sURI;		
	}
	public String getURIWebDAV()
	{
		String sURI;
		if(IsSSL){sURI="https://";}
		else
		{
			sURI = "http://";
		}
		sURI += StoopidHelpers.getHostNameOnly(ServerName);
		sURI +="/" + OWAFolderName + "/" + UserID;
		return sURI;		
	}

    private String getUserIDNoDomain()
    {
        // Cuts at the first '@': name@domain gives name, and a UserID with no '@' comes back
        // unchanged.
        int ndx = UserID.indexOf('@');
        return ndx == -1 ? UserID : UserID.substring(0,ndx);
    }

	public String getURIWebAuth()
	{
		String sURI;
		if(IsSSL){sURI="https://";}
		else
		{
			sURI = "http://";
		}
		sURI += StoopidHelpers.getHostNameOnly(ServerName);
		
		// The cookie-auth bit takes priority; otherwise a ServerName ending in /owa, in any letter
		// case, picks the owa auth path and any other ServerName the exchweb path.
		if(useISACookieAuth())
		{
			sURI += "/CookieAuth.dll?Logon";
		}
		else
		{
            if(ServerName.toLowerCase().endsWith("/owa"))
            {
                sURI += "/owa/auth/owaauth.dll";
            }
            else
            {
                sURI += "/exchweb/bin/auth/owaauth.dll";
            }
		}		

		return sURI;		
	}
	////////////////////////////////

	
	public boolean IsWebDAVMode()
	{
		// WebDAV mode is recognised only by this exact ServerClass string; setWebDAVMode writes
		// matching ServerClass and ServerType pairs.
		return ServerClass.equals("com.fennolix.exchange.e2003.Exchange2003ServiceProvider");
	}

	public void setWebDAVMode(boolean on)
	{
		ServerClass = on ? "com.fennolix.exchange.e2003.Exchange2003ServiceProvider" : "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
		ServerType = on ? "Exchange 2003/2007" : "Exchange 2007 SP1";
	}

	////////////////////////////////////////////////////
	
	public String getURIWebDAVUser()
	{
		String sURI;
		if(IsSSL){sURI="https://";}
		else
		{
			sURI = "http://";
		}
		sURI += StoopidHelpers.getHostNameOnly(ServerName);
		
        if(SMTPAddress!=null)
        {
            // SMTPAddress is trimmed, and any non-null value wins over UserID, even an empty one.
            sURI +="/" + OWAFolderName + "/" + SMTPAddress.trim();           
        }
        else
        {
            sURI +="/" + OWAFolderName + "/" + UserID;
        }

		
		return sURI;		
	}

	public String getURIWebDAVUserDeletedItems()
	{
		// Appends the deleted-items folder name from LanguageHelpers to the user's WebDAV address.
		return getURIWebDAVUser() + "/" + LanguageHelpers.getDeletedsName();
	}

	public static String getAttachmentCacheFolder()
	{
		return "/sdcard/fennolix/touchdown/attachments/1";
	}

	public String getURIGalCmd()
	{
		// No separator is added; the text from LanguageHelpers.getGalCMD follows the user URI
		// directly.
		return getURIWebDAVUser() + LanguageHelpers.getGalCMD();
	}

    public boolean isSelectorEnabled()
    {
        // RuntimeFlags low bits: 0x01 selector, 0x02 move to any folder, 0x04 command bar, 0x08
        // and 0x10 show parties for email and events; each setter sets or clears its own bit and
        // leaves the rest.
        return (RuntimeFlags&0x01)==0x01;
    }

    public void enableSelector(boolean checked)
    {
        if(checked==true)
        {
            RuntimeFlags |=0x01;
        }
        else
        {
            RuntimeFlags &=~0x01;
        }
    }

    public boolean isMoveToAnyFolder()
    {
        return (RuntimeFlags&0x02)==0x02;
    }

    public void enableMoveToAnyFolder(boolean checked)
    {
        if(checked==true)
        {
            RuntimeFlags |=0x02;
        }
        else
        {
            RuntimeFlags &=~0x02;
        }
    }

    public void enablePush(boolean checked)
    {
        if(checked==true)
        {
            OptionFlags |=(0x200);
        }
        else
        {
            OptionFlags &=~(0x200);
        }
    }

	 ////////////////////////////////////////////////////
	
		public String getActiveSyncURI()
		{
			String sURI;
			if(IsSSL){sURI="https://";}
			else
			{
				sURI = "http://";
			}
			// Builds on ASServerName, which afterLoad falls back to ServerName; ASYNCPath is not
			// appended here.
			sURI += StoopidHelpers.getHostNameOnly(ASServerName);
			
			return sURI;
		}

        public void init()
        {
            AccountID = "Exchange Mail";
            ASYNCPath = "/Microsoft-ActiveSync";
            EWSPath="/ews/exchange.asmx";
            IsSSL = true;

            ServerClass="com.fennolix.activesync.ActiveSyncServiceProvider25";
            ServerType="ActiveSync 2.5";


            MaxMessages = 100;
            MaxDays = 3;
            PollInterval = 60;
            MessageSignature = "Sent from my Android phone using TouchDown (www.vendor.example)";
            // 8525 is 0x214D, so HTML email, appointment reminders, new-email notices and
            // deferUpdates read as on, while push and poll notices read as off; RuntimeFlags 5
            // turns on the selector and command bar, leaves every search bit clear so all searches
            // are on, and gives widget mode ordinal 0.
            OptionFlags = 8525;
            RuntimeFlags = 5;
            ISAFlags = "destination=Z2F&flags=0";
            AutoSnoozeMins = 5;
            EventNotificationOptions = 2;
            MailNotificationOptions = 2;
            IsPollingEnabled = false;
            InstallationDate = Calendar.getInstance().getTime();

            _id = 1;
        }

    public boolean isSignatureHTML()
    {
        // Treats the signature as HTML when it contains '/>' or '</', as in <br/> or </b>; a null
        // signature counts as plain.
        return (MessageSignature!=null&&(MessageSignature.contains("/>")||MessageSignature.contains("</")));
    }

	////////command bar at bottom//////////////////////////////
	public boolean showCommandBar()
	{
		return (RuntimeFlags&0x04)==0x04;
	}

	public void setShowCommandBar(boolean show)
	{
		if(show==true)
		{
			RuntimeFlags |=0x04;
		}
		else
		{
			RuntimeFlags &=~0x04;
		}
	}

    //////////////////////////////////////////////////

    public boolean saveRuntime(final SQLiteDatabase db, String error)
    {
        try
        {
            DBBase.lockDBAccess();

            //runtime settings - all cached..
            if(BaseServiceProvider.mLastSavedAccountInfo!=null)
            {
                BaseServiceProvider.mLastSavedAccountInfo.LastRefreshTime= LastRefreshTime;
                BaseServiceProvider.mLastSavedAccountInfo.LastWaterMark= LastWaterMark;
                BaseServiceProvider.mLastSavedAccountInfo.SubscriptionExpiration = SubscriptionExpiration;
            }
            error = "";
            // Each value goes out in its own update with no where clause, so it is written to
            // every row of the table; dates are stored as epoch milliseconds, and a null date
            // throws, which makes the method return false.
            String qry = "update " + getTableName() + " set LastRefreshTime=" +  LastRefreshTime.getTime();
            doQuery(db, qry,  error);
            // quotes in the watermark are doubled so the SQL literal stays intact
            qry = "update " + getTableName() + " set LastWaterMark='" +  String.valueOf(LastWaterMark).replace("'", "''") + "'";
            doQuery(db, qry,  error);
            qry = "update " + getTableName() + " set SubscriptionExpiration=" +  SubscriptionExpiration.getTime();
            doQuery(db, qry,  error);
        }
        catch(Exception ex){return false;}
        finally
        {
            DBBase.unlockDBAccess();
        }
        return true;
    }

    //////////////////////////////////////////////

    public boolean showPartiesEmail()
    {
        return (RuntimeFlags&0x08)==0x08;
    }

    public void setShowPartiesEmail(boolean show)
    {
        if(show==true)
        {
            RuntimeFlags |=0x08;
        }
        else
        {
            RuntimeFlags &=~0x08;
        }
    }

    public boolean showPartiesEvent()
    {
        return (RuntimeFlags&0x10)==0x10;
    }

    public void setShowPartiesEvent(boolean show)
    {
        if(show==true)
        {
            RuntimeFlags |=0x10;
        }
        else
        {
            RuntimeFlags &=~0x10;
        }
    }

    public boolean deferUpdates()
    {
        // 8192 is 0x2000, and 16*1024 below is 0x4000.
        return (OptionFlags&8192)==8192;
    }

    public void setDeferUpdates(boolean show)
    {
        if(show==true)
        {
            OptionFlags |=8192;
        }
        else
        {
            OptionFlags &=~8192;
        }
    }

    public boolean disableSmartReply()
    {
        return (OptionFlags&(16*1024))==16*1024;
    }

    //////////////////////////////////////////////
    // Email and search options in RuntimeFlags, from bit 0x20 up. The search bits are set to
    // leave a kind of item out, so by default every kind is searched.

    private boolean isRuntimeFlag(int bit)
    {
        // True only when every bit in the mask is set; the callers pass single bits.
        return (RuntimeFlags&bit)==bit;
    }

    private void setRuntimeFlag(int bit, boolean set)
    {
        if(set)
            RuntimeFlags |=bit;
        else
            RuntimeFlags &=~bit;
    }

    public boolean isToggleToolbar() { return isRuntimeFlag(0x20); }
    public void setToggleToolbar(boolean b) { setRuntimeFlag(0x20, b); }

    public boolean noDeleteConfirmation() { return isRuntimeFlag(0x40); }
    /**
     * Stores the inverse: asking for confirmation clears 0x40, and noDeleteConfirmation reports
     * the set bit.
     */
    public void setDeleteConfirmation(boolean bConfirm) { setRuntimeFlag(0x40, !bConfirm); }

    public boolean forwardOnToolbar() { return isRuntimeFlag(0x80); }
    public void setForwardOnToolbar(boolean b) { setRuntimeFlag(0x80, b); }

    public boolean previewImageAttachments() { return isRuntimeFlag(0x100); }
    public void setPreviewImageAttachments(boolean b) { setRuntimeFlag(0x100, b); }

    public boolean isHighlightSender() { return isRuntimeFlag(0x200); }
    public void highlightSender(boolean b) { setRuntimeFlag(0x200, b); }

    public boolean instantSearchEmail() { return isRuntimeFlag(0x400); }
    public void setInstantSearchEmail(boolean b) { setRuntimeFlag(0x400, b); }

    public boolean autoDownloadEmbeddedImages() { return isRuntimeFlag(0x800); }
    public void setAutoDownloadEmbeddedImages(boolean b) { setRuntimeFlag(0x800, b); }

    public boolean openNextEmailOnDelete() { return isRuntimeFlag(0x1000); }
    public boolean openPrevEmailOnDelete() { return isRuntimeFlag(0x2000); }
    /**
     * The two bits are independent, so both next and previous can read true at the same time.
     */
    public void setOpenNextPrevOnDelete(boolean bNext, boolean bPrev)
    {
        setRuntimeFlag(0x1000, bNext);
        setRuntimeFlag(0x2000, bPrev);
    }

    public boolean getSearchEmail() { return !isRuntimeFlag(0x4000); }
    public void setSearchEmail(boolean b) { setRuntimeFlag(0x4000, !b); }

    public boolean getSearchContacts() { return !isRuntimeFlag(0x8000); }
    public void setSearchContacts(boolean b) { setRuntimeFlag(0x8000, !b); }

    public boolean getSearchCalendar() { return !isRuntimeFlag(0x10000); }
    public void setSearchCalendar(boolean b) { setRuntimeFlag(0x10000, !b); }

    public boolean getSearchTasks() { return !isRuntimeFlag(0x20000); }
    public void setSearchTasks(boolean b) { setRuntimeFlag(0x20000, !b); }

    public boolean recursiveSearch() { return isRuntimeFlag(0x40000); }
    public void setRecursiveSearch(boolean b) { setRuntimeFlag(0x40000, b); }

    // The widget mode's ordinal in bits 0x80000-0x100000.
    public MultiWidgetProvider.MODES getWidgetMode()
    {
        MultiWidgetProvider.MODES[] modes = MultiWidgetProvider.MODES.values();
        // Bits 19 and 20 hold the ordinal: RuntimeFlags 0x100005 gives (0x100005 >> 19) & 3 = 2;
        // an index beyond the enum's length falls back to the first mode.
        int i = (RuntimeFlags >> 19) & 0x03;
        return i < modes.length ? modes[i] : modes[0];
    }

    public void setWidgetMode(MultiWidgetProvider.MODES mode)
    {
        // Clears bits 19 and 20 before ORing in the new ordinal, leaving every other flag as it
        // was.
        RuntimeFlags = (RuntimeFlags & ~(0x03 << 19)) | (mode.ordinal() << 19);
    }

    /**
     * Reads settings from a ".pcf" file, a properties file whose keys are "Account.<column>",
     * "Runtime.<column>", "Peak.<n>.<column>" (n from 0) and "Folder.<n>" (n from 0), the columns
     * being those of the tables (a flag as 1/0 or true/false). Only the columns in the file are
     * changed; the installation date and the licence key are never taken from a file.
     */
    public boolean restoreSettings(StringBuilder sbError, ArrayList<String> folders, RuntimeSettings rts, ArrayList<PeakSettings> peaks, File pcf)
    {
        Properties props = new Properties();
        try
        {
            // A read or parse failure leaves this object untouched and reports the file name and
            // message through sbError.
            FileInputStream in = new FileInputStream(pcf);
            try { props.load(in); } finally { in.close(); }
        }
        catch (Exception ex)
        {
            sbError.append("Unable to read " + pcf.getName() + ": " + ex.getMessage());
            return false;
        }
        // Held in locals around the account load and written back afterwards, which discards any
        // values the file had for them.
        Date installed = InstallationDate;
        String key = LicenseKey;
        // Each loadFromProperties call changes only its target; its false result for the account
        // is ignored, so a file with no Account keys still returns true.
        loadFromProperties(this, "Account.", props);
        InstallationDate = installed;
        LicenseKey = key;
        if (rts != null)
            loadFromProperties(rts, "Runtime.", props);
        // Folder keys are read from 0 upward and stop at the first missing index, so Folder.0 and
        // Folder.2 without Folder.1 add only Folder.0; entries are appended to the caller's list.
        for (int i = 0; folders != null && props.getProperty("Folder." + i) != null; i++)
            folders.add(props.getProperty("Folder." + i));
        // Peak groups end at the first index with no matching column, and each loaded group gets
        // _id -1 before it is added; a null peaks list skips the loop.
        for (int i = 0; peaks != null; i++)
        {
            PeakSettings ps = new PeakSettings();
            if (!loadFromProperties(ps, "Peak." + i + ".", props))
                break;
            ps._id = -1;
            peaks.add(ps);
        }
        return true;
    }

    /**
     * Loads the columns of obj found in props under prefix (except _id) through its loadFromRow.
     * False when none is there.
     */
    private static boolean loadFromProperties(DBBase obj, String prefix, Properties props)
    {
        ArrayList<String> cols = new ArrayList<String>();
        ArrayList<Object> vals = new ArrayList<Object>();
        String[] names = obj.getColumnNames();
        for (int i = 0; i < names.length; i++)
        {
            String val = props.getProperty(prefix + names[i]);
            // _id is never taken from a file, even when its key is present.
            if (val != null && !names[i].equals("_id"))
            {
                cols.add(names[i]);
                // true and false in any letter case become 1 and 0: if IsSSL is one of the column
                // names, Account.IsSSL=TRUE yields column IsSSL with value 1.
                vals.add(val.equalsIgnoreCase("true") ? "1" : val.equalsIgnoreCase("false") ? "0" : val);
            }
        }
        if (cols.size() == 0)
            return false;
        // A one-row MatrixCursor holding only the found columns is moved onto its row so
        // loadFromRow can read it like a database row.
        MatrixCursor mc = new MatrixCursor(cols.toArray(new String[cols.size()]));
        mc.addRow(vals.toArray());
        mc.moveToFirst();
        obj.loadFromRow(mc);
        mc.close();
        return true;
    }
    
}
