package com.fennolix.nitroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Data and navigation for the home, mail and compose job tests: folders and mails are stored with
 * the app's own row classes, screens are started from the intents the app sends.
 */
class MailJobsData {

    /** Drops the database handles, account and mail selection kept from an earlier test. */
    static void reset() {
        StartJobsTest.freshDatabase();
        ViewEmail.mSelectionIDs.clear();
    }

    static SQLiteDatabase db() {
        return StartJobsTest.db();
    }

    /**
     * A synced mail folder, as FolderSync leaves it: the inbox is the row every new database
     * starts with, stamped with its server id; other folders are new rows.
     */
    static Folder folder(String id, String name) {
        Folder f = name.equals("Inbox") ? Folder.getInboxFolder(db()) : new Folder();
        f.FolderID = id;
        f.ASFolderID = id;
        f.Name = name;
        f.AccountID = "Exchange Mail";
        f.ASFolderType = name.equals("Inbox") ? "2" : "12";
        f.FolderType = "IPF.Note";
        f.ASSyncKey = "7";
        f.IsEnabled = true;
        f.save(db(), "");
        return Folder.getFolderForFolderID(db(), id);
    }

    /** A received mail, minutesAgo before now; returns it as stored. */
    static MailMessage mail(String folderId, String subject, String from, int minutesAgo) {
        MailMessage m = new MailMessage();
        m.MessageID = "srv-" + subject;
        m.AccountID = "Exchange Mail";
        m.FolderID = folderId;
        m.Subject = subject;
        m.StrFrom = from;
        m.StrTo = "Me <me@example.com>";
        m.Body = "Body of " + subject;
        m.BodyFormat = "Text";
        m.ReceivedOn = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        m.save(db(), "");
        return MailMessage.getMessageForMessageID(db(), m.MessageID);
    }

    /** An outgoing mail in the given state (draft, error...). */
    static MailMessage outgoing(String subject, int status) {
        MailMessage m = new MailMessage();
        m.MessageID = "out-" + subject;
        m.AccountID = "Exchange Mail";
        m.Subject = subject;
        m.StrTo = "Ann <ann@example.com>";
        m.Body = "Draft body";
        m.BodyFormat = "Text";
        m.Direction = MailMessage.MSG_DIRECTION_OUT;
        m.Status = status;
        m.SendAction = MailMessage.MSG_SEND_ACTION_SEND;
        m.ReceivedOn = new Date();
        m.save(db(), "");
        return MailMessage.getMessageForMessageID(db(), m.MessageID);
    }

    /** The home screen, as the launcher starts it. */
    static NitroidMain home() {
        return StartJobsTest.start();
    }

    static void menu(Activity act, int id) {
        shadowOf(act).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** Presses Yes (the positive button) in the latest alert. */
    static void yes() {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The queued operations, sorted, as "code:original MessageID[:folder]". */
    static List<String> ops() {
        MailMessage m = new MailMessage();
        List<String> res = new ArrayList<String>();
        for (DBBase row : m.loadWhere(db(), false, m.getColumnNames(), "Direction=? and Status=?",
                new String[] {"2", "2"}, null, null, "_id", null, "")) {
            MailMessage op = (MailMessage) row;
            res.add(op.SendAction + ":" + op.OriginalMessageID + (op.SendAction == 8 ? ":" + op.FolderID : ""));
        }
        Collections.sort(res);
        return res;
    }

    /** Starts the activity that the last intent sent by from resolves to, as the system would. */
    static <T extends Activity> T next(Activity from) throws Exception {
        return MailJobsData.<T>nextControlled(from).get();
    }

    /** As next, but hands back the activity's controller (to pause and resume it). */
    static <T extends Activity> ActivityController<T> nextControlled(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        return control(new Intent(intent));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> control(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = ri.activityInfo.name;
        }
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }
}
