/*
 * Opens SettingsActivity from the main screen's menu and works its preferences, checking
 * summaries, stored values, the cache-clearing dialog, theme re-creation, the premium purchase and
 * how a typed SMB root is completed. openSettings builds the activity from the intent the main
 * screen started, so Settings sees that main screen as its owner. The theme test pauses the main
 * screen while Settings is in front. It stops Settings before resuming the main screen, then waits
 * for the main screen's re-creation.
 */
package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welmetro.smblister.smblister.cache.CacheDB;

public class SettingsTest extends AppTestBase {
    /**
     * Holds the latest Settings controller; openSettings replaces it, and the theme test watches
     * it for a new activity.
     */
    private ActivityController<SettingsActivity> settings;

    /** Opens Settings from the main screen's menu, as the user does. */
    private SettingsActivity openSettings() {
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // setup runs the activity built from the started intent through create, start, resume and
        // visible.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        return settings.get();
    }

    private static void click(Preference p) {
        // Calls the click listener directly, which throws if the preference has none.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    private static int primaryColor(Activity a) {
        TypedValue value = new TypedValue();
        // Resolving references leaves the final colour value in data.
        a.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void settingsFromMainScreen() {
        start();
        // One cache record gives the count checked in the clear-cache summary below.
        CacheDB.getInstance().updateString("query", "result");
        SettingsActivity s = openSettings();
        // Pausing the main screen matches Settings being in front of it.
        controller.pause();
        // Settings records the main screen that opened it as its owner.
        assertSame(activity, SettingsActivity.owner);
        assertEquals(SMB_ROOT, s.findPreference("smbRootDir").getSummary());
        assertEquals("Dark", s.findPreference("guiThemeIndex").getSummary());
        assertEquals("Name (A to Z)", s.findPreference("viewSortOrder").getSummary());
        assertEquals("1.3.10 (37)", s.findPreference("viewAppVersion").getSummary());

        // the root typed without the scheme is stored fixed and the main screen lists it
        EditTextPreference root = (EditTextPreference) s.findPreference("smbRootDir");
        String typed = SMB_ROOT.substring(4) + "TV";
        assertEquals(Arrays.asList("..", "Copper Valley S01E02"), relist(() -> root.setText(typed)));
        // The stored value gets the scheme back and a trailing slash, and the main screen has
        // already relisted the TV folder.
        assertEquals(SMB_ROOT + "TV/", prefs.getString("smbRootDir", null));
        assertEquals(SMB_ROOT + "TV/", root.getSummary());

        Preference user = s.findPreference("smbUserName");
        // Anonymous access is on at first, which disables the user name.
        assertFalse(user.isEnabled());
        ((CheckBoxPreference) s.findPreference("smbAnonAccess")).setChecked(false);
        assertTrue(user.isEnabled());
        assertTrue(s.findPreference("smbUserPassword").isEnabled());

        // clear cache asks first
        Preference clear = s.findPreference("viewClearCache");
        assertTrue(clear.getSummary().toString().endsWith("in 1 records)"));
        click(clear);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Until the dialog is confirmed, the record stays.
        assertEquals(1, CacheDB.getInstance().getCacheDBSize());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs pending main-thread work, so the clearing is done before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, CacheDB.getInstance().getCacheDBSize());
        // The summary is refreshed with the new count.
        assertTrue(clear.getSummary().toString().endsWith("in 0 records)"));

        // the theme switch re-creates Settings, then the main screen when it is back
        assertEquals(activity.getColor(R.color.colorPrimaryNight), primaryColor(activity));
        ((ListPreference) s.findPreference("guiThemeIndex")).setValue("0");
        // Value "0" selects the theme using colorPrimary, and Settings is re-created with it.
        waitUntil(() -> settings.get() != s, "Settings re-created");
        assertEquals(activity.getColor(R.color.colorPrimary), primaryColor(settings.get()));
        settings.pause().stop();
        // Settings is paused and stopped before the main screen resumes, as when the user leaves
        // Settings.
        controller.resume();
        MainActivity old = activity;
        waitUntil(() -> controller.get() != old, "the main screen re-created");
        // activity is pointed at the new instance, so later checks and helpers use it.
        activity = controller.get();
        assertEquals(activity.getColor(R.color.colorPrimary), primaryColor(activity));
    }

    @Test
    public void premiumPurchaseFailsUnlessOwned() {
        start();
        SettingsActivity s = openSettings();
        Preference premium = s.findPreference("adHideAds");
        assertTrue(premium.isEnabled());
        click(premium);
        // A failed purchase finishes Settings and shows a toast with the billing response code
        // after the message.
        assertTrue(s.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Premium upgrade failed: 3"));
        // The premium flag is not stored on failure.
        assertFalse(prefs.getBoolean("adHideAds", false));

        // bought elsewhere: the next start finds it
        BillingClient.markOwned(MainActivity.PREMIUM_SKU);
        controller.pause().stop().destroy();
        start();
        // Owning the SKU sets the flag during start.
        assertTrue(prefs.getBoolean("adHideAds", false));
        premium = openSettings().findPreference("adHideAds");
        // Once premium, the item is disabled and shows a thanks summary.
        assertFalse(premium.isEnabled());
        assertEquals("Thanks for becoming Premium User and supporting the App!", premium.getSummary());
    }

    @Test
    public void smbRootFixingAndPasswordSummary() {
        start();
        SettingsActivity s = openSettings();
        EditTextPreference root = (EditTextPreference) s.findPreference("smbRootDir");
        String host = SMB_ROOT.substring(6, SMB_ROOT.length() - 1);
        // The bare host and the host wrapped in slashes both complete to the same root.
        for (String typed : new String[] {host, "/" + host + "/"}) {
            relist(() -> root.setText(typed));
            assertEquals(typed, SMB_ROOT, prefs.getString("smbRootDir", null));
            assertEquals(SMB_ROOT, root.getSummary());
        }
        // a proper value is kept as typed and listed at once, an empty one stays empty
        assertEquals("..", relist(() -> root.setText(SMB_ROOT + "Movies/")).get(0));
        assertEquals(SMB_ROOT + "Movies/", root.getSummary());
        root.setText("");
        assertEquals("", prefs.getString("smbRootDir", null));
        // An empty root is stored as "" while the summary shows only the scheme.
        assertEquals("smb://", root.getSummary());

        EditTextPreference password = (EditTextPreference) s.findPreference("smbUserPassword");
        // With no password set, there is no summary.
        assertNull(password.getSummary());
        password.setText("abc");
        // The password summary masks the text: "abc" shows as "***".
        assertEquals("***", password.getSummary());
        EditTextPreference user = (EditTextPreference) s.findPreference("smbUserName");
        user.setText("DOM\\user");
        // The user name summary shows the text as typed, backslash included.
        assertEquals("DOM\\user", user.getSummary());
    }
}
