/*
 * Builds an ActiveSync HTTP POST whose URI carries the command, user and device details, encoded
 * in one of two ways. The constructor stores its arguments and calls formURI, which calls
 * getEncodedParams. That method picks a readable query string when the static protocol version is
 * 0x19 and a Base64 binary block otherwise. DeviceID, PolicyKey and mProtocolVersion are static,
 * so every request shares them. initDeviceID must therefore succeed before any request is built.
 * Subclasses supply extra options through getAdditionalCommandOptions or
 * getAdditionalParameters121, and the request body through mEncodedRequest.
 */
package com.fennolix.activesync;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fennolix.nitroid.helpers.CallLogger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import jcifs.util.Base64;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicRequestLine;

public class ActiveSyncRequestBase extends HttpPost 
{
	protected static final String ACTIVE_SYNC_VDIR = "Microsoft-Server-ActiveSync";
	
	final public static byte AS_CMD_NONE = -1;
	final public static byte AS_CMD_SYNC = 0;
	final public static byte AS_CMD_SENDMAIL = 1;
	final public static byte AS_CMD_SMARTFORWARD = 2;
	final public static byte AS_CMD_SMARTREPLY = 3;
	final public static byte AS_CMD_GETATTACHMENT = 4;
	final public static byte AS_CMD_GETHIERARCHY = 5;
	final public static byte AS_CMD_CREATECOLLECTION = 6;
	final public static byte AS_CMD_DELETECOLLECTION = 7;
	final public static byte AS_CMD_MOVECOLLECTION = 8;
	final public static byte AS_CMD_FOLDERSYNC = 9;
	final public static byte AS_CMD_FOLDERCREATE = 10;
	final public static byte AS_CMD_FOLDERDELETE = 11;
	final public static byte AS_CMD_FOLDERUPDATE = 12;
	final public static byte AS_CMD_MOVEITEMS = 13;
	final public static byte AS_CMD_GETITEMESTIMATE = 14;
	final public static byte AS_CMD_MEETINGRESPONSE = 15;
	final public static byte AS_CMD_SEARCH = 16;
	final public static byte AS_CMD_SETTINGS = 17;
	final public static byte AS_CMD_PING = 18;
	final public static byte AS_CMD_ITEMOPERATIONS = 19;
	final public static byte AS_CMD_PROVISION = 20;
	final public static byte AS_CMD_RESOLVERECIPIENTS = 21;
	final public static byte AS_CMD_VALIDATECERT = 22;
	
	/**
	 * Shared by all requests; 0x19 selects the query-string form and the version-2.5 headers, and
	 * any other value selects the binary form.
	 */
	public static byte mProtocolVersion = 0x19;
	public static byte[] DeviceID = null;
	/**
	 * Starts empty, so the binary form writes a zero length byte and no key bytes until
	 * setPolicyKey parses a number.
	 */
	public static byte[] PolicyKey = new byte[0];
	protected static String sPolicyKey = "0";
	public byte mCommand = AS_CMD_PING;
	public byte[] Locale = {(byte) 0x09, (byte) 0x04};
	public byte[] DeviceType = {97, 110, 100, 114, 111, 105, 100};	
	protected byte[] mEncodedRequest = null;
	protected String sUser = null;
	protected String sDomain = null;
	protected String sBaseURL = null;
	
	/**
	 * DeviceID must already be set, because building the URI reads DeviceID.length.
	 */
	public ActiveSyncRequestBase(byte cmd, String BaseURL, String user, String domain) 
	{
		this.mCommand = cmd;
		this.sBaseURL = BaseURL; 
		this.sUser = user;
		this.sDomain = domain;
		
		try
		{
			// Replaces the field initializer's bytes for this instance, so the initializer's value
			// is used only if the encoding fails.
			DeviceType = "Android".getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException uee)
		{
			CallLogger.Log("encoding exception " , uee);
		}
		
		// The URI is computed once here, so later changes to the static fields need refreshURI.
		this.setURI( URI.create(formURI(BaseURL)));
	}	
	
