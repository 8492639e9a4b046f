/*
 * Robolectric tests that start screens directly by explicit intent and check them against the
 * app's stored data. The screens are search over mail, contacts, events and tasks; category
 * colours; email and security options; the folder and category filter tabs; the shortcut picker;
 * the HTML text viewer; and the update download, which runs against a local stub server. The
 * @Config swaps Robolectric's TabActivity and TabHost shadows for empty ones so tab screens build
 * real tabs. fresh() clears the database, the stored settings and the category cache before and
 * after each test. Shared helpers store an account, reread it, lay out lists and collect the rows
 * of search results.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.settings.Categories;
import com.fennolix.nitroid.settings.EmailOptions;
import com.fennolix.nitroid.settings.SecurityOptions;
import com.fennolix.stubs.updates.UpdateStubServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

/** The screens of other versions that no menu starts, each opened by an explicit intent, on the app's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { OtherScreensJobsTest.RealTabActivity.class, OtherScreensJobsTest.RealTabHost.class, OtherScreensJobsTest.RealTabSpec.class })
public class OtherScreensJobsTest {

    /** Robolectric's TabActivity/TabHost shadows hand out a detached TabHost; these let the real ones run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {}
    // With no methods of its own beyond ShadowViewGroup, this shadow lets TabHost's real code run.
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}
    // Empty as well, so TabSpec objects behave as real ones.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    // Running after each test too keeps static state, such as the category cache and the database
    // settings, from reaching the next test class in the same run.
    @Before
    @After
    public void fresh() {
        StartJobsTest.freshDatabase();
        BlobDBHelper.clearDatabaseSettings();
        CategoryManager.clearCategories();
    }

    /** Starts the screen by an explicit intent, as the start command can. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Setting the class name makes the intent explicit, so the activity sees a component as it
        // would when started by name.
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work the screen posted during setup before the test inspects it.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static AccountParameters storeAccount() {
        AccountParameters ap = new AccountParameters();
        ap.init();
        ap.ServerName = "mail.example.com";
        ap.UserID = "jdoe";
        // Only the server and user are set over init's defaults; tests later check the server name
        // to see that a screen kept the stored account.
        assertTrue(ap.save(StartJobsTest.db(), ""));
        return ap;
    }

    static AccountParameters account() {
        // Drops cached handles so reload reads what the screens saved. The ServerName check in the
        // email options test shows the stored account survives this call.
        StartJobsTest.freshDatabase();
        AccountParameters ap = new AccountParameters();
        ap.init();
        assertTrue(ap.reload(StartJobsTest.db()));
        return ap;
    }

    /** Lays a list out on the screen, so its rows exist as they would on the device. */
    static void layOut(ListView list) {
        // A zero measure spec is UNSPECIFIED. Laying the list out at 480 by 800 creates its row
        // views, which item clicks and list-row ticks need.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    /** The rows the result list shows, as its adapter makes them. */
    static List<String> results(SearchAny search) {
        ListView list = (ListView) search.findViewById(R.id.lstResults);
        List<String> rows = new ArrayList<String>();
        // Each row is built fresh from the adapter (no recycled view) and all its texts are
        // collected. Before any search the adapter can be null, which gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.addAll(Start.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    @Test
    public void searchAnyFindsSavedMailContactsEventsAndTasksAndOpensThem() throws Exception {
        storeAccount();
        MailMessage mail = new MailMessage();
        mail.AccountID = "Exchange Mail";
        mail.FolderID = "Inbox";
        mail.MessageID = "m1";
        mail.Subject = "Review";
        mail.StrFrom = "Ann <ann@example.com>";
        // Each of the four items carries "bud" in a different field: mail body, contact name,
        // event location and task body. So a hit proves that field is searched,
        // case-insensitively.
        mail.Body = "<p>The budget for next year</p>";
        mail.ReceivedOn = new Date();
        assertTrue(mail.save(StartJobsTest.db(), ""));
        Contact cnt = new Contact();
        cnt.ContactID = "c1";
        cnt.FullName = "Bud Getty";
        assertTrue(cnt.save(StartJobsTest.db(), ""));
        Event evt = new Event();
        evt.EventID = "e1";
        evt.Subject = "Planning";
        evt.Location = "Budget room";
        evt.StartDateTime = evt.EndDateTime = new Date();
        assertTrue(evt.save(StartJobsTest.db(), ""));
        Task task = new Task();
        task.TaskID = "t1";
        task.Subject = "Send figures";
        task.Body = "The budget sheet";
        assertTrue(task.save(StartJobsTest.db(), ""));
        mail.MessageID = "gone";
        mail.Subject = "Old";
        assertTrue(mail.save(StartJobsTest.db(), ""));
        // A second mail is saved and then deleted, so "Old" must not be found: deleted rows are
        // not searched.
        assertTrue(mail.deleteWhere(StartJobsTest.db(), "MessageID='gone'", ""));

        SearchAny search = open(SearchAny.class, new Intent());
        ((EditText) search.findViewById(R.id.txtSearch)).setText("bud");
        search.findViewById(R.id.BtnSearch).performClick();
        List<String> rows = results(search);
        assertTrue(rows.toString(), rows.contains("Bud Getty") && rows.contains("Review") && rows.contains("Planning") && rows.contains("Send figures"));
        assertFalse(rows.contains("Old"));
        ((EditText) search.findViewById(R.id.txtSearch)).setText("zebra");
        search.findViewById(R.id.BtnSearch).performClick();
        // A term with no match leaves an empty result list.
        assertEquals(0, results(search).size());
        ((EditText) search.findViewById(R.id.txtSearch)).setText("bud");

        // options: search only tasks
        search.findViewById(R.id.BtnOptions).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        layOut(options.getListView());   // the rows show their ticks
        shadowOf(options).clickOnItem(0);
        shadowOf(options).clickOnItem(1);
        shadowOf(options).clickOnItem(2);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        search.findViewById(R.id.BtnSearch).performClick();
        // The task is the first row; its body may follow as a row of its own, so only the first
        // entry is compared.
        assertEquals(Arrays.asList("Send figures"), results(search).subList(0, 1));
        assertFalse(results(search).contains("Review"));
        // The search choices are written to the stored account, not only to the screen.
        assertFalse(account().getSearchEmail());

        ListView list = (ListView) search.findViewById(R.id.lstResults);
        layOut(list);
        shadowOf(list).performItemClick(0);
        Intent show = shadowOf(search).getNextStartedActivity();
        assertEquals("windroid.SHOW_TASK", show.getAction());
        // A task hit opens its own screen through an action, passing the task's row id in the
        // ITEM_ID extra.
        assertEquals(Task.getTaskForTaskID(StartJobsTest.db(), "t1")._id, show.getLongExtra("windroid.extra.ITEM_ID", -1));
    }

    @Test
    public void searchAnyListsATaskWhoseCategoryIsGone() throws Exception {
        storeAccount();
        Task task = new Task();
        task.TaskID = "t1";
        task.Subject = "Send figures";
        task.Body = "The budget sheet";
        // Category 99 was never stored. The task is still listed, with exactly its subject and
        // body rows.
        task.CatIDs = ",99,";
        assertTrue(task.save(StartJobsTest.db(), ""));
        SearchAny search = open(SearchAny.class, new Intent());
        ((EditText) search.findViewById(R.id.txtSearch)).setText("figures");
        search.findViewById(R.id.BtnSearch).performClick();
        assertEquals(Arrays.asList("Send figures", "The budget sheet"), results(search));
    }

    /** Picks the colour at a place of the colour dialog's row and presses Set. */
    static void setColour(Dialog colour, int place) {
        ((RadioButton) ((RadioGroup) colour.findViewById(R.id.rgLightColors)).getChildAt(place)).performClick();
        colour.findViewById(R.id.btnSet).performClick();
        ShadowLooper.idleMainLooper();
        // Set closes the dialog as well as storing the colour.
        assertFalse(colour.isShowing());
    }

    @Test
    public void categoriesTakeTheColourPickedInTheirDialog() throws Exception {
        storeAccount();
        CategoryInfo ci = new CategoryInfo();
        ci.CatName = "Holiday";
        ci.CatColor = 0xff0000ff;
        // The category is saved with _id -1 and then reloaded through CategoryManager to learn the
        // id it was given, which the link row needs.
        ci._id = -1;
        assertTrue(ci.save(StartJobsTest.db(), ""));
        ci = CategoryManager.loadCategories().get(0);
        Category link = new Category();
        link.CatID = ci._id;
        link.ObjectID = "e1";
        // Links the category to object e1, so the category is in use when the screen opens.
        assertTrue(link.save(StartJobsTest.db(), ""));

        Categories cats = open(Categories.class, new Intent());
        ListView list = (ListView) cats.findViewById(R.id.lstCategories);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Holiday", Start.texts(list.getAdapter().getView(0, null, list)).get(0));
        shadowOf(list).performItemClick(0);
        Dialog colour = ShadowDialog.getLatestDialog();
        assertEquals(cats.getString(R.string.category_color), shadowOf(colour).getTitle().toString());
        colour.findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        // Close leaves the stored colour as it was.
        assertEquals(0xff0000ff, CategoryManager.getCategory("Holiday").CatColor);
        shadowOf(list).performItemClick(0);
        setColour(ShadowDialog.getLatestDialog(), 1);
        // Set stores the value of the radio button at place 1 in place of the earlier colour.
        assertEquals(0xffff0000, CategoryManager.getCategory("Holiday").CatColor);
    }

    @Test
    public void emailOptionsAreSavedToTheAccount() throws Exception {
        storeAccount();
        EmailOptions opts = open(EmailOptions.class, new Intent());
        // The selector box is ticked after init, before any change.
        assertTrue(((CheckBox) opts.findViewById(R.id.chkShowSelector)).isChecked());
        ((CheckBox) opts.findViewById(R.id.chkHighlightSender)).setChecked(true);
        ((CheckBox) opts.findViewById(R.id.chkSearchAsUType)).setChecked(true);
        ((CheckBox) opts.findViewById(R.id.chkConfirmDelete)).setChecked(false);
        ((Spinner) opts.findViewById(R.id.spn_DeleteAction)).setSelection(1);
        ((Spinner) opts.findViewById(R.id.spn_ToolbarVisibility)).setSelection(2);
        // Lets the spinners' selection callbacks run before OK reads the screen.
        ShadowLooper.idleMainLooper();
        opts.findViewById(R.id.btnOK).performClick();
        assertTrue(opts.isFinishing());

        AccountParameters ap = account();
        assertTrue(ap.isHighlightSender());
        assertTrue(ap.instantSearchEmail());
        assertTrue(ap.noDeleteConfirmation());
        // Spinner choices map to account flags: delete action 1 turns on opening the next mail,
        // and toolbar choice 2 turns on toggling.
        assertTrue(ap.openNextEmailOnDelete());
        assertTrue(ap.isToggleToolbar());
        // The untouched server name survives, so OK saved into the existing account row instead of
        // replacing it.
        assertEquals("mail.example.com", ap.ServerName);
    }

    @Test
    public void securityOptionsShowTheStoredPolicy() throws Exception {
        SecurityConfig sc = new SecurityConfig();
        sc.init();
        sc.PolicyStatus = SecurityConfig.SEC_POLICY_INITIALIZED;
        sc.AllowCamera = false;
        assertTrue(sc.save(StartJobsTest.db(), ""));
        SecurityOptions sec = open(SecurityOptions.class, new Intent());
        String text = ((EditText) sec.findViewById(R.id.edtSecurityOptions)).getText().toString();
        assertTrue(text, text.startsWith("The security policy of the server is applied."));
        // A camera ban that is not enforced is listed among the policy items after the opening
        // line.
        assertTrue(text, text.contains("Not enforced: camera not allowed"));
    }

    @Test
    public void folderCategoryFilterHasItsTabs() throws Exception {
        Intent tasks = new Intent().putExtra("windroid.extra.ACTION_TYPE", FolderCategoryFilter.REQ_TASK_FILTERS);
        // Task filters show three tabs; with no action type the screen filters contacts and shows
        // two.
        assertEquals(3, open(FolderCategoryFilter.class, tasks).getTabHost().getTabWidget().getTabCount());
        // without an action type it filters contacts
        assertEquals(2, open(FolderCategoryFilter.class, new Intent()).getTabHost().getTabWidget().getTabCount());
    }

    @Test
    public void getShortcutsReturnsTheChosenShortcut() throws Exception {
        GetShortcuts gs = open(GetShortcuts.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        gs.findViewById(R.id.BtnCalendar).performClick();
        assertTrue(gs.isFinishing());
        // The shortcut comes back as the activity result: a name, the calendar day intent aimed at
        // CalendarView, and an icon resource.
        assertEquals(Activity.RESULT_OK, shadowOf(gs).getResultCode());
        Intent result = shadowOf(gs).getResultIntent();
        assertEquals("Calendar", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("windroid.VIEW_CALENDAR_DAY", shortcut.getAction());
        assertEquals(com.fennolix.nitroid.calendar.CalendarView.class.getName(), shortcut.getComponent().getClassName());
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void htmlTextViewShowsATextFile() throws Exception {
        File file = File.createTempFile("note", ".txt");
        FileWriter w = new FileWriter(file);
        w.write("Meeting notes");
        w.close();
        Intent intent = new Intent("windroid.VIEW_HTML");
        intent.setDataAndType(Uri.fromFile(file), "text/plain");
        // The VIEW_HTML action with text/plain data resolves to HTMLTextView, so the manifest
        // routes plain-text files there.
        assertEquals(HTMLTextView.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        HTMLTextView view = Robolectric.buildActivity(HTMLTextView.class, intent).setup().get();
        WebView web = (WebView) view.findViewById(R.id.htmlBody);
        // The file's text is handed to the WebView unchanged, with its plain-text type.
        assertEquals("Meeting notes", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("text/plain", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
        file.delete();
    }

    @Test
    public void getUpdatesChecksDownloadsAndOpensTheNewVersion() throws Exception {
        File sdcard = new File("/sdcard"), dir = new File("/sdcard/fennolix");
        // Notes which directories already existed, so cleanup removes only the ones this test
        // creates.
        boolean hadSdcard = sdcard.exists(), hadDir = dir.exists();
        byte[] pkg = "package of 3.4".getBytes("UTF-8");
        // the app's address www.updates.example:443 goes to it by the test hosts file, and its certificate is trusted (pom.xml)
        UpdateStubServer server = new UpdateStubServer().addVersion(3003000, "3.3", new byte[1]).addVersion(3004000, "3.4", pkg)
                .start(443, new File(System.getProperty("javax.net.ssl.trustStore")));
        try {
            GetUpdates g = (GetUpdates) Start.show(GetUpdates.class.getName());
            g.findViewById(R.id.btnCheckUpdate).performClick();
            View download = g.findViewById(R.id.btnDownloadUpdate);
            // Checking and downloading run off the main thread, so the test waits for the download
            // button and later for the install intent.
            ContactsJobsTest.waitUntil(() -> download.getVisibility() == View.VISIBLE);
            assertTrue(ContactsJobsTest.text(g, R.id.txtUpdateStatus), ContactsJobsTest.text(g, R.id.txtUpdateStatus).endsWith("3.4"));
            download.performClick();
            ContactsJobsTest.waitUntil(() -> shadowOf(g).peekNextStartedActivity() != null);
            Intent install = shadowOf(g).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The package is saved under the updates folder with its version code as the file
            // name. The install intent points at it, and its bytes must equal what the server
            // sent.
            assertEquals("/sdcard/fennolix/updates/3004000.apk", install.getData().getPath());
            assertTrue(Arrays.equals(pkg, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        } finally {
            // Runs whatever the outcome, so a failed check still stops the server and removes the
            // downloaded files.
            server.stop();
            StoopidHelpers.deleteDirectory(new File(dir, "updates"));
            if (!hadDir)
                dir.delete();
            if (!hadSdcard)
                sdcard.delete();
        }
    }
}
