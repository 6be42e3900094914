/*
 * Shows one SMB or local folder listing at a time and routes the list's actions (open, copy,
 * delete, filter, purchase) to helpers. onCreate opens the cache, logger and billing, then sets up
 * JCIFS; when that succeeds, resetCurrentDir lists the SMB root set in preferences. exploreFile
 * saves the view state of the listing being left, sets SMB credentials and starts an ExploreTask.
 * On success the task's onPostExecute replaces currentDir, currentDirItem, currentParent and
 * currentItems together and calls showItems, which applies exploreFilter and builds a new adapter.
 * Back handling, reExplore and setExploreFilter all read this shared state.
 */
package org.welmetro.smblister.smblister;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

import org.welmetro.smblister.smblister.billing.BillingClientHelper;
import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.items.FileInfo;
import org.welmetro.smblister.smblister.items.MovieInfo;
import org.welmetro.smblister.smblister.list.FilesListAdapter;
import org.welmetro.smblister.smblister.smb.SmbContextManager;
import org.welmetro.smblister.smblister.smb.SmbFileUtils;

/**
 * Main screen: lists an SMB or local folder and hands the list's actions to the app's helpers.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Checked in the purchase callback and passed to makePurchase, so both sides use the same
     * product id.
     */
    public static final String PREMIUM_SKU = "premium_upgrade";
    private static final String SUPPORT_EMAIL = "smblister@welmetro.org";

    /**
     * onRequestPermissionsResult forwards every result here so its pending handlers can run.
     */
    public PermissionsManager permissionsManager;
    private LogUtils logUtils;
    private BillingClientHelper billing;
    private SharedPreferences prefs;
    private RecyclerView filesList;
    private TextView statusCtrl;
    private FilesListAdapter adapter;

    /** The folder shown, its items and parent, and the text the shown items must contain */
    private String currentDir;
    /**
     * showItems recalls the saved scroll and selection by this item's path.
     */
    private MovieInfo currentDirItem;
    /**
     * Null at the root, and then Back leaves the screen.
     */
    private MovieInfo currentParent;
    /**
     * Null until the first listing succeeds; reExplore and setExploreFilter check for that.
     */
    private List<MovieInfo> currentItems;
    /**
     * Cleared when a different path is explored and kept when the same folder is listed again.
     */
    private String exploreFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated views get the chosen
        // theme.
        ThemeChanger.onCreateApplyTheme(this, new int[] {R.style.AppTheme, R.style.AppThemeDark});
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        filesList = findViewById(R.id.files_list);
        statusCtrl = findViewById(R.id.main_status);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as name plus code in parentheses, e.g. "1.4 (14)", for display elsewhere.
        prefs.edit().putString("appVersion", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")").apply();

        permissionsManager = new PermissionsManager(this);
        SettingsActivity.owner = this;
        // The instance must be made before any getInstance call; MovieInfo treats the
        // IllegalStateException thrown before that as no cache.
        CacheDB.makeInstance(this);
        CacheDB.getInstance().openDB();

        logUtils = new LogUtils(this);
        logUtils.openLogger("smblister.log");
        // Runs after the logger is open, so any report can use it.
        logUtils.handleLastCrash(SUPPORT_EMAIL);

        billing = new BillingClientHelper(this);
        billing.initialize(new BillingClientHelper.BillingPurchaseUpdateListener() {
            @Override
            public void onPurchaseUpdated(BillingResult billingResult, Purchase purchase) {
                // Only an OK result with a purchase of PREMIUM_SKU unlocks premium; commit writes
                // the flag at once. Every other outcome, including OK with a null or different
                // purchase, is reported as a failure.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null
                        && PREMIUM_SKU.equals(purchase.getSku())) {
                    prefs.edit().putBoolean("adHideAds", true).commit();
                } else {
                    complain("Premium upgrade failed: " + billingResult.getResponseCode() + " "
                            + billingResult.getDebugMessage());
                }
            }
        });

        // DFS lookups make every connect slow when a domain is given
        Properties props = new Properties();
        // Passed to the JCIFS setup through the listener.
        props.setProperty("jcifs.smb.client.dfs.disabled", "true");
        SmbContextManager.getInstance().setupJCIFS(new SmbContextManager.OnSetupJCIFSListener(props) {
            @Override
            public void onSuccess(CIFSContext ctx) {
                // The first listing waits for JCIFS, so the list stays empty until setup succeeds.
                resetCurrentDir();
            }

            @Override
            public void onFailure(Throwable err) {
                super.onFailure(err);
                complain("SMB setup failed: " + err.getMessage());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme chosen in Settings re-creates this screen
        ThemeChanger.reApplyWithNewThemeIndex(this, Integer.parseInt(prefs.getString("guiThemeIndex", "1")));
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate opened.
        CacheDB.getInstance().closeDB();
        billing.end();
        logUtils.closeLogger(false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_local:
                exploreLocalStorage();
                return true;
            case R.id.menu_view_mode:
                // Toggles between a 4-column grid and a plain list; reExplore(false) redraws the
                // loaded items without listing the folder again.
                prefs.edit().putBoolean("viewThumbnails", !prefs.getBoolean("viewThumbnails", false)).commit();
                reExplore(false);
                return true;
            case R.id.menu_open_log:
                logUtils.openLogInExternalViewer();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back clears a filter first, then goes up to the parent folder
        if (exploreFilter != null) {
            setExploreFilter(null);
        } else if (currentParent != null) {
            // Lists the parent, which clears the filter unless it is the current path.
            exploreFile(currentParent.getFilePath());
        } else {
            super.onBackPressed();
        }
    }

    private void exploreLocalStorage() {
        permissionsManager.checkReadExternalStoragePermission(new PermissionsManager.PermissionResultHandler() {
            @Override
            public void onGranted(String permission) {
                super.onGranted(permission);
                // Runs only after the read permission is granted.
                exploreFile(Environment.getExternalStorageDirectory().getPath());
            }

            @Override
            public void onRefused(String permission) {
                super.onRefused(permission);
                complain("No permission to read the local storage");
            }
        });
    }

    /**
     * Lists an SMB or local folder in the background and shows it, keeping the view state of the
     * folder it leaves.
     */
    public void exploreFile(final String path) {
        String smbUser = prefs.getString("smbUserName", "");
        // Anonymous access (the default) passes null user and password; otherwise the stored name
        // and password are used.
        boolean anon = prefs.getBoolean("smbAnonAccess", true);
        try {
            SmbContextManager.getInstance().initAuthenticationContext(anon ? null : smbUser,
                    anon ? null : prefs.getString("smbUserPassword", ""));
        } catch (Exception e) {
            // A failure is only logged, so the listing is still attempted.
            logUtils.log("SMB authentication not set", e);
        }
        if (adapter != null) {
            // Saves scroll and selection of the folder being left, before the new task can replace
            // the adapter.
            FilesListAdapter.storeViewState(adapter.getViewKey(),
                    new FilesListAdapter.ViewState(adapter.getScrollPosition(), adapter.getSelectedPosition()));
        }
        if (!path.equals(currentDir)) {
            exploreFilter = null;
        }
        // Each call starts its own task; a listing changes the shown state only when it finishes
        // successfully.
        new ExploreTask(path).execute();
    }

    /**
     * Fields dir, parent and err are written in doInBackground and read in onPostExecute on the
     * main thread.
     */
    private class ExploreTask extends AsyncTask<Void, Void, List<MovieInfo>> {
        private final String path;
        private MovieInfo dir;
        private MovieInfo parent;
        private Exception err;

        ExploreTask(String path) {
            this.path = path;
        }

        @Override
        protected List<MovieInfo> doInBackground(Void... voids) {
            try {
                FileInfo dirInfo = FileInfo.makeFileInfo(path);
                dir = new MovieInfo(dirInfo.getFile());
                // A root has no parent, so parent stays null and Back at the root leaves the
                // screen.
                if (!SmbFileUtils.isRootDir(dirInfo.getFile())) {
                    Object file = dirInfo.getFile();
                    // Local and SMB files each provide their own getParent.
                    String parentPath = file instanceof File ? ((File) file).getParent() : ((SmbFile) file).getParent();
                    parent = new MovieInfo(FileInfo.makeFileInfo(parentPath).getFile());
                    // a plain folder row, never looked up
                    parent.setType(null);
                }
                FileInfo[] files = dirInfo.listFiles();
                // A null listing is turned into an exception, so it is reported like any other
                // failure.
                if (files == null) {
                    throw new java.io.IOException("Can not list " + path);
                }
                List<MovieInfo> items = new ArrayList<>();
                for (FileInfo file : files) {
                    items.add(new MovieInfo(file.getFile()));
                }
                // The sort order comes from preferences, defaulting to "name-asc".
                SmbFileUtils.sortFiles(items, prefs.getString("viewSortOrder", "name-asc"));
                return items;
            } catch (Exception e) {
                // Any failure returns null; onPostExecute then reports err.
                err = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<MovieInfo> items) {
            // On failure the current fields are untouched, so the previous folder stays shown.
            if (items == null) {
                logUtils.log("Listing failed", err);
                complain("Can not list " + path + ": " + err.getMessage());
                return;
            }
            // All four fields are set together, only after a successful listing.
            currentDir = path;
            currentDirItem = dir;
            currentParent = parent;
            currentItems = items;
            showItems();
        }
    }

    /** Shows the current items that match the filter, restoring the folder's view state. */
    private void showItems() {
        ArrayList<MovieInfo> shown = new ArrayList<>();
        for (MovieInfo mi : currentItems) {
            // A null filter shows every item; otherwise an item stays if its title or file name
            // contains the filter, ignoring case.
            if (exploreFilter == null || contains(mi.getTitle(), exploreFilter) || contains(mi.getFileName(), exploreFilter)) {
                shown.add(mi);
            }
        }
        boolean thumbnails = prefs.getBoolean("viewThumbnails", false);
        // A new layout manager every time, so switching view mode takes effect on the next redraw.
        filesList.setLayoutManager(thumbnails ? new GridLayoutManager(this, 4) : new LinearLayoutManager(this));
        FilesListAdapter.ViewState state = FilesListAdapter.recallViewState(currentDirItem.getFilePath());
        adapter = new FilesListAdapter(this, shown, currentDirItem, currentParent,
                state != null ? state.selectPos : RecyclerView.NO_POSITION, filesList, thumbnails, null);
        filesList.setAdapter(adapter);
        if (state != null) {
            adapter.scrollToPosition(state.scrollPos, false);
        }
        adapter.requestFocus();
        statusCtrl.setText(exploreFilter == null ? currentDir : currentDir + "  [" + exploreFilter + "]");
    }

    private static boolean contains(String text, String part) {
        // A null text never matches; callers only pass a non-null part.
        return text != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Lists the current folder again (force), or just shows its items anew. */
    public void reExplore(boolean force) {
        // Before the first successful listing currentDir may still be null, and then nothing
        // happens.
        if (force || currentItems == null) {
            if (currentDir != null) {
                // Same path, so the filter is kept across the refresh.
                exploreFile(currentDir);
            }
        } else {
            showItems();
        }
    }

    /** Lists the SMB root set in Settings: at start, and when it is changed there. */
    public void resetCurrentDir() {
        exploreFile(prefs.getString("smbRootDir", "smb://"));
    }

    /** Shows only the items whose title or name contains the text; null shows all. */
    public void setExploreFilter(String filter) {
        exploreFilter = filter;
        // Before any listing the filter is only stored and is applied by the first showItems.
        if (currentItems != null) {
            showItems();
        }
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isDoMovieInfoQuery() {
        return prefs.getBoolean("movieInfoQuery", true);
    }

    public void expandToolBar(boolean expand) {
        ActionBar actionBar = getSupportActionBar();
        // A false expand hides the bar; without an action bar nothing happens.
        if (actionBar != null && expand) {
            actionBar.show();
        } else if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void complain(String msg) {
        logUtils.showMessage(msg);
    }

    /** Opens the file in a viewer app by its MIME type and marks it watched. */
    public void openFile(MovieInfo mi, MovieInfo.MovieInfoCallback callback) {
        // Local files get a file URI; SMB items are parsed from their path.
        Uri uri = mi.getFile() instanceof File ? Uri.fromFile((File) mi.getFile()) : Uri.parse(mi.getFilePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mi.getMimeType() != null ? mi.getMimeType() : "*/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            complain("No app can open " + mi.getFileName());
            // Returns before marking the file watched, since nothing opened it.
            return;
        }
        // The watched flag is stored in the cache under the file path.
        mi.setWatched(true);
        if (callback != null) {
            callback.ready(mi);
        }
    }

    public void copyFileToLocalDownloads(final MovieInfo mi) {
        permissionsManager.checkWriteExternalStoragePermission(new PermissionsManager.PermissionResultHandler() {
            @Override
            public void onGranted(String permission) {
                super.onGranted(permission);
                // Copying starts only after the write permission is granted.
                new FileTask(mi, true).execute();
            }

            @Override
            public void onRefused(String permission) {
                super.onRefused(permission);
                complain("No permission to write to Downloads");
            }
        });
    }

    public void deleteFile(final MovieInfo mi) {
        // Deletion needs no permission check here.
        new FileTask(mi, false).execute();
    }

    /** Copies a file to the public Downloads folder, or deletes it and lists the folder again. */
    private class FileTask extends AsyncTask<Void, Void, String> {
        private final MovieInfo mi;
        private final boolean copy;

        FileTask(MovieInfo mi, boolean copy) {
            this.mi = mi;
            this.copy = copy;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (!copy) {
                    // Reports the outcome of delete() as a message rather than an exception.
                    return mi.delete() ? "Deleted " + mi.getFileName() : "Can not delete " + mi.getFileName();
                }
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The result of mkdirs is not checked; a missing folder shows up as a failure when
                // the file is opened.
                dir.mkdirs();
                File dest = new File(dir, mi.getFileName());
                // A file of the same name in Downloads is overwritten; try-with-resources closes
                // both streams even when the copy fails.
                try (InputStream in = mi.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[64 * 1024];
                    // Copies 64 KB chunks until read returns 0 or -1.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return "Copied to " + dest.getPath();
            } catch (Exception e) {
                logUtils.log(copy ? "Copy failed" : "Delete failed", e);
                // The message returned here is shown by onPostExecute.
                return (copy ? "Copy failed: " : "Delete failed: ") + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            complain(msg);
            if (!copy) {
                // Only a delete lists the folder again, forced so the removed file disappears; the
                // filter stays since the path is unchanged.
                reExplore(true);
            }
        }
    }

    public void purchaseUpgradeProduct() {
        // The result arrives in the listener set up in onCreate.
        billing.makePurchase(PREMIUM_SKU);
    }
}
