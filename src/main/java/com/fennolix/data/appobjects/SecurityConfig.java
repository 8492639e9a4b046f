package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.data.dataobjects.ND_SecurityConfigData;
import com.fennolix.libraries.data.DBBase;

import java.util.ArrayList;

public class SecurityConfig extends ND_SecurityConfigData
{
	public static final int SEC_POLICY_NOT_INIT = 0;
	public static final int SEC_POLICY_INITIALIZED = 1;
	public static final int SEC_POLICY_NO_POLICY = 2;
	public static final int SEC_POLICY_CORRUPT = 3;
	public static final int SEC_POLICY_WIPED = 4;
	
	public static final int SEC_ASSTATUS_NOT_CHECKED = 0;
	public static final int SEC_ASSTATUS_NOT_FOUND = 1;
	public static final int SEC_ASSTATUS_ENABLED = 2;
	
	@Override
	public DBBase newInstance()
	{
		return new SecurityConfig();
	}
	
	@Override
	public boolean afterLoad()
	{
		// Every load pushes this config's key to the request layer, clearing it when null, so
		// requests use the key of the last config loaded.
		if (PolicyKey!=null)
			ActiveSyncRequestBase.setPolicyKey(PolicyKey);
		else
			ActiveSyncRequestBase.setPolicyKey(null);
	
		return true;
	}
	/**
	 * Last config found in the database; a failed lookup leaves it unchanged.
	 */
	protected static SecurityConfig mLastGood=null;
	
	public static SecurityConfig getConfig(SQLiteDatabase db, String Account)
	{
		try
		{
			SecurityConfig sc = new SecurityConfig();
			String error="";
			ArrayList<DBBase> al = sc.loadWhere(db, false, sc.getColumnNames(),"AccountID=?",new String[]{Account} , null, null, null, null, error);
			
			// Only the first row is returned. Any further rows for the account are deleted by _id,
			// so later lookups find one.
			if (al!=null && al.size() >= 1)
			{
				mLastGood = (SecurityConfig) al.get(0);
				if (al.size() > 1)
				{
					// remove duplicate configs for the account, keeping the first
					for (int i=1;i < al.size();i++)
					{
						SecurityConfig sc2 = (SecurityConfig) al.get(i);
						mLastGood.deleteWhere(db, "_id=" + sc2._id, error);
					}
				}
				return mLastGood;
			}
		} catch (Exception e)
		{
		}
		// No row or an error yields a fresh, unsaved default config whose AccountID is the fixed
		// default, not the requested account.
		SecurityConfig sc1 = new SecurityConfig();
		sc1.init();
		return sc1;
	}
	
	public void init()
	{
		
		ActiveSyncStatus = SEC_ASSTATUS_NOT_CHECKED; //Admin Status
		PolicyStatus = SEC_POLICY_NOT_INIT;  
		
		AccountID ="Exchange Mail"; 
		AllowBluetooth = true; 
		AllowBrowser = true; 
		AllowCamera = true; 
		AllowConsumerEmail = true; 
		AllowDesktopSync = true; 
		AllowHTMLEmail = true; 
		AllowInternetSharing = true; 
		AllowIrDA = true; 
		AllowPOPIMAPEmail = true; 
		AllowRemoteDesktop = true; 
		AllowSimpleDevicePassword = true; 
		AllowSMIMEEncryptionAlgorithmNegotiation = true; 
		AllowSMIMESoftCerts = true; 
		AllowStorageCard = true; 
		AllowTextMessaging = true; 
		AllowUnsignedApplications = true; 
		AllowUnsignedInstallationPackages = true; 
		AllowWiFi = true; 
		AlphaNumericDevicePasswordRequired = false;
		ApprovedApplicationList = null; 
		AttachmentsEnabled = true; 
		DeviceEncryptionEnabled = false; 
		DevicePasswordExpiration = false; 
		DevicePasswordHistory = false;
		FailedLoginAttemptCount = 0;  
		LastPinChangeTime = null;
		LastPolicyGet = null; 
		MaxAttachmentSize = -1; 
		MaxCalendarAgeFilter = 0; 
		MaxDevicePasswordFailedAttempts = -1; 
		MaxEmailAgeFilter = 0; 
		MaxEmailBodyTruncationSize = -1; 
		MaxEmailHTMLBodyTruncationSize = -1; 
		
		MaxInactivityTimeDeviceLock = 0; 
		MinDevicePasswordComplexCharacters = 0;
		MinDevicePasswordLength = 0;
		PasswordRecoveryEnabled = false; 
		PinHistory = null;
		PINIfRequired = null;
		PolicyKey = null;
		RequireDeviceEncryption = false; 
		RequireEncryptedSMIMEMessages = false; 
		RequireEncryptionSMIMEAlgorithm = false;
		RequireManualSyncWhenRoaming = false; 
		RequireSignedSMIMEAlgorithm = false;
		RequireSignedSMIMEMessages = false; 
		RequireStorageCardEncryption = false; 
		SMSWipeoutCode = null;
		
	}
	
	public boolean isProvisioned()
	{
		// Provisioned needs ActiveSync enabled and a policy that is either initialized or marked
		// as no policy. Not-initialized, corrupt and wiped states return false.
		return (this.ActiveSyncStatus==SEC_ASSTATUS_ENABLED) && (
				(PolicyStatus==SEC_POLICY_INITIALIZED)||(PolicyStatus==SEC_POLICY_NO_POLICY) );
		 
	}
	public boolean IsActiveSync121()
	{
		// Needs the "Versions:" prefix; "12.1" may appear anywhere after it, e.g.
		// "Versions:12.0,12.1" matches.
		return ASVersions != null && ASVersions.startsWith("Versions:") && ASVersions.contains("12.1");
	}
}
