package com.fennolix.exchange;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.OofSettings.OOFSTATE;
import com.fennolix.data.appobjects.Task;
import com.fennolix.exchange.ExchangeServiceBinding.BodyTypeType;
import com.fennolix.exchange.ExchangeServiceBinding.ConflictResolutionType;
import com.fennolix.exchange.ExchangeServiceBinding.CreateItemResponseType;
import com.fennolix.exchange.ExchangeServiceBinding.CreateItemType;
import com.fennolix.exchange.ExchangeServiceBinding.ExternalAudience;
import com.fennolix.exchange.ExchangeServiceBinding.ImportanceChoicesType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemChangeDescriptionType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemChangeType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemIdType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemInfoResponseMessageType;
import com.fennolix.exchange.ExchangeServiceBinding.ItemType;
import com.fennolix.exchange.ExchangeServiceBinding.OofState;
import com.fennolix.exchange.ExchangeServiceBinding.ResponseClassType;
import com.fennolix.exchange.ExchangeServiceBinding.ResponseCodeType;
import com.fennolix.exchange.ExchangeServiceBinding.SensitivityChoicesType;
import com.fennolix.exchange.ExchangeServiceBinding.SetUserOofSettingsRequest;
import com.fennolix.exchange.ExchangeServiceBinding.SetUserOofSettingsResponse;
import com.fennolix.exchange.ExchangeServiceBinding.TaskStatusType;
import com.fennolix.exchange.ExchangeServiceBinding.TaskType;
import com.fennolix.exchange.ExchangeServiceBinding.UnindexedFieldURIType;
import com.fennolix.exchange.ExchangeServiceBinding.UpdateItemResponseMessageType;
import com.fennolix.exchange.ExchangeServiceBinding.UpdateItemResponseType;
import com.fennolix.exchange.ExchangeServiceBinding.UpdateItemType;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Exchange 2007 SP1 provider built on the ActiveSync provider; handles tasks and OOF settings
 * through Exchange Web Services.
 */
public class Exchange2007SP1ServiceProvider extends ActiveSyncServiceProvider121
{
	/**
	 * Every task and OOF call dereferences this, so it must be non-null before those calls.
	 */
	ExchangeServiceBinding mProxy = null;

	@Override
	public boolean setOOF(OofSettings currentOOF, StringBuilder sbError)
	{
		try
		{
			if(!initializeForCall(sbError))
				return false;

			
			SetUserOofSettingsRequest goof = mProxy.new SetUserOofSettingsRequest();
			goof.Mailbox = mProxy.new EmailAddress();
						
			goof.Mailbox.Address = mAccountParams.EmailAddress;
			goof.UserOofSettings = mProxy.new UserOofSettings();
			goof.UserOofSettings.Duration = null;

			// The external reply text is still sent when the audience is None. Only who receives
			// it changes.
			goof.UserOofSettings.ExternalAudience = (currentOOF.bExternalOOFSpecified) ? ExternalAudience.All : ExternalAudience.None;
			goof.UserOofSettings.ExternalReply = mProxy.new ReplyBody();
			goof.UserOofSettings.ExternalReply.Message = xmlize(currentOOF.ExternalOOF);
			
			goof.UserOofSettings.InternalReply = mProxy.new ReplyBody();
			goof.UserOofSettings.InternalReply.Message = xmlize(currentOOF.InternalOOF);
			// Any state other than DISABLED or ENABLED is sent as Scheduled.
			goof.UserOofSettings.OofState = (currentOOF.mState == OOFSTATE.DISABLED) ? OofState.Disabled : ((currentOOF.mState == OOFSTATE.ENABLED) ? OofState.Enabled : OofState.Scheduled);

			// A Duration is sent only when both dates are present. Otherwise it stays null, as set
			// above.
			if(currentOOF.OOFStart != null && currentOOF.OOFEnd != null)
			{
				goof.UserOofSettings.Duration = mProxy.new Duration();
				// Shift the local start and end times to GMT
				java.util.Calendar cal = Calendar.getInstance();
				java.util.TimeZone tz = cal.getTimeZone();
				// The offset is read at each date's own instant, so a start and an end on opposite
				// sides of a daylight-saving change each get their own shift. For example, at
				// UTC+2 the offset is 7,200,000 ms, so 10:00 local is sent as 08:00 GMT.
				long nOffset = tz.getOffset(currentOOF.OOFStart.getTime());
				java.util.Calendar c = Calendar.getInstance();
				c.setTime(currentOOF.OOFStart);
				// The int cast is enough because zone offsets stay within about ±14 hours, roughly
				// 50,400,000 ms.
				c.add(Calendar.MILLISECOND, (int)-nOffset);
				goof.UserOofSettings.Duration.StartTime = c.getTime();
								
				nOffset = tz.getOffset(currentOOF.OOFEnd.getTime());
				c = Calendar.getInstance();
				c.setTime(currentOOF.OOFEnd);
				c.add(Calendar.MILLISECOND, (int)-nOffset);
				goof.UserOofSettings.Duration.EndTime = c.getTime();
			}

			
			SetUserOofSettingsResponse goofr = mProxy.SetUserOofSettings(goof);
			if(goofr == null || goofr.ResponseMessage == null || goofr.ResponseMessage.ResponseClass != ResponseClassType.Success)
			{
				sbError.append("OOF settings returned NULL");
				return true;
			}
			return true;
		}
		catch(Exception ex)
		{
			String err = ex.getMessage() + "-> Setting OOF Settings";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
		}

		return false;
	}

