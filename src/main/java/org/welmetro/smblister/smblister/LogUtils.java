/*
 * Writes app log lines to Logcat, keeps a crash report and a Logcat dump for the next start, and
 * shows toast messages and alert dialogs for one MainActivity. openLogger installs a default
 * uncaught-exception handler that stores the stack trace under the "!CRASH!" preference and the
 * dump path under "!LOG_FILE!". On the next start, checkForLastCrash reads and removes both keys,
 * and handleLastCrash offers to mail them through sendLogEmail. The logFile field is set by
 * dumpLogCatToFile or checkForLastCrash and read by closeLogger, openLogInExternalViewer and
 * sendLogEmail. Toast, alert and timer state is guarded by the instance monitor, and each show
 * call first clears what was shown before.
 */
package org.welmetro.smblister.smblister;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
    private static final int SHORT_DELAY = 2000;
    /**
     * Interval in milliseconds at which a persistent toast is shown again; it matches the display
     * time of Toast.LENGTH_LONG, so the message looks continuous.
     */
    private static final int LONG_DELAY = 3500;

    private final MainActivity activity;

    /**
     * Null until dumpLogCatToFile runs with permission granted or checkForLastCrash restores a
     * saved path; every reader checks for null and existence first.
     */
    private File logFile;
    public String logFileName;
    /**
     * Volatile because the timer callbacks read these fields; they do so inside a block
     * synchronized on this instance, like the public show and hide methods.
     */
    private volatile Toast toast;
    private volatile AlertDialog alert;
    /**
     * Non-null only while a delayed message is pending; hideMessage nulls it, so a finish callback
     * that arrives after a cancel finds null and shows nothing.
     */
    private CountDownTimer delayTimer;
    /**
     * Non-null while a message is being shown again and again; only hideMessage stops and clears
     * it.
     */
    private CountDownTimer notifyTimer;

    public LogUtils(MainActivity activity) {
        this.activity = activity;
    }

    // ========== Logging & Messaging =========

    public void openLogger(final String logFileName) {
        try {
            // The name is kept so closeLogger can dump to the same file later.
            this.logFileName = logFileName;
            // we need to grant Write External Storage permission before calling dumpLogCatToFile()

            Log.i("openLogger", "-------- log started --------");
            Log.i("openLogger", "	App: " + activity.getResources().getString(R.string.app_name));

            // build release version, for log purposes
            String version = null;
            PackageInfo pInfo;
            try {
                // This looks up the app's own package, so the lookup is not expected to fail; if
                // it does, the log shows "n/a" as the build.
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) { // this should never happen
                pInfo = null;
            }
            if (pInfo != null) {
                version = pInfo.versionName;
            }
            Log.i("openLogger", "	Package build: " + (version == null ? "n/a" : version));
            Log.i("openLogger", "	Android version: " + Build.VERSION.SDK_INT);
            Log.i("openLogger", "	Device maxMemory: " + Runtime.getRuntime().maxMemory() + " bytes\n\n");

            // The stack trace is stored under "!CRASH!" so that checkForLastCrash() can offer it
            // on the next start. The handler found here then ends the process as before.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    String crash = "Uncaught Exception in thread " + thread.getName();
                    log(crash, ex);
                    // The handler must not throw, so any failure while saving is swallowed and the
                    // earlier handler still runs.
                    try {
                        // saving crash log, so later we can send email with it
                        StringWriter sw = new StringWriter();
                        sw.append(crash + "\n");
                        ex.printStackTrace(new PrintWriter(sw));
                        String crashMessage = sw.toString();
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor e = sp.edit();
                        e.putString("!CRASH!", crashMessage);
                        // logFile is read right after this call, so the stored path is whatever
                        // logFile holds at that moment, possibly null.
                        dumpLogCatToFile(logFileName);
                        e.putString("!LOG_FILE!", logFile != null ? logFile.getAbsolutePath() : null);
                        // commit() writes synchronously, which matters because the process is
                        // about to end; an asynchronous apply() could lose the report.
                        e.commit();
                    } catch (Throwable t) {
                        // ignore
                    }
                    // Passing the exception on keeps the crash behaviour of the handler that was
                    // installed before this one.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        } catch (Exception e) {
            log("Failed to configure logger!", e);
        }
    }

    /**
     * With sendLog true the dump is refreshed so it ends at the log-end line; with false any dump
     * file is deleted. Both paths first dismiss any visible toast or alert, and every exception is
     * swallowed.
     */
    public void closeLogger(boolean sendLog) {
        try {
            hideMessage();
            hideAlert();
            Log.i("closeLogger", "-------- log end --------");
            if (sendLog) {
                dumpLogCatToFile(logFileName);
            } else {
                if (logFile != null && logFile.exists()) {
                    logFile.delete();
                }
            }
        } catch (Exception e) {
            // we shall just ignore it
        }
    }

    /**
     * The file goes to the public Downloads folder. "logcat -d" dumps the current buffer and
     * exits; the dump is waited for, then the process and its streams are released.
     */
    public void dumpLogCatToFile(final String logFileName) {
        // we need to grant Write External Storage permission
        // before calling dumpLogCatToFile()
        activity.permissionsManager.checkWriteExternalStoragePermission(
                new PermissionsManager.PermissionResultHandler() {
                    // The work happens in onGranted, so without the permission nothing is written
                    // and logFile keeps its old value.
                    public void onGranted(String permission) {
                        super.onGranted(permission);
                        try {
                            logFile = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS), logFileName);
                            // createNewFile does nothing if the file already exists, so a name
                            // reused across runs points at the same file.
                            logFile.createNewFile();

                            String command = "logcat -d -f " + logFile.getAbsolutePath();
                            Process process = Runtime.getRuntime().exec(command);
                            // Waiting for logcat to exit ensures the file is complete before
                            // destroy() releases the process.
                            process.waitFor();
                            process.destroy();
                        } catch (IOException | InterruptedException e) {
                            log("Failed to dump LogCat to file", e);
                        }
                    }
                });
    }

    public void handleLastCrash(final String eMailAddress) {
        // checkForLastCrash also removes the stored report, so the dialog is offered once per
        // saved crash.
        final String crashTxt = checkForLastCrash();
        if (crashTxt != null) {
            // sending email by user request
            String msg = "Do you want to send App log and crash report to developer?";
            new AlertDialog.Builder(activity)
                    .setTitle("Looks like Application crashed last time.")
                    .setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            sendLogEmail(eMailAddress, crashTxt);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }


    /**
     * Returns the saved crash text or null. Each key is removed once read, so a report is returned
     * once, and logFile is restored from the saved path so the viewer and the email can use the
     * dump. Any exception is logged and yields null.
     */
    public String checkForLastCrash() {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
            String crashMessage = sp.getString("!CRASH!", null);
            if (crashMessage != null && !crashMessage.isEmpty()) {
                SharedPreferences.Editor e = sp.edit();
                e.remove("!CRASH!");
                e.commit();
            }
            String logFileStr = sp.getString("!LOG_FILE!", null);
            if (logFileStr != null && !logFileStr.isEmpty()) {
                logFile = new File(logFileStr);
                SharedPreferences.Editor e = sp.edit();
                e.remove("!LOG_FILE!");
                e.commit();
            }
            return crashMessage;
        } catch (Exception e) {
            log("Error checking for last crash saved data", e);
        }
        return null;
    }

    /**
     * Opens the dump as a text/plain file URI; a toast is shown instead when no file exists or no
     * app handles the intent.
     */
    public void openLogInExternalViewer() {
        if (logFile != null && logFile.exists()) {
            Uri data = Uri.fromFile(logFile);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            viewIntent.setAction(android.content.Intent.ACTION_VIEW);
            viewIntent.setDataAndType(data, "text/plain");
            try {
                activity.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                showMessage("No text viewer installed!");
            }
        } else {
            showMessage("There is no log file to open");
        }
    }

    /**
     * Builds a mail intent with the crash text as the body and the dump attached when it exists;
     * the chooser lets the user pick a mail app, and a toast is shown if there is none.
     */
    public void sendLogEmail(String eMailAddress, String crashTxt) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { eMailAddress });
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name) + " log");
        i.putExtra(android.content.Intent.EXTRA_TEXT, crashTxt);
        if(logFile != null && logFile.exists()) {
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        }
        try {
            activity.startActivity(Intent.createChooser(i, "Send App Log..."));
        } catch (android.content.ActivityNotFoundException e) {
            showMessage("There are no email clients installed!");
        }
    }

    /**
     * Only one alert exists at a time, because the previous one is dismissed first; it creates and
     * shows a dialog, so it belongs on the UI thread.
     */
    public synchronized void showAlert(final String msg){
        hideAlert();

        Log.d("log", "+ Showing alert dialog: " + msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setNeutralButton("OK", null);
        alert = builder.create();
        alert.show();
    }

    public synchronized void hideAlert(){
        if(alert == null)
            return;

        alert.dismiss();
        alert = null;
    }

    /**
     * A null or empty msg falls back to the exception's message. With an exception it logs at
     * error level with the stack trace and a "!" prefix; without one it logs a warning with a "*"
     * prefix.
     */
    public void log(String msg, Throwable e) {
        if(msg == null || msg.isEmpty()) {
            if(e != null)
                msg = e.getMessage();
        }

        if(e != null) {
            Log.e("log", "! " + msg, e);
        } else {
            Log.w("log", "* " + msg);
        }
    }

    /**
     * e must be non-null, since getMessage is called on it directly.
     */
    public void showMessage(Throwable e) {
        log(null, e);
        showMessage(e.getMessage(), false);
    }

    public void showMessage(String msg) {
        log(msg, null);
        showMessage(msg, false);
    }

    /**
     * A long argument selects this delayed form and a boolean the immediate one. The tick interval
     * is Integer.MAX_VALUE, so only onFinish matters: showMessage("Saved", 1000L) waits one
     * second, then calls showMessage("Saved", true).
     */
    public synchronized void showMessage(final String msg, long delay) {
        hideMessage();

        delayTimer = new CountDownTimer(delay, Integer.MAX_VALUE) {
            @Override
            public void onTick(long millisUntilFinished) { }
            @Override
            public void onFinish() {
                synchronized (LogUtils.this) {
                    // A hideMessage call during the delay nulls delayTimer, so the message is
                    // dropped even if onFinish was already queued.
                    if(delayTimer != null) {
                        showMessage(msg, true);
                    }
                }
            }
        }.start();
    }

    /**
     * With showNow false a single long toast is shown; with true, notifyTimer also shows it again
     * every LONG_DELAY ms until hideMessage. A null or empty msg only clears the current message.
     */
    public synchronized void showMessage(final String msg, boolean showNow) {
        hideMessage();

        if(msg == null || msg.isEmpty()) {
            return;
        }

        toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
        toast.show();

        if(!showNow) {
            return;
        }

        // keep re-showing the toast until the message is hidden
        notifyTimer = new CountDownTimer(Long.MAX_VALUE, LONG_DELAY) {
            @Override
            public void onTick(long millisUntilFinished) {
                synchronized (LogUtils.this) {
                    // Both checks stop a tick that was queued before hideMessage from bringing the
                    // toast back.
                    if(toast != null && notifyTimer != null) {
                        // Cancelling before creating the new toast keeps a single toast on screen
                        // instead of queuing copies.
                        toast.cancel();
                        toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            @Override
            public void onFinish() {
                hideMessage();
            }
        }.start();
    }

    /**
     * The timers are cancelled before the toast, so no tick can recreate it; each field is nulled,
     * so repeated calls do nothing more.
     */
    public synchronized void hideMessage() {
        if(delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }

        if(notifyTimer != null) {
            notifyTimer.cancel();
            notifyTimer = null;
        }

        if(toast != null) {
            toast.cancel();
            toast = null;
        }
    }

}
