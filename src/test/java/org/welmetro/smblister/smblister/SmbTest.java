/*
 * Robolectric tests that drive the app against a running SMB share at SMB_ROOT: browsing rows and
 * the parent item, signing in, copying to Downloads, deleting after confirmation, and hashing and
 * streaming share files. Each test first calls start() from AppTestBase, then acts through views,
 * menu items or prefs and waits with relist or awaitToast. Expected bytes are read straight from
 * the share, so the byte checks do not rest on fixed file contents.
 */
package org.welmetro.smblister.smblister;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welmetro.smblister.smblister.list.ListFileViewHolder;
import org.welmetro.smblister.smblister.list.ListMovieViewHolder;
import org.welmetro.smblister.smblister.smb.SmbFileUtils;
import org.welmetro.smblister.smblister.stream.FileRandomAccessInputStream;
import org.welmetro.smblister.smblister.stream.RandomAccessInputStream;
import org.welmetro.smblister.smblister.stream.SmbRandomAccessInputStream;

public class SmbTest extends AppTestBase {

    private static byte[] read(SmbFile file) throws Exception {
        try (InputStream in = file.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Waits until the latest toast begins with the given prefix; the null check covers the time
     * before any toast is shown.
     */
    private void awaitToast(String start) {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start), start);
    }

    @Test
    public void browseShowsRowKindsAndComesBackThroughTheParentItem() {
        start();
        assertTrue(select("Movies") instanceof ListMovieViewHolder);
        assertTrue(select("notes.txt") instanceof ListFileViewHolder);
        assertEquals(Arrays.asList("..", "Harbor Lights (2004)", "Harbor.Lights.2004.1080p.srt"),
                relist(() -> select("Movies").itemView.performClick()));
        assertTrue(select("..") instanceof ListFileViewHolder);
        assertTrue(select("Harbor Lights (2004)") instanceof ListMovieViewHolder);
        assertTrue(select("Harbor.Lights.2004.1080p.srt") instanceof ListFileViewHolder);
        // other developers may add files to the share's root meanwhile
        List<String> root = relist(() -> select("..").itemView.performClick());
        assertTrue(root.containsAll(Arrays.asList("Movies", "notes.txt", "TV")));
        assertFalse(root.contains(".."));
    }

    @Test
    public void signInListsTheUserShareAndAWrongPasswordEndsInAMessage() {
        // commit, not apply, writes these settings synchronously, so they are in place before
        // start() opens the activity on the private share.
        prefs.edit().putBoolean("smbAnonAccess", false).putString("smbUserName", "WORKGROUP\\smbuser")
                .putString("smbUserPassword", "smbpass1").putString("smbRootDir", "smb://127.0.0.1/private/").commit();
        start();
        assertEquals(Arrays.asList("secret.txt"), rows());

        prefs.edit().putString("smbUserPassword", "wrong").commit();
        // Reloading the root with the wrong password must fail, and that failure shows only as a
        // toast naming the root.
        activity.resetCurrentDir();
        awaitToast("Can not list smb://127.0.0.1/private/");

        prefs.edit().putBoolean("smbAnonAccess", true).putString("smbRootDir", SMB_ROOT).commit();
        assertTrue(relist(activity::resetCurrentDir).contains("notes.txt"));
    }

