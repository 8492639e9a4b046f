/*
 * Manages the app's SQLite database file. SQLiteOpenHelper callbacks build the schema on first
 * open and walk an upgrade chain keyed on the stored version. Static helpers run single
 * statements, wipe synced data, report on the file's health, and locate, move, back up, restore,
 * open and delete the file. Upgrade and index steps go through runQuery, which logs and swallows
 * SQL errors, so one failing statement never stops the ones after it. The database location comes
 * from a one-line location file, read by getCurrentDatabaseLocation and resolved by getDBPath.
 * Upgrades, moves, backups, restores and the health check hold a DBBase lock while they touch the
 * file.
 */
package com.fennolix.libraries.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StatFs;

import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuleAction;
import com.fennolix.data.appobjects.RuleCondition;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.data.dataobjects.ND_AccountData;
import com.fennolix.data.dataobjects.ND_ContactData;
import com.fennolix.data.dataobjects.ND_EventAttendeeData;
import com.fennolix.data.dataobjects.ND_EventData;
import com.fennolix.data.dataobjects.ND_FolderData;
import com.fennolix.data.dataobjects.ND_MailMessageData;
import com.fennolix.data.dataobjects.ND_NotificationMailsData;
import com.fennolix.data.dataobjects.ND_PeakData;
import com.fennolix.data.dataobjects.ND_RuntimeData;
import com.fennolix.data.dataobjects.ND_SecurityConfigData;
import com.fennolix.data.dataobjects.ND_TaskData;
import com.fennolix.exchange.ExchangeServiceBinding;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;

/**
 * The SQLiteOpenHelper base calls onCreate when the file has no schema, and onUpgrade when the
 * stored version is lower than the one given to the constructor. The static members work without
 * an instance.
 */
public class DBHelpers extends SQLiteOpenHelper
{
	/**
	 * When true, onUpgrade only runs createTables and returns. It skips the version steps, the
	 * lock, the index rebuild and the installation date reset.
	 */
	boolean mbForceCreate = false;
	SQLiteDatabase.CursorFactory mCursorFact = null;
	
	/**
	 * name, factory and version go straight to SQLiteOpenHelper; the factory is also kept in
	 * mCursorFact.
	 */
	public DBHelpers(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, boolean bForceCreate) {
		super(context, name, factory, version);
		mCursorFact = factory;
		mbForceCreate = bForceCreate;
	}

	// analysis is currently disabled
	public static void doAnalysis(SQLiteDatabase db)
	{
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		StoopidHelpers.emergencyLogStack("Database tables are being created!");
		createTables(db);
		reCreateIndexes(db);
	}

	/**
	 * Each creation script runs through db.execSQL directly, so the first failing script throws
	 * out of this method, and neither the later tables nor the seeded folder are made. After the
	 * tables, one folder row is saved: an inbox marked distinguished and enabled, named after the
	 * inbox value of DistinguishedFolderIdNameType, with a path of a slash followed by that name.
	 */
	private void createTables(SQLiteDatabase db) 
	{
		
   	 	String screate = ND_AccountData.getCreationScript();
		db.execSQL(screate);

		screate = MailMessage.getCreationScript();
		db.execSQL(screate); 

		screate = Contact.getCreationScript();
		db.execSQL(screate);

		screate = Event.getCreationScript();
		db.execSQL(screate);

		screate = Folder.getCreationScript();
		db.execSQL(screate);
		
		screate = SecurityConfig.getCreationScript();
		db.execSQL(screate);

		screate = PeakSettings.getCreationScript();
		db.execSQL(screate);

		screate = NotificationMails.getCreationScript();
		db.execSQL(screate);
		
		screate = Task.getCreationScript();
		db.execSQL(screate);

		screate = RuntimeSettings.getCreationScript();
		db.execSQL(screate);

		screate = Rule.getCreationScript();
		db.execSQL(screate);

		screate = RuleCondition.getCreationScript();
		db.execSQL(screate);

		screate = RuleAction.getCreationScript();
		db.execSQL(screate);

		screate = CategoryInfo.getCreationScript();
		db.execSQL(screate);

		screate = Category.getCreationScript();
		db.execSQL(screate);

		Folder ib = new Folder();
		ib.AccountID = "Exchange Mail";
		ib.FolderID = "Inbox";
		ib.DistingiushedName = "Inbox";
		ib.IsDistingiushed = true;
		ib.IsEnabled = true;
		ib.Name = ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox.toString(); 
		ib.Path = "/" + ExchangeServiceBinding.DistinguishedFolderIdNameType.inbox.toString(); 
		String error="";
		ib.save(db, error);
	}
	
