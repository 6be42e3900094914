/*
 * Drives the main screen under Robolectric through its menu items, permission callbacks, key
 * events and clicks, then checks the row labels, selection, started intents and toasts that
 * result. Each test first calls start from AppTestBase. The local helper seeds files into the
 * emulated external storage, and listLocal lists that folder with the read permission already
 * granted. The tests cover the root listing, the permission flow, key navigation in list and grid
 * layouts, opening files, and the sort, parent-row and filter rules.
 */
package org.welmetro.smblister.smblister;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.welmetro.smblister.smblister.list.FilesListAdapter;

public class MainActivityTest extends AppTestBase {

    /**
     * The cast assumes the list currently shows the files adapter; selection and scroll positions
     * are read through it.
     */
    private FilesListAdapter adapter() {
        return (FilesListAdapter) list().getAdapter();
    }

    /** Makes files (folders when ending in "/") in the local storage, aged in an order unlike their names'. */
    private File local(String... names) throws Exception {
        // Every name is resolved against the emulated external storage root, which is also
        // returned so callers can compare against its listing.
        File dir = Environment.getExternalStorageDirectory();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            // Creating the parent first lets the file or folder be made even when the storage
            // folder does not exist yet.
            f.getParentFile().mkdirs();
            // createNewFile and mkdir return false for an existing entry, so a name already
            // present in the storage fails the test here.
            assertTrue(names[i].endsWith("/") ? f.mkdir() : f.createNewFile());
            // The offset is (i * 3 % n) minutes, because * and % bind left to right before the
            // last multiplication. With four names the offsets are 0, 3, 2 and 1 minutes, so date
            // order differs from creation order. Offsets stay distinct when n is not a multiple of
            // 3, as for the 14 names of the key test.
            f.setLastModified(1500000000000L + i * 3 % names.length * 60000L);
        }
        return dir;
    }

    private List<String> listLocal() {
        // Granting before the menu click means the local listing starts without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        return relist(() -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_local)));
    }

    @Test
    public void startListsTheRootFolder() {
        start();
        // The root listing has no ".." row, and labels compare ignoring case, which puts "The
        // Quiet Orbit (2012)" before "TV".
        assertEquals(Arrays.asList("Movies", "notes.txt", "The Quiet Orbit (2012)", "TV", "Unknown.Film.1950.avi"), rows());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        // The settings item starts SettingsActivity, read back from the shadow's queue of started
        // intents.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localStorageIsListedOnceTheReadPermissionIsGranted() throws Exception {
        start();
        // The file is created after start, so only a later local listing can show it.
        local("clip.txt");
        // Kept to check that a denied request leaves the root listing's adapter in place.
        RecyclerView.Adapter<?> root = list().getAdapter();
        String[] perms = {READ_EXTERNAL_STORAGE};
        int code = PermissionsManager.READ_EXTERNAL_STORAGE_REQUEST_CODE;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_local));
        // Without the permission, the menu item requests it instead of listing.
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The activity's own request code routes the denial to its handler, which shows a toast.
        activity.onRequestPermissionsResult(code, perms, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("No permission to read the local storage", ShadowToast.getTextOfLatestToast());
        rows();
        assertSame(root, list().getAdapter());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_local));
        // The permission is granted in the shadow before the result arrives, so the listing that
        // follows can read the storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // A granted result lists the storage root with ".." first, then the one file.
        assertEquals(Arrays.asList("..", "clip.txt"),
                relist(() -> activity.onRequestPermissionsResult(code, perms, new int[] {PackageManager.PERMISSION_GRANTED})));
    }

    @Test
    public void keysMoveTheSelectionOpenFoldersAndComeBackToIt() throws Exception {
        start();
        // Thirteen files a00.txt to a12.txt plus the folder sub give 15 rows with "..", at
        // positions 0 to 14, and sub sorts last.
        String[] names = new String[14];
        for (int i = 0; i < 13; i++) {
            names[i] = String.format("a%02d.txt", i);
        }
        names[13] = "sub/";
        local(names);
        listLocal();
        // Fifteen presses run past the last row. Ending on 14 after the up and down that follow
        // shows the selection stops there rather than wrapping.
        for (int i = 0; i < 15; i++) {
            key(KEYCODE_DPAD_DOWN);
        }
        key(KEYCODE_DPAD_UP);
        key(KEYCODE_DPAD_DOWN);
        assertEquals(14, adapter().getSelectedPosition());
        // The scroll offset is stored to check that returning from the folder restores it.
        int scroll = adapter().getScrollPosition();
        assertTrue(scroll > 0);
        // Enter opens the selected folder sub, which is empty, so only ".." is listed.
        assertEquals(Arrays.asList(".."), relist(() -> key(KEYCODE_ENTER)));
        // Left goes back to the parent, which restores both the selection on sub and the scroll
        // offset.
        relist(() -> key(KEYCODE_DPAD_LEFT));
        assertEquals(14, adapter().getSelectedPosition());
        assertEquals(scroll, adapter().getScrollPosition());
        assertTrue(rows().contains("sub"));

        // the grid moves by 4 up and down
        relist(() -> activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_view_mode)));
        // The view-mode item saves the thumbnail choice in the preferences and swaps in a grid
        // layout.
        assertTrue(prefs.getBoolean("viewThumbnails", false));
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        List<Integer> seen = new ArrayList<>();
        for (int code : new int[] {KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN}) {
            key(code);
            seen.add(adapter().getSelectedPosition());
        }
        // Traced from position 14: up to 10, up to 6, down to 10, down to 14.
        assertEquals(Arrays.asList(10, 6, 10, 14), seen);
    }

    @Test
    public void openingAFileSendsAViewerIntentAndMarksItWatched() {
        start();
        // Clicking a plain file sends ACTION_VIEW with its smb URI under the root and a MIME type
        // matching its extension.
        waitFor("notes.txt").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(SMB_ROOT + "notes.txt"), intent.getData());
        assertEquals("text/plain", intent.getType());
        // The opened item counts as watched straight away.
        assertTrue(adapter().getSelectedItem().isWatched());

        relist(() -> waitFor("Movies").performClick());
        // Down moves from ".." to Harbor Lights, the first entry of the Movies folder.
        key(KEYCODE_DPAD_DOWN);
        View flag = waitFor("Harbor Lights (2004)").findViewById(R.id.movie_flags_watched_id);
        // The flag view is visible while the movie is unwatched; playing it hides the flag.
        assertEquals(View.VISIBLE, flag.getVisibility());
        // The media play key opens the selected movie's mkv file as video/x-matroska.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(SMB_ROOT + "Movies/Harbor.Lights.2004.1080p.mkv"), intent.getData());
        assertEquals("video/x-matroska", intent.getType());
        rows();
        assertEquals(View.INVISIBLE, waitFor("Harbor Lights (2004)").findViewById(R.id.movie_flags_watched_id).getVisibility());

        // without a viewer app only a message is shown
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric refuses intents that nothing resolves, so opening
        // the srt file selected here only shows a toast.
        key(KEYCODE_DPAD_DOWN);
        key(KEYCODE_ENTER);
        assertEquals("No app can open Harbor.Lights.2004.1080p.srt", ShadowToast.getTextOfLatestToast());
        // A failed open leaves the file unwatched, unlike notes.txt above.
        assertFalse(adapter().getSelectedItem().isWatched());
    }

    @Test
    public void listingRulesSortParentAndFilter() throws Exception {
        start();
        // The ages set by local give offsets of Alpha 0, Beta 1, gamma 2 and Gold_Rush 3 minutes.
        File dir = local("Alpha.2001.mkv", "Gold_Rush.1925.mkv", "gamma.txt", "Beta.S01E02.mkv");
        // The default order compares shown titles ignoring case, so "gamma.txt" sits between "Beta
        // S01E02" and "Gold Rush (1925)". Dots and underscores in the names give way to spaces
        // around the parsed year or episode.
        assertEquals(Arrays.asList("..", "Alpha (2001)", "Beta S01E02", "gamma.txt", "Gold Rush (1925)"), listLocal());
        // The "type" order puts the plain file first, then the two movies by title, then the
        // episode.
        String[][] orders = {
            {"date-desc", "Gold Rush (1925)", "gamma.txt", "Beta S01E02", "Alpha (2001)"},
            {"date-asc", "Alpha (2001)", "Beta S01E02", "gamma.txt", "Gold Rush (1925)"},
            {"type", "gamma.txt", "Alpha (2001)", "Gold Rush (1925)", "Beta S01E02"},
        };
        for (String[] order : orders) {
            prefs.edit().putString("viewSortOrder", order[0]).commit();
            // The sort key has already been stored, so its slot is reused as the expected ".."
            // row.
            order[0] = "..";
            assertEquals(Arrays.asList(order), listLocal());
        }
        prefs.edit().putString("viewSortOrder", "no-sort").commit();
        List<String> names = Arrays.asList("Alpha.2001.mkv", "Gold_Rush.1925.mkv", "gamma.txt", "Beta.S01E02.mkv");
        List<String> shown = Arrays.asList("Alpha (2001)", "Gold Rush (1925)", "gamma.txt", "Beta S01E02");
        List<String> expected = new ArrayList<>(Arrays.asList(".."));
        // With no sort, the rows follow the file system's listing order, which is read back from
        // dir.list() and mapped to each name's shown title.
        for (String name : dir.list()) {
            expected.add(shown.get(names.indexOf(name)));
        }
        assertEquals(expected, listLocal());

        // the filter matches titles or file names, ignoring case; back clears it, then goes up
        activity.setExploreFilter("gold rush");
        assertEquals(Arrays.asList("..", "Gold Rush (1925)"), rows());
        activity.setExploreFilter("RUSH.1925");
        assertEquals(Arrays.asList("..", "Gold Rush (1925)"), rows());
        activity.onBackPressed();
        // Five rows are ".." plus the four files.
        assertEquals(5, rows().size());
        // The parent listing includes the storage folder's own name.
        assertTrue(relist(activity::onBackPressed).contains(dir.getName()));
    }
}
