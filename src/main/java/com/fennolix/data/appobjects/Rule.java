/*
 * Keeps one static in-memory list of every stored rule, each with its conditions and actions, and
 * turns fresh mail into notification settings. getAllRules fills that cache through refreshRules,
 * which loads the rules ordered by Sequence and then loads each rule's parts by RuleID. saveRule,
 * deleteRule and moveRule change the list and then call saveAllRules, which empties all three
 * tables, writes the list back in list order and reloads the cache. ApplyNotificationRules walks
 * the cached rules in that same order, so a rule's position in the list is its precedence.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_RuleData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.StringWrapper;

import java.util.ArrayList;
import java.util.Calendar;

public class Rule extends ND_RuleData
{

	private static final long serialVersionUID = 1L;
	public static String mVersionString = null;
	/**
	 * Generated text of the rule part, rebuilt by updateStringRep before each save; not a column.
	 */
	public String StringRep = null;

	/*
	 * All rules, together with their conditions and
	 * actions, are loaded into this single cache.
	 */
	protected static ArrayList<Rule> mAllRules = null;

	/**
	 * Filled by loadInfo in stored Sequence order. saveInfo renumbers Sequence from list position,
	 * so the order of this list is what gets stored.
	 */
	public ArrayList<RuleCondition> mConditions = new ArrayList<RuleCondition>();
	public ArrayList<RuleAction> mActions = new ArrayList<RuleAction>();
	
	
	/*
	 * Ensure we're 
	 * activated by default.
	 */
	public Rule()
	{
		IsActive = true;
	}

	@Override
	public DBBase newInstance()  
	{
		return new Rule();
	}

	public static void clearAllRules()
	{
		// Null makes the next getAllRules call reload from the database. A list handed out earlier
		// is left as it is.
		mAllRules = null;
	}
	
	
	@Override
	public boolean afterLoad()  
	{
		boolean b = super.afterLoad();

		return(b);
	}

	/*
	 *  A Global method to return all the rules
	 *  in sequential order. Also cache the rules as 
	 *  needed.
	 */

	public static ArrayList<Rule> getAllRules(boolean bForceRefresh, SQLiteDatabase db)
	{
		// Otherwise the same list object is returned, so callers that edit it are editing the
		// cache.
		if (mAllRules == null || bForceRefresh) refreshRules(db);

		return (mAllRules);
	}

	private static void refreshRules(SQLiteDatabase db)
	{
		// The list is replaced before loading, so a query that yields nothing leaves an empty
		// cache rather than null.
		mAllRules = new ArrayList<Rule>();

		Rule rl = new Rule();
		ArrayList<DBBase> rls = rl.loadWhere(db, false, null, null, null, null, null, "Sequence", null, null);
		for (int i = 0; rls != null && i < rls.size() ; i++)
		{
			mAllRules.add((Rule) rls.get(i));
			Rule rl1 = (Rule) rls.get(i);
			// Sequence is renumbered in memory from query order, which closes gaps: stored values
			// 0, 5 and 9 become 0, 1 and 2.
			rl1.Sequence = i;

			rl1.loadInfo(db);
		}

	}

	private void loadInfo(SQLiteDatabase db)
	{

		mConditions = new ArrayList<RuleCondition>();
		mActions = new ArrayList<RuleAction>();

		RuleCondition rc = new RuleCondition();
		// Both queries match this rule's RuleID and sort by Sequence, so they read back the order
		// that saveInfo wrote.
		ArrayList<DBBase> rls = rc.loadWhere(db, false, null, "RuleID=" + RuleID, null, null, null, "Sequence", null, null);
		for (int i = 0; rls != null && i < rls.size() ; i++)
		{
			mConditions.add((RuleCondition) rls.get(i));
		}

		RuleAction ra = new RuleAction();
		rls = ra.loadWhere(db, false, null, "RuleID=" + RuleID, null, null, null, "Sequence", null, null);
		for (int i = 0; rls != null && i < rls.size() ; i++)
		{
			mActions.add((RuleAction) rls.get(i));
		}


	}

	public int getRuleIconResource()
	{
		return (-1);
	}

	public String getDescription()
	{
		// Falls back to StringRep when RuleDescription is null or empty. saveAllRules copies
		// StringRep into RuleDescription, so a saved rule shows its generated text.
		return((!StoopidHelpers.isNullOrEmpty(RuleDescription)) ? RuleDescription : StringRep);
	}

	public static Rule getRule(SQLiteDatabase db, int iitem)
	{
		// Loads the cache first if needed, then scans it linearly by RuleID. Returns null when no
		// rule has that ID.
		ArrayList<Rule> rls = getAllRules(false, db);
		if (rls != null)
		{
			Rule rl = null;
			for (int i = 0; i < rls.size() ; i++)
			{
				if (rls.get(i).RuleID == iitem)
				{
					rl = rls.get(i);
					break;
				}
			}
			return(rl);
		}

		return(null);
	}

	public static boolean saveRule(SQLiteDatabase db, Rule mRule)
	{
		// A RuleID that is already cached is treated as an edit, and any other as a new rule.
		// getRule also fills mAllRules, which both branches below need.
		Rule org = Rule.getRule(db, mRule.RuleID);
		
		if (org != null)
		{
			// Replace the rule within the list of rules
			for (int i = 0; i < mAllRules.size() ; i ++)
			{
				if (mAllRules.get(i).RuleID == mRule.RuleID)
				{
					mAllRules.set(i, mRule);
				}
			}
		}
		else
		{
			// New IDs come from the current time in milliseconds cast to int, which keeps only the
			// low 32 bits.
			mRule.RuleID =  (int) Calendar.getInstance().getTimeInMillis(); 
			mAllRules.add(mRule);
		}
		
		// After this rewrite and reload, mAllRules holds newly loaded objects rather than mRule
		// itself.
		Rule.saveAllRules(db);
		
		
		return(true);
	}

	
	/*
	 * Delete all existing rules and their conditions
	 * and actions from the datastore, then save the
	 * entire cached set of rules again.
	 */

	private static void saveAllRules(SQLiteDatabase db) 
	{
		// Delete All existing rules
		RuleAction ra = new RuleAction();
		// Actions and conditions are removed before the rules. "1=1" matches every row.
		ra.deleteWhere(db, "1=1", null);

		RuleCondition rc = new RuleCondition();
		rc.deleteWhere(db, "1=1", null);

		Rule rl = new Rule();
		rl.deleteWhere(db, "1=1", null);

		// Save the cached set of rules
		for (int i = 0; i< mAllRules.size(); i++)
		{
			Rule rc1 = mAllRules.get(i);

			// Every row was deleted above, so each object's _id is reset before it is saved again.
			rc1._id = -1;
			// This has to run before the copy into RuleDescription, because it rebuilds StringRep
			// from the current conditions and actions.
			rc1.updateStringRep(db);
			rc1.Sequence = i;
			rc1.RuleDescription = rc1.StringRep;
			rc1.save(db, null);
			// Each part is rewritten with this rule's RuleID and its list position as Sequence.
			rc1.saveInfo(db);
		}

		//******
		// Now refresh the rules
		//      cache
		Rule.refreshRules(db);
		return;
	}

	
	private void updateStringRep(SQLiteDatabase db)
	{
		// Builds the text as the "when" string, then the condition texts joined by the "and"
		// string, a comma, and then the action texts joined the same way.
		String rep = MainApp.Instance.getString(R.string.when) + " ";
		
		for (int i = 0; i < mConditions.size(); i ++)
		{
			RuleCondition rc = mConditions.get(i);
			if (i > 0)
				rep = rep + " " + MainApp.Instance.getString(R.string.and) + " ";
		
			// Each part's StringRep is regenerated first, so the text matches the current
			// settings.
			rc.updateStringRep(db);
			
			rep = rep + rc.StringRep;
		}
		
		rep = rep + ", ";
		for (int i = 0; i < mActions.size(); i ++)
		{
			RuleAction ra = mActions.get(i);
			if (i > 0)
				rep = rep + " " + MainApp.Instance.getString(R.string.and) + " ";
			
			ra.updateStringRep(db);
			
			rep = rep + ra.StringRep;
		}
		
		
		this.StringRep = rep;
		
	}

	private void saveInfo(SQLiteDatabase db) 
	{
		
		for (int i = 0; i < mConditions.size(); i++)
		{
			RuleCondition rc = mConditions.get(i);
			rc.Sequence = i;
			rc._id = -1;
			rc.RuleID = RuleID;
			rc.save(db, null);
		}
		
		for (int i = 0; i < mActions.size(); i++)
		{
			RuleAction ra = mActions.get(i);
			ra._id = -1;
			ra.Sequence = i;
			ra.RuleID = RuleID;
			ra.save(db, null);
		}
	}

	public static void deleteRule(SQLiteDatabase db, Rule rl)
	{
		// Removes the first cached rule with a matching RuleID. The whole list is rewritten even
		// when nothing matched.
		ArrayList<Rule> rls = Rule.getAllRules(false, db);
		if (rls != null)
		{
			for (int i = 0; i < rls.size()  ; i++)
			{
				if (rls.get(i).RuleID == rl.RuleID)
				{
					rls.remove(i);
					break;
				}
			}
			
			saveAllRules(db);
		}
	}
	
	/*
	 * Function to move the location of the 
	 * specified rule in ascending
	 * descending order of precedence.
	 */

	public static void moveRule(SQLiteDatabase db, Rule rl, boolean bUp)
	{
		// With bUp the rule moves one place toward index 0, which ApplyNotificationRules tries
		// first: [A, B, C] with B moved up gives [B, A, C]. A move past either end changes
		// nothing, but the rules are still rewritten.
		ArrayList<Rule> rls = Rule.getAllRules(false, db);
		if (rls != null)
		{
			for (int i = 0; i < rls.size()  ; i++)
			{
				Rule localrl  = rls.get(i);
				if (localrl.RuleID == rl.RuleID)
				{
					if (bUp)
					{
						if (i > 0)
						{
							rls.remove(i);
							rls.add(i-1, rl);
						}
					}
					else
					{
						if (i < rls.size()-1)
						{
							rls.remove(i);
							rls.add(i+1, rl);
						}
					}
					break;
				}
			}
			
			saveAllRules(db);
		}
	}

	/*
	 * Applies the rules to the fresh notification mails:
	 * for each mail, the first active rule that fires
	 * supplies the notification settings.
	 */

	public static void ApplyNotificationRules(Context ctx, IntWrapper iwNotificationOptions, IntWrapper iwNotificationOptionsLights, StringWrapper swNotificationURL, StringWrapper swSpeech)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
		ArrayList<Rule> rules = Rule.getAllRules(false, db);

		// When there are no rules, fresh mails are not loaded at all.
		if ((rules == null || rules.size() == 0) == false)
		{
			ArrayList<NotificationMails> mails = NotificationMails.getFreshMails(db);
			for (int i = 0; i < Math.min(mails.size(), 20); i ++)
			{
				/*
				 * We limit ourselves to only the top 20 
				 * notifications.
				 */

				NotificationMails nm = mails.get(i);
				MailMessage msg = MailMessage.getMessageForMessageID(db, nm.MessageID);

				if (msg != null)
				{

					// Rules are tried in list order, and the first active rule that fires decides
					// this mail. The wrappers are shared by all mails, so a firing rule for a
					// later mail overwrites values set for an earlier one.
					for (int r = 0; msg != null && r < rules.size(); r++)
					{
						Rule rl = rules.get(r);
						if (rl.IsActive)
						{
							if (rl.isFired(msg))
							{
								rl.extractNotification(iwNotificationOptions, iwNotificationOptionsLights, swNotificationURL, swSpeech, msg);
								break;
							}
						}
					}
				}
			}
		}

	}

	private void extractNotification(IntWrapper iwNotificationOptions, IntWrapper iwNotificationOptionsLights, StringWrapper swNotificationURL, StringWrapper swSpeech, MailMessage msg)
	{
		// Only the first NOTIFY action is used. A firing rule without one leaves the wrappers
		// unchanged.
		for (int i = 0; i< mActions.size() ; i++)
		{
			RuleAction ra = mActions.get(i);

			if (ra.ActionType.equals(RuleAction.ACTION_NOTIFY))
			{
				iwNotificationOptions.Value = ra.ActionParamInt1;
				iwNotificationOptionsLights.Value = ra.ActionParamInt2;
				swNotificationURL.Value = ra.ActionParamString1;

				// 0x80: speech notification flag
				if ((iwNotificationOptions.Value & 0x80) == 0x80)
				{
					/*
					 * If we've got a notification url,
					 *      and it doesn't 
					 *      start with "/", then we assume it contains
					 *      a simple speech text.
					 */ 
					if (swNotificationURL.Value != null && !swNotificationURL.Value.startsWith("/"))
					{
						// For example, "%from% wrote %subject%" becomes the result of
						// Addressee.tryExtractName on StrFrom, then " wrote ", then the subject.
						// Every occurrence of each placeholder is replaced.
						String speechNotification = swNotificationURL.Value;
						speechNotification = speechNotification.replace("%from%", Addressee.tryExtractName(msg.StrFrom));
						speechNotification = speechNotification.replace("%subject%", msg.Subject);

						swSpeech.Value = speechNotification;
					}
					else
					{
						// Without custom text, a fixed English sentence is used, giving the sender
						// name and the subject on two lines.
						String speechNotification = String.format("Message from, %s.\r\n%s", Addressee.tryExtractName(msg.StrFrom), msg.Subject);
						swSpeech.Value = speechNotification;
					}
				}

				break;
			}
		}
	}

	private boolean isFired(MailMessage msg)
	{
		CallLogger.Log("Checking message for rules :" + msg.Subject);

		// Conditions are combined with OR, so the first condition that fires fires the rule. A
		// rule with no conditions never fires.
		for (int i = 0; i< mConditions.size() ; i++)
		{
			RuleCondition rc = mConditions.get(i);
			if (rc.isFired(msg))
			{
				CallLogger.Log("Fired rule :" + this.RuleName);
				return(true);
			}
		}

		return(false);
	}

}
