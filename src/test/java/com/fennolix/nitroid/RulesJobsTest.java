/*
 * Exercises the rule list screen and the rule editor. Rules are created through the editor's
 * widgets, reordered and deleted through the list's context menu, and then read back from the
 * database to check what was stored. Database settings are cleared and Rule.clearAllRules is
 * called before and after each test, and again just before each Rule.getAllRules read-back. The
 * list screen starts the editor by intent, and the editor helper launches that intent. After an
 * editor finishes, the test pauses and resumes the list controller before reading names from the
 * list.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuleAction;
import com.fennolix.data.appobjects.RuleCondition;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Mail rules: the rule list (ViewRules, started by an explicit intent) and the rule editor. */
@RunWith(RobolectricTestRunner.class)
public class RulesJobsTest {

    @Before
    @After
    public void fresh() {
        StartJobsTest.freshDatabase();
        Rule.clearAllRules();
    }

    /**
     * Returns the controller rather than the activity so that tests can pause and resume the list
     * between editor runs.
     */
    static ActivityController<ViewRules> rulesScreen() {
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), ViewRules.class.getName());
        return Robolectric.buildActivity(ViewRules.class, intent).setup();
    }

    /** Opens the editor the list screen asked for. */
    static EditRule editor(Activity from) {
        // Takes the intent the list screen started and checks that it resolves to EditRule through
        // the manifest before building the editor from it; an intent matching no activity fails at
        // this assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EditRule.class.getName(), from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(EditRule.class, intent).setup().get();
    }

    static List<String> names(ViewRules rules) {
        // Names are read in adapter order, which the reordering test uses as the rules' displayed
        // order.
        ListAdapter list = ((ListView) rules.findViewById(R.id.lstRules)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((Rule) list.getItem(i)).RuleName);
        return names;
    }

    @Test
    public void createRulesWithAConditionAndANotification() throws Exception {
        Folder projects = new Folder();
        // Id and name are both Projects, so the chooser is searched by name and the saved
        // condition's operand is expected to be the same text.
        projects.FolderID = projects.Name = "Projects";
        projects.IsEnabled = true;
        assertTrue(projects.save(StartJobsTest.db(), ""));
        ActivityController<ViewRules> list = rulesScreen();
        list.get().findViewById(R.id.btnRuleAdd).performClick();

        // a rule on a folder, with a custom notification
        EditRule edit = editor(list.get());
        ((EditText) edit.findViewById(R.id.edtRuleName)).setText("Project mail");
        edit.findViewById(R.id.btnChooseFolder).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView folders = (ListView) chooser.findViewById(R.id.lstFolders);
        // Scans the chooser's adapter for the folder named Projects; if several rows match, the
        // last one is clicked.
        int row = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if ("Projects".equals(((Folder) folders.getAdapter().getItem(i)).Name))
                row = i;
        shadowOf(folders).performItemClick(row);
        ShadowLooper.idleMainLooper();
        // The folder chosen in the dialog is shown in the editor once the looper has run.
        assertEquals("Projects", ((TextView) edit.findViewById(R.id.txt_FolderName)).getText().toString());
        edit.findViewById(R.id.btnNotificationProps).performClick();
        Dialog notify = ShadowDialog.getLatestDialog();
        ((RadioButton) notify.findViewById(R.id.radCustomNotification)).setChecked(true);
        ((CheckBox) notify.findViewById(R.id.chkVibrate)).setChecked(true);
        notify.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        edit.findViewById(R.id.btnCreate).performClick();
        // The create button finishing the editor is taken as the sign that the rule was saved.
        assertTrue(edit.isFinishing());

        // a rule on words in the subject
        list.pause().resume();
        list.get().findViewById(R.id.btnRuleAdd).performClick();
        edit = editor(list.get());
        ((EditText) edit.findViewById(R.id.edtRuleName)).setText("Invoices");
        ((Spinner) edit.findViewById(R.id.spn_RuleCondition)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) edit.findViewById(R.id.edtSearchString)).setText("invoice");
        ((CheckBox) edit.findViewById(R.id.chkSearchSubject)).setChecked(true);
        edit.findViewById(R.id.btnCreate).performClick();

        list.pause().resume();
        assertEquals(java.util.Arrays.asList("Project mail", "Invoices"), names(list.get()));
        // Cleared first so the rules read below are loaded from the database rather than reused
        // from memory.
        Rule.clearAllRules();
        ArrayList<Rule> saved = Rule.getAllRules(true, StartJobsTest.db());
        // The saved rules come back in creation order; each has one condition, and the first also
        // has the notify action.
        RuleCondition folder = saved.get(0).mConditions.get(0), words = saved.get(1).mConditions.get(0);
        assertEquals(RuleCondition.CONDITION_FOLDER, folder.ConditionType);
        assertEquals("Projects", folder.OperandRHS);
        RuleAction action = saved.get(0).mActions.get(0);
        assertEquals(RuleAction.ACTION_NOTIFY, action.ActionType);
        assertEquals(4, action.ActionParamInt1);
        assertEquals(RuleCondition.CONDITION_SUBSTRING, words.ConditionType);
        assertEquals("invoice", words.OperandRHS);
        assertTrue(words.searchSubject());
        // The description combines the folder condition with the notification choice.
        assertEquals("When a message arrives in folder 'Projects', Custom Notification", saved.get(0).getDescription());
    }

    @Test
    public void ruleKeepsTheLightColourPicked() throws Exception {
        ActivityController<ViewRules> list = rulesScreen();
        list.get().findViewById(R.id.btnRuleAdd).performClick();
        EditRule edit = editor(list.get());
        ((EditText) edit.findViewById(R.id.edtRuleName)).setText("Boss mail");
        edit.findViewById(R.id.btnNotificationProps).performClick();
        Dialog notifications = ShadowDialog.getLatestDialog();
        notifications.findViewById(R.id.chkLights).performClick(); // ticking Lights opens the colour dialog
        // The entry at index 2 of the colour dialog is picked; the read-back expects 0xff00ff00 in
        // the action's ActionParamInt2.
        OtherScreensJobsTest.setColour(ShadowDialog.getLatestDialog(), 2);
        notifications.findViewById(R.id.btnOK).performClick();
        edit.findViewById(R.id.btnCreate).performClick();
        Rule.clearAllRules();
        // 0xff00ff00 is an int literal, negative in Java, so it compares directly with the stored
        // int parameter.
        assertEquals(0xff00ff00, Rule.getAllRules(true, StartJobsTest.db()).get(0).mActions.get(0).ActionParamInt2);
    }

    /** Long-presses a row of the list and picks the context menu item. */
    static void contextItem(ViewRules rules, int row, int item) {
        ListView lst = (ListView) rules.findViewById(R.id.lstRules);
        lst.measure(0, 0);
        lst.layout(0, 0, 480, 800);
        View child = lst.getChildAt(row);
        assertTrue(lst.showContextMenuForChild(child));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(rules.getString(item)))
                shadowOf(menu).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rulesMoveUpAndDownAndAreDeleted() throws Exception {
        // Each rule gets one empty condition and one empty action, enough for saveRule to accept
        // it.
        for (String name : new String[] { "First", "Second", "Third" }) {
            Rule rl = new Rule();
            rl.RuleName = name;
            rl.RuleID = name.hashCode();
            rl.mConditions.add(new RuleCondition());
            rl.mActions.add(new RuleAction());
            assertTrue(Rule.saveRule(StartJobsTest.db(), rl));
            Thread.sleep(2); // a new rule's ID is the time of its save in ms, as a user's rules have
        }
        ViewRules rules = rulesScreen().get();
        assertEquals(java.util.Arrays.asList("First", "Second", "Third"), names(rules));
        // Moving row 2, Third, up swaps it with Second; moving row 0, First, down then swaps it
        // with Third at row 1.
        contextItem(rules, 2, R.string.cmenu_rules_moveup);
        assertEquals(java.util.Arrays.asList("First", "Third", "Second"), names(rules));
        contextItem(rules, 0, R.string.cmenu_rules_movedown);
        assertEquals(java.util.Arrays.asList("Third", "First", "Second"), names(rules));
        // Deleting row 1, First, asks for confirmation, which the positive button accepts.
        contextItem(rules, 1, R.string.cmenu_rules_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("Third", "Second"), names(rules));
        Rule.clearAllRules();
        ArrayList<Rule> saved = Rule.getAllRules(true, StartJobsTest.db());
        // After the reload, Second is stored at index 1 with Sequence 1, matching its place in the
        // list after the delete.
        assertEquals("Second", saved.get(1).RuleName);
        assertEquals(1, saved.get(1).Sequence);
    }
}
