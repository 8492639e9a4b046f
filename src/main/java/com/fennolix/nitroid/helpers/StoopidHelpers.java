/*
 * Static helpers shared across the app: local-midnight date math, shifting millisecond times
 * between local and GMT, XML, MIME header and quoted-printable encoding, decoding of =XX escapes,
 * a byte-XOR scramble with its reverse, tel: links in message bodies, and view inflation that logs
 * instead of throwing. The methods keep no state of their own apart from the DONT_THINK constant.
 * getHostNameOnly also writes AccountParameters.OWAFolderName. The emergency log methods switch
 * CallLogger on for one call and then restore its earlier setting. encrypt and decrypt share a
 * byte format that starts with a 0 byte, and fixupPhoneHighlights drives three private scanners.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.MainApp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class StoopidHelpers {
	
	
	/**
	 * Gives midnight at the start of the current day in the default time zone. All four time
	 * fields must be cleared, or the result keeps the current seconds and milliseconds.
	 */
	public static Date getTodayDateOnly() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	public static Date getTomorrowDateOnly() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The day is added after truncation, so Calendar carries into the next month or year; the
		// last day of a month becomes the first of the next at 00:00.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}
	
	/**
	 * Uses the same truncation as getTodayDateOnly, but for any epoch-millisecond instant, and
	 * returns local midnight of that instant's day.
	 */
	public static long getMorningTime(long now)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	public static long getNextDayMorningTime(long now)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}
	
	/**
	 * The single neutral OK button has a null listener, so pressing it only dismisses the dialog.
	 */
	static public void showMessage(Context ctx, String title, String message)
	{
	    AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
	    bldr.setMessage(message);
	    bldr.setTitle(title);
	    bldr.setNeutralButton("OK", null);
	    bldr.show();
	}

    /**
     * Subtracts the default zone's offset at tm, daylight saving included; in a UTC+2 zone, 14:00
     * read as local millis becomes 12:00. Because the offset is looked up at the input instant,
     * toLocal(toGMT(x)) can differ from x by the DST amount near a switch.
     */
    static public long toGMT(long tm)
    {
        Calendar cal=Calendar.getInstance();
        TimeZone tz=cal.getTimeZone();

        long lng=tz.getOffset(tm);
    
        return tm - lng;
    }	
    
    /**
     * Adds the default zone's offset at tm, the reverse of toGMT.
     */
    static public long toLocal(long tm)
    {
        Calendar cal=Calendar.getInstance();
        TimeZone tz=cal.getTimeZone();

        long lng=tz.getOffset(tm);
    
        return tm + lng;
    }
    
    /**
     * Null, and a Date at epoch millisecond 0, come back unchanged through isNullOrEmpty. Any
     * other value gives a new Date, so the argument is not modified.
     */
    static public Date toGMT(Date dt){
    	if(isNullOrEmpty(dt)) return dt;
    	return new Date(toGMT(dt.getTime()));
    } 
    
    static public Date toLocal(Date dt){
    	if(isNullOrEmpty(dt)) return dt;
    	return new Date(toLocal(dt.getTime()));
    } 
    
    /**
     * The ampersand is replaced first; otherwise the & of later entities would be escaped again,
     * turning < into &amp;lt;. The named symbols become numeric entities, and fixupMBCS then turns
     * every other non-ASCII char into one. Apostrophes are left as they are.
     */
    public static String EncodeXML(String body)
    {
    	if(body == null) return null;
		return fixupMBCS(body.replace("&","&amp;")
			.replace("<","&lt;")
			.replace(">","&gt;")
			.replace("\"","&quot;")
			.replace("\u20ac","&#8364;")
			.replace("\u00a3", "&#163;")
			.replace("\u00a5", "&#165;")
			.replace("\u00a9", "&#169;")
			.replace("\u00ae", "&#174;")
		);
    	
    }
    
    /**
     * ASCII chars are copied; any char at 0x80 or above is written as a decimal numeric reference
     * to its full code point. For a surrogate pair, codePointAt reads both halves and the index
     * skips the low one, so U+1F600 gives one &#128512; and not two entities. A null body throws.
     */
    public static String fixupMBCS(String body)
    {
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i<body.length();i++)
    	{
    		char ch = body.charAt(i);
    		if(ch < 0x80) sb.append(ch); else
    		{
    			int cp = body.codePointAt(i);
    			sb.append("&#"+cp+";");
    			i += Character.charCount(cp) - 1;
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Each call copies into an array one byte longer, so collecting n bytes costs O(n²) copies. A
     * null buffer starts a one-byte array.
     */
    private static byte[] appendByte(byte[]buff, byte b)
    {
		byte[] tbuff;
		if(buff != null)
		{
			tbuff = new byte[buff.length+1];
			for(int i=0;i<buff.length;i++) tbuff[i] = buff[i];
		} else tbuff = new byte[1];
		tbuff[tbuff.length-1]= b;		
		return tbuff;
    }
    
    /**
     * Escaped bytes in a row gather in buff and are decoded together with charset when the next
     * plain char arrives. With UTF-8, =C3=A9 therefore becomes é and not two chars. An unknown
     * charset falls back to the platform default, and an = followed by a line break is kept as
     * text.
     */
    public static String unFixMIME(String body, String charset)
    {
    	StringBuilder sb = new StringBuilder();
    	byte[] buff=null;
    	for(int i=0;i<body.length();i++)
    	{
    		char ch = body.charAt(i);
    		// i < length-2 ensures both chars after '=' exist. An '=' in either of the last two
    		// positions is copied literally.
    		if(ch=='=' && i<(body.length() - 2))
    		{
    			char ch2 = body.charAt(i+1);
    			// Only the first char is checked as hex here. A bad second char makes parseInt
    			// throw, and the '=' then goes down the literal path.
    			if((ch2 >= '0' && ch2 <= '9') || (ch2 >= 'A' && ch2<='F') || (ch2 >= 'a' && ch2<='f') )
    			{
    				char ch3 = body.charAt(i+2);
    				String s = ""+ch2+ch3;
    				try
    				{
	    				// Two hex digits parse to 0..255, and the byte cast keeps the bit pattern:
	    				// "E9" gives 233, stored as -23.
	    				buff= appendByte(buff,(byte)Integer.parseInt(s, 16));
	    				i+=2;
	    				continue;
    				} catch(Exception e)
    				{
    					// not a hex pair: the '=' is kept as plain text below
    				}
    			}
    		}
    		// Pending bytes are flushed before the literal char is appended, so the output keeps
    		// input order.
    		if(buff != null)
    		{
    			try {
					sb.append(new String(buff, charset));
				} catch (UnsupportedEncodingException e) {
					sb.append(new String(buff));
				}
    			buff=null;
    		}
    		sb.append(ch);
    	}
    	// flush bytes still pending when the body ends with an encoded character
    	if(buff != null)
    	{
    		try {
				sb.append(new String(buff, charset));
			} catch (Exception e) {
				sb.append(new String(buff));
			}
    	}
    	return sb.toString();
    }

	public static String getFileType(String cachedPath) {
		return null;
	}

	/**
	 * Whole minutes from reminderAt to startDateTime, positive when the reminder comes earlier.
	 * Integer division truncates toward zero: 90 s gives 1 and -90 s gives -1.
	 */
	public static long getDateDiffMinutes(Date startDateTime, Date reminderAt) {
		return ((startDateTime.getTime() - reminderAt.getTime()) / (1000 * 60));
	}
	
	/**
	 * Every char other than a letter, a digit or . , ( ) [ ] becomes '_', so "a b/c.txt" gives
	 * "a_b_c.txt" and the length stays the same. Character.isLetterOrDigit also accepts non-ASCII
	 * letters.
	 */
	public static String cleanupURL(String name)
	{
		String s="";
		for(int i=0; i<name.length(); i++)
		{
			char ch = name.charAt(i);
			if(Character.isLetterOrDigit(ch) || ch=='.' || ch==',' || ch=='(' || ch==')' || ch=='[' || ch==']') s+=ch; else s+='_';
		}
		return s;
	}
	
	/**
	 * The default key for the one-argument encrypt and decrypt overloads, and what
	 * getEncryptionKey returns when no device id can be read.
	 */
	protected static final String DONT_THINK = "PLACEHOLDER_ENCRYPTION_KEY";
	
	public static byte[] encrypt(String text)
	{
		return encrypt(text, DONT_THINK);
	}
	
	
	/**
	 * The output is a 0 marker byte, then the text's platform-default bytes XORed with the key
	 * bytes repeated in a cycle, so its length is the text byte count plus 1. The key must have at
	 * least one byte; with none, the % throws ArithmeticException.
	 */
	public static byte[] encrypt(String text, String key)
	{
		if(text == null) return null;
		byte[] strbuff = text.getBytes();
		byte[] strbuff2 = new byte[strbuff.length+1];
		
		byte[] encbuff = key.getBytes();
		int enclen = encbuff.length;
		strbuff2[0] = 0;
		for(int i=0; i<strbuff.length; i++)
		{
			// Text byte i uses key byte i % enclen; with a 3-byte key, the fourth text byte reuses
			// key byte 0.
			strbuff2[i+1] = (byte) (strbuff[i] ^ encbuff[i % enclen]);
		}
		return strbuff2;
	}
	
	/**
	 * Uses at most the last 16 chars of the telephony device id. Any failure, such as no telephony
	 * service, a refused permission or a null id, is swallowed and DONT_THINK is returned.
	 */
	public static String getEncryptionKey(Context ctx) {
		String DeviceID = DONT_THINK;
		try {
		TelephonyManager tManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		String sDeviceID = tManager.getDeviceId();
		if(sDeviceID.length()> 16) sDeviceID = sDeviceID.substring(sDeviceID.length()-16);
		DeviceID = sDeviceID;
		} catch(Exception e)
		{
		}
		return DeviceID;
	}
	
	/**
	 * A leading 0 byte marks output of encrypt, and byte i is XORed with key byte (i-1) % enclen,
	 * matching the position encrypt used. A buffer with any other first byte is decoded unchanged
	 * as platform-default text. Null or empty input gives null.
	 */
	public static String decrypt(byte[] buff, String key)
	{
		if(buff == null || buff.length==0) return null;
		byte[] encbuff = key.getBytes();
		int enclen = encbuff.length;
		byte[] strbuff2;
		
		if(buff[0] == 0)
		{
		strbuff2 = new byte[buff.length-1];
		for(int i=1; i<buff.length; i++)
		{
			strbuff2[i-1] = (byte) (buff[i] ^ encbuff[(i-1) % enclen]);
		}
		} else strbuff2 = buff;
		return new String(strbuff2);
	}
	
	public static String decrypt(byte[] buff)
	{
		return decrypt(buff, DONT_THINK);
	}

	/**
	 * Recurses depth-first, so each directory is emptied before its own delete. Results of
	 * deleting the contents are ignored; only the delete of path itself is returned, and it is
	 * false for a path that does not exist.
	 */
	static public boolean deleteDirectory(File path) {
	     if( path.exists() ) {
	       File[] files = path.listFiles();
	       for(int i=0; files!=null && i<files.length; i++) {
	          if(files[i].isDirectory()) {
	             deleteDirectory(files[i]);
	          }
	          else {
	             files[i].delete();
	          }
	       }
	     }
	     return( path.delete() );
	  }
	
	public static String getHostNameOnly(String sname)
	{
		String sServer = sname;
		try
		{
		int iproto = sServer.indexOf("://");
		int istart=0;
		if(iproto>=0) istart=iproto+3;
		int istop= sServer.indexOf('/',istart);
		if(istop<0) sServer = sServer.substring(istart); else
		sServer = sServer.substring(istart, istop);
		if(sServer == null || sServer.length()==0) sServer = sname;
		}
		catch(Exception e)
		{
			String safter = sname;
			int iprot = sname.indexOf("://");
			if(iprot>=0) safter=sname.substring(iprot+3);
				
			if(safter.toLowerCase().contains("/"+ AccountParameters.OWA_FOLDER_OWA))
				AccountParameters.OWAFolderName = AccountParameters.OWA_FOLDER_OWA;
			else
				AccountParameters.OWAFolderName = AccountParameters.OWA_FOLDER_EXCHANGE;
			return sServer;
		}
		finally
		{
			String safter = sname;
			int iprot = sname.indexOf("://");
			if(iprot>=0) safter=sname.substring(iprot+3);
				
			if(safter.toLowerCase().contains("/"+ AccountParameters.OWA_FOLDER_OWA))
				AccountParameters.OWAFolderName = AccountParameters.OWA_FOLDER_OWA;
			else
				AccountParameters.OWAFolderName = AccountParameters.OWA_FOLDER_EXCHANGE;
		}
		return sServer;
	}
	
	/**
	 * Writes the current thread's stack to CallLogger, one frame per line, between begin and end
	 * marker lines with the reason first. A failure while reading the stack is swallowed, so the
	 * end marker is still written.
	 */
	public static void logStack(String msg)
	{
		CallLogger.Log("-------------------  BEGIN STACK TRACE ");
		CallLogger.Log("WHY : "+ msg);
		try {
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			for(int i=0; ste!=null && i<ste.length; i++) CallLogger.Log(ste[i].toString());
		} catch(Exception e)
		{
		}
		CallLogger.Log("-------------------  END STACK TRACE ");			
	}

	/**
	 * Same output for another thread; its stack is sampled at the moment of the call, while that
	 * thread keeps running.
	 */
	public static void logStack(String msg, Thread thread)
	{
		CallLogger.Log("-------------------  BEGIN STACK TRACE ");
		CallLogger.Log("WHY : "+ msg);
		try {
			StackTraceElement[] ste = thread.getStackTrace();
			for(int i=0; ste!=null && i<ste.length; i++) CallLogger.Log(ste[i].toString());
		} catch(Exception e)
		{
		}
		CallLogger.Log("-------------------  END STACK TRACE ");			
	}
	/**
	 * The earlier state is read first, and logging is switched off again only if it was off, so a
	 * caller that had logging on keeps it on.
	 */
	public static void emergencyLogStack(String msg, Thread thread)
	{
		boolean bEnabled = CallLogger.isEnabled();
		CallLogger.EnableLogging();
		logStack(msg, thread);
		if(!bEnabled) CallLogger.DisableLogging();
	}

	public static void emergencyLogStack(String msg)
	{
		boolean bEnabled = CallLogger.isEnabled();
		CallLogger.EnableLogging();
		logStack(msg);
		if(!bEnabled) CallLogger.DisableLogging();
	}
	public static void emergencyLog(String msg) {
		boolean bEnabled = CallLogger.isEnabled();
		CallLogger.EnableLogging();
		CallLogger.Log(msg);
		if(!bEnabled) CallLogger.DisableLogging();
    }

	/**
	 * Wraps only when fmt is exactly "HTML" and the body has no lowercase "<html>". A newline is
	 * added after each "<br/>", so "a<br/>b" gives "<html><body>a<br/>\nb</body></html>". A null
	 * body returns null.
	 */
	public static String HTMLWrap(String fmt, String body) {
    	if(body==null) return body;
    	if(fmt!= null && fmt.equals("HTML") && !body.contains("<html>"))
			   {
    			String s="<html><body>"+body+"</body></html>";
    			return s.replace("<br/>", "<br/>\n");
			}
    	return body;
	}

	/**
	 * Inflates a layout; a failure is logged and gives null.
	 */
	public static View inflateWithCatch(Context ctx, int layout, ViewGroup root)
	{
		// attach defaults to true whenever a root is given, as LayoutInflater.inflate(int,
		// ViewGroup) does; when attached, the returned view is the root and not the new view.
		return inflateWithCatch(ctx, layout, root, root != null);
	}

	/**
	 * emergencyLogStack records the calling thread's stack and the exception message, not the
	 * exception's own trace. Callers must handle a null return.
	 */
	public static View inflateWithCatch(Context ctx, int layout, ViewGroup root, boolean attach)
	{
		try
		{
			return LayoutInflater.from(ctx).inflate(layout, root, attach);
		}
		catch (Exception e)
		{
			emergencyLogStack("Exception inflating layout " + layout + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Sets the content view; a failure is logged and leaves the screen empty. Window features must
	 * be requested before this call.
	 */
	public static void setContentViewWithCatch(Activity act, int layout)
	{
		try
		{
			act.setContentView(layout);
		}
		catch (Exception e)
		{
			emergencyLogStack("Exception setting content view " + layout + ": " + e.getMessage());
		}
	}

	/**
	 * Same logged-and-swallowed behaviour for a dialog's layout.
	 */
	public static void setContentViewWithCatch(Dialog dlg, int layout)
	{
		try
		{
			dlg.setContentView(layout);
		}
		catch (Exception e)
		{
			emergencyLogStack("Exception setting dialog view " + layout + ": " + e.getMessage());
		}
	}

	/**
	 * An id of this device that stays the same across starts (Settings.Secure.ANDROID_ID).
	 */
	public static String getUniqueID()
	{
		// Needs MainApp.Instance to be set. A missing instance, or any other exception, gives
		// null.
		try
		{
			return Settings.Secure.getString(MainApp.Instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Null or empty input gives a zero-length array.
	 */
	public static CharSequence[] getCharSequenceArray(ArrayList<CharSequence> arr)
	{
		if (arr == null)
			return new CharSequence[0];
		// The array is sized to the list and filled in list order.
		return arr.toArray(new CharSequence[arr.size()]);
	}

	public static boolean isNullOrEmpty(String s1)
	{
		return (s1==null || s1.length()==0);
	}
	
	/**
	 * A Date at epoch millisecond 0 counts as empty, the same as null.
	 */
	public static boolean isNullOrEmpty(Date dt){
		return (dt==null || dt.getTime()==0);
	}
	
	/**
	 * A single pass with two states. Outside a number, any number char except whitespace starts a
	 * run; inside one, number chars including spaces extend it. When a run ends, it becomes a tel:
	 * link if it has at least 7 digits, and otherwise it is copied back unchanged. In "Call
	 * 555-123-4567 now", the run "555-123-4567 " keeps its trailing space as link text. Null gives
	 * "".
	 */
	public static String fixupPhoneHighlights(String body) 
	{
		if(body != null)
		{
		  StringBuilder sb = new StringBuilder();
		  boolean bInNumber = false;
		  String currNum = "";
		  for(int ipos = 0;ipos<body.length();ipos++)
		  {
			  char ch = body.charAt(ipos);
			  if(bInNumber)
			  {
				  if(isNumberChar(ch))
				  {
					  currNum +=ch;
				  } else
				  {
					  if(isValidNumber(currNum))
					  {
					  appendNumber(sb,currNum);
					  } else sb.append(currNum);
					  bInNumber =false;
					  currNum = "";
					  sb.append(ch);
				  }
			  } else
			  {
				  if(isNumberChar(ch) && !Character.isWhitespace(ch))
				  {
					  bInNumber = true;
					  currNum += ch;
				  } else sb.append(ch);
			  }
		  }
		  
		  // A run that reaches the end of the body is handled here, since the loop only closes a
		  // run on a non-number char.
		  if(bInNumber)
		  {
			  if(isValidNumber(currNum))
			  {
			  appendNumber(sb,currNum);
			  } else sb.append(currNum);
		  }
		  return sb.toString();
		}
		return "";
	}

	private static void appendNumber(StringBuilder sb, String currNum) {
		// Only the href value is trimmed; the visible text keeps any space the run picked up.
		sb.append("<a href=\"tel:"+currNum.trim()+"\">"+currNum+"</a>");	
	}

	/**
	 * Only digits count, separators ignored, so "(555) 1234" has 7 and qualifies, while "x" or
	 * "--" never does.
	 */
	private static boolean isValidNumber(String currNum) {
		int nNumbers=0;
		for(int i=0; i<currNum.length(); i++)
		{
			if(Character.isDigit(currNum.charAt(i))) nNumbers++;
		}
		return nNumbers >=7;
	}

	private static boolean isNumberChar(char ch) {
		return (Character.isDigit(ch)
			|| ch=='+'
			|| ch=='-'
			|| ch==' '
			|| ch=='('
			|| ch==')'
			|| ch=='*'
			|| ch=='#'
			|| ch==','
			|| ch==';'
			|| ch=='x'
			|| ch=='X');
	}

	/**
	 * A header value as is when it is plain ASCII, else as one RFC 2047 UTF-8 encoded word. Null
	 * gives "".
	 */
	public static String encodeMIMEHeader(String value)
	{
		// One control char or non-ASCII char turns the whole value into a single base64 encoded
		// word of its UTF-8 bytes, however long the value is. "Café" gives "=?utf-8?B?" plus the
		// base64 of 5 bytes plus "?=".
		if (value == null)
			return "";
		for (int i = 0; i < value.length(); i++)
		{
			char ch = value.charAt(i);
			if (ch < 0x20 || ch > 0x7E)
			{
				try {
					return "=?utf-8?B?" + jcifs.util.Base64.encode(value.getBytes("UTF-8")) + "?=";
				} catch (UnsupportedEncodingException e) {
					return value;
				}
			}
		}
		return value;
	}

	/**
	 * Quoted-printable (RFC 2045) of the UTF-8 bytes of text. CRLF line breaks stay, other lines
	 * get soft breaks so that none passes 76 characters. Null gives "".
	 */
	public static String makeQuotedPrintable(String text)
	{
		// Null returns "" before any encoding. If UTF-8 were unsupported, the text would come back
		// as it is.
		if (text == null)
			return "";
		byte[] buff;
		try {
			buff = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int lineLen = 0;
		for (int i = 0; i < buff.length; i++)
		{
			int b = buff[i] & 0xFF;
			// A CRLF pair is copied as a hard break and resets the line count; a lone CR or LF is
			// encoded as =0D or =0A.
			if (b == '\r' && i + 1 < buff.length && buff[i + 1] == '\n')
			{
				sb.append("\r\n");
				lineLen = 0;
				i++;
				continue;
			}
			// A space or tab just before a line end or the end of data must be encoded as =20 or
			// =09, since trailing whitespace on a line is not kept.
			boolean lineEnds = i + 1 == buff.length || buff[i + 1] == '\r';
			String enc;
			// Bytes 33-126 other than '=' stay literal; each other byte becomes "=" plus two
			// uppercase hex digits, so é (UTF-8 C3 A9) gives "=C3=A9".
			if ((b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnds))
				enc = String.valueOf((char) b);
			else
				enc = String.format("=%02X", b);
			// The limit is 75, leaving room for the '=' of a soft break, and an escape is never
			// split. At lineLen 74, "=C3" would reach 77, so the break comes first.
			if (lineLen + enc.length() > 75)
			{
				sb.append("=\r\n");
				lineLen = 0;
			}
			sb.append(enc);
			lineLen += enc.length();
		}
		return sb.toString();
	}


}