	private String xmlize(String oof)
	{
		if(oof == null)
			return null;
		// Text containing "/>" is taken as markup already and is encoded without converting
		// newlines. Other text gets "<br>" for each newline first, so "a\nb" becomes "a<br>b"
		// before EncodeXML. Null passes through as null.
		if(oof.contains("/>"))
			return StoopidHelpers.EncodeXML(oof);
		
		return StoopidHelpers.EncodeXML(oof.replace("\n", "<br>"));
	}
	
	
	@Override
	public boolean supportsOOF()
	{
		return true;
	}

	@Override
	public boolean supportsContactPhotos()
	{
		return false;
	}

	@Override
	public boolean CreateUpdateTask(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk, StringBuilder sbError)
	{
		try
		{
			UIHelpers.UpdateUI(uiUpdater, null, "Updating task...");
			// A task with no server id has never been created there, so it is created. Otherwise
			// it is updated in place.
			if(tsk.OriginalTaskID == null)
				return createTaskItem(tsk);
			return updateTaskItem(db, tsk);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception updating task:" + ex.getMessage());			
		}
		return false;
	}

	private boolean updateTaskItem(SQLiteDatabase db, Task tsk)
	{
		try
		{
    		UpdateItemType uit = mProxy.new UpdateItemType();
    		ItemIdType iit = mProxy.new ItemIdType();
    		// The id and change key come from the stored server item. The change key tells the
    		// server which version of the item this edit was based on.
    		iit.Id = tsk.OriginalTaskID;
    		iit.ChangeKey = tsk.OriginalTaskChangeKey;

    		// 1. Load the original task.
    		Task org = new Task();
    		String error = "";
    		ArrayList<DBBase> al = org.loadWhere(db, false, org.getColumnNames(), "TaskID=?", new String[] {tsk.OriginalTaskID}, null, null, null, null, error);
    		
    		// With no stored copy there is nothing to diff against. The call ends as done without
    		// contacting the server.
    		if(al == null || al.size() == 0)
    			return true; // no stored original to compare against
    		
			// 2. Calculate all the changes and put in the update fields
    		Task org1 = (Task)al.get(0);
    		if(org1 == null)
    			return true;
    		ArrayList<ItemChangeDescriptionType> clchanges = getChanges(tsk, org1);
    		if(clchanges == null || clchanges.size() == 0)
    			return true;

    		// The single task gets one ItemChange, and that change carries every field update.
    		uit.ItemChanges = new ItemChangeType[1];
			// 3. Put the item in the right place
    		ItemChangeType ict = mProxy.new ItemChangeType();
    		ict.Item = iit;
    		ict.Updates = new ItemChangeDescriptionType[clchanges.size()];
    		uit.ItemChanges[0] = ict;
    		
    		for(int i=0; i< clchanges.size(); i++)
    		{
    			ItemChangeDescriptionType icdt = (ItemChangeDescriptionType)clchanges.get(i);
        		ict.Updates[i] = icdt;
    		}

			// 4. Send over the wire
    		uit.ConflictResolution = ConflictResolutionType.AutoResolve;

        	UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
    		if(uirt == null || uirt.ResponseMessages == null || uirt.ResponseMessages.Items == null || uirt.ResponseMessages.Items.length <= 0)
    		{
    			Log.e("WND-DBG", "Error updating task");
    			return false;
    		}
    		
    		// Only the first response message is read, because exactly one item change is sent.
    		UpdateItemResponseMessageType iirm = (UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0]; 
			if(iirm.ResponseCode != ResponseCodeType.NoError)
			{
				Log.e("WND-DBG", "Error updating task :" + iirm.MessageText);
			}
    		return true;
		}
		catch(Exception ex)
		{
		}
		return false;
	}

