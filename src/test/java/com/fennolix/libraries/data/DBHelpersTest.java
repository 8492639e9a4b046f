/*
 * Opens the app database through the service provider as a first start would, then compares, for
 * each row class, the columns it declares with the columns SQLite reports for its table. Database
 * and account settings are cleared before and after the test, so the schema is built from scratch
 * and nothing carries over to other tests. Blob rows are checked against the separate database
 * from BlobDBHelper.
 */
package com.fennolix.libraries.data;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Blob;
import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuleAction;
import com.fennolix.data.appobjects.RuleCondition;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database that the app creates on a first start holds every table and column that its row classes read and write. */
@RunWith(RobolectricTestRunner.class)
public class DBHelpersTest {

    /**
     * The same method runs before and after, so the test both starts clean and leaves no open
     * settings behind.
     */
    @Before
    @After
    public void freshDatabase() {
        BaseServiceProvider.clearDatabaseSettings();
        BaseServiceProvider.clearAccountSettings();
        BlobDBHelper.clearDatabaseSettings();
    }

    @Test
    public void freshDatabaseHasEveryTableAndColumnTheCodeUses() {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(RuntimeEnvironment.getApplication(), false);
        // Each instance serves only to supply a table name and its column list.
        DBBase[] rows = { new AccountParameters(), new MailMessage(), new Contact(), new Event(), new Folder(),
                new SecurityConfig(), new PeakSettings(), new NotificationMails(), new Task(), new RuntimeSettings(),
                new Rule(), new RuleCondition(), new RuleAction(), new CategoryInfo(), new Category() };
        for (DBBase row : rows)
            assertHasColumns(db, row);
        assertHasColumns(BlobDBHelper.getDatabase(), new Blob());
    }

    private static void assertHasColumns(SQLiteDatabase db, DBBase row) {
        Set<String> columns = new HashSet<String>();
        Cursor cur = db.rawQuery("pragma table_info(" + row.getTableName() + ")", null);
        while (cur.moveToNext())
            columns.add(cur.getString(cur.getColumnIndex("name")));
        cur.close();
        for (String column : row.getColumnNames())
            assertTrue(row.getTableName() + "." + column, columns.contains(column));
    }
}
