/*
 * Fills a caller-supplied OofSettings object from a settings response: the base class walks the
 * WBXML and calls processResponseNode with each element's path and text, and matching paths set
 * the state, dates, per-audience enable flags and reply texts. Enabled and ReplyMessage carry no
 * audience of their own, so bNextSettings remembers the latest AppliesTo element, which must come
 * before them in the same OofMessage block.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ASResponseSettings extends ActiveSyncResponseBase {
	public OofSettings mOOF = null;
	
	public ASResponseSettings(OofSettings oof) {
		mOOF = oof;
	}
	
	@Override
	protected boolean parseResponse(WBXMLPullParser pp)
			throws XmlPullParserException, IOException {

		return parseResponse(pp, (byte) 18);

	}

	enum NXT_SETTINGS {
	Internal,
	External,
	ExternalUnknown
	};
	/**
	 * Starts as Internal, so an Enabled or ReplyMessage seen before any AppliesTo element counts
	 * as internal.
	 */
	NXT_SETTINGS bNextSettings = NXT_SETTINGS.Internal;
	
	@Override
	protected void processResponseNode(String currentStack, String sstring) {
		CallLogger.Log("Processing Settings response:" + currentStack + "=" + sstring);

		if (mOOF != null) {
			if (currentStack.endsWith("Oof/Get/OofState")) {
				// Only "0", "1" and "2" map to a state; any other text leaves mState unchanged.
				if (sstring.equals("0")) {
					mOOF.mState = OofSettings.OOFSTATE.DISABLED;
				}
				if (sstring.equals("1")) {
					mOOF.mState = OofSettings.OOFSTATE.ENABLED;
				}
				if (sstring.equals("2")) {
					mOOF.mState = OofSettings.OOFSTATE.SCHEDULED;
				}
				
			} else if (currentStack.endsWith("Oof/Get/StartTime")) {
				mOOF.OOFStart = ExchangeDateFormats.parseDate(sstring);
			} else if (currentStack.endsWith("Oof/Get/EndTime")) {
				mOOF.OOFEnd =ExchangeDateFormats.parseDate(sstring);
			} else if (currentStack.endsWith("Oof/Get/OofMessage/AppliesToInternal")) {
				bNextSettings = NXT_SETTINGS.Internal;
			} else if (currentStack.endsWith("Oof/Get/OofMessage/AppliesToExternalKnown")) {
				bNextSettings = NXT_SETTINGS.External;
			} else if (currentStack.endsWith("Oof/Get/OofMessage/AppliesToExternalUnknown")) {
				bNextSettings = NXT_SETTINGS.ExternalUnknown;
			} else if (currentStack.endsWith("Oof/Get/OofMessage/Enabled")) {
				
				setNextEnabled(sstring.equals("1"));
			} else if (currentStack.endsWith("Oof/Get/OofMessage/ReplyMessage")) {
				setNextMessage(sstring);
			} 
		}
		
	}

	/**
	 * Stores the text only when the matching enabled flag is already true, so a ReplyMessage that
	 * precedes its Enabled element is dropped. Known and unknown external blocks share
	 * ExternalOOF, and the later one overwrites the earlier.
	 */
	private void setNextMessage(String sstring) {

		
		if (bNextSettings ==  NXT_SETTINGS.Internal) {
			if (mOOF.bInternalOOFSpecified) {
				mOOF.InternalOOF = sstring;
			}
		}

		if (bNextSettings ==  NXT_SETTINGS.External) {
			if (mOOF.bExternalOOFSpecified) {
				mOOF.ExternalOOF = sstring;
			}
		}

		if (bNextSettings ==  NXT_SETTINGS.ExternalUnknown) {
			if (mOOF.bExternalOOFSpecified) {
				mOOF.ExternalOOF = sstring;
			}
		}
		
	}

	private void setNextEnabled(boolean bEnabled) {
		if (bNextSettings ==  NXT_SETTINGS.Internal) {
			mOOF.bInternalOOFSpecified = bEnabled;
		}

		if (bNextSettings ==  NXT_SETTINGS.External) {
			mOOF.bExternalOOFSpecified = bEnabled;
		}

		if (bNextSettings ==  NXT_SETTINGS.ExternalUnknown) {

			// ORs instead of assigning, so known Enabled=1 followed by unknown Enabled=0 still
			// leaves the external flag true.
			mOOF.bExternalOOFSpecified = mOOF.bExternalOOFSpecified || bEnabled;
		}
	}
	

}
