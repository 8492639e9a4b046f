/*
 * Stores the per-account security policy received from an ActiveSync server and turns it into app
 * behaviour and user text. getConfig loads the account's row, removes duplicate rows and remembers
 * the result in mLastGood; when no row can be read, it returns an unsaved default built by init.
 * afterLoad hands the loaded policy key to ActiveSyncRequestBase. getComplianceMessage and
 * getWarning describe which policy rules apply and which are not enforced. isProvisioned tells
 * whether the account counts as provisioned, and decrypt opens stored encrypted texts with one
 * shared TripleDES instance.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.crypto.TripleDES;
import com.fennolix.data.dataobjects.ND_SecurityConfigData;
import com.fennolix.libraries.data.DBBase;

import java.util.ArrayList;

public class SecurityConfig extends ND_SecurityConfigData
{
	/**
	 * Values of PolicyStatus. isProvisioned accepts only INITIALIZED and NO_POLICY, and
	 * getComplianceMessage gives NOT_INIT and any unknown value the same default line.
	 */
	public static final int SEC_POLICY_NOT_INIT = 0;
	public static final int SEC_POLICY_INITIALIZED = 1;
	public static final int SEC_POLICY_NO_POLICY = 2;
	public static final int SEC_POLICY_CORRUPT = 3;
	public static final int SEC_POLICY_WIPED = 4;
	
	/**
	 * Values of ActiveSyncStatus; only ENABLED lets isProvisioned return true.
	 */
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
		// The key of this config replaces the one the request base holds, so a config without a
		// key clears the previous key instead of keeping it.
		if (PolicyKey!=null)
			ActiveSyncRequestBase.setPolicyKey(PolicyKey);
		else
			ActiveSyncRequestBase.setPolicyKey(null);
	
		return true;
	}
	/**
	 * getConfig sets this to the first stored config it reads. A later lookup that finds none
	 * leaves it unchanged.
	 */
	public static SecurityConfig mLastGood=null;

	/**
	 * Decrypts stored texts; made on first need and dropped on a profile switch.
	 */
	public static TripleDES mDes = null;

	/**
	 * Texts stored encrypted (prefixed TripleDES.ENCRYPTION_CONSTANT) are decrypted; any other
	 * text, null included, is returned as it is.
	 */
	public static String decrypt(String s)
	{
		if (s == null || !s.startsWith(TripleDES.ENCRYPTION_CONSTANT))
			return s;
		TripleDES des;
		// The instance is created once under the class lock, so concurrent callers share it.
		// Decryption then runs outside the lock on the local reference, so setting mDes to null in
		// the meantime does not affect this call.
		synchronized (SecurityConfig.class)
		{
			if (mDes == null)
				mDes = new TripleDES("");
			des = mDes;
		}
		return des.decrypt(s);
	}
	
	public static SecurityConfig getConfig(SQLiteDatabase db, String Account)
	{
		try
		{
			SecurityConfig sc = new SecurityConfig();
			String error="";
			ArrayList<DBBase> al = sc.loadWhere(db, false, sc.getColumnNames(),"AccountID=?",new String[]{Account} , null, null, null, null, error);
			
			// Several rows for one account are tolerated: the first in query order is kept and
			// returned.
			if (al!=null && al.size() >= 1)
			{
				mLastGood = (SecurityConfig) al.get(0);
				if (al.size() > 1)
				{
					// remove duplicate configs for the account, keeping the first
					for (int i=1;i < al.size();i++)
					{
						SecurityConfig sc2 = (SecurityConfig) al.get(i);
						// Each extra row is deleted by its _id. If an exception is thrown here,
						// the method falls through to returning a fresh default, although
						// mLastGood already points at the first row.
						mLastGood.deleteWhere(db, "_id=" + sc2._id, error);
					}
				}
				return mLastGood;
			}
		} catch (Exception e)
		{
		}
		// Reached when no row exists or the query threw. The default is neither saved nor stored
		// in mLastGood.
		SecurityConfig sc1 = new SecurityConfig();
		sc1.init();
		return sc1;
	}
	
	/**
	 * Resets to a permissive policy: the Allow flags set here are true, the Require flags false,
	 * and there is no key or PIN data. With these values getWarning appends nothing, and
	 * getComplianceMessage prints a limit only when it is above 0, so the -1 and 0 limits add no
	 * lines.
	 */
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
	
	/**
	 * The server's policy as this app applies it (PIN, lock and attachment rules).
	 */
	public String getComplianceMessage()
	{
		StringBuilder sb = new StringBuilder();
		// The first line depends on PolicyStatus alone. The PIN and attachment lines below are
		// appended after it, each starting with a newline.
		switch (PolicyStatus)
		{
		case SEC_POLICY_INITIALIZED:
			sb.append("The security policy of the server is applied.");
			break;
		case SEC_POLICY_NO_POLICY:
			sb.append("The server sets no security policy.");
			break;
		case SEC_POLICY_CORRUPT:
			sb.append("The security policy of the server could not be read.");
			break;
		case SEC_POLICY_WIPED:
			sb.append("The data was wiped at the request of the server.");
			break;
		default:
			sb.append("No security policy has been received yet.");
		}
		// PIN lines appear only when DevicePasswordEnabled is set. Example: a length of 4 with
		// simple passwords not allowed gives "A PIN is required, at least 4 characters long, with
		// letters and numbers."; a 5-minute lock then adds the inactivity line with 5.
		if (DevicePasswordEnabled)
		{
			sb.append("\nA PIN is required");
			if (MinDevicePasswordLength > 0)
				sb.append(", at least ").append(MinDevicePasswordLength).append(" characters long");
			if (AlphaNumericDevicePasswordRequired || !AllowSimpleDevicePassword)
				sb.append(", with letters and numbers");
			sb.append('.');
			if (MaxInactivityTimeDeviceLock > 0)
				sb.append("\nThe PIN is asked again after ").append(MaxInactivityTimeDeviceLock).append(" minutes of inactivity.");
			if (MaxDevicePasswordFailedAttempts > 0)
				sb.append("\nThe application closes after ").append(MaxDevicePasswordFailedAttempts).append(" wrong PINs.");
		}
		// Disabled attachments take precedence, so the size limit is mentioned only when
		// attachments are allowed and the limit is above 0.
		if (!AttachmentsEnabled)
			sb.append("\nAttachments are disabled.");
		else if (MaxAttachmentSize > 0)
			sb.append("\nAttachments are limited to ").append(MaxAttachmentSize).append(" bytes.");
		return sb.toString();
	}

	/**
	 * Appends the policy settings of the server that this app does not enforce, one a line.
	 */
	public void getWarning(StringBuilder sb)
	{
		// set and names are parallel arrays of 19 entries matched by index, so a new rule must go
		// at the same position in both. Each set entry is true when the policy restricts
		// something, which is why the Allow flags are negated.
		boolean[] set = { RequireDeviceEncryption, RequireStorageCardEncryption, !AllowStorageCard, !AllowCamera, !AllowWiFi,
				!AllowTextMessaging, !AllowPOPIMAPEmail, !AllowBluetooth, !AllowIrDA, !AllowBrowser, !AllowConsumerEmail,
				!AllowRemoteDesktop, !AllowInternetSharing, !AllowDesktopSync, !AllowUnsignedApplications,
				!AllowUnsignedInstallationPackages, RequireManualSyncWhenRoaming, RequireSignedSMIMEMessages,
				RequireEncryptedSMIMEMessages };
		String[] names = { "device encryption required", "storage card encryption required", "storage card not allowed",
				"camera not allowed", "Wi-Fi not allowed", "text messaging not allowed", "POP/IMAP e-mail not allowed",
				"Bluetooth not allowed", "IrDA not allowed", "browser not allowed", "consumer e-mail not allowed",
				"remote desktop not allowed", "internet sharing not allowed", "desktop sync not allowed",
				"unsigned applications not allowed", "unsigned installation packages not allowed",
				"manual sync when roaming required", "signed S/MIME messages required", "encrypted S/MIME messages required" };
		// Nothing is appended when no flag is set. sb is not cleared first, so these lines are
		// added after whatever the caller already wrote.
		for (int i = 0; i < set.length; i++)
		{
			if (set[i])
				sb.append("Not enforced: ").append(names[i]).append('\n');
		}
	}

	public boolean isProvisioned()
	{
		// A corrupt, wiped or not yet received policy keeps the account unprovisioned even when
		// ActiveSyncStatus is ENABLED.
		return (this.ActiveSyncStatus==SEC_ASSTATUS_ENABLED) && (
				(PolicyStatus==SEC_POLICY_INITIALIZED)||(PolicyStatus==SEC_POLICY_NO_POLICY) );
		 
	}
	public boolean IsActiveSync121()
	{
		// Both checks are plain text tests. For example, "Versions:2.5,12.0,12.1" passes, while
		// the same list without the prefix or without 12.1 does not; null gives false.
		return ASVersions != null && ASVersions.startsWith("Versions:") && ASVersions.contains("12.1");
	}
}