    @Test
    public void copiesAShareFileToDownloadsAndDeletesAnother() throws Exception {
        start();
        // The copy goes to public Downloads, so the write permission is granted before the menu
        // item is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        relist(() -> select("Movies").itemView.performClick());
        select("Harbor Lights (2004)").onMenuItemClick(new RoboMenuItem(R.id.menu_copy));
        awaitToast("Copied to ");
        // The movie row copies its video file, so the copy is looked up under the file's name, not
        // under the row's title.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Harbor.Lights.2004.1080p.mkv");
        assertArrayEquals(read(SmbFileUtils.makeSmbFile(SMB_ROOT + "Movies/Harbor.Lights.2004.1080p.mkv")),
                Files.readAllBytes(copy.toPath()));

        // nanoTime keeps the scratch name unique, so it cannot clash with a file someone else left
        // in the shared root.
        String name = "t1-" + System.nanoTime() + ".txt";
        try (OutputStream out = SmbFileUtils.makeSmbFile(SMB_ROOT + name).getOutputStream()) {
            out.write("scratch".getBytes());
        }
        // The finally block removes the scratch file if any step fails before the delete goes
        // through.
        try {
            relist(() -> select("..").itemView.performClick());
            select(name).onMenuItemClick(new RoboMenuItem(R.id.menu_delete));
            // The delete item only opens a confirmation dialog; the file goes only once its
            // positive button is clicked.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertFalse(relist(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()).contains(name));
            assertFalse(SmbFileUtils.makeSmbFile(SMB_ROOT + name).exists());
        } finally {
            SmbFile left = SmbFileUtils.makeSmbFile(SMB_ROOT + name);
            if (left.exists()) {
                left.delete();
            }
        }
    }

    /** The same reads, skips, marks and resets on either stream give the file's bytes. */
    private static void checkStream(RandomAccessInputStream in, byte[] bytes) throws Exception {
        try (in) {
            // With 1000 bytes, half is 500: after one read and a 500-byte skip the position is
            // 501, the marked read gets bytes 501 to 600, reset returns to 501, and 499 bytes stay
            // available. The file needs at least 201 bytes.
            int half = bytes.length / 2;
            byte[] buffer = new byte[100];
            // read() gives 0 to 255 while Java bytes are signed, hence the mask.
            assertEquals(bytes[0] & 0xFF, in.read());
            assertEquals(half, in.skip(half));
            in.mark(0);
            assertEquals(100, in.read(buffer, 0, 100));
            assertArrayEquals(Arrays.copyOfRange(bytes, half + 1, half + 101), buffer);
            in.reset();
            assertEquals(bytes.length - half - 1, in.available());
            assertEquals(bytes[half + 1] & 0xFF, in.read());
            // Skipping the full length from mid-file passes the end, after which a read must
            // report -1.
            in.skip(bytes.length);
            assertEquals(-1, in.read(buffer));
        }
    }

    @Test
    public void hashAndStreamsOfShareFilesMatchALocalCopy() throws Exception {
        start();
        // below one 64 KB chunk, between one and two, above two
        for (String path : new String[] {"The Quiet Orbit (2012)/orbit.mkv", "TV/Copper.Valley.S01E02.720p.mkv",
                "Movies/Harbor.Lights.2004.1080p.mkv"}) {
            SmbFile smb = SmbFileUtils.makeSmbFile(SMB_ROOT + path);
            byte[] bytes = read(smb);
            File local = File.createTempFile("copy", ".mkv");
            local.deleteOnExit();
            Files.write(local.toPath(), bytes);

            // Expected hash: the file length plus each little-endian 64-bit word of the first and
            // last chunk, summed with long wraparound and printed as 16 hex digits. Below 64 KB
            // the chunk is the whole file, so both terms read the same words.
            ByteBuffer words = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int chunk = Math.min(65536, bytes.length);
            long sum = bytes.length;
            for (int i = 0; i < chunk; i += 8) {
                sum += words.getLong(i) + words.getLong(bytes.length - chunk + i);
            }
            String hash = String.format("%016x", sum);
            assertEquals(hash, OpenSubtitlesHasher.computeHash((Object) local).moviehash);
            OpenSubtitlesHasher.OpenSubtitles smbHash = OpenSubtitlesHasher.computeHash((Object) smb);
            assertEquals(hash, smbHash.moviehash);
            assertEquals(bytes.length, smbHash.size);
            checkStream(new FileRandomAccessInputStream(local), bytes);
            checkStream(new SmbRandomAccessInputStream(smb), bytes);
        }
    }
}