	/**
	 * Any result other than DELETE, including NOCHANGE, sets the field to the new value. Unchanged
	 * fields are therefore rewritten too.
	 */
	private ArrayList<ItemChangeDescriptionType> getChanges(Task tsk, Task org)
	{
		ArrayList<ItemChangeDescriptionType> clchanges = new ArrayList<ItemChangeDescriptionType>();

		FieldOperation fo = getOperationForField(tsk.Body, org.Body);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.itemBody, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.Body = mProxy.new BodyType();
			cit.Body.BodyType1 = BodyTypeType.Text;
			cit.Body.Value = tsk.Body;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemBody, cit, clchanges);
		}
		
		fo = getOperationForField(tsk.Subject, org.Subject);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.itemSubject, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.Subject = tsk.Subject;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemSubject, cit, clchanges);
		}
		
		fo = getOperationForField(tsk.StartDate, org.StartDate);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskStartDate, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.StartDate = StoopidHelpers.toGMT(tsk.StartDate);
			cit.StartDateSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskStartDate, cit, clchanges);
		}

		fo = getOperationForField(tsk.DueDate, org.DueDate);
		if(fo == FieldOperation.DELETE)
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskDueDate, clchanges);
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.DueDateSpecified = true;
			cit.DueDate = StoopidHelpers.toGMT(tsk.DueDate);
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskDueDate, cit, clchanges);
		}

		// Deleting the reminder time alone would leave the reminder flag set, so ReminderIsSet is
		// also sent as false. The set path sends both the time and the flag.
		fo = getOperationForField(tsk.ReminderAt, org.ReminderAt);
		if(fo == FieldOperation.DELETE)
		{
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.itemReminderDueBy, clchanges);
			TaskType cit = mProxy.new TaskType();
			cit.ReminderIsSet = false;
			cit.ReminderIsSetSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemReminderIsSet, cit, clchanges);
		}
		else
		{
			TaskType cit = mProxy.new TaskType();
			cit.ReminderDueBy = StoopidHelpers.toGMT(tsk.ReminderAt);
			cit.ReminderDueBySpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemReminderDueBy, cit, clchanges);

			TaskType cit1 = mProxy.new TaskType();
			cit1.ReminderIsSet = true;
			cit1.ReminderIsSetSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.itemReminderIsSet, cit1, clchanges);
		}
		
		// Status, completion date, sensitivity and importance are sent on every update, with no
		// comparison against the stored task.
		TaskType cit = mProxy.new TaskType();
		cit.Status = (tsk.IsComplete) ? TaskStatusType.Completed : TaskStatusType.InProgress;
		cit.StatusSpecified = true;
		addSetItemTypeUnindexed(UnindexedFieldURIType.taskStatus, cit, clchanges);
		if(tsk.IsComplete)
		{
			TaskType cit1 = mProxy.new TaskType();
			cit1.CompleteDate = new Date();
			cit1.CompleteDateSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, cit1, clchanges);
		}
		else
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, clchanges);

		TaskType tit = mProxy.new TaskType();
		tit.SensitivitySpecified = true;
		// Values outside 0–3 leave Sensitivity unassigned while SensitivitySpecified is still
		// true.
		switch(tsk.Sensitivity)
		{
		case 0:
			tit.Sensitivity = SensitivityChoicesType.Normal;
			break;
		case 1:
			tit.Sensitivity = SensitivityChoicesType.Personal;
			break;
		case 2:
			tit.Sensitivity = SensitivityChoicesType.Private;
			break;
		case 3:
			tit.Sensitivity = SensitivityChoicesType.Confidential;
			break;
		}
		addSetItemTypeUnindexed(UnindexedFieldURIType.itemSensitivity, tit, clchanges);
		
		TaskType tit2 = mProxy.new TaskType();
		tit2.ImportanceSpecified = true;
		// The mapping is 0 = Low, 1 = Normal and 2 = High. Any other value leaves Importance
		// unassigned but marked as specified.
		switch(tsk.Importance)
		{
		case 2:
			tit2.Importance = ImportanceChoicesType.High;
			break;
		case 1:
			tit2.Importance = ImportanceChoicesType.Normal;
			break;
		case 0:
			tit2.Importance = ImportanceChoicesType.Low;
			break;
		}
		addSetItemTypeUnindexed(UnindexedFieldURIType.itemImportance, tit2, clchanges);
		
		return clchanges;
	}

	/**
	 * This builds only the status and completion-date changes used when marking a task complete or
	 * not complete. Other fields are left as they are on the server.
	 */
	private ArrayList<ItemChangeDescriptionType> getChangesMark(Task tsk, boolean bComplete)
	{
		ArrayList<ItemChangeDescriptionType> clchanges = new ArrayList<ItemChangeDescriptionType>();

		TaskType cit = mProxy.new TaskType();
		cit.Status = (bComplete) ? TaskStatusType.Completed : TaskStatusType.InProgress;
		cit.StatusSpecified = true;
		addSetItemTypeUnindexed(UnindexedFieldURIType.taskStatus, cit, clchanges);
		if(bComplete)
		{
			TaskType cit1 = mProxy.new TaskType();
			cit1.CompleteDate = StoopidHelpers.toGMT(new Date());
			cit1.CompleteDateSpecified = true;
			addSetItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, cit1, clchanges);
		}
		else
			addDeleteItemTypeUnindexed(UnindexedFieldURIType.taskCompleteDate, clchanges);
		
		return clchanges;
	}

	/**
	 * This is the result of comparing a task field's new value with its stored value.
	 */
	enum FieldOperation
	{
		DELETE,
		CHANGE,
		NOCHANGE
	};

	
	private boolean createTaskItem(Task tsk)
	{
		try
		{
    		TaskType tit = mProxy.new TaskType(); 
			CreateItemType cit = mProxy.new CreateItemType();
			cit.Items = mProxy.new NonEmptyArrayOfAllItemsType();
			cit.Items.Items = new ItemType[1];
			cit.Items.Items[0] = tit;
			// Fill in the subject of the task
			tit.Subject = tsk.Subject;
			
			// Fill in the importance
			switch(tsk.Importance)
			{
			case 2:
				tit.Importance = ImportanceChoicesType.High;
				break;
			case 1:
				tit.Importance = ImportanceChoicesType.Normal;
				break;
			case 0:
				tit.Importance = ImportanceChoicesType.Low;
				break;
			}
			tit.ImportanceSpecified = true;

			// Fill in the sensitivity
			switch(tsk.Sensitivity)
			{
			case 0:
				tit.Sensitivity = SensitivityChoicesType.Normal;
				break;
			case 1:
				tit.Sensitivity = SensitivityChoicesType.Personal;
				break;
			case 2:
				tit.Sensitivity = SensitivityChoicesType.Private;
				break;
			case 3:
				tit.Sensitivity = SensitivityChoicesType.Confidential;
				break;
			}
			tit.SensitivitySpecified = true;
			
			// A date at or before the epoch (0 or below) is treated as absent and is not sent.
			if(tsk.DueDate != null && tsk.DueDate.getTime() > 0)
			{
				tit.DueDate = StoopidHelpers.toGMT(tsk.DueDate);
				tit.DueDateSpecified = true;
			}
			else
			{
				tit.DueDateSpecified = false;
			}
			if(tsk.StartDate != null && tsk.StartDate.getTime() > 0)
			{
				tit.StartDate = StoopidHelpers.toGMT(tsk.StartDate);
				tit.StartDateSpecified = true;
			}
			else
			{
				tit.StartDateSpecified = false;
			}

			// When there is no reminder, ReminderIsSet is still sent, as false, so that the new
			// item explicitly has no reminder.
			if(tsk.ReminderAt != null && tsk.ReminderAt.getTime() > 0)
			{
				// This uses the millisecond overload of toGMT, unlike the Date overload used for
				// the other dates.
				tit.ReminderDueBy = new Date(StoopidHelpers.toGMT(tsk.ReminderAt.getTime()));
				tit.ReminderDueBySpecified = true;
				tit.ReminderIsSet = true;
				tit.ReminderIsSetSpecified = true;
			}
			else
			{
				tit.ReminderDueBySpecified = false;
				tit.ReminderIsSet = false;
				tit.ReminderIsSetSpecified = true;
			}
			
			// Set the description of the task
			if(tsk.Body != null)
			{
				tit.Body = mProxy.new BodyType();
				tit.Body.BodyType1 = BodyTypeType.Text;
				tit.Body.Value = tsk.Body;
			}

			CreateItemResponseType cirt = mProxy.CreateItem(cit);
			if(cirt == null || cirt.ResponseMessages == null || cirt.ResponseMessages.Items == null || cirt.ResponseMessages.Items.length <= 0)
			{
				Log.e("WND-DBG", "Error saving task");
				return false;
			}
			
			// One item is created, so only the first response message is checked.
			ItemInfoResponseMessageType iirm = (ItemInfoResponseMessageType)cirt.ResponseMessages.Items[0];
			if(iirm.ResponseCode != ResponseCodeType.NoError)
			{
				Log.e("WND-DBG", "Error saving task:" + iirm.MessageText);
				return false;
			}
			return true;
		}
		catch(Exception ex)
		{
			
		}
		return false;
	}

	@Override
	public boolean markTask(SQLiteDatabase db, StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk, boolean bComplete, StringBuilder sbError)
	{
		try
		{
    		UpdateItemType uit = mProxy.new UpdateItemType();
    		ItemIdType iit = mProxy.new ItemIdType();
    		iit.Id = tsk.OriginalTaskID;
    		iit.ChangeKey = tsk.OriginalTaskChangeKey;

    		// 1. Load the original task.
    		Task org = new Task();
    		String error = "";
    		ArrayList<DBBase> al = org.loadWhere(db, false, org.getColumnNames(), "TaskID=?", new String[] {tsk.OriginalTaskID}, null, null, null, null, error);
    		
    		// A task with no stored local record ends the call as done with nothing sent.
    		if(al == null || al.size() == 0)
    			return true; // no stored original to update
    		
			// 2. Calculate all the changes and put in the update fields
    		Task org1 = (Task)al.get(0);
    		if(org1 == null)
    			return true;
    		// Only the completion flag is used here. The other task fields are not read.
    		ArrayList<ItemChangeDescriptionType> clchanges = getChangesMark(tsk, bComplete);
    		if(clchanges == null || clchanges.size() == 0)
    			return true;

    		uit.ItemChanges = new ItemChangeType[1];
			// 3. Put the item in the right place
    		ItemChangeType ict = mProxy.new ItemChangeType();
    		ict.Item = iit;
    		ict.Updates = new ItemChangeDescriptionType[clchanges.size()];
    		uit.ItemChanges[0] = ict;
    		
    		for(int i=0; i< clchanges.size(); i++)
    		{
    			ItemChangeDescriptionType icdt = (ItemChangeDescriptionType)clchanges.get(i);
        		ict.Updates[i] = icdt;
    		}

			// 4. Send over the wire
    		uit.ConflictResolution = ConflictResolutionType.AutoResolve;

        	UpdateItemResponseType uirt = mProxy.UpdateItem(uit);
    		if(uirt == null || uirt.ResponseMessages == null || uirt.ResponseMessages.Items == null || uirt.ResponseMessages.Items.length <= 0)
    		{
    			Log.e("WND-DBG", "Error updating task");
    			return false;
    		}
    		
    		UpdateItemResponseMessageType iirm = (UpdateItemResponseMessageType)uirt.ResponseMessages.Items[0]; 
			if(iirm.ResponseCode != ResponseCodeType.NoError)
			{
				Log.e("WND-DBG", "Error updating task :" + iirm.MessageText);
			}
    		return true;
		}
		catch(Exception ex)
		{
		}
		return false;
	}

	
}
