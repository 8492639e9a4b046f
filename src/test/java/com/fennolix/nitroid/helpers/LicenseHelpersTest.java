/*
 * Runs the licence check through the real start-up path and reads back what LicenseHelpers reports
 * and what the home screen enables. Each test starts NitroidMain on a freshly reset database. The
 * expired case backdates the stored account's installation date before start, so the trial
 * arithmetic sees more than EVAL_PERIOD_DAYS elapsed. LicenseHelpers keeps its trial start in a
 * static field, so the after-hook resets it through reflection. Without that reset, a test's
 * outcome would depend on which test ran earlier in the same process.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.R;
import com.fennolix.nitroid.StartJobsTest;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** The licence: a fresh install runs its trial; once the trial has run out NitroidMain locks its modes and offers the purchase. */
@RunWith(RobolectricTestRunner.class)
public class LicenseHelpersTest {

    @Before
    public void freshDatabase() {
        StartJobsTest.freshDatabase();
    }

    @After
    public void forgetLicence() throws Exception {
        // Wiping the database after the test as well as before keeps the backdated account of the
        // expired-trial test from reaching later tests.
        StartJobsTest.freshDatabase();
        // The run mode is kept per process; the next test's fresh install works it out again.
        Field start = LicenseHelpers.class.getDeclaredField("mTrialStart");
        start.setAccessible(true);
        // The field is static, so the reflective write passes a null instance.
        start.setLong(null, -1);
    }

    private static String line(NitroidMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Menu menu(NitroidMain main) {
        Menu menu = new RoboMenu(main);
        // onCreateOptionsMenu is called directly on a RoboMenu so the items' enabled states can be
        // read without opening the menu on screen.
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void freshInstallRunsTheTrialWithEveryModeOpen() {
        NitroidMain main = StartJobsTest.start();
        assertEquals(0, LicenseHelpers.getRunMode());
        assertFalse(LicenseHelpers.IsLite());
        assertEquals("Trial version: " + Constants.EVAL_PERIOD_DAYS + " days left.", LicenseHelpers.getLicensingMessage());
        assertTrue(main.findViewById(R.id.BtnEmail).isEnabled());
        assertTrue(main.findViewById(R.id.BtnCalendar).isEnabled());
        assertTrue(main.findViewById(R.id.BtnContacts).isEnabled());
        assertEquals(Constants.PURCHASE_LOCATION_ND_TRIAL, line(main, R.id.mainViewStatusLine2));
        assertTrue(StartJobsTest.shownAlerts().isEmpty());
        assertTrue(menu(main).findItem(R.id.mnuOutbound).isEnabled());
    }

    @Test
    public void expiredTrialLocksTheModesAndOffersThePurchase() {
        AccountParameters ap = BaseServiceProvider.getAccountInfo(RuntimeEnvironment.getApplication(), "Exchange Mail");
        // Going back EVAL_PERIOD_DAYS plus one days, in milliseconds, puts the installation one
        // day past the end of the trial. The 24L makes the whole product a long, so a large day
        // count cannot overflow int.
        ap.InstallationDate = new Date(System.currentTimeMillis() - (Constants.EVAL_PERIOD_DAYS + 1) * 24L * 3600 * 1000);
        // The backdated date must be in the database before start(), because the licence is worked
        // out while NitroidMain starts.
        assertTrue(ap.save(StartJobsTest.db(), ""));

        NitroidMain main = StartJobsTest.start();
        assertTrue(LicenseHelpers.IsLite());
        assertFalse(main.findViewById(R.id.BtnEmail).isEnabled());
        assertFalse(main.findViewById(R.id.BtnCalendar).isEnabled());
        assertFalse(main.findViewById(R.id.BtnContacts).isEnabled());
        assertEquals("Trial period has expired.", line(main, R.id.mainViewStatusLine1));
        assertEquals(Constants.PURCHASE_LOCATION_ND_EXPIRED, line(main, R.id.mainViewStatusLine2));
        // The ActiveSync account of a fresh install is refused in the free edition.
        AlertDialog refused = StartJobsTest.shownAlerts().get(0);
        assertEquals("Licensing", shadowOf(refused).getTitle().toString());
        Menu menu = menu(main);
        assertFalse(menu.findItem(R.id.mnuOutbound).isEnabled());
        assertFalse(menu.findItem(R.id.mnuDBLocation).isEnabled());

        // In the expired state the send-email button starts the windroid.ACTIVATE activity.
        assertTrue(main.findViewById(R.id.BtnSendEmail).performClick());
        assertEquals("windroid.ACTIVATE", shadowOf(main).getNextStartedActivity().getAction());
        // A later start does not bring the trial back.
        assertTrue(LicenseHelpers.IsLite());
    }
}
