/*
 * Tests the crash flow. An uncaught exception reaches the handler the app installed, and the next
 * start offers the crash by mail or lets it be dismissed. The first test grants storage permission
 * and creates the Downloads folder, so the crash leaves smblister.log for the mail and the Open
 * log menu. The second test has neither, so no log file is found. Both tests save the default
 * uncaught handler before each test and restore it after, so one test's handler does not leak into
 * the next.
 */
package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CrashReportTest extends AppTestBase {
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void saveHandler() {
        saved = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /** An uncaught exception ends the app without closing it; the user then starts it again. */
    private void crashAndStartAgain() {
        // Calls the current default handler directly, which by now is the one the app installed on
        // start, and the thread goes on running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        start();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so the button's click handler, and any activity it starts, runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openLog() {
        shadowOf(activity).clickMenuItem(R.id.menu_open_log);
    }

    @Test
    public void crashIsOfferedByMailAndLogOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        start();
        openLog();
        assertEquals("There is no log file to open", ShadowToast.getTextOfLatestToast());

        crashAndStartAgain();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("java.lang.RuntimeException: boom"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(log), log.getPath().endsWith("smblister.log"));

        openLog();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(log, view.getData());
    }

    @Test
    public void crashIsSavedWithoutLogAndOfferedOnce() {
        // the handler the app found, which ends the process on a device, still gets the crash
        String[] passedOn = new String[1];
        // Installed before start, so the app's own handler finds this one and must still pass the
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e.getMessage());
        start();
        crashAndStartAgain();
        assertEquals("boom", passedOn[0]);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // only the storage permission the crash handler asked for was started
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, i.getAction());
        }

        controller.pause().stop().destroy();
        start();
        // Across both starts only the dialog from the crash was shown, so a crash is offered once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        openLog();
        assertEquals("There is no log file to open", ShadowToast.getTextOfLatestToast());
    }
}