	protected byte getASProtocolVersion()
	{
		return mProtocolVersion; 
	}
	
	
	/**
	 * The string is kept as given for the header, and its number is packed low byte first; "258"
	 * gives 0x02, 0x01, 0, 0. A null or non-numeric key makes parseLong throw, which leaves
	 * PolicyKey empty. Bits above 32 are dropped.
	 */
	public static void setPolicyKey(String skey)
	{
		try
		{
			sPolicyKey = skey;
			
			if (sPolicyKey == null)
				sPolicyKey = "0";
				
			long key = Long.parseLong(skey);
			PolicyKey = new byte[4];
			PolicyKey[0] = (byte) key;
			PolicyKey[1] = (byte) (key >> 8);
			PolicyKey[2] = (byte) (key >> 16);
			PolicyKey[3] = (byte) (key >> 24);
		}
		catch(Exception e)
		{
			PolicyKey = new byte[0];
		}
	}
	
	/**
	 * Resolves the ID once and caches it. A 20-character ID keeps only its last 16 characters. On
	 * failure the error is logged and rethrown with DeviceID still null, so the next call tries
	 * again.
	 */
	public static String initDeviceID(Context ctx) throws Exception
	{
		if (DeviceID == null)
		{		
			try
			{
				TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String sDeviceID =  tManager.getDeviceId();
				
				if (sDeviceID.length() > 16)
					sDeviceID = sDeviceID.substring(sDeviceID.length() - 16);				
				
				DeviceID = sDeviceID.getBytes("UTF-8");
			}
			catch (Exception e)
			{
				CallLogger.Log("device id lookup failed ", e);
				throw e;
			}
		}
		
		return new String(DeviceID, "UTF-8");
	}
	
	/**
	 * Rebuilds the URI so it reflects the current static device ID, policy key and version.
	 */
	public void refreshURI()
	{
		this.setURI( URI.create(formURI(this.sBaseURL)));
	}
	
	private String getEncodedParams()
	{
		if (getASProtocolVersion() == 0x19)
		{
			return getEncodedParams25();
		}
		else
		{
			Hashtable<Integer, byte[]> params = getAdditionalParameters121();
			int nParamSize = calculateParamSize(params);
			
			// The 5 counts the version byte, the command byte and three length bytes; the locale
			// bytes are counted by Locale.length. With a 16-byte ID, a 4-byte key, the 7 bytes of
			// "Android" and no params, the buffer is 34 bytes.
			int arraySize = 5 + Locale.length + DeviceID.length + PolicyKey.length + DeviceType.length + nParamSize;
			byte[] buff = new byte[arraySize];
			
			int pos = 0;			
			buff[pos++] = this.getASProtocolVersion();
			buff[pos++] = this.mCommand;
			
			buff[pos++] = Locale[0];
			buff[pos++] = Locale[1];
			
			// Each variable field is written as a one-byte length followed by its bytes.
			buff[pos++] = (byte) DeviceID.length;
			pos = copyBytes(DeviceID, buff, pos);
			
			buff[pos++] = (byte) PolicyKey.length;
			pos = copyBytes(PolicyKey, buff, pos);
			
			buff[pos++] = (byte) DeviceType.length;
			pos = copyBytes(DeviceType, buff, pos);
			
			// Params are written as tag, length, value in the Hashtable's enumeration order, and
			// empty values are skipped. This matches the skip rule in calculateParamSize, so the
			// buffer is filled exactly.
			if (params != null)
			{
				Enumeration<Integer> keys = params.keys();
				while (keys.hasMoreElements())
				{
					int iKey = keys.nextElement().intValue();
					byte[] val = params.get(iKey);
					
					if (val != null && val.length > 0)
					{
						buff[pos++] = (byte) iKey;
						buff[pos++] = (byte) val.length;
						pos = copyBytes(val, buff, pos);
					}
				}
			}
			
			Base64 b = new Base64();
			return b.encode(buff);
		}
	}
	
	/**
	 * Each non-empty value costs its length plus 2 for the tag and length bytes; a 3-byte value
	 * adds 5.
	 */
	private int calculateParamSize(Hashtable<Integer, byte[]> params)
	{
		if (params != null)
		{
			int isz = 0;
			Enumeration<Integer> keys = params.keys();
			
			while (keys.hasMoreElements())
			{
				int iKey = keys.nextElement().intValue();
				byte[] val = params.get(iKey);
				
				if (val != null && val.length > 0)
					isz += val.length + 2;
			}
			
			return isz;
		}
		
		return 0;
	}
	
	/**
	 * The default null adds nothing to the binary form.
	 */
	protected Hashtable<Integer, byte[]> getAdditionalParameters121()
	{
		return null;
	}
	