	// This will actually re-create indexes on lots of columns... it is needed to do here so that the 
	// indexes can match on upgrades also
	private void reCreateIndexes(SQLiteDatabase db)
	{
		// Every index is dropped with IF EXISTS and then created, so a changed column list
		// replaces the old one on each run. runQuery already catches SQL errors, so the outer
		// catch only sees exceptions raised while building the data objects or table names.
		try
		{
			String qry;
			ND_EventData evt = new ND_EventData();
			qry = "drop index IF EXISTS NDX_EVT_DATETIMES";
			runQuery(db, qry);
			qry = "create index NDX_EVT_DATETIMES ON " + evt.getTableName() + "(StartDateTime,EndDateTime,Direction,Status)";
			runQuery(db, qry);
			
			qry = "drop index IF EXISTS NDX_EVT_EVENTID";
			runQuery(db, qry);
			qry = "create index NDX_EVT_EVENTID ON " + evt.getTableName() + "(EventID)";
			runQuery(db, qry);
			
			ND_MailMessageData msg = new ND_MailMessageData();
			// The ReceivedOn ordering continues in NDX_MSG_RECEIVED_DIR, which leads with
			// ReceivedOn and adds FolderID and Direction.
			qry = "drop index IF EXISTS NDX_MSG_RECEIVED";
			runQuery(db, qry);
			qry = "drop index IF EXISTS NDX_MSG_RECEIVED_DIR";
			runQuery(db, qry);
			qry = "create index NDX_MSG_RECEIVED_DIR ON " + msg.getTableName() + "(ReceivedOn,FolderID,Direction)";
			runQuery(db, qry);

			// NDX_MSG_DIR_FOLDER is dropped with no matching create, so a database that had it
			// loses it here.
			qry = "drop index IF EXISTS NDX_MSG_DIR_FOLDER";
			runQuery(db, qry);
			qry = "drop index IF EXISTS NDX_MSG_UNREADS";
			runQuery(db, qry);
			qry = "create index NDX_MSG_UNREADS ON " + msg.getTableName() + "(IsSeen,FolderID)";
			runQuery(db, qry);

			qry = "drop index IF EXISTS NDX_MSG_MSGID";
			runQuery(db, qry);
			qry = "create index NDX_MSG_MSGID ON " + msg.getTableName() + "(MessageID)";
			runQuery(db, qry);

			ND_ContactData cnt = new ND_ContactData();
			qry = "drop index IF EXISTS NDX_CNT_FULLNAME";
			runQuery(db, qry);
			qry = "create index NDX_CNT_FULLNAME ON " + cnt.getTableName() + "(FullName,Direction)";
			runQuery(db, qry);

			qry = "drop index IF EXISTS NDX_CNT_NAMES";
			runQuery(db, qry);
			qry = "create index NDX_CNT_NAMES ON " + cnt.getTableName() + "(FirstName,LastName,Direction)";
			runQuery(db, qry);

			qry = "drop index IF EXISTS NDX_CNT_NAMEEMAIL";
			runQuery(db, qry);
			qry = "create index NDX_CNT_NAMEEMAIL ON " + cnt.getTableName() + "(FullName,FirstName,LastName,Email1)";
			runQuery(db, qry);
			
			qry = "drop index IF EXISTS NDX_CNT_NAMECOMPEMAIL";
			runQuery(db, qry);
			qry = "create index NDX_CNT_NAMECOMPEMAIL ON " + cnt.getTableName() + "(FullName,FirstName,LastName,Organization,Email1)";
			runQuery(db, qry);
			
			qry = "drop index IF EXISTS NDX_CNT_CONTACTID";
			runQuery(db, qry);
			qry = "create index NDX_CNT_CONTACTID ON " + cnt.getTableName() + "(ContactID)";
			runQuery(db, qry);

			qry = "drop index IF EXISTS NDX_CNT_PHONEBOOKID";
			runQuery(db, qry);
			qry = "create index NDX_CNT_PHONEBOOKID ON " + cnt.getTableName() + "(PhoneBookID)";
			runQuery(db, qry);
		}
		catch (Exception ix)
		{			
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// This path returns before the lock is taken, so the finally unlock below is never reached
		// for it.
		if (mbForceCreate)
		{
			createTables(db);
			return;
		}
		
		CallLogger.Log(String.format("updrading database from %d to %d",oldVersion, newVersion));
	   	// The lock is held across every step and released in finally, so these schema changes
	   	// cannot interleave with other code that takes DBBase.mLock.
	   	DBBase.mLock.lock();
		try {
			
			// Each step runs when the stored version is below its threshold, in ascending order,
			// so an old database replays every later step. Example: oldVersion 3001027 skips
			// everything up to upgradeV3001027 and runs upgradeV3001028, upgradeV3001031 and
			// upgradeV3003000, then the unconditional steps below.
			if (oldVersion <1020000)
			{
				upgradeV1020000(db);
			}
			if (oldVersion <1040000)
			{
				upgradeV1040000(db);
			}
			if (oldVersion <1040003)
			{
				upgradeV1040003(db);
			}
			if (oldVersion <1040004)
			{
				upgradeV1040004(db);
			}
			if (oldVersion <1040016)
			{
				upgradeV1040016(db);					
			}
			if (oldVersion <1040024)
			{
				upgradeV1040024(db);					
			}
			if (oldVersion <1040025)
			{
				upgradeV1040025(db);
			}
			if (oldVersion <1040030)
			{
				upgradeV1040030(db);
			}
			if (oldVersion <1040042)
			{
				upgradeV1040042(db);
			}
			if (oldVersion <1040047)
			{
				upgradeV1040047(db);
			}
			if (oldVersion <1040056)
			{
				upgradeV1040056(db);
			}
			// For oldVersion 1040050 this creates NDX_EVT_DATETIME, and upgradeV1050004, a few
			// steps later, drops it again in favour of NDX_EVT_DATETIMES.
			if (oldVersion <1040060)
			{
				upgradeV1040060(db);
			}
			if (oldVersion <1040063)
			{
				upgradeV1040063(db);
			}
			if (oldVersion <1050004)
			{
				upgradeV1050004(db);					
			}
			if (oldVersion <1050008)
			{
				upgradeV1050008(db);
			}
			if (oldVersion <2000010)
			{
				upgradeV2000010(db);
			}
			if (oldVersion <2000024)
			{
				upgradeV2000024(db);
			}
			if (oldVersion <2000036)
			{
				upgradeV2000036(db);
			}
			if (oldVersion <2000060)
			{
				upgradeV2000060(db);
			}
			if (oldVersion <2000062)
			{
				upgradeV2000062(db);
			}
			if (oldVersion <2000080)
			{
				upgradeV2000080(db);
			}
			if (oldVersion <3000001)
			{
				upgradeV3000001(db);
			}
			if (oldVersion <3000085)
			{
				upgradeV3000085(db);
			}
			if (oldVersion <3001005)
			{
				upgradeV3001005(db);
			}
			if (oldVersion <3001025)
			{
				upgradeV3001025(db);
			}
			if (oldVersion <3001026)
			{
				upgradeV3001026(db);
			}
			if (oldVersion <3001027)
			{
				upgradeV3001027(db);
			}
			if (oldVersion <3001028)
			{
				upgradeV3001028(db);
			}
			if (oldVersion <3001031)
			{
				upgradeV3001031(db);
			}
			if (oldVersion <3003000)
			{
				// upgradeV3003000 runs before the unconditional steps below even though its number
				// is higher.
				upgradeV3003000(db);
			}
			// These five run on every upgrade, whatever oldVersion is. When their columns already
			// exist, SQLite rejects ADD COLUMN, and runQuery logs the error and moves on, so the
			// later steps still run.
			upgradeV3001035(db);
			upgradeV3001040(db);
			upgradeV3001044(db);
			upgradeV3001056(db);
			upgradeV3002000(db);

			// Indexes are rebuilt after the version steps on every upgrade, so their definitions
			// follow reCreateIndexes rather than what older versions built, and the columns they
			// cover already exist.
			reCreateIndexes(db);
			
			// This runs last, so every account row's InstallationDate becomes the time of this
			// upgrade.
			resetInstallationDate(db);
		} 
		catch (Exception ex) 
		{
			// The exception is logged and not rethrown, so onUpgrade returns normally and
			// SQLiteOpenHelper still records newVersion even when a step stopped part way.
			CallLogger.Log("Exception updating database schema :"  + ex.getMessage());
		}
		finally
		{
		  	DBBase.mLock.unlock();      	  
		}
	}

	/**
	 * Adds five flag columns to the message table: three dates and the status as INTEGER, and the
	 * type as TEXT. It also adds LED colour and on/off timing columns for event and mail
	 * notifications to the account table. Called on every upgrade.
	 */
	private void upgradeV3002000(SQLiteDatabase db) 
	{
        try
        {
	            ND_MailMessageData cnt = new ND_MailMessageData();
	            String qry = "alter table " + cnt.getTableName() + " ADD COLUMN FlagDueDate INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + cnt.getTableName() + " ADD COLUMN FlagEndDate INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + cnt.getTableName() + " ADD COLUMN FlagStartDate INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + cnt.getTableName() + " ADD COLUMN FlagStatus INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + cnt.getTableName() + " ADD COLUMN FlagType TEXT";
	            runQuery(db, qry);
	            ND_AccountData acc = new ND_AccountData();
	            qry = "alter table " + acc.getTableName() + " ADD COLUMN EventNotificationLEDColor INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + acc.getTableName() + " ADD COLUMN EventNotificationLEDOnOffTimes INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + acc.getTableName() + " ADD COLUMN MailNotificationLEDColor INTEGER";
	            runQuery(db, qry);
	            qry = "alter table " + acc.getTableName() + " ADD COLUMN MailNotificationLEDOnOffTimes INTEGER";
	            runQuery(db, qry);
        } catch(Exception ex)
        {
              CallLogger.Log("Exception updating database schema :" + ex.getMessage());
        }
	}

	/**
	 * Rules and categories get their tables, and mail, events, tasks, contacts and the runtime
	 * settings get the columns that the lists, filters and widgets read.
	 */
	private void upgradeV3003000(SQLiteDatabase db) 
	{
		try
		{
			// The creation scripts go through runQuery here, so an already existing table only
			// produces a logged error, and the column additions below still run.
			runQuery(db, Rule.getCreationScript());
			runQuery(db, RuleCondition.getCreationScript());
			runQuery(db, RuleAction.getCreationScript());
			runQuery(db, CategoryInfo.getCreationScript());
			runQuery(db, Category.getCreationScript());

			ND_MailMessageData msg = new ND_MailMessageData();
			String qry = "alter table " + msg.getTableName() + " ADD COLUMN IsSentItem INTEGER";
			runQuery(db, qry);
			qry = "alter table " + msg.getTableName() + " ADD COLUMN TruncatedBodySize INTEGER";
			runQuery(db, qry);
			qry = "alter table " + msg.getTableName() + " ADD COLUMN IsForwarded INTEGER";
			runQuery(db, qry);
			qry = "alter table " + msg.getTableName() + " ADD COLUMN MessageFlags INTEGER";
			runQuery(db, qry);
			qry = "alter table " + msg.getTableName() + " ADD COLUMN IsSearchResult INTEGER";
			runQuery(db, qry);

			ND_EventData evt = new ND_EventData();
			qry = "alter table " + evt.getTableName() + " ADD COLUMN CatIDs TEXT";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN FolderID TEXT";
			runQuery(db, qry);
			ND_TaskData tsk = new ND_TaskData();
			qry = "alter table " + tsk.getTableName() + " ADD COLUMN CatIDs TEXT";
			runQuery(db, qry);
			ND_ContactData cnt = new ND_ContactData();
			qry = "alter table " + cnt.getTableName() + " ADD COLUMN CatIDs TEXT";
			runQuery(db, qry);

			ND_RuntimeData rts = new ND_RuntimeData();
			// Each entry is a column name plus its SQLite type and is appended after ADD COLUMN.
			// For example, the first entry yields alter table, the runtime table name, then ADD
			// COLUMN CalendarZoomPercent INTEGER.
			String[] rtsCols = new String[] { "CalendarZoomPercent INTEGER", "ContactsFilterCategories TEXT", "ContactsFilterMode INTEGER",
					"CurrentContactFolder TEXT", "EventFilterCategories TEXT", "EventFilterMode INTEGER", "CurrentEventFolder TEXT",
					"TaskFilterCategories TEXT", "TaskFilterMode INTEGER", "CurrentTaskFolder TEXT", "CurrentSearchFolder TEXT",
					"CurrentSearchHistoryCode INTEGER" };
			for (int i = 0; i < rtsCols.length; i++)
			{
				qry = "alter table " + rts.getTableName() + " ADD COLUMN " + rtsCols[i];
				runQuery(db, qry);
			}
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Writes the current time, in milliseconds since the epoch, into InstallationDate of every
	 * account row, since the update has no WHERE clause; with no account rows nothing changes.
	 * upgradeV2000010 and upgradeV2000080 run the same statement.
	 */
	private void resetInstallationDate(SQLiteDatabase db) 
	{
		try
		{
			ND_AccountData acc = new ND_AccountData();
			long dtinstall = Calendar.getInstance().getTimeInMillis();
			String qry = "update " + acc.getTableName() + " SET InstallationDate="+dtinstall;
			runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds a meeting identifier column and meeting start and end time columns to the message
	 * table; called on every upgrade.
	 */
	private void upgradeV3001056(SQLiteDatabase db) 
	{
		try
		{
				ND_MailMessageData cnt = new ND_MailMessageData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN MeetingID TEXT";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN MeetingStart INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN MeetingEnd INTEGER";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds ConversationID as TEXT to the message table; called on every upgrade.
	 */
	private void upgradeV3001044(SQLiteDatabase db) 
	{
		try
		{
				ND_MailMessageData cnt = new ND_MailMessageData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN ConversationID TEXT";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds eight columns to the runtime settings table, seven INTEGER plus ContactExportFormat as
	 * TEXT; called on every upgrade.
	 */
	private void upgradeV3001040(SQLiteDatabase db) 
	{
		try
		{
				ND_RuntimeData cnt = new ND_RuntimeData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN AllDaysOnTop INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN LightTheme INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN AutoSaveInterval INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN EmailSelector INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN EmailTextSize INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN NoServerDelete INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN NoServerMark INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN ContactExportFormat TEXT";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	
	/**
	 * Adds the FBStatus and Privacy integer columns to the event table; called on every upgrade.
	 */
	private void upgradeV3001035(SQLiteDatabase db) 
	{
		try
		{
				ND_EventData cnt = new ND_EventData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN FBStatus INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN Privacy INTEGER";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds IsDeleted to the message table; existing rows hold NULL in it.
	 */
	private void upgradeV3001031(SQLiteDatabase db) 
	{
		try
		{
				ND_MailMessageData cnt = new ND_MailMessageData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN IsDeleted INTEGER";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds Importance to the message table; existing rows hold NULL in it.
	 */
	private void upgradeV3001028(SQLiteDatabase db) 
	{
		try
		{
				ND_MailMessageData cnt = new ND_MailMessageData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN Importance INTEGER";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds LockAgendaView to the runtime settings table that upgradeV3001026 creates one step
	 * earlier.
	 */
	private void upgradeV3001027(SQLiteDatabase db) 
	{
		try
		{
				ND_RuntimeData cnt = new ND_RuntimeData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN LockAgendaView INTEGER";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Creates the runtime settings table from RuntimeSettings' script. upgradeV3001027 and later
	 * steps add columns to this table, so it must run before them, and the ascending order in
	 * onUpgrade ensures it does.
	 */
	private void upgradeV3001026(SQLiteDatabase db) 
	{
		try
		{
				String qry = RuntimeSettings.getCreationScript();
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds the columns that record whether an event is UTC, its meeting time zone name and a saved
	 * bias.
	 */
	private void upgradeV3001025(SQLiteDatabase db) 
	{
		try
		{
				ND_EventData cnt = new ND_EventData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN IsUTC INTEGER";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN MeetingTimezoneName TEXT";
				runQuery(db, qry);
				qry = "alter table " + cnt.getTableName() + " ADD COLUMN SavedBias INTEGER";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Creates the notification mail table from ND_NotificationMailsData's script and the task
	 * table from Task's script; any error from either is logged by runQuery.
	 */
	private void upgradeV3001005(SQLiteDatabase db) 
	{
		try
		{
				String qry = ND_NotificationMailsData.getCreationScript();
				runQuery(db, qry);
				qry = Task.getCreationScript();
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds Photo as a BLOB column to the contact table; existing contacts hold NULL.
	 */
	private void upgradeV3000085(SQLiteDatabase db) 
	{
		try
		{
				ND_ContactData cnt = new ND_ContactData();
				String qry = "alter table " + cnt.getTableName() + " ADD COLUMN Photo BLOB";
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Creates the peak settings table from ND_PeakData's script.
	 */
	private void upgradeV3000001(SQLiteDatabase db) 
	{
		try
		{
				String qry = ND_PeakData.getCreationScript();
				runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV2000080(SQLiteDatabase db) 
	{
		try
		{
			//add phonebook id column to contacts
			ND_ContactData cnt = new ND_ContactData();
			// reCreateIndexes runs after all version steps and builds NDX_CNT_PHONEBOOKID on this
			// column.
			String qry = "alter table " + cnt.getTableName() + " ADD COLUMN PhoneBookID INTEGER";
			runQuery(db, qry);
			
			// Resets InstallationDate for every account, as resetInstallationDate does again at
			// the end of onUpgrade.
			ND_AccountData acc = new ND_AccountData();
			long dtinstall = Calendar.getInstance().getTimeInMillis();
			qry = "update " + acc.getTableName() + " SET InstallationDate="+dtinstall;
			runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV2000062(SQLiteDatabase db) 
	{
		try
		{
			//add column for event timezone
			String qry = ND_EventAttendeeData.getCreationScript();
			// Any error from this attendee table script stays inside runQuery, so the TZ columns
			// below are still added.
			runQuery(db, qry);

			ND_EventData evt = new ND_EventData();
			qry = "alter table " + evt.getTableName() + " ADD COLUMN TZBias INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN TZBiasDST INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN TZBiasStd INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN TZDSTStart INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN TZStdStart INTEGER";
			runQuery(db, qry);

		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV2000060(SQLiteDatabase db) 
	{
		try
		{
			//add columns for event recurrence
			String qry = ND_EventAttendeeData.getCreationScript();
			// Creates the attendee table first; an error from it is logged and the column
			// additions below still run.
			runQuery(db, qry);
			
			ND_EventData evt = new ND_EventData();
			// Nine columns follow: recurrence type, count, interval, position and end fields, plus
			// ParentIDIfException as TEXT. Existing rows get NULL in each.
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecType INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecOccurrences INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecInterval INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecMonthOfYear INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecWeekOfMonth INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecDayOfWeek INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecDayOfMonth INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN RecUntil INTEGER";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN ParentIDIfException TEXT";
			runQuery(db, qry);

		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV2000036(SQLiteDatabase db) 
	{
		try
		{
			//add a new column to store ASVersions
			ND_SecurityConfigData sec = new ND_SecurityConfigData();
			String qry = "alter table " + sec.getTableName() + " ADD COLUMN ASVersions TEXT";
			runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV2000024(SQLiteDatabase db) 
	{
		try
		{
			//add a new column here to store LastPINPromptTime
			ND_SecurityConfigData sec = new ND_SecurityConfigData();
			String qry = "alter table " + sec.getTableName() + " ADD COLUMN LastPINPromptTime INTEGER";
			runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV2000010(SQLiteDatabase db) 
	{
  	  try
  	  {
  		  // set installation Date to today
		  ND_AccountData acc = new ND_AccountData();
		  // The value is milliseconds since the epoch at this instant, not the start of the day.
		  long dtinstall = Calendar.getInstance().getTimeInMillis();
		  String qry = "update " + acc.getTableName() + " SET InstallationDate="+dtinstall;
		  runQuery(db, qry);
  	  } catch(Exception ex)
  	  {
  		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
  	  }
	}

	/**
	 * Adds five folder columns, then drops and recreates the security configuration table. Any
	 * rows stored in that table are discarded, and the new table takes whatever columns
	 * ND_SecurityConfigData's script defines.
	 */
	private void upgradeV1050008(SQLiteDatabase db) 
	{
  	  try
  	  {
		  ND_FolderData fld = new ND_FolderData();
		  String qry = "alter table " + fld.getTableName() + " ADD COLUMN FolderType TEXT";
		  runQuery(db, qry);
		  qry = "alter table " + fld.getTableName() + " ADD COLUMN ASFolderID TEXT";
		  runQuery(db, qry);
		  qry = "alter table " + fld.getTableName() + " ADD COLUMN ASFolderType TEXT";
		  runQuery(db, qry);
		  qry = "alter table " + fld.getTableName() + " ADD COLUMN ASParentFolderID TEXT";
		  runQuery(db, qry);
		  qry = "alter table " + fld.getTableName() + " ADD COLUMN ASSyncKey TEXT";
		  runQuery(db, qry);
		  //re-create SecurityConfig
		  ND_SecurityConfigData sec = new ND_SecurityConfigData();
		  // drop table has no IF EXISTS; when the table is absent, runQuery logs the error and the
		  // creation below still runs.
		  qry = "drop table " + sec.getTableName();
		  runQuery(db, qry);
		  qry = ND_SecurityConfigData.getCreationScript();
		  runQuery(db, qry);
  	  } catch(Exception ex)
  	  {
  		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
  	  }
	}

	private void upgradeV1050004(SQLiteDatabase db) 
	{
  	  try
  	  {

		  ND_AccountData acc = new ND_AccountData();
		  String qry = "alter table " + acc.getTableName() + " ADD COLUMN ASServerName TEXT";
		  runQuery(db, qry);
		  
		  ND_EventData evt = new ND_EventData();
		  qry = "alter table " + evt.getTableName() + " ADD COLUMN IsAllDay INTEGER";
		  runQuery(db, qry);
		
		  // This drop has no IF EXISTS. On a database that never ran upgradeV1040060, it only
		  // yields a logged error, and the new index is still created.
		  qry = "drop index NDX_EVT_DATETIME";
		  runQuery(db, qry);
		  // reCreateIndexes later drops and rebuilds NDX_EVT_DATETIMES with the same columns.
		  qry = "create index NDX_EVT_DATETIMES ON " + evt.getTableName() + "(StartDateTime,EndDateTime,Direction,Status)";
		  runQuery(db, qry);
		  
		  //also createSecurityTable
		  qry = ND_SecurityConfigData.getCreationScript();
		  // If the table already exists, the error is logged and ignored. upgradeV1050008 always
		  // follows this step, because its threshold is higher, and it drops and recreates the
		  // table anyway.
		  runQuery(db, qry);
  	  } catch(Exception ex)
  	  {
  		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
  	  }
	}

	private void upgradeV1040063(SQLiteDatabase db) 
	{
		try
		{
			ND_MailMessageData msg = new ND_MailMessageData();
			// reCreateIndexes drops this name and does not recreate it, so the index is dropped
			// again later in the same upgrade.
			String qry = "create index NDX_MSG_RECEIVED ON " + msg.getTableName() + "(ReceivedOn DESC)";
			runQuery(db, qry);
		} catch(Exception ex)
		{
			CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040060(SQLiteDatabase db) 
	{
		try
		{
			ND_EventData evt = new ND_EventData();
			// This index leaves out EndDateTime, unlike NDX_EVT_DATETIMES, which replaces it in
			// upgradeV1050004.
			String qry = "create index NDX_EVT_DATETIME ON " + evt.getTableName() + "(StartDateTime,Direction,Status)";
			runQuery(db, qry);
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * ADD COLUMN leaves existing rows NULL, so each new account column is then set to 0 for every
	 * row.
	 */
	private void upgradeV1040056(SQLiteDatabase db) 
	{
		try
		{
			ND_AccountData acc = new ND_AccountData();
			String qry = "alter table " + acc.getTableName() + " ADD COLUMN LastOpenCalendarView INTEGER";
			runQuery(db, qry);
			qry = "update " + acc.getTableName() + " SET LastOpenCalendarView=0";
			runQuery(db, qry);
			qry = "alter table " + acc.getTableName() + " ADD COLUMN RuntimeFlags INTEGER";
			runQuery(db, qry);
			qry = "update " + acc.getTableName() + " SET RuntimeFlags=0";
			runQuery(db, qry);

		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Adds meeting status and attendee status columns to both the message and the event tables,
	 * plus MessageType to messages.
	 */
	private void upgradeV1040047(SQLiteDatabase db) 
	{
		try
		{
			ND_MailMessageData acc = new ND_MailMessageData();
			String qry = "alter table " + acc.getTableName() + " ADD COLUMN MessageType INTEGER";
			runQuery(db, qry);
			qry = "alter table " + acc.getTableName() + " ADD COLUMN MeetingStatus TEXT";
			runQuery(db, qry);
			qry = "alter table " + acc.getTableName() + " ADD COLUMN AttendeeStatus INTEGER";
			runQuery(db, qry);
			
			ND_EventData evt = new ND_EventData();
			qry = "alter table " + evt.getTableName() + " ADD COLUMN MeetingStatus TEXT";
			runQuery(db, qry);
			qry = "alter table " + evt.getTableName() + " ADD COLUMN AttendeeStatus INTEGER";
			runQuery(db, qry);


		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040042(SQLiteDatabase db) 
	{
		try
		{
			// Every existing account gets FolderLanguage 'English'; rows added later get whatever
			// the account code writes.
			ND_AccountData acc = new ND_AccountData();
			String qry = "alter table " + acc.getTableName() + " ADD COLUMN FolderLanguage TEXT";
			runQuery(db, qry);
			qry = "update " + acc.getTableName() + " SET FolderLanguage='English'";
			runQuery(db, qry);
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040030(SQLiteDatabase db) 
	{
		try
		{
			// Both notification option columns are declared INTEGER but are set with the quoted
			// text '2'. SQLite's INTEGER affinity stores that as the number 2.
			ND_AccountData acc = new ND_AccountData();
			String qry = "alter table " + acc.getTableName() + " ADD COLUMN EventNotificationOptions INTEGER";
			runQuery(db, qry);
			qry = "alter table " + acc.getTableName() + " ADD COLUMN MailNotificationOptions INTEGER";
			runQuery(db, qry);
			qry = "update " + acc.getTableName() + " SET EventNotificationOptions='2'";
			runQuery(db, qry);
			qry = "update " + acc.getTableName() + " SET MailNotificationOptions='2'";
			runQuery(db, qry);
			
			Event evt = new Event();
			// Event rows whose ReminderStatus is 10 or 11 are rewritten to 12; other values stay
			// as they are.
			qry = "update " + evt.getTableName() +" set ReminderStatus=12 where ReminderStatus=10 or ReminderStatus=11";
			runQuery(db, qry);
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040025(SQLiteDatabase db) 
	{
		try
		{
			// The default text size is written quoted, into a TEXT column, for every existing
			// account.
			ND_AccountData acc = new ND_AccountData();
			String qry = "alter table " + acc.getTableName() + " ADD COLUMN TextSize TEXT";
			runQuery(db, qry);
			qry = "update " + acc.getTableName() + " SET TextSize='"+ Constants.DEFAULT_TEXT_SIZE + "'";
			runQuery(db, qry);
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040024(SQLiteDatabase db) 
	{
		try
		{
			// Six columns are added. Only ISAFlags and AutoSnoozeMins get values for existing
			// rows; EmailAddress, both notification URL columns and LastRefreshTime stay NULL.
			ND_AccountData acc = new ND_AccountData();
			String qry = "alter table " + acc.getTableName() + " ADD COLUMN ISAFlags TEXT";
			runQuery(db, qry);
			qry = "alter table " + acc.getTableName() + " ADD COLUMN EmailAddress TEXT";
			runQuery(db, qry);
			qry = "alter table " + acc.getTableName() + " ADD COLUMN AutoSnoozeMins INTEGER";
			runQuery(db, qry);	
			qry = "alter table " + acc.getTableName() + " ADD COLUMN EmailNotificationURL INTEGER";
			runQuery(db, qry);	
			qry = "alter table " + acc.getTableName() + " ADD COLUMN AppointmentNotificationURL INTEGER";
			runQuery(db, qry);	
			qry = "alter table " + acc.getTableName() + " ADD COLUMN LastRefreshTime INTEGER";
			runQuery(db, qry);	
			qry = "update " + acc.getTableName() + " SET ISAFlags='destination=Z2F&flags=0'";
			runQuery(db, qry);	
			qry = "update " + acc.getTableName() + " SET AutoSnoozeMins=5";
			runQuery(db, qry);	
			
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040016(SQLiteDatabase db) 
	{
		try
		{
			// Clears FolderChangeKey on every folder row, so no folder keeps a stored change key
			// afterwards.
			Folder fld = new Folder();
			String qry = "update " + fld.getTableName() + " SET FolderChangeKey=null";
			runQuery(db, qry);
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1020000(SQLiteDatabase db) 
	{
		try
		{
			{
	       	  // Adds signature and option columns to the account table, and attachment columns to
	       	  // the message table. Existing accounts get a fixed signature and OptionFlags 8525.
	       	  // Every message gets AttachmentCount 0, while AttachmentList stays NULL.
	       	  ND_AccountData acc = new ND_AccountData();
	       	  String qry = "alter table " + acc.getTableName() + " ADD COLUMN MessageSignature TEXT";
	       	  runQuery(db, qry);
	       	  qry = "alter table " + acc.getTableName() + " ADD COLUMN OptionFlags INTEGER";
	       	  runQuery(db, qry);
      	  	  qry = "update " + acc.getTableName() + " SET MessageSignature='Sent from my Android phone using TouchDown (www.vendor.example)'";
      	  	  runQuery(db, qry);
      	  	  qry = "update " + acc.getTableName() + " SET OptionFlags=8525";
      	  	  runQuery(db, qry);
      	  	  
	       	  ND_MailMessageData msg = new ND_MailMessageData();
	       	  qry = "alter table " + msg.getTableName() + " ADD COLUMN AttachmentCount INTEGER";	       	  
	       	  runQuery(db, qry);
	       	  qry = "alter table " + msg.getTableName() + " ADD COLUMN AttachmentList TEXT";	       	  
	       	  runQuery(db, qry);
	       	  qry = "update " + msg.getTableName() + " SET AttachmentCount=0";
	       	  runQuery(db, qry);
			}

		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040000(SQLiteDatabase db) 
	{
		try
		{
			{
	       	  ND_FolderData fld = new ND_FolderData();
	       	  String qry = "alter table " + fld.getTableName() + " ADD COLUMN Path TEXT";
	       	  runQuery(db, qry);
	       	  // Order matters: every folder first gets Path '/', then the row named 'inbox' is
	       	  // overwritten with '/inbox'. Swapping the two updates would leave the inbox at '/'.
	       	  qry = "update " + fld.getTableName() + " SET Path='/'";
	       	  runQuery(db, qry);
	       	  qry = "update " + fld.getTableName() + " SET Path='/inbox' WHERE Name='inbox'";
	       	  runQuery(db, qry);
			}
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040003(SQLiteDatabase db) 
	{
		try
		{
			{ // fixed inbox folder
       	  	  ND_FolderData fld = new ND_FolderData();
       	  	  String qry = "alter table " + fld.getTableName() + " ADD COLUMN IsFixed INTEGER";
       	  	  runQuery(db, qry);
       	  	  // Only the folder named 'inbox' gets IsFixed 1; the others keep the NULL that ADD
       	  	  // COLUMN gives them.
       	  	  qry = "update " + fld.getTableName() + " SET IsFixed=1 WHERE Name='inbox'";
       	  	  runQuery(db, qry);
			}
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	private void upgradeV1040004(SQLiteDatabase db) 
	{
		try
		{
			{
       	  	  ND_AccountData acc = new ND_AccountData();
       	  	  // SMTPAddress is added with no value for existing accounts.
       	  	  String qry = "alter table " + acc.getTableName() + " ADD COLUMN SMTPAddress TEXT";
       	  	  runQuery(db, qry);
			}
		} catch(Exception ex)
		{
		  CallLogger.Log("Exception updating database schema :" + ex.getMessage());
		}
	}

	/**
	 * Logs the statement, runs it and logs Done. Any exception is logged and swallowed, so callers
	 * cannot tell success from failure, and their own catch blocks only see errors raised while
	 * building the statement.
	 */
	public static void runQuery(SQLiteDatabase db, String qry) {
		CallLogger.Log(String.format("Executing query %s", qry));
		try
		{
			db.execSQL(qry);
			CallLogger.Log("Done");
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception : " + ex.getMessage());
		}
	}


	
	/**
	 * runQuery with bound arguments for the ? in qry.
	 */
	public static void runQuery(SQLiteDatabase db, String qry, Object[] args) {
		// Same logging and swallowing as the one-argument form; args go to execSQL unchanged.
		CallLogger.Log(String.format("Executing query %s", qry));
		try
		{
			db.execSQL(qry, args);
			CallLogger.Log("Done");
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception : " + ex.getMessage());
		}
	}

	/**
	 * Deletes every row from eight tables: folder, message, event, contact, task, notification
	 * mail, security configuration and peak. They run one statement at a time with no surrounding
	 * transaction, and each failure is logged by runQuery while the rest still run. The account,
	 * runtime settings, rule, category and attendee tables keep their rows.
	 */
	public static void wipeData(SQLiteDatabase db) 
	{
		Folder fld = new Folder();
		String qry = "delete from " + fld.getTableName();
		runQuery(db, qry);
		
		MailMessage msg = new MailMessage();
		qry = "delete from " + msg.getTableName();
		runQuery(db, qry);
  	  
		Event evt = new Event();
		qry = "delete from " + evt.getTableName();
		runQuery(db, qry);
  
		Contact cnt = new Contact();
		qry = "delete from " + cnt.getTableName();
		runQuery(db, qry);
  
		Task tsk = new Task();
		qry = "delete from " + tsk.getTableName();
		runQuery(db, qry);

		NotificationMails nm = new NotificationMails();
		qry = "delete from " + nm.getTableName();
		runQuery(db, qry);
		
		SecurityConfig sec = new SecurityConfig();
		qry = "delete from " + sec.getTableName();
		runQuery(db, qry);
		
		PeakSettings peak = new PeakSettings();
		qry = "delete from " + peak.getTableName();
		runQuery(db, qry);

	}


	/**
	 * Appends a text report to sb. It covers memory figures, the database file's existence, size
	 * and free space, then the database's version and sizes and the rows of SQLite's
	 * integrity_check. Returns false when reading memory fails, or when the file is missing or is
	 * not a regular file. Otherwise it returns true, even when opening or checking the database
	 * throws; those errors go into sb instead.
	 */
	public static boolean checkDatabaseStatus(StringBuilder sb) {
		
		String sPath = DBHelpers.getDBPath();
		// When no location is stored, getDBPath returns the bare file name. It is turned into a
		// full path under the app's default database folder so File and StatFs can use it.
		if (sPath.equalsIgnoreCase("windroid.db"))        	
   		   sPath = "/data/data/com.fennolix.nitroid/databases" + File.separator + sPath;
		
		sb.append("---------------\n");
		sb.append("Checking System\n");
		sb.append("---------------\n");
		
		try
		{
			sb.append("Total Memory : " + Runtime.getRuntime().totalMemory() + "\n");
			sb.append("Free Memory : " + Runtime.getRuntime().freeMemory() + "\n");
			sb.append("Max Memory : " + Runtime.getRuntime().maxMemory() + "\n");
		}
		catch (Exception ex)
		{
			sb.append("Error : " + ex.getMessage() + "\n");
			return false;
		}
		boolean bret = true;
        try 
        {
   		   sb.append("---------------\n");
   		   sb.append("Checking Database\n");
   		   sb.append("---------------\n");
        	
        	File fl = new File(sPath);
        	
        	sb.append("File Exists : " + fl.exists() + "\n");
        	if (fl.exists() && fl.isFile())
        	{
            	StatFs sfs = new StatFs(sPath);
            	sb.append("File location : " + sPath + "\n");
            	sb.append("File Size : " + fl.length() + "\n");
       		    // Multiplies free blocks by block size in bytes and divides by 1024. The long cast
       		    // keeps the product from overflowing int: 1,000,000 free blocks of 4096 bytes is
       		    // 4,096,000,000 bytes, reported as 4000000Kb.
       		    sb.append("Free Space : " + (((long)sfs.getFreeBlocks() * sfs.getBlockSize())/1024) + "Kb\n");
        	}
        	else
        	{
        		// A missing file sets the result to false, but the open below is still tried, so
        		// its error lands in the report.
        		bret = false;
        	}
        
        	// The lock is taken before the open; every return below passes through the outer
        	// finally that unlocks it.
        	DBBase.mLock.lock();
        	SQLiteDatabase db = null;
    		try
    		{
    			BaseServiceProvider.cleanupDatabases();
    			db = SQLiteDatabase.openDatabase(sPath, null, SQLiteDatabase.OPEN_READONLY);
	       		sb.append("DB was opened\n");
	       		sb.append("Version : " + db.getVersion() + "\n");
	       		sb.append("Max Size: " + db.getMaximumSize() + "\n");
	       		sb.append("Page Size: " + db.getPageSize() + "\n");
    		}
    		catch (Exception dbe)
    		{
			   sb.append("DB Exception : " + dbe.getMessage() + "\n");
			   // Returns with the file-existence result; the lock is still released by the outer
			   // finally.
			   return bret;
    		}
    	            	
        	if (db != null)
        	{
          		sb.append("---------------\n");
        		sb.append("Integrity Check\n");
          		sb.append("---------------\n");
          		Cursor curs = null;
          		try
          		{
                	// integrity_check yields one row per problem found, or a single row reading
                	// ok. Each row is copied into the report, prefixed with '>'.
                	curs = db.rawQuery("pragma integrity_check", null);
                	if (curs == null || curs.moveToFirst() == false)
                	{
                		sb.append("Integrity Check Failed\n");
            	    }
                	else
                	{
                  		
                      	while(!curs.isAfterLast()) 
                      	{
                        	String name = curs.getString(0);
                        	sb.append(">" + name + "\n");     	

                        	// Stops when moveToNext reports no further row, in addition to the
                        	// isAfterLast test.
                        	if (!curs.moveToNext()) break;
                      	}                   			
                	}
                	curs.close();
        		}
        		catch (Exception ex)
        		{
              		sb.append("Exception checking integrity: " + ex.getMessage() + "\n");
              		return bret;        			
        		}
        		finally
        		{
        			// Closes the cursor and the read-only handle whether or not the check threw.
        			if (curs != null) curs.close();
        			if (db != null) db.close();
        		}
        	}
        }
        catch (Exception ex)
        {
			sb.append("Error : " + ex.getMessage() + "\n");
			return bret;        	
        }
        finally
        {
        	// The unlock is wrapped so that an exception from it cannot replace the method's
        	// result.
        	try
        	{
	       	 	DBBase.mLock.unlock();      	  
        	}
        	catch (Exception ex)
        	{

        	}
        }
    	sb.append("---------------\n");
        return bret;
	}
	
	/**
	 * True only when the resolved path names an existing regular file. A directory at that path,
	 * or any exception, gives false. The bare name is resolved as in checkDatabaseStatus.
	 */
	public static boolean checkDBExists()
	{
		String sPath = DBHelpers.getDBPath();
		if (sPath.equalsIgnoreCase("windroid.db"))        	
   		   sPath = "/data/data/com.fennolix.nitroid/databases" + File.separator + sPath;
		
        try 
        {
        	File fl = new File(sPath);
        	
        	if (fl.exists() == true)
            	if (fl.isFile() == false) return false;
            	else
            		return true;
        	else
        		return false;
        }
		catch (Exception ex)
		{
			return false;
		}		
	}
	
	/**
	 * With no stored location, the bare name is returned and resolved against the app's database
	 * folder. With one, the folder is created if missing and the full file path is returned.
	 * A profile other than the default one keeps its own database at the path DBProfile gives.
	 */
	public static String getDBPath()
	{
		// A non-default profile skips the location file entirely.
		if (!DBProfile.DEFAULT_PROFILE_ID.equals(DBProfile.getCurrentProfileID()))
			return DBProfile.getDBPath();
		String sp = DBHelpers.getCurrentDatabaseLocation();
		if (sp == null)
			return "windroid.db";
		else
		{
			File fl = new File(sp);
			// Creates the stored folder when it is missing, so the returned path's folder exists
			// before SQLite opens it, as long as mkdirs succeeds.
			if (!fl.exists()) fl.mkdirs();
			
			return sp + File.separator + "windroid.db";
		}
	}
	
	/**
	 * The blob database (blobs.db) beside the main one.
	 */
	public static String getDBPathBLOB()
	{
		return DBProfile.getDBPathBLOB(getDBPath());
	}

	/*
	    reads the folder holding the database from the db.loc file.
	    returns null when no location is stored, meaning the default
	    folder on the device is used.
	*/
	public static String getCurrentDatabaseLocation()
	{
		try {
		
			// Only the first line is read. A missing file makes FileReader throw, which leads to
			// null. An empty file also yields null, because readLine returns null at the end of
			// the stream.
			FileReader fr = new FileReader("/data/data/com.fennolix.nitroid/db.loc");
			BufferedReader br = new BufferedReader(fr);
			String location = br.readLine();
			br.close();
			fr.close();
			return location;
		}		
		catch (Exception ex)
		{
			CallLogger.Log(ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Any non-null location replaces the file's contents with that single string. A null location
	 * removes the file, so getCurrentDatabaseLocation then returns null and getDBPath falls back
	 * to the bare name. Returns false only when an exception is thrown.
	 */
	public static boolean setCurrentDatabaseLocation(String location)
	{
		try 
		{			
			File fl = new File("/data/data/com.fennolix.nitroid/db.loc");			
			if (location == null) 
			{
				//null location means "default" or "local" - let's delete the file
				fl.delete();				
			}
			else
			{
				FileWriter fw = new FileWriter("/data/data/com.fennolix.nitroid/db.loc");
	        	fw.write(location);
				fw.close();				
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log(ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the main database between the device database folder and a fixed SD card folder, and
	 * records the new location; DBProfile is not consulted. Whether the database is on the SD card
	 * is judged only by whether a location is stored. Asking for the side it is already on returns
	 * true without touching files. The DBBase access lock covers every path, early returns
	 * included. Returns false if any step throws.
	 */
	public static boolean moveDB(boolean toSD) 
   	{
	   	DBBase.lockDBAccess();
		try 
		{
			CallLogger.Log("Start Moving Database");
			if (toSD)
				if (dbIsOnSD())
				{
					CallLogger.Log("Database is already on SD Card");
					return true;
				}
			if (toSD==false)
				if (dbIsOnSD()==false)
				{
					CallLogger.Log("Database is already on devce");
					return true;
				}

			File fldev = new File("/data/data/com.fennolix.nitroid/databases" + File.separator + "windroid.db");
			File flsd = new File("/sdcard/fennolix/touchdown/database/1" + File.separator + "windroid.db");
			
			if (toSD)
			{
				CallLogger.Log("Moving to SD Card");
				File fl = new File("/sdcard/fennolix/touchdown/database/1");
				CallLogger.Log("Creating directories for /sdcard/fennolix/touchdown/database/1");
				flsd.mkdirs();
				CallLogger.Log("Moving file to /sdcard/fennolix/touchdown/database/1");
				// The location is saved only after moveFile returns. If the copy throws, the
				// location file still points to the old side.
				moveFile(fldev, flsd);
				CallLogger.Log("Saving new db location");
				setCurrentDatabaseLocation("/sdcard/fennolix/touchdown/database/1");
			}
			else
			{
				CallLogger.Log("Moving file to /data/data/com.fennolix.nitroid/databases");
				moveFile(flsd, fldev);
				CallLogger.Log("Saving new db location");
				setCurrentDatabaseLocation(null);
			}
			CallLogger.Log("Done, clearing current db location");
   		    // This is the same call deleteDatabase uses to close open handles, and it runs only
   		    // after the file and the stored location have both changed.
   		    BaseServiceProvider.clearDatabaseSettings();
			
		} catch (Exception ex) 
		{
			CallLogger.Log("Moving database", ex);
			return false;
		}
		finally
		{
			DBBase.unlockDBAccess();			
		}
		return true;
	}
	
	/**
	 * Moves the database as moveDB(boolean) does and records the new place in the profile list.
	 */
	public static boolean moveDB(boolean toSD, DBProfile prof, Context ctx)
	{
		// The profile's stored location is updated only after the move succeeds. A failed move
		// returns false and leaves the profile list as it was.
		if (!moveDB(toSD))
			return false;
		return DBProfile.setProfileDBLocation(toSD, prof.mProfileID, new StringBuilder());
	}

	/**
	 * True whenever any location is stored, whatever folder it names.
	 */
	private static boolean dbIsOnSD()
	{
		String sp = DBHelpers.getCurrentDatabaseLocation();
		return (sp!=null);
	}
	
	/**
	 * Deletes out, copies in to out in 1024-byte chunks, closes both streams, and only then
	 * deletes in, so a failed copy leaves the source in place. For a 2500-byte source, the loop
	 * writes 1024, 1024 and 452 bytes before read returns -1. Any exception is logged and rethrown
	 * after the finally closes whichever stream is still open.
	 */
	public static void moveFile(File in, File out) throws Exception 
	{
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
        	try
        	{
        		CallLogger.Log("Deleting");
        		out.delete();
        		CallLogger.Log("Done");
        	}
        	catch (Exception ex)
		  {
			
		  }

        	
        	fis = new FileInputStream(in);
        	CallLogger.Log("creating output stream");
        	out.createNewFile();
        	fos = new FileOutputStream(out);
            byte[] buf = new byte[1024];
            int i = 0;
            CallLogger.Log("Reading");
            while ((i = fis.read(buf)) != -1) 
            {
            	CallLogger.Log("Writing");
                fos.write(buf, 0, i);
                CallLogger.Log("Done");
            }
            CallLogger.Log("Closing");
            fis.close();
            fos.close();
            // Nulling the streams after closing them keeps the finally block from closing them a
            // second time.
            fis = null;
            fos = null;
            
            in.delete();
        } catch (Exception e) {
        	CallLogger.Log("Exception copying file:"+ e.getMessage());
            throw e;
        } finally
        {
        	if (fis != null) fis.close();
        	if (fos != null) fos.close();
        }
    }
	
	/**
	 * Copies srcPath to destPath in 1024-byte chunks, overwriting any existing destination and
	 * leaving the source in place. The parent folder is created first, and failures there are
	 * ignored; a path with no parent makes getParentFile return null, and that exception is
	 * swallowed the same way. The source is opened before the destination, so a missing source
	 * throws before the destination is touched.
	 */
	public static void copyFile(String srcPath, String destPath) throws Exception 
	{	
        try 
        {
        	File dest = new File(destPath);
        	dest.getParentFile().mkdirs();
        } 
        catch (Exception ex) {} /*ignore */
	      
        FileInputStream fis = new FileInputStream(srcPath);
        FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(destPath);
        }
        catch (Exception e)
        {
            // If the destination cannot be opened, the already open source stream is closed before
            // the exception is rethrown.
            fis.close();
            throw e;
        }
	        
        try {
        	
            byte[] buf = new byte[1024];
            int i = 0;
            
            while ((i = fis.read(buf)) != -1) 
            {
                fos.write(buf, 0, i);
            }
            fis.close();
            fos.close();
            fis = null;
            fos = null;
            
        } catch (Exception e) {
            throw e;
        } finally
        {
            if (fis != null)
            	fis.close();
            
            if (fos != null)
            	fos.close();
        }
    }

	/**
	 * Returns the backup file's last-modified time in milliseconds since the epoch. It returns 0
	 * when no backup path is set, when the file is missing, or when reading it throws.
	 */
	public static long getBackupTime()
	{
	 	String sp = DBHelpers.getBackupDatabaseLocation();
		if (sp == null)
			return 0;
		else
		{
			File fl;
			try
			{
				fl = new File(sp);
				if (fl.exists()==false) return 0;
				return fl.lastModified();
			}
			catch (Exception ex)
			{
				return 0;
			}
		}
	}
	
	/**
	 * True only when the backup file exists; a null path or an exception gives false.
	 */
	public static boolean backupExists()
	{
	 	String sp = DBHelpers.getBackupDatabaseLocation();
		if (sp == null)
			return false;
		else
		{
			File fl;
			try
			{
				fl = new File(sp);
				if (fl.exists()==true) return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The source path is built from the stored location or the device database folder rather than
	 * from getDBPath, so DBProfile is not consulted. Returns null on success and the exception's
	 * message on failure. The copy runs while DBBase's access lock is held.
	 */
	public static String doBackup()
	{
		String sSrc = DBHelpers.getCurrentDatabaseLocation();
		if (sSrc == null) sSrc = "/data/data/com.fennolix.nitroid/databases";

		sSrc = sSrc + File.separator + "windroid.db";

		String sDest = DBHelpers.getBackupDatabaseLocation();
		
		try
		{
		  	DBBase.lockDBAccess();
			copyFile(sSrc, sDest);
			//if it succeeds...dont clear the db properties
		} 
		catch (Exception ex)
		{
			return ex.getMessage();
		}
		finally
		{
			DBBase.unlockDBAccess();			
		}
		
		return null;
 
	}

	/**
	 * Copies the backup over the main database file while holding the access lock. It then clears
	 * the database settings, which closes open handles, so later access opens the restored file.
	 * When the copy throws, the settings are not cleared and the exception's message is returned;
	 * success returns null.
	 */
	public static String doRestore()
	{
		String sDest = DBHelpers.getCurrentDatabaseLocation();
		if (sDest == null) sDest = "/data/data/com.fennolix.nitroid/databases";
		sDest = sDest + File.separator + "windroid.db";
		
		String sSrc = DBHelpers.getBackupDatabaseLocation();		
					
	  	DBBase.lockDBAccess();
		try
		{			
			copyFile(sSrc, sDest);
	 	    BaseServiceProvider.clearDatabaseSettings();
		} 
		catch (Exception ex)
		{
			return ex.getMessage();
		}
		finally
		{
			DBBase.unlockDBAccess();			
		}
		
		return null;		
	} 
	
	public static String getBackupDatabaseLocation()
	{
		// A fixed path on the SD card, independent of the stored database location and of the
		// profile.
		return "/sdcard/fennolix/touchdown/backups/1/tdbackup.db";
	}
	
	/**
	 * A name without a path separator is resolved with ctx.getDatabasePath; anything else is used
	 * as given. An existing file is opened read-write. Otherwise the parent folder is created and
	 * the file is opened with CREATE_IF_NECESSARY, which creates an empty database. Any exception
	 * is logged and null is returned, so callers must handle null.
	 */
	public static SQLiteDatabase openDBCreateIfAbsent(Context ctx,String name, int mode, SQLiteDatabase.CursorFactory factory)
	{
		SQLiteDatabase db = null;
		try
		{
			String dbpath = name;
			if (!name.contains(File.separator))
			{			
					File fl = ctx.getDatabasePath(name);
					dbpath = fl.getAbsolutePath();
			}

			File fl = new File(dbpath);
			
			if (fl.exists())
			{
				db = SQLiteDatabase.openDatabase(dbpath, factory,SQLiteDatabase.OPEN_READWRITE);
				if (db == null)
				{
					// The null handle is logged and still returned to the caller.
					StoopidHelpers.emergencyLogStack("Trying to open Database returned null, while file existed.");
				}
			}
			else
			{
				//try to create path to database
				try
				{
					String pardir = fl.getParent();
					File fpar = new File(pardir);
					fpar.mkdirs();
				}
				catch (Exception ex)
				{
					StoopidHelpers.emergencyLog("Exception creating path to database:" + ex.getMessage());
				}
				
				// OPEN_READWRITE is 0, so CREATE_IF_NECESSARY alone opens the new file read-write.
				db = SQLiteDatabase.openDatabase(dbpath, factory, SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			
		}
		catch (Exception ex)
		{
			StoopidHelpers.emergencyLogStack("Exception opening database :" + ex.getMessage());
			db = null;
		}
		return db;
	}

	/**
	 * With bCloseOpen, every open handle is closed first, so the next getDatabase creates a new
	 * database instead of returning a handle to the deleted file.
	 */
	public static void deleteDatabase(Context ctx, boolean bCloseOpen)
	{
		if (bCloseOpen)
			BaseServiceProvider.clearDatabaseSettings();
		deleteDatabase(ctx);
	}

	/**
	 * Resolves the current path as openDBCreateIfAbsent does and deletes only the main database
	 * file. The blob database from getDBPathBLOB is left alone, and so are open handles.
	 * Exceptions are logged, not thrown.
	 */
	public static void deleteDatabase(Context ctx)
	{
		try
		{
			String dbpath = DBHelpers.getDBPath();
			if (!dbpath.contains(File.separator))
			{			
					File fl = ctx.getDatabasePath(dbpath);
					dbpath = fl.getAbsolutePath();
			}

			File fl = new File(dbpath);
			
			if (fl.exists())
			{
				fl.delete();
			}
		}
		catch (Exception ex)
		{
			StoopidHelpers.emergencyLogStack("Exception deleting database :" + ex.getMessage());
		}
	}
	
}
