/*
 * Drives the profile manager screen under Robolectric to check that profiles are created, renamed,
 * switched to and deleted, and that each profile keeps its own mail database. The reset runs
 * before and after each test, clearing the static database handles and the profile list, so each
 * test starts with only the default profile. The static helpers read names from the list adapter,
 * type into the latest dialog, and pick items from a row's context menu. Each helper idles the
 * main looper after its click, so queued list refreshes finish before the next assertion.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.libraries.data.DBProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Profiles (ProfileManager, started by an explicit intent): each profile has its own database. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Running the reset on both sides of a test keeps profile and database state held in statics
     * from reaching the next test.
     */
    @Before
    @After
    public void fresh() {
        StartJobsTest.freshDatabase();
        DBProfile.resetProfiles();
    }

    /**
     * Returns names in adapter order, the order the rows appear on screen; a fresh state yields
     * only the default profile.
     */
    static List<String> profiles(ProfileManager pm) {
        ListAdapter list = ((ListView) pm.findViewById(R.id.lstProfiles)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((DBProfile) list.getItem(i)).mProfileName);
        return names;
    }

    /** Types the name into the name dialog and presses OK. */
    static void enterName(String name) {
        // The name dialog is taken as the most recent dialog shown, so this must be called right
        // after the click that opens it.
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.txtvalue)).setText(name);
        dlg.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row of the profile list and picks the context menu item. */
    static void contextItem(ProfileManager pm, int row, int item) {
        ListView lst = (ListView) pm.findViewById(R.id.lstProfiles);
        // Measuring and laying out the list at a fixed 480 by 800 creates its row views; a list
        // that was never laid out has no children, and getChildAt would return null.
        lst.measure(0, 0);
        lst.layout(0, 0, 480, 800);
        View child = lst.getChildAt(row);
        // Menu entries are matched by displayed text against the string resource, so no entry is
        // clicked unless some entry's text equals that resource.
        assertTrue(lst.showContextMenuForChild(child));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(pm.getString(item)))
                shadowOf(menu).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    static int mails() {
        // Counts every mail row in whichever profile database is current, since the where clause
        // 1=1 matches all rows.
        return new MailMessage().getRowCount(StartJobsTest.db(), "1=1");
    }

    @Test
    public void createRenameSwitchAndDeleteProfiles() throws Exception {
        // This mail is saved before the screen opens, so it lands in the default profile's
        // database; the later counts of 0 and 1 show which database is open.
        MailMessage mail = new MailMessage();
        mail.AccountID = "Exchange Mail";
        mail.FolderID = "Inbox";
        mail.Subject = "Private";
        mail.ReceivedOn = new Date();
        assertTrue(mail.save(StartJobsTest.db(), ""));

        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), ProfileManager.class.getName());
        ProfileManager pm = Robolectric.buildActivity(ProfileManager.class, intent).setup().get();
        String def = pm.getString(R.string.default_account);
        assertEquals(Arrays.asList(def), profiles(pm));

        pm.findViewById(R.id.btnProfileAdd).performClick();
        enterName("Work");
        pm.findViewById(R.id.btnProfileAdd).performClick();
        enterName("Club");
        assertEquals(Arrays.asList(def, "Work", "Club"), profiles(pm));

        // Row 1 holds the first profile added, Work; renaming it changes its name in place and
        // keeps the list order.
        contextItem(pm, 1, R.string.cmenu_profile_rename);
        enterName("Office");
        assertEquals(Arrays.asList(def, "Office", "Club"), profiles(pm));

        // switching: the other profile starts with its own, empty database
        contextItem(pm, 1, R.string.cmenu_profile_switchto);
        assertEquals("Office", ((TextView) pm.findViewById(R.id.txtProfileName)).getText().toString());
        assertEquals(0, mails());

        // Row 2 is Club; deleting it leaves the default profile and Office.
        contextItem(pm, 2, R.string.cmenu_profile_delete);
        assertEquals(Arrays.asList(def, "Office"), profiles(pm));

        // Item 0 of the change dialog is the default profile, whose database still holds the mail
        // saved at the start, hence the count of 1.
        pm.findViewById(R.id.btnProfileChange).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(def, ((TextView) pm.findViewById(R.id.txtProfileName)).getText().toString());
        assertEquals(1, mails());
    }

    /** A profile added after the newest one was deleted gets a new id, not the deleted profile's (and its database). */
    @Test
    public void profileAddedAfterDeletingTheNewestGetsANewId() {
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), ProfileManager.class.getName());
        ProfileManager pm = Robolectric.buildActivity(ProfileManager.class, intent).setup().get();
        pm.findViewById(R.id.btnProfileAdd).performClick();
        enterName("Work");
        pm.findViewById(R.id.btnProfileAdd).performClick();
        enterName("Club");
        ListView lst = (ListView) pm.findViewById(R.id.lstProfiles);
        // The deleted profile's id is read before it is deleted so the replacement's id can be
        // compared with it.
        String club = ((DBProfile) lst.getAdapter().getItem(2)).mProfileID;
        contextItem(pm, 2, R.string.cmenu_profile_delete);

        pm.findViewById(R.id.btnProfileAdd).performClick();
        enterName("Team");
        // The new profile takes row 2, the position the deleted profile had, which is why the id
        // check matters.
        DBProfile team = (DBProfile) ((ListView) pm.findViewById(R.id.lstProfiles)).getAdapter().getItem(2);
        assertEquals("Team", team.mProfileName);
        assertNotEquals(club, team.mProfileID);
    }
}
