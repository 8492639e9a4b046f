/*
 * Builds the WBXML body for a settings request (command 17) that sets out-of-office state from an
 * OofSettings object. writeOOFSetRequest works on code page 18 and writes the state as "0", "1" or
 * "2". It adds start and end times only for the SCHEDULED state, then writes three OofMessage
 * blocks: internal, external-known and external-unknown. getRequestBody wraps this, logging and
 * returning null if anything throws. writeDateTagSymbols is a public static helper that shifts a
 * date by the local zone offset before formatting it.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ASRequestSetOOF extends ActiveSyncRequestBase {
	
	OofSettings mOOF = null;
	
	public ASRequestSetOOF(String BaseURL, OofSettings oof, String User, String Domain) {
		super((byte)17,BaseURL,User,Domain);
		mOOF = oof;
	}

	@Override
	public byte[] getRequestBody() {
		byte[] res = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer ser = new WBXMLSerializer();
		try {
			ser.setOutput(bos,"UTF-8");
			writeOOFSetRequest(ser);
			bos.flush();
			res = bos.toByteArray();
			bos.close();
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception forming Get OOF request", ex);
		}
		return res;
	}

	private void writeOOFSetRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException {
		ser.startDocument(null, false);
		ser.setCodePage((byte)18);
		ser.startTag(CodePages.Settings.Settings.ordinal(), true);
		ser.startTag(CodePages.Settings.Oof.ordinal(), true);
		ser.startTag(CodePages.Settings.Set.ordinal(), true);
		ser.startTag(CodePages.Settings.OofState.ordinal(), true);
		ser.text(getOOFState());
		ser.endTag();
		//add schedule times if specified
		if (mOOF.mState == OofSettings.OOFSTATE.SCHEDULED)
		{
			writeDateTagSymbols(mOOF.OOFStart,null,CodePages.Settings.StartTime.ordinal(),ser);
			writeDateTagSymbols(mOOF.OOFEnd,null,CodePages.Settings.EndTime.ordinal(),ser);
		}
		// The internal block uses its own flag and text. Both external blocks share
		// bExternalOOFSpecified and ExternalOOF, so known and unknown external senders always
		// receive the same reply.
		writeMessageInfo(CodePages.Settings.AppliesToInternal.ordinal(), mOOF.bInternalOOFSpecified, mOOF.InternalOOF, ser);
		writeMessageInfo(CodePages.Settings.AppliesToExternalKnown.ordinal(), mOOF.bExternalOOFSpecified, mOOF.ExternalOOF, ser);
		writeMessageInfo(CodePages.Settings.AppliesToExternalUnknown.ordinal(), mOOF.bExternalOOFSpecified, mOOF.ExternalOOF, ser);
		ser.endTag();
		ser.endTag();
		ser.endTag();

		ser.endDocument();
	}

	private void writeMessageInfo(int ordinal, boolean bEn, String msg, WBXMLSerializer ser) throws IOException {
		ser.startTag(CodePages.Settings.OofMessage.ordinal(), true);
		// The audience tag is opened with false and is never closed by its own endTag; the single
		// endTag at the end of the method closes OofMessage.
		ser.startTag(ordinal,false);
		ser.startTag(CodePages.Settings.Enabled.ordinal(), true);
		ser.text((bEn)? "1":"0");
		ser.endTag();
		// When disabled, only Enabled=0 is written and msg is never read, so it may be null. When
		// enabled, msg must be non-null.
		if (bEn)
		{
			ser.startTag(CodePages.Settings.ReplyMessage.ordinal(), true);
			//if it is html then send it through as html
			if (msg.contains("/>"))
			{
				ser.text(msg);
			}
			else //convert to html 1st
			{
				ser.text(msg.replace("\n","<br/>"));
			}

			ser.endTag();

			ser.startTag(CodePages.Settings.BodyType.ordinal(), true);
			ser.text("HTML");
			ser.endTag();

		}
		ser.endTag();
	}

	private String getOOFState() {
		String s;
		switch(mOOF.mState)
		{
		case DISABLED:
			s = "0";
			break;
		case ENABLED:
			s= "1";
			break;
		case SCHEDULED:
			s= "2";
			break;
		// Any other state is sent as "0", the same as DISABLED.
		default:
			s= "0";
		}
		return s;

	}
	
	public static void writeDateTagSymbols(Date dt, Date org, int code, WBXMLSerializer ser)
	{
		// A tag is written only when dt is non-null and differs from org. Passing null for org
		// always writes a non-null dt.
		if (dt != null && (org == null || 
				(!dt.equals(org))))
		{
			try
			{
				Calendar cal = Calendar.getInstance();
				TimeZone tz = cal.getTimeZone();
				// The offset is taken at dt itself, so the daylight-saving rules of that date
				// apply. Subtracting it shifts local time to GMT; for example, an offset of
				// +7,200,000 ms turns 10:00 local into 08:00.
				long nOffset = (long)tz.getOffset(dt.getTime());
				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				c.add(Calendar.MILLISECOND, (int) -nOffset);
				Date dtgmt= c.getTime();
				String txtDate = ExchangeDateFormats.convertToASExchangeDateSymbols(dtgmt);
				// The tag is started only after formatting succeeds. An IOException while writing
				// leaves nothing logged and the exception is swallowed.
				ser.startTag(code,true);
				ser.text(txtDate);
				ser.endTag();
				CallLogger.Log("Write : " + code + " = " + txtDate);
			} catch (IOException e) {
				//else not written.
			}
		}
	}


}
