/*
 * Holds one action of a rule. NOTIFY is the only type handled, and Rule.extractNotification reads
 * its parameters as notification settings. updateStringRep gives it fixed text for the rule's
 * generated description.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuleActionData;
import com.fennolix.libraries.data.DBBase;

public class RuleAction extends ND_RuleActionData
{

	private static final long serialVersionUID = 1L;
	public static String mVersionString = null;
	/**
	 * Generated text of the rule part, rebuilt by updateStringRep before each save; not a column.
	 */
	public String StringRep = null;

	public static final String ACTION_NOTIFY = "NOTIFY";

	@Override
	public DBBase newInstance()  
	{
		return new RuleAction();
	}

	public RuleAction()
	{
		ActionType = RuleAction.ACTION_NOTIFY;
	}

	public int getActionTypeCode()
	{
		if (this.ActionType.equals(RuleAction.ACTION_NOTIFY))
		{
			;
		}

		// Every action type maps to code 1.
		return (1);
	}

	public void setActionTypeCode(int i)
	{
		// Codes other than 1 leave ActionType unchanged.
		switch (i)
		{
			case 1:
			{
				ActionType = RuleAction.ACTION_NOTIFY;
				break;
			}

		}
	}

	public void updateStringRep(SQLiteDatabase db)
	{
		StringRep = "Custom Notification";
	}

}