	/**
	 * Fields are joined with "&". Each DeviceID byte is appended as a decimal number with no
	 * separator, so the bytes 49 and 50 give "4950".
	 */
	private String getEncodedParams25()
	{
		String params = "";
		
        if (sUser != null && sUser.length() > 0)
        {
            params += "User=" + getUserNameString() + "&";
        }

        // A command that getCmd does not name still produces "Cmd=&".
        if (mCommand != AS_CMD_NONE)
            params += "Cmd=" + getCmd() + "&";

        params += "DeviceId=";
        for (int i = 0; i < DeviceID.length; i++)
        {
            params += (int) DeviceID[i];
        }

        params += "&DeviceType=" + new String(DeviceType);
        
        params += getAdditionalCommandOptions();
        
        return params;
	}
	
	/**
	 * Appended directly after DeviceType, so a non-empty result must supply its own leading "&".
	 */
	protected String getAdditionalCommandOptions()
	{
		return "";
	}
	
	/**
	 * Produces the URL-encoded domain and user joined by an encoded backslash, or only the user
	 * when there is no domain. It returns an empty string when there is no user.
	 */
	private String getUserNameString()
	{
		String userName = "";
		
        if (sUser != null && sUser.length() > 0)
        {
			if (sDomain != null && sDomain.length() > 0)
			    userName = URLEncoder.encode(sDomain) + "%5C";

			userName += URLEncoder.encode(sUser);
		}

		return userName;
	}
	
	/**
	 * Commands without a case here map to an empty name.
	 */
	private String getCmd()
	{
		 String cmd = "";
         switch (this.mCommand)
         {
             case AS_CMD_SYNC:
                 cmd = "Sync";
                 break;
             case AS_CMD_SENDMAIL:
                 cmd = "SendMail";
                 break;
             case AS_CMD_SMARTFORWARD:
                 cmd = "SmartForward";
                 break;
             case AS_CMD_SMARTREPLY:
                 cmd = "SmartReply";
                 break;
             case AS_CMD_GETATTACHMENT:
                 cmd = "GetAttachment";
                 break;
             case AS_CMD_FOLDERSYNC: 
                 cmd = "FolderSync";
                 break;
             case AS_CMD_MOVEITEMS: 
                 cmd = "MoveItems";
                 break;
             case AS_CMD_MEETINGRESPONSE: 
                 cmd = "MeetingResponse";
                 break;
             case AS_CMD_SEARCH:
             	cmd =  "Search";
             	break;
             case AS_CMD_SETTINGS:
         		cmd = "Settings";
         		break;
             case AS_CMD_PING:
         		cmd = "Ping";
         		break;
             case AS_CMD_PROVISION:
         		cmd = "Provision";
         		break;
         }
         return cmd;
	}
	
	/**
	 * Adds a slash only when the base lacks one, then appends the virtual directory and the
	 * encoded parameters.
	 */
	private String formURI(String BaseURL)
	{
		String uri = BaseURL;
		
		if (!BaseURL.endsWith("/"))
			uri += "/";
		
		uri += ACTIVE_SYNC_VDIR + "?";
		uri += getEncodedParams();

		return uri;
	}
	
	private int copyBytes(byte[] src, byte[] dest, int offs)
	{
		for (int i = 0; i < src.length; i++)
		{
			dest[offs++] = src[i];
		}
		
		return offs;
	}
	
	/**
	 * Returns null unless a subclass has set mEncodedRequest.
	 */
	public byte[] getRequestBody() 
	{
		 return this.mEncodedRequest;
	}
	
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		// Other protocol versions get an empty header table.
		if (this.getASProtocolVersion() == 0x19)
		{
			hdrs.put("MS-ASProtocolVersion", "2.5");
			hdrs.put("X-MS-PolicyKey", sPolicyKey);
			hdrs.put("User-Agent", "TouchDown(MSRPC)");
		}
		
		return hdrs;
	}
	
	/**
	 * The parameters are re-encoded on each call, so the path follows the current static state
	 * even if setURI was not called again.
	 */
	public RequestLine getRequestLine()
	{
		String val = "/" + ACTIVE_SYNC_VDIR + "?" + getEncodedParams();
		
		return new BasicRequestLine(this.getMethod(), val, new ProtocolVersion("HTTP", 1, 1));
	}
}
