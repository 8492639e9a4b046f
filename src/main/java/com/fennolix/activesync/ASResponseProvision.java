/*
 * Fills a SecurityConfig supplied by the caller from a Provision response, and records the status
 * codes and any remote-wipe request. The base parser reports each node to processResponseNode,
 * which stores status and policy key by exact path and policy settings by tag-name suffix. The
 * Policy Data node carries an XML document as text. parsePolicyData runs a separate pull parser
 * over it, walks nested characteristic elements and passes each parm name and value to
 * processAttribute. Two flags make the first ApplicationName and the first Hash in a response
 * start new lists. bNoInactivity lets an AEFrequencyType of "0" win over frequency values.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ASResponseProvision extends ActiveSyncResponseBase {

	/**
	 * Both stay -1 when the response has no such node; a status that is present but not numeric
	 * becomes 0.
	 */
	public int mStatus = -1;
	public int mPolicyStatus = -1;
	
	protected SecurityConfig mConfig = null;
	/**
	 * Set by the mere presence of a RemoteWipe node, whatever its content.
	 */
	public boolean mRemoteWipe = false;
	private boolean bAppNamesRead = false;
	private boolean bHashesRead = false;
	
	/**
	 * The caller's config is filled in place. These two fields are cleared first, so a response
	 * that omits them leaves the password off and the lock timeout at 0 instead of keeping earlier
	 * values.
	 */
	public ASResponseProvision(SecurityConfig additionalData) {
		mConfig = additionalData;
		mConfig.DevicePasswordEnabled = false;
		mConfig.MaxInactivityTimeDeviceLock = 0;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException {
		return parseResponse(pp, (byte) 14);
	}

	/**
	 * Exact paths are tested before the suffix branches. Among suffixes the first matching branch
	 * wins, so a tag whose name ends with an earlier listed name is stored there. Boolean settings
	 * are true only for the text "1"; "0", "true" or any other text give false. Integer settings
	 * go through getIntOrZero.
	 */
	protected void processResponseNode(String currentStack, String sstring)
	{
		CallLogger.Log("Processing response:" + currentStack + "="+sstring);
		if(currentStack.equals("Provision/Status"))
		{
			mStatus = getIntOrZero(sstring);
		}
		else if(currentStack.equals("Provision/RemoteWipe"))
		{
			mRemoteWipe = true;
		}
		else if(currentStack.equals("Provision/Policies/Policy/Data"))
		{
			parsePolicyData(sstring);
		}
		else if(currentStack.equals("Provision/Policies/Policy/Status"))
		{
			mPolicyStatus = getIntOrZero(sstring);
		}
		else if(currentStack.equals("Provision/Policies/Policy/PolicyKey"))
		{
			mConfig.PolicyKey = sstring;
		}
		else if(currentStack.endsWith("DevicePasswordEnabled"))
		{
			mConfig.DevicePasswordEnabled =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AlphanumericDevicePasswordRequired"))
		{
			mConfig.AlphaNumericDevicePasswordRequired =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("RequireStorageCardEncryption"))
		{
			mConfig.RequireStorageCardEncryption =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AttachmentsEnabled"))
		{
			mConfig.AttachmentsEnabled =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("MinDevicePasswordLength"))
		{
			mConfig.MinDevicePasswordLength =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("MaxInactivityTimeDeviceLock"))
		{
			mConfig.MaxInactivityTimeDeviceLock =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("RequireStorageCardEncryption"))
		{
			mConfig.RequireStorageCardEncryption =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("PasswordRecoveryEnabled"))
		{
			mConfig.PasswordRecoveryEnabled =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AttachmentsEnabled"))
		{
			mConfig.AttachmentsEnabled =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("MinDevicePasswordLength"))
		{
			mConfig.MinDevicePasswordLength =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("MaxInactivityTimeDeviceLock"))
		{
			mConfig.MaxInactivityTimeDeviceLock =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("MaxDevicePasswordFailedAttempts"))
		{
			mConfig.MaxDevicePasswordFailedAttempts =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("MaxAttachmentSize"))
		{
			mConfig.MaxAttachmentSize =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("AllowSimpleDevicePassword"))
		{
			mConfig.AllowSimpleDevicePassword =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("DevicePasswordExpiration"))
		{
			mConfig.DevicePasswordExpiration =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("DevicePasswordHistory"))
		{
			mConfig.DevicePasswordHistory =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowStorageCard"))
		{
			mConfig.AllowStorageCard =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowCamera"))
		{
			mConfig.AllowCamera =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("RequireDeviceEncryption"))
		{
			mConfig.RequireDeviceEncryption =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowUnsignedApplications"))
		{
			mConfig.AllowUnsignedApplications =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowUnsignedInstallationPackages"))
		{
			mConfig.AllowUnsignedInstallationPackages =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("MinDevicePasswordComplexCharacters"))
		{
			mConfig.MinDevicePasswordComplexCharacters =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("AllowWiFi"))
		{
			mConfig.AllowWiFi =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowTextMessaging"))
		{
			mConfig.AllowTextMessaging =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowPOPIMAPEmail"))
		{
			mConfig.AllowPOPIMAPEmail =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowIrDA"))
		{
			mConfig.AllowIrDA =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("RequireManualSyncWhenRoaming"))
		{
			mConfig.RequireManualSyncWhenRoaming =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowDesktopSync"))
		{
			mConfig.AllowDesktopSync =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("MaxCalendarAgeFilter"))
		{
			mConfig.MaxCalendarAgeFilter =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("AllowHTMLEmail"))
		{
			mConfig.AllowHTMLEmail =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("MaxEmailAgeFilter"))
		{
			mConfig.MaxEmailAgeFilter =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("MaxEmailBodyTruncationSize"))
		{
			mConfig.MaxEmailBodyTruncationSize =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("MaxEmailHTMLBodyTruncationSize"))
		{
			mConfig.MaxEmailHTMLBodyTruncationSize =	 getIntOrZero(sstring);
		}
		else if(currentStack.endsWith("RequireSignedSMIMEMessages"))
		{
			mConfig.RequireSignedSMIMEMessages =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("RequireEncryptedSMIMEMessages"))
		{
			mConfig.RequireEncryptedSMIMEMessages =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("RequireSignedSMIMEAlgorithm"))
		{
			mConfig.RequireSignedSMIMEAlgorithm =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("RequireEncryptionSMIMEAlgorithm"))
		{
			mConfig.RequireEncryptionSMIMEAlgorithm =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowSMIMEEncryptionAlgorithmNegotiation"))
		{
			mConfig.AllowSMIMEEncryptionAlgorithmNegotiation =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowSMIMESoftCerts"))
		{
			mConfig.AllowSMIMESoftCerts =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowBrowser"))
		{
			mConfig.AllowBrowser =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowConsumerEmail"))
		{
			mConfig.AllowConsumerEmail =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowRemoteDesktop"))
		{
			mConfig.AllowRemoteDesktop =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("AllowInternetSharing"))
		{
			mConfig.AllowInternetSharing =	 sstring.equals("1");
		}
		else if(currentStack.endsWith("UnapprovedInROMApplicationList"))
		{
			// The list node itself clears the value; its ApplicationName children then rebuild it.
			mConfig.UnapprovedInROMApplicationList =	 "";
		}
		else if(currentStack.endsWith("ApplicationName"))
		{
			// The first name of this response starts a new list.
			mConfig.UnapprovedInROMApplicationList =	 (bAppNamesRead ? mConfig.UnapprovedInROMApplicationList : "") + sstring + ",";
			// Stays true for the object's life, so only the first name of this response discards
			// the old list; names "a" then "b" give "a,b," with a trailing comma.
			bAppNamesRead = true;
		}
		else if(currentStack.endsWith("ApprovedApplicationList"))
		{
			// Cleared by the list node; Hash children then rebuild it.
			mConfig.ApprovedApplicationList =	 "";
		}
		else if(currentStack.endsWith("Hash"))
		{
			// Same scheme as the application names: the first Hash replaces the old value and each
			// one adds a trailing comma, so "x" then "y" give "x,y,".
			mConfig.ApprovedApplicationList =	 (bHashesRead ? mConfig.ApprovedApplicationList : "") + sstring + ",";
			bHashesRead = true;
		}
	}
	
	/**
	 * A null Data node is skipped. Malformed policy XML ends parsing silently, and settings read
	 * before the error are kept.
	 */
	private void parsePolicyData(String sstring)
	{
		if(sstring != null)
		{
			XmlPullParserFactory parserFact;
			try
			{
				parserFact = XmlPullParserFactory.newInstance();
				parserFact.setNamespaceAware(true);
				XmlPullParser pp = parserFact.newPullParser();
				// The policy text is read again from the string's bytes, apart from the WBXML
				// parser that delivered it.
				pp.setInput(new ByteArrayInputStream(sstring.getBytes()), "UTF-8");

				byte NextToken;
				while ((NextToken = (byte)pp.next()) != XmlPullParser.END_DOCUMENT)
				{
					if(NextToken == XmlPullParser.START_TAG)
					{
						String currentTag = pp.getName();
						// parseCharacteristic consumes input up to the characteristic's end tag,
						// so this loop resumes after the whole element. An empty one has nothing
						// to read and is skipped. An error inside one is swallowed, and scanning
						// continues from wherever the parser stopped.
						if (currentTag.equals("characteristic") && !pp.isEmptyElementTag())
						{
							try
							{
								String charName = pp.getAttributeValue(null, "type");
								parseCharacteristic(charName,pp);
							}
							catch (Exception ex)
							{
							}
						}
					}
				}
			}
			catch (XmlPullParserException e)
			{
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Reads until an end tag named characteristic; end tags of parm and other elements are passed
	 * over. Each parm is reported with charName, the type of its nearest enclosing characteristic.
	 * Nested non-empty characteristics recurse with their own type and return after their own end
	 * tag, so the outer call keeps its place.
	 */
	private void parseCharacteristic(String charName, XmlPullParser pp)
	{
		try
		{
			byte NextToken;
			while (true)
			{
				NextToken = (byte)pp.next();
				if(NextToken == XmlPullParser.END_TAG)
				{
					String currentTag = pp.getName();
					if (currentTag.equals("characteristic"))
					{
						break;
					}
				}
				else if(NextToken == XmlPullParser.START_TAG)
				{
					String currentTag = pp.getName();
					if (currentTag.equals("characteristic") && !pp.isEmptyElementTag())
					{
						try
						{
							String subcharName = pp.getAttributeValue(null, "type");
							parseCharacteristic(subcharName,pp);
						}
						catch (Exception ex)
						{
						}
					}
					else if(currentTag.equals("characteristic"))
					{
						// An empty characteristic: consume its end tag so it does not end this one.
						pp.next();
					}
					else if(currentTag.equals("parm"))
					{
						try
						{
							String name = pp.getAttributeValue(null, "name");
							String val = pp.getAttributeValue(null, "value");
							processAttribute(charName,name,val);
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
		}
		catch (XmlPullParserException e)
		{
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Set once an AEFrequencyType of "0" is seen and never cleared, so from then on this object
	 * ignores every AEFrequencyValue.
	 */
	protected boolean bNoInactivity = false;
	
	/**
	 * A parm missing its characteristic type, name or value is ignored. Inside a SecurityPolicy
	 * characteristic only the parm named "4131" is read: value "0" enables the device password and
	 * any other value disables it. In every other characteristic a parm is matched by its name
	 * alone.
	 */
	private void processAttribute(String charName, String name, String val)
	{
		if(charName != null && name != null && val != null)
		{
			// check if we have a lock
			if(charName.equalsIgnoreCase("SecurityPolicy"))
			{
				if(name.equals("4131"))
				{
					mConfig.DevicePasswordEnabled = val.equals("0");
					CallLogger.Log("DevicePasswordEnabled  :"+mConfig.DevicePasswordEnabled);
				}
			}
			else if(name.equals("MinimumPasswordLength"))
			{
				mConfig.MinDevicePasswordLength = getIntOrZero(val);
				CallLogger.Log("MinDevicePasswordLength  :"+mConfig.MinDevicePasswordLength);
			}
			else if(name.equals("PasswordComplexity"))
			{
				// Value "0" sets alphanumeric passwords as required; any other value, e.g. "1",
				// clears the requirement.
				if(val.equals("0"))
				{
					mConfig.AlphaNumericDevicePasswordRequired = true;
				}
				else
				{
					mConfig.AlphaNumericDevicePasswordRequired = false;	
				}
				CallLogger.Log("mConfig.AlphaNumericDevicePasswordRequired  :"+mConfig.AlphaNumericDevicePasswordRequired);
			}
			else if(name.equals("AEFrequencyType"))
			{
				// The order of the two frequency parms does not change a zero type: Type "0" then
				// Value "15" leaves 0, and Value "15" then Type "0" ends at 0 because Type
				// overwrites. Type "1" then Value "15" gives 15.
				if(val.equals("0"))
				{
					mConfig.MaxInactivityTimeDeviceLock = 0;
					bNoInactivity = true;
					CallLogger.Log("MaxInactivityTimeDeviceLock :"+mConfig.MaxInactivityTimeDeviceLock);
				}
			}
			else if(name.equals("AEFrequencyValue"))
			{
				if(!bNoInactivity)
				{
					mConfig.MaxInactivityTimeDeviceLock = getIntOrZero(val);
					CallLogger.Log("MaxInactivityTimeDeviceLock :"+mConfig.MaxInactivityTimeDeviceLock);
				}
			}
			else if(name.equals("DeviceWipeThreshold"))
			{
				mConfig.MaxDevicePasswordFailedAttempts = getIntOrZero(val);
				CallLogger.Log("Max Failed Attempts :"+mConfig.MaxDevicePasswordFailedAttempts);
			}
			else
			{
				CallLogger.Log("Skipping configuration :"+name+"="+val);
			}
		}
	}
	
	/**
	 * Null, empty, non-numeric or out-of-range text gives 0: "15" gives 15, while "abc" or "" give
	 * 0.
	 */
	private int getIntOrZero(String sstring)
	{
		int i=0;
		try
		{
			i = Integer.parseInt(sstring);
		}
		catch (Exception ex)
		{
		}
		return i;
	}
}
