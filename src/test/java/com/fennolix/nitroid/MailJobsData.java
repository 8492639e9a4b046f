package com.fennolix.nitroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Data and navigation for the home, mail and compose job tests: folders and mails are stored with
 * the app's own row classes, screens are started from the intents the app sends.
 */
class MailJobsData {

    /** Drops the database handles and account cached by an earlier test of this JVM. */
    static void reset() {
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        ViewEmail.mSelectionIDs.clear();
    }

    static SQLiteDatabase db() {
        return BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
    }

    static Folder folder(String id, String name) {
        Folder f = new Folder();
        f.FolderID = id;
        f.Name = name;
        f.DistingiushedName = name;
        f.AccountID = "Exchange Mail";
        f.FolderType = "IPF.Note";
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

    /** Starts the activity that the last intent sent by from resolves to, as the system would. */
    static <T extends Activity> T next(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError("no activity started by " + from.getClass().getSimpleName());
        return start(new Intent(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = ri.activityInfo.name;
        }
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(name), intent);
        T act = c.setup().get();
        ShadowLooper.idleMainLooper();
        return act;
    }
}
