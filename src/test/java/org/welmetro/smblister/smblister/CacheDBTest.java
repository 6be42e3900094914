/*
 * Tests for the cache database behind MainActivity's movie lookups. Each test starts the app,
 * cancels its purge and petter timers, and then drives those tasks by hand through reflection.
 * They age rows by rewriting their timestamps as local-time text from daysAgo, then check which
 * rows a purge leaves behind. The helpers reach CacheDB's private state through the singleton that
 * AppTestBase resets before each test. A helper that reads the database or a timer therefore works
 * only after start().
 */
package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.junit.Test;
import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.cache.CacheFiles;

/** The purge and petter tasks run on real-time timers, so the tests stop those and run them directly. */
public class CacheDBTest extends AppTestBase {

    /**
     * Reads a private field of the current CacheDB singleton, so the activity must already have
     * created it.
     */
    private static Object field(String name) {
        try {
            Field f = CacheDB.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(CacheDB.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * cancel(false) stops the timers from running again without interrupting a run in progress, so
     * each pet or purge after this is one the test asked for.
     */
    private void startWithoutTimers() {
        start();
        ((Future<?>) field("purgerTask")).cancel(false);
        ((Future<?>) field("petterTask")).cancel(false);
    }

    private static SQLiteDatabase db() {
        return (SQLiteDatabase) field("db");
    }

    /** One run of the petter task, as its timer does it. */
    private static void pet() {
        // CachePetterTask is built with the CacheDB instance as its constructor argument, so the
        // run acts on the live singleton.
        try {
            Constructor<?> c = Class.forName(CacheDB.class.getName() + "$CachePetterTask")
                    .getDeclaredConstructor(CacheDB.class);
            c.setAccessible(true);
            ((Runnable) c.newInstance(CacheDB.getInstance())).run();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void purge() throws Exception {
        Method m = CacheDB.class.getDeclaredMethod("purge");
        m.setAccessible(true);
        m.invoke(CacheDB.getInstance());
    }

    /**
     * The yyyy-MM-dd HH:mm:ss text has fixed-width fields, so SQL string comparisons such as
     * accessed_at>'...' order these values by time.
     */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(cal.getTime());
    }

    private static long count(String where) {
        return DatabaseUtils.queryNumEntries(db(), "cache", where);
    }

    /**
     * Rows for the TV folder are never read again after being set to 8 days old, so the purge
     * drops them. The root folder's rows are read again on return and survive.
     */
    @Test
    public void revisitedFolderKeepsItsRowsOthersArePurged() throws Exception {
        prefs.edit().putBoolean("movieInfoQuery", true).commit();
        startWithoutTimers();
        waitUntil(() -> count("query LIKE '%orbit%'") > 0, "the root folder's lookups");
        relist(() -> list().getChildAt(rows().indexOf("TV/")).performClick());
        waitUntil(() -> count("query LIKE '%copper%'") > 0, "the lookup in TV");
        pet();
        // Ages every row at once, including the root folder's, so only a later read can make one
        // fresh again.
        db().execSQL("UPDATE cache SET accessed_at='" + daysAgo(8) + "'");

        // back in the root folder its lookups read the cache, and the petter refreshes those rows
        relist(() -> activity.onBackPressed());
        String fresh = "query LIKE '%orbit%' AND accessed_at>'" + daysAgo(1) + "'";
        // Pets on every poll because the lookups on return read the cache asynchronously, and the
        // petter may run before the reads have happened.
        waitUntil(() -> {
            pet();
            return count(fresh) > 0;
        }, "the root folder's rows refreshed");
        purge();
        // Exactly one recently accessed orbit row must remain, so the purge removed no refreshed
        // row.
        assertEquals(1, count(fresh));
        assertEquals(0, count("query LIKE '%copper%'"));
    }

    /**
     * The table brackets the limits. A row unused for 6 days is kept and one unused for 8 is
     * dropped. A row created 29 days ago is kept and one created 31 days ago is dropped.
     */
    @Test
    public void purgeDropsRowsUnusedOrTooOld() throws Exception {
        startWithoutTimers();
        // name, days since last access, days since creation
        Object[][] rows = {{"kept", 6, 29}, {"unused", 8, 0}, {"expired", 0, 31}, {"read", 8, 0}, {"readExpired", 8, 31}};
        for (Object[] row : rows) {
            CacheDB.getInstance().updateString((String) row[0], "result");
            db().execSQL("UPDATE cache SET accessed_at=?, created_at=? WHERE query=?",
                    new Object[] {daysAgo((Integer) row[1]), daysAgo((Integer) row[2]), row[0]});
        }
        // These reads mark both rows before the petter runs. "read" is then fresh and kept, but
        // "readExpired" is still dropped because its creation is 31 days old.
        CacheDB.getInstance().findString("read");
        CacheDB.getInstance().findString("readExpired");
        pet();
        // The second run has no new reads to apply, and the assertion still expects the same two
        // rows.
        pet(); // nothing left to pet
        purge();
        List<String> left = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT query FROM cache ORDER BY query", null)) {
            while (c.moveToNext()) {
                left.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("kept", "read"), left);
    }

    /**
     * Flags, string, data and file are each written and read back under the same query "q", so
     * none of them overwrites another.
     */
    @Test
    public void eachValueIsStoredBesideTheOthersAndADeletedFileIsGone() throws Exception {
        startWithoutTimers();
        CacheDB db = CacheDB.getInstance();
        db.updateFlags("q", 3);
        db.updateString("q", "result");
        db.updateData("q", new byte[] {1});
        db.updateFile("q", new byte[] {2});
        assertEquals(Integer.valueOf(3), db.findFlags("q"));
        assertEquals("result", db.findString("q"));
        assertArrayEquals(new byte[] {1}, db.findData("q"));
        assertArrayEquals(new byte[] {2}, db.findFile("q"));

        // Reading a file by the name writeFile returned must give null once that file is deleted.
        CacheFiles files = new CacheFiles(activity);
        String name = files.writeFile("q", new byte[] {3});
        files.deleteFile(name);
        assertNull(files.readFile(name));
    }
}
