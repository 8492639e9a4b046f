package com.fennolix.data.appobjects;

import java.util.Date;

/**
 * Out-of-office settings as read from and sent to the server (Oof screen, ActiveSync Settings
 * command, EWS Get/SetUserOofSettings). Start and end apply to SCHEDULED only.
 */
public class OofSettings
{
	public enum OOFSTATE { DISABLED, ENABLED, SCHEDULED }

	public OOFSTATE mState = OOFSTATE.DISABLED;
	public Date OOFStart;
	public Date OOFEnd;
	public boolean bInternalOOFSpecified;
	public boolean bExternalOOFSpecified;
	public String InternalOOF;
	public String ExternalOOF;
}
