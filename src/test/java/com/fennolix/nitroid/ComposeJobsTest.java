/*
 * Drives the compose screen the way a user would, on a database that MailJobsData resets before
 * each test and that is seeded with one contact. The first test fills To and CC through
 * autocomplete and the add and delete buttons, sets the importance from the menu, saves a draft
 * and sends, reading the outgoing rows back through outbox after each step. The second opens the
 * attachment screen, walks a file picker to a temporary file, hands each activity result back by
 * hand, and checks the path saved with the draft, then that the picker still opens in a deleted
 * folder.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailJobsData.db;
import static com.fennolix.nitroid.MailJobsData.home;
import static com.fennolix.nitroid.MailJobsData.menu;
import static com.fennolix.nitroid.MailJobsData.next;
import static com.fennolix.nitroid.MailJobsData.nextControlled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;

import com.fennolix.choosers.file.FileChoiceItem;
import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBBase;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Writing a mail from the home screen: addresses, importance, attachments, draft and send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabActivityShadow.class)
public class ComposeJobsTest {
    /**
     * A fresh real directory per test, removed afterwards, so the picker lists actual files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        MailJobsData.reset();
        Contact ann = new Contact();
        ann.FullName = "Ann Lee";
        ann.FirstName = "Ann";
        ann.Email1 = "ann@example.com";
        // "an" in the autocomplete test matches this contact.
        ann.save(db(), "");
    }

    /**
     * Opens the home screen, clicks its send-mail button and returns the compose screen that the
     * click started.
     */
    private static ComposeMessage compose() throws Exception {
        NitroidMain main = home();
        main.findViewById(R.id.BtnSendEmail).performClick();
        return next(main);
    }

    /** ComposeMessage as a plain Activity, whose shadow the tab shadow extends. */
    private static Activity screen(ComposeMessage c) {
        // Typing the value as Activity makes shadowOf resolve to its Activity overload, which
        // gives access to started services, started activities and results.
        return c;
    }

    /** The outgoing mails, in the order they were written. */
    public static ArrayList<MailMessage> outbox() {
        MailMessage m = new MailMessage();
        ArrayList<MailMessage> res = new ArrayList<MailMessage>();
        // Only rows with Direction 2 are read, ordered by _id, so the list comes out in insertion
        // order.
        for (DBBase row : m.loadWhere(db(), false, m.getColumnNames(), "Direction=?", new String[] {"2"}, null, null, "_id", null, ""))
            res.add((MailMessage) row);
        return res;
    }

    @Test
    public void composeCompletesAddressesSavesDraftAndQueuesTheMail() throws Exception {
        ComposeMessage c = compose();
        // Typing part of a stored contact's name offers the contact's address.
        AutoCompleteTextView to = (AutoCompleteTextView) c.findViewById(R.id.txtToEmail);
        ComposeMessage.ContactListAdapter adapter = (ComposeMessage.ContactListAdapter) to.getAdapter();
        // Runs the filter query directly on the test thread instead of through the filter's
        // worker.
        Cursor hits = adapter.runQueryOnBackgroundThread("an");
        assertTrue(hits.moveToFirst());
        // convertResultToString gives the text the field would receive: full name, then the
        // address in angle brackets with no space between.
        to.setText(((Filterable) adapter).getFilter().convertResultToString(hits));
        assertEquals("Ann Lee<ann@example.com>", to.getText().toString());
        // The add button moves the typed address into the To list.
        c.findViewById(R.id.btnAddTo).performClick();
        ListView toList = (ListView) c.findViewById(R.id.lstSendTo);
        assertEquals(1, toList.getAdapter().getCount());
        // A CC added by mistake is taken out again with its row's delete button.
        EditText cc = (EditText) c.findViewById(R.id.txtCCEmail);
        cc.setText("wrong@example.com");
        c.findViewById(R.id.btnAddCC).performClick();
        ListView ccList = (ListView) c.findViewById(R.id.lstSendCC);
        // The delete button exists only on a row view, so row 0 is built with getView to click it.
        ccList.getAdapter().getView(0, null, ccList).findViewById(R.id.BtnDeleteAddress).performClick();
        cc.setText("carl@example.com");
        c.findViewById(R.id.btnAddCC).performClick();
        // A count of 1 after adding carl proves that the wrong address was removed.
        assertEquals(1, ccList.getAdapter().getCount());
        ((EditText) c.findViewById(R.id.edtSubject)).setText("Quarterly report");
        ((EditText) c.findViewById(R.id.edtEmailBody)).setText("Numbers inside.");
        menu(c, R.id.mnuImportance);
        // The importance constant is used as the item's position in the dialog list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(MailMessage.IMPORTANCE_HIGH);

        c.findViewById(R.id.btnSaveDraft).performClick();
        // A saved draft is one outgoing row with draft status.
        assertEquals(1, outbox().size());
        assertEquals(MailMessage.MSG_STATUS_DRAFT, outbox().get(0).Status);

        // Sending is expected to reuse the draft row (the count stays 1), queue it, finish the
        // screen and start the listener service.
        c.findViewById(R.id.btnSend).performClick();
        assertTrue(c.isFinishing());
        ArrayList<MailMessage> out = outbox();
        assertEquals(1, out.size());
        MailMessage m = out.get(0);
        assertEquals(MailMessage.MSG_STATUS_QUEUED, m.Status);
        assertEquals(MailMessage.MSG_SEND_ACTION_SEND, m.SendAction);
        assertEquals("Ann Lee<ann@example.com>", m.StrTo);
        // An address typed without a name is stored with its local part as the display name.
        assertEquals("carl<carl@example.com>", m.StrCC);
        assertEquals("Quarterly report", m.Subject);
        // startsWith allows text to follow the typed body.
        assertTrue(m.Body.startsWith("Numbers inside."));
        assertEquals(MailMessage.IMPORTANCE_HIGH, m.Importance);
        assertEquals(ExchangeListenerSvc.class.getName(), shadowOf(screen(c)).getNextStartedService().getComponent().getClassName());
    }

    /** Walks the file picker from the file system's root down to the file and picks it. */
    private static void pick(FilePicker picker, File file) {
        // Goes up to the root "/" first, so the walk starts from a known place whatever folder the
        // picker opened in.
        while (!picker.getTitle().toString().equals("/"))
            picker.findViewById(R.id.btnFolderUp).performClick();
        ListView lst = (ListView) picker.findViewById(R.id.lstFolders);
        String target = file.getAbsolutePath();
        while (!picker.isFinishing()) {
            int pos = -1;
            for (int i = 0; i < lst.getAdapter().getCount(); i++) {
                String p = ((FileChoiceItem) lst.getAdapter().getItem(i)).mPath;
                // Matches the target itself or a folder on its path; adding "/" keeps docs from
                // matching a sibling such as docs2.
                if (target.equals(p) || target.startsWith(p + "/"))
                    pos = i;
            }
            // With no path toward the target listed, fail and show the folder instead of looping
            // forever.
            if (pos < 0)
                throw new AssertionError("not listed under " + picker.getTitle() + ": " + target);
            // Clicking a folder enters it; clicking the file should finish the picker, which ends
            // the loop.
            lst.performItemClick(null, pos, pos);
        }
    }

    @Test
    public void attachmentsArePickedFromTheFileSystem() throws Exception {
        // "hello" is 5 bytes, the size the attachment status reports.
        File file = new File(tmp.newFolder("docs"), "notes.txt");
        FileWriter w = new FileWriter(file);
        w.write("hello");
        w.close();
        ComposeMessage c = compose();
        c.findViewById(R.id.btnAttachments).performClick();
        // The request intent is kept so its result can be handed back later, since the test
        // delivers every result by hand.
        Intent addRequest = shadowOf(screen(c)).peekNextStartedActivityForResult().intent;
        ActivityController<AddAttachments> ctl = nextControlled(c);
        AddAttachments add = ctl.get();

        add.findViewById(R.id.btnFileAdd).performClick();
        Intent pickRequest = shadowOf(add).peekNextStartedActivityForResult().intent;
        // AddAttachments is paused while the picker runs, gets the result, and is then resumed,
        // the same order Android uses to deliver a result before onResume.
        ctl.pause();
        FilePicker picker = next(add);
        pick(picker, file);
        shadowOf(add).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ctl.resume();
        // Runs the main-thread work that has been posted, so the list reflects the picked file
        // before it is read.
        ShadowLooper.idleMainLooper();

        ListView lst = (ListView) add.findViewById(R.id.lstAttachments);
        assertEquals(1, lst.getAdapter().getCount());
        AttachmentInfo att = (AttachmentInfo) lst.getAdapter().getItem(0);
        assertEquals("notes.txt", att.AttachmentUniqueName);
        assertEquals("Selected : 5 Bytes", att.statusString);
        add.findViewById(R.id.btnAttsSelect).performClick();
        shadowOf(screen(c)).receiveResult(addRequest, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        c.findViewById(R.id.btnSaveDraft).performClick();
        // The draft stores the attachment as its absolute path.
        assertEquals(file.getAbsolutePath(), outbox().get(0).AttachmentList);

        // The picker starts in the folder used last; once that folder is gone it still opens.
        file.delete();
        // The file goes first because a folder can only be deleted when it is empty.
        file.getParentFile().delete();
        add.findViewById(R.id.btnFileAdd).performClick();
        picker = next(add);
        // The picker reopens in the last folder even though it is gone, and shows an empty list
        // instead of failing.
        assertEquals(file.getParent(), picker.getTitle().toString());
        assertEquals(0, ((ListView) picker.findViewById(R.id.lstFolders)).getAdapter().getCount());
    }
}
