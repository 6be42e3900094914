package org.welmetro.smblister.smblister;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.list.FilesListAdapter;
import org.welmetro.smblister.smblister.list.ListHolder;

/**
 * Starts MainActivity as its host does, against the Samba share and the movie API stand-in that
 * scripts/run.sh starts, and reads what the main list shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String SMB_ROOT = System.getProperty("smb.root", "smb://127.0.0.1/public/");
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpApp() throws Exception {
        // CacheDB keeps the activity it was first made with; each test has an app of its own
        Field instance = CacheDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingClient.clearOwned();
        if (Boolean.getBoolean("app.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        System.setProperty("tmdb.api.root", System.getProperty("tmdb.api.root", "http://127.0.0.1:18080/3/"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("smbRootDir", SMB_ROOT).putBoolean("movieInfoQuery", false).commit();
    }

    @After
    public void tearDownApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app and waits until the root folder is listed. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> list().getAdapter() != null, "the first listing");
        return activity;
    }

    protected MainActivity startWithLookups() {
        prefs.edit().putBoolean("movieInfoQuery", true).commit();
        return start();
    }

    protected void waitUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // moves the clock on too, so drawing frames (and what waits behind them) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.files_list);
    }

    /** Runs the action, waits for the listing it leads to and returns its rows. */
    protected List<String> relist(Runnable action) {
        final RecyclerView.Adapter<?> old = list().getAdapter();
        action.run();
        waitUntil(() -> list().getAdapter() != old, "a listing");
        return rows();
    }

    /** The texts of the rows the list shows, top to bottom. */
    protected List<String> rows() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(rowText(list().getChildAt(i)));
        }
        return rows;
    }

    /** The shown row with this text, or null. */
    protected View row(String text) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (text.equals(rowText(list().getChildAt(i)))) {
                return list().getChildAt(i);
            }
        }
        return null;
    }

    /** Selects the row showing the text, as the row's buttons do, and returns its holder. */
    protected ListHolder select(String text) {
        ListHolder holder = (ListHolder) list().getChildViewHolder(waitFor(text));
        ((FilesListAdapter) list().getAdapter()).setSelectedPosition(holder.getAdapterPosition());
        return holder;
    }

    /** Presses the key on the list, as the selected row hands it on. */
    protected void key(int code) {
        ((FilesListAdapter) list().getAdapter()).onKey(list(), code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected View waitFor(String text) {
        waitUntil(() -> row(text) != null, "row " + text);
        return row(text);
    }

    /** Waits until the row is looked up and matched: its rating mark shows. */
    protected View waitForMatch(String text) {
        waitUntil(() -> row(text) != null && row(text).findViewById(R.id.movie_info_id).getVisibility() == View.VISIBLE,
                "a match for " + text);
        return row(text);
    }

    protected static String rowText(View row) {
        for (int id : new int[] {R.id.file_text_id, R.id.movie_title_id, R.id.thumb_text_id}) {
            TextView text = row.findViewById(id);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
