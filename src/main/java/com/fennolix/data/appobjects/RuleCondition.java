/*
 * Holds one condition of a rule and tests it against a mail message. ConditionType selects the
 * test: equality with the folder ID, equality with the importance, or a case-insensitive text
 * search over the message fields whose bits are set in Flags. updateStringRep turns the same
 * settings into localized text for the rule's description. For the text search, isFired splits the
 * search text into two term lists, and searchInside picks which list to apply.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuleConditionData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

public class RuleCondition extends ND_RuleConditionData 
{

	private static final long serialVersionUID = 1L;
	public static String mVersionString = null;
	/**
	 * Generated text of the rule part, rebuilt by updateStringRep before each save; not a column.
	 */
	public String StringRep = null;

	/**
	 * Bit masks in Flags that choose which message fields a SUBSTRING condition searches. Any mix
	 * may be set; 0x09, for example, means From and Subject.
	 */
	public static final int FLAG_SEARCH_FROM = 0X01;
	public static final int FLAG_SEARCH_TO = 0X02;
	public static final int FLAG_SEARCH_CC = 0X04;
	public static final int FLAG_SEARCH_SUBJECT = 0X08;
	public static final int FLAG_SEARCH_BODY = 0X20;

	public static final String LHS_FOLDER = "FOLDER";
	public static final String LHS_SUBSTRING = "SUBSTRING";
	public static final String LHS_IMPORTANCE = "IMPORTANCE";

	public static final String CONDITION_FOLDER = "FOLDER";
	public static final String CONDITION_SUBSTRING = "SUBSTRING";
	public static final String CONDITION_IMPORTANCE = "IMPORTANCE";

	@Override
	public DBBase newInstance()  
	{
		return new RuleCondition();
	}

	public RuleCondition()
	{
		ConditionType = "FOLDER";
	}

	public int getConditionTypeCode()
	{
		// Any type other than these three falls back to code 1.
		return ((ConditionType.equals("FOLDER")) ? 1 : (ConditionType.equals("SUBSTRING") ? 2 : (ConditionType.equals("IMPORTANCE")? 3 : 1)));
	}

	public void setConditionTypeCode(int i)
	{
		// Codes outside 1 to 3 leave ConditionType unchanged.
		switch (i)
		{
			case 1:
			{
				ConditionType = CONDITION_FOLDER;
				break;
			}
			case 2:
			{
				ConditionType = CONDITION_SUBSTRING;
				break;
			}
			case 3:
			{
				ConditionType = CONDITION_IMPORTANCE;
				break;
			}
		}
	}

	public boolean searchFrom()
	{
		return ((Flags & FLAG_SEARCH_FROM) == FLAG_SEARCH_FROM);
	}

	public boolean searchTo()
	{
		return ((Flags & FLAG_SEARCH_TO) == FLAG_SEARCH_TO);
	}

	public boolean searchCC()
	{
		return ((Flags & FLAG_SEARCH_CC) == FLAG_SEARCH_CC);
	}

	public boolean searchSubject()
	{
		return ((Flags & FLAG_SEARCH_SUBJECT) == FLAG_SEARCH_SUBJECT);
	}

	public boolean searchBody()
	{
		return ((Flags & FLAG_SEARCH_BODY) == FLAG_SEARCH_BODY);
	}

	public void searchFrom(boolean checked)
	{
		// The bit is ORed in when checked is true; false changes nothing.
		Flags |= (checked ? FLAG_SEARCH_FROM : 0);
	}

	public void searchTo(boolean checked)
	{
		Flags |= (checked ? FLAG_SEARCH_TO : 0);
	}

	public void searchCC(boolean checked)
	{
		Flags |= (checked ? FLAG_SEARCH_CC : 0);
	}

	public void searchSubject(boolean checked)
	{
		Flags |= (checked ? FLAG_SEARCH_SUBJECT : 0);
	}

	public void searchBody(boolean checked)
	{
		Flags |= (checked ? FLAG_SEARCH_BODY : 0);
	}


	public void updateStringRep(SQLiteDatabase db) 
	{
		
		String rep = "";
		// An unknown ConditionType leaves the text empty.
		if (ConditionType.equals(CONDITION_FOLDER))
		{
			// OperandRHS holds a folder ID. A folder that can't be found yields the localized
			// not-found text.
			Folder fld = Folder.getFolderForFolderID(db, OperandRHS);
			if (fld != null)
			{
				rep = MainApp.Instance.getString(R.string.message_arrives_in_folder) + " '" + fld.Name + "'";
			}
			else
			{
				rep = MainApp.Instance.getString(R.string.message_arrives_in_folder_error_not_found_);
			}
		}
		else if (ConditionType.equals(CONDITION_IMPORTANCE))
		{
			// OperandRHSInt values 0, 1 and 2 are shown as low, normal and high importance. Any
			// other value gets the invalid-selection text.
			switch(OperandRHSInt)
			{
				case 0:
				{
					rep = MainApp.Instance.getString(R.string.message_of_low_importance_is_received);
					break;
				}
				case 1:
				{
					rep = MainApp.Instance.getString(R.string.message_of_normal_importance_is_received);
					break;
				}
				case 2:
				{
					rep = MainApp.Instance.getString(R.string.message_of_high_importance_is_received);
					break;
				}
				default:
				{
					rep = MainApp.Instance.getString(R.string._invalid_importance_selection_);
					break;
				}
			}
		}
		else if (ConditionType.equals(CONDITION_SUBSTRING))
		{
			// bslash records that a field name has already been written, so later names are joined
			// with "/". With From and Subject set, the result is the from and subject strings
			// joined by "/", then the contains string and the quoted text. With no flags set, the
			// text starts with a space.
			boolean bslash = false;
			if (searchFrom())
			{
				bslash = true;
				rep = MainApp.Instance.getString(R.string.from);
			}

			if (searchTo())
			{
				if (bslash)
					rep = rep + "/";

				rep = rep + MainApp.Instance.getString(R.string.to);
				bslash = true;
			}

			if (searchCC())
			{
				if (bslash)
					rep = rep + "/";

				rep = rep + MainApp.Instance.getString(R.string.cc);
				bslash = true;
			}
			
			if (searchSubject())
			{
				if (bslash)
					rep = rep + "/";

				rep = rep + MainApp.Instance.getString(R.string.subject);
				bslash = true;
			}
			
			if (searchBody())
			{
				if (bslash)
					rep = rep + "/";

				rep = rep + MainApp.Instance.getString(R.string.body);
			}
			
			rep = rep + " " + MainApp.Instance.getString(R.string.contains) + " '" + OperandRHS + "'";
		}
		
		this.StringRep = rep;
	}

	public boolean isFired(MailMessage msg)
	{
		// Returns true on the first match and false otherwise. An unknown type never fires.
		if (ConditionType.equals(CONDITION_FOLDER))
		{
			if (!StoopidHelpers.isNullOrEmpty(OperandRHS))
			{
				// FolderID is compared exactly with the stored ID.
				if (msg.FolderID.equals(OperandRHS))
					return(true);
			}
		}
		else if (ConditionType.equals(CONDITION_IMPORTANCE))
		{
			if (msg.Importance == this.OperandRHSInt)
				return(true);
		}
		else if (ConditionType.equals(CONDITION_SUBSTRING))
		{
			if (StoopidHelpers.isNullOrEmpty(OperandRHS) == false)
			{
				// Both the search text and each field are lowercased, so matching ignores case.
				String srch = OperandRHS.toLowerCase();
				String[] andruleblocks;
				String[] orruleblocks;


				// Both splits are always made. For example, "a || b && c" gives the OR blocks "a"
				// and "b && c", so the && inside the second block is matched as literal text.
				andruleblocks = srch.split("&&");
				orruleblocks = srch.split("\\|\\|");

				emptyStrings(andruleblocks);
				emptyStrings(orruleblocks);

				/*
				 * If ||, then assume they're exclusively only
				 *      used either|or all rules
				 */ 

				if (searchFrom())
				{
					// Fields are tried in the order From, To, CC, Subject, Body, and the first hit
					// returns. Null or empty fields are skipped.
					if (StoopidHelpers.isNullOrEmpty(msg.StrFrom) == false)
					{
						if (searchInside(msg.StrFrom.toLowerCase(), srch, andruleblocks, orruleblocks))
							return(true);
					}
				}

				if (searchTo())
				{
					if (StoopidHelpers.isNullOrEmpty(msg.StrTo) == false)
					{
						if (searchInside(msg.StrTo.toLowerCase(), srch, andruleblocks, orruleblocks))
							return(true);
					}
				}

				if (searchCC())
				{
					if (StoopidHelpers.isNullOrEmpty(msg.StrCC) == false)
					{
						if (searchInside(msg.StrCC.toLowerCase(), srch, andruleblocks, orruleblocks))
							return(true);
					}
				}

				if (searchSubject())
				{
					if (StoopidHelpers.isNullOrEmpty(msg.Subject) == false)
					{
						if (searchInside(msg.Subject.toLowerCase(), srch, andruleblocks, orruleblocks))
							return(true);
					}
				}

				if (searchBody())
				{
					if (StoopidHelpers.isNullOrEmpty(msg.Body) == false)
					{
						if (searchInside(msg.Body.toLowerCase(), srch, andruleblocks, orruleblocks))
							return(true);
					}
				}

			}
		}

		return(false);
	}

	/*
	 * ruleblocks are delimited by && or ||
	 * 
	 * --> If && then ALL items must be present
	 * --> If || then any items must be present. 
	 */ 

	private void emptyStrings(String[] ruleblocks)
	{
		// Trims in place, so the caller's arrays hold the trimmed terms afterwards. searchAND and
		// searchOR test those trimmed terms.
		for(int i = 0; ruleblocks != null && i < ruleblocks.length; i++)
		{
			if (ruleblocks[i] != null)
			{
				ruleblocks[i] = ruleblocks[i].trim();
			}
		}
	}

	private boolean searchInside(String str, String srch,String[] andruleblocks, String[] orruleblocks)
	{
		boolean bFired = false;

		// The OR list is used when it has two or more non-empty terms, then the AND list on the
		// same test; otherwise the whole untrimmed search text is matched as one substring. For
		// example, "foo&&" splits to ["foo"] because String.split drops trailing empty strings, so
		// the literal text "foo&&" is searched for.
		if (orruleblocks != null && getNonEmptyCount(orruleblocks) > 1)
		{
			bFired = searchOR(str, orruleblocks);
		}
		else if (andruleblocks != null && getNonEmptyCount(andruleblocks) > 1)
		{
			bFired = searchAND(str, andruleblocks);
		}
		else
		{
			bFired = str.contains(srch);
			if (bFired) CallLogger.Log("Simple Rule fired:" + srch);
		}

		return(bFired);
	}
	private int getNonEmptyCount(String[] ruleblocks) 
	{
		// Only entries that are non-empty after trimming are counted: "a&&&&b" gives "a", "" and
		// "b", a count of 2.
		int iNonEmpty = 0;
		for (int i = 0; i< ruleblocks.length ; i++)
		{
			if (ruleblocks[i] != null && ruleblocks[i].length() > 0)
				iNonEmpty++;
		}

		return (iNonEmpty);
	}

	private boolean searchAND(String str, String[] andruleblocks)
	{
		// Starts true and stops at the first missing term. Empty terms are skipped.
		boolean bFound = true;
		for (int i = 0; i < andruleblocks.length; i++)
		{
			if (andruleblocks[i] != null && andruleblocks[i].length() > 0)
			{
				if (!str.contains(andruleblocks[i]))
				{
					CallLogger.Log("Rule NOT fired because of :" + andruleblocks[i]);
					bFound = false;
					break;
				}
			}
		}

		return(bFound);
	}

	private boolean searchOR(String str, String[] orruleblocks)
	{
		// Stops at the first term found. Empty terms are ignored.
		boolean bFound = false;
		for (int i = 0; i < orruleblocks.length; i++)
		{
			if (orruleblocks[i] != null && orruleblocks[i].length() > 0)
			{
				if (str.contains(orruleblocks[i]))
				{
					CallLogger.Log("Rule WAS fired because of :" + orruleblocks[i]);
					bFound = true;
					break;
				}
			}
		}

		return(bFound);
	}
}
