/*
 * Robolectric tests that open the mail list screen from the home screen and then the message
 * screen, over mails stored through MailJobsData. setUp builds a fresh database with an Inbox and
 * an Archive folder and four received mails of different ages. Each test reaches the list by
 * tapping the email button and starting whatever activity that intent resolves to. Private helpers
 * fill in the list's rows, read their subjects, tap a row's selection box, or pick a labelled item
 * in the latest alert. Actions bound for the server are checked through ops(), the sorted queue of
 * pending operations.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailJobsData.db;
import static com.fennolix.nitroid.MailJobsData.folder;
import static com.fennolix.nitroid.MailJobsData.home;
import static com.fennolix.nitroid.MailJobsData.mail;
import static com.fennolix.nitroid.MailJobsData.menu;
import static com.fennolix.nitroid.MailJobsData.next;
import static com.fennolix.nitroid.MailJobsData.ops;
import static com.fennolix.nitroid.MailJobsData.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.ExchangeListenerSvc;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The mail list and the message screen on stored mails, started from NitroidMain. */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
    /**
     * The stored rows, as reloaded after saving, so they carry their database _id for selecting
     * rows and reading them back.
     */
    MailMessage older, budget, lunch, old;

    @Before
    public void setUp() {
        // mSelectionIDs is static, so mails ticked in one test would still be selected in the next
        // unless cleared here.
        MailJobsData.reset();
        folder("inbox-id", "Inbox");
        folder("arch-id", "Archive");
        // Ages 30, 20 and 10 minutes make the inbox list, newest first, read Lunch, Budget, Older;
        // "Old news" (40 minutes) is only in Archive.
        older = mail("inbox-id", "Older", "Dan <dan@example.com>", 30);
        budget = mail("inbox-id", "Budget", "Bob <bob@example.com>", 20);
        lunch = mail("inbox-id", "Lunch", "Carol <carol@example.com>", 10);
        old = mail("arch-id", "Old news", "Eve <eve@example.com>", 40);
    }

    private static ViewEmail mailList() throws Exception {
        NitroidMain main = home();
        main.findViewById(R.id.BtnEmail).performClick();
        // The generic return of next is inferred as ViewEmail; a different activity started by the
        // button fails here with a ClassCastException.
        return next(main);
    }

    private static ListView list(ViewEmail v) {
        ListView lst = (ListView) v.findViewById(R.id.lstEmails);
        // Makes the ListView build its child rows, so getChildCount and getChildAt see them.
        shadowOf(lst).populateItems();
        return lst;
    }

    /** Subjects of the listed mails, top first. */
    private static String shown(ViewEmail v) {
        ListView lst = list(v);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lst.getChildCount(); i++) {
            // Rows without a subject view are skipped, so the result holds only mail subjects,
            // joined by commas.
            TextView sub = (TextView) lst.getChildAt(i).findViewById(R.id.subject);
            if (sub != null)
                sb.append(sb.length() > 0 ? "," : "").append(sub.getText());
        }
        return sb.toString();
    }

    /** Taps the selection box of the mail's row. */
    private static void select(ViewEmail v, MailMessage m) {
        ListView lst = list(v);
        for (int i = 0; i < lst.getChildCount(); i++) {
            View box = lst.getChildAt(i).findViewById(R.id.laySelCheck);
            // A row is matched when its selection box's tag equals the mail's _id as an Integer; a
            // row whose tag holds another type or id is left alone.
            if (box != null && Integer.valueOf(m._id).equals(box.getTag()))
                box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
    }

    private static void pickItem(String label) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // A label missing from the dialog gives index -1, which is passed on to clickOnItem as it
        // is.
        int i = Arrays.asList(shadowOf(dlg).getItems()).indexOf(label);
        shadowOf(dlg).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mailListSearchesAndSwitchesFolder() throws Exception {
        ViewEmail v = mailList();
        // The title counts the folder's mails: three in the inbox.
        assertEquals("Inbox (3)", v.getTitle().toString());
        assertEquals("Lunch,Budget,Older", shown(v));

        menu(v, R.id.mnuEmailSearch);
        assertEquals(View.VISIBLE, v.findViewById(R.id.searchBar).getVisibility());
        ((EditText) v.findViewById(R.id.txtEmailSearch)).setText("carol");
        assertEquals("Lunch", shown(v));
        v.findViewById(R.id.btnClearSearch).performClick();
        assertEquals("Lunch,Budget,Older", shown(v));

        menu(v, R.id.mnuEmailFolders);
        // The folder list shows each folder with its mail count; choosing Archive also stores it
        // as the account's open folder.
        pickItem("Archive (1)");
        assertEquals("Archive (1)", v.getTitle().toString());
        assertEquals("Old news", shown(v));
        assertEquals("arch-id", BaseServiceProvider.getAccountInfo(v, "Exchange Mail").CurrentOpenFolder);
    }

    @Test
    public void selectedMailsAreMarkedDeletedAndMovedThroughTheQueue() throws Exception {
        ViewEmail v = mailList();
        select(v, older);
        // Each mark or delete asks for confirmation, which yes() accepts.
        menu(v, R.id.mnuEmailMarkRead);
        yes();
        assertTrue(MailMessage.getMessageForID(db(), older._id).IsSeen);
        select(v, older);
        menu(v, R.id.mnuEmailMarkUnread);
        yes();
        assertFalse(MailMessage.getMessageForID(db(), older._id).IsSeen);
        // The title count stays at 3 after the read and unread marks, so it counts mails whatever
        // their read state.
        assertEquals("Inbox (3)", v.getTitle().toString());

        select(v, budget);
        menu(v, R.id.mnuEmailDelete);
        yes();
        select(v, lunch);
        menu(v, R.id.mnuEmailMove);
        pickItem("Archive");
        assertEquals("Older", shown(v));
        // ops() sorts as text, so the order here is by code, not by action. The message-screen
        // test shows that 6 comes from marking read, so 7 is the unread mark, 5 the delete, and 8,
        // the only code that carries a folder, the move to Archive.
        assertEquals(Arrays.asList("5:srv-Budget", "6:srv-Older", "7:srv-Older", "8:srv-Lunch:arch-id"), ops());
    }

    @Test
    public void fetchOlderAsksForTheNumberOfDays() throws Exception {
        ViewEmail v = mailList();
        menu(v, R.id.mnuEmailFetch);
        DlgGetNumber dlg = (DlgGetNumber) ShadowDialog.getLatestDialog();
        EditText days = (EditText) dlg.findViewById(R.id.txtvalue);
        // 9 days leaves OK disabled and 3 enables it; the upper limit itself lies between these
        // values.
        days.setText("9");
        assertFalse(dlg.findViewById(R.id.btnOK).isEnabled());
        days.setText("3");
        assertTrue(dlg.findViewById(R.id.btnOK).isEnabled());
        dlg.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();

        // The history fetch (a background thread) resets the mail folders' sync state and asks
        // for a refresh.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for at most 10 s. If no service has started by then,
        // getNextStartedService returns null and the next line throws.
        while (shadowOf(v).peekNextStartedService() == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(ExchangeListenerSvc.class.getName(), shadowOf(v).getNextStartedService().getComponent().getClassName());
        // The sync key "7" that folder() stamped on the inbox is cleared by the fetch.
        assertNull(Folder.getFolderForFolderID(db(), "inbox-id").ASSyncKey);
    }

    @Test
    public void nextMessageWithoutSubjectShowsNoneOfThePrevious() throws Exception {
        // Lunch is still the newest, so it stays at row 0 and row 1 is Budget.
        lunch.Subject = null;
        lunch.save(db(), "");
        ViewEmail v = mailList();
        shadowOf(list(v)).performItemClick(1);
        ViewMessage msg = next(v);
        assertEquals("Budget", ((TextView) msg.findViewById(R.id.subject)).getText().toString());
        msg.findViewById(R.id.BtnNext).performClick();
        assertEquals("Body of Lunch", ((TextView) msg.findViewById(R.id.EmailBody)).getText().toString());
        // The subject view is emptied rather than left showing Budget's subject.
        assertEquals("", ((TextView) msg.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void openMessageShowsBodyNeighboursAddresseesAndAttachments() throws Exception {
        budget.AttachmentCount = 2;
        // Two entries separated by a newline, each an id and a file name split by a tab, matching
        // AttachmentCount 2.
        budget.AttachmentList = "att1\treport.pdf\natt2\tphoto.jpg";
        budget.save(db(), "");
        Contact bob = new Contact();
        bob.FullName = "Bob Smith";
        bob.Email1 = "bob@example.com";
        // Bob's stored address equals the Budget sender's, so the addressee row can open his
        // contact.
        bob.save(db(), "");
        ViewEmail v = mailList();
        shadowOf(list(v)).performItemClick(1);
        ViewMessage msg = next(v);
        assertEquals("Budget", ((TextView) msg.findViewById(R.id.subject)).getText().toString());
        assertEquals("Body of Budget", ((TextView) msg.findViewById(R.id.EmailBody)).getText().toString());
        // Opening a mail queues a mark-read operation (code 6) for it alone.
        assertEquals(Arrays.asList("6:srv-Budget"), ops());

        msg.findViewById(R.id.BtnNext).performClick();
        assertEquals("Lunch", ((TextView) msg.findViewById(R.id.subject)).getText().toString());
        // Next moves toward newer mails and Previous toward older ones: Lunch, then Budget, then
        // Older, the oldest.
        msg.findViewById(R.id.BtnPrevious).performClick();
        msg.findViewById(R.id.BtnPrevious).performClick();
        assertEquals("Older", ((TextView) msg.findViewById(R.id.subject)).getText().toString());
        msg.findViewById(R.id.BtnPrevious).performClick();
        assertEquals("No more messages!", ShadowToast.getTextOfLatestToast());
        // Moves back from Older to Budget, so the addressee and attachment checks run on Budget.
        msg.findViewById(R.id.BtnNext).performClick();

        // Addressees: the sender is a stored contact and opens it.
        msg.findViewById(R.id.btnShowAttendees).performClick();
        LinearLayout people = (LinearLayout) msg.findViewById(R.id.layAttendeeList);
        assertEquals(View.VISIBLE, people.getVisibility());
        // Child 1 is the sender's row; its button opens ShowContact with the contact's _id.
        View from = people.getChildAt(1);
        assertEquals("bob@example.com", ((TextView) from.findViewById(R.id.ContactEmail)).getText().toString());
        from.findViewById(R.id.BtnAddOrView).performClick();
        Intent show = shadowOf(msg).getNextStartedActivity();
        assertEquals(ShowContact.class.getName(), show.getComponent().getClassName());
        assertEquals(Contact.getContactForEmail(db(), "bob@example.com")._id, show.getLongExtra("windroid.extra.ITEM_ID", -1));

        msg.findViewById(R.id.BtnAttachments).performClick();
        ViewAttachments atts = next(msg);
        ListView lst = (ListView) atts.findViewById(R.id.lstAttachments);
        assertEquals(2, lst.getAdapter().getCount());
        AttachmentInfo first = (AttachmentInfo) lst.getAdapter().getItem(0);
        assertEquals("report.pdf", first.AttachmentUniqueName);
        // Each attachment starts out not downloaded, with the status text that asks for a click.
        assertEquals("Click once to download.", first.statusString);
    }
}
