/*
 * Runs listings with movie lookups enabled and checks how matched titles reach the rows and grid
 * cells: labels, detail lines, posters, flags, cached responses and the loose matching of local
 * names. Holders are found from the row views, and their MovieInfo is compared with what the image
 * views show. rebindDuringALoad rebinds a holder while another movie's poster is still loading and
 * checks that the holder keeps its own poster. The cache test rewrites the stored response for the
 * exact request URL a lookup builds, then relists to see the edit come through.
 */
package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApi;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApiManager;
import org.welmetro.smblister.smblister.items.MovieInfo;
import org.welmetro.smblister.smblister.list.FilesListAdapter;
import org.welmetro.smblister.smblister.list.ListHolder;
import org.welmetro.smblister.smblister.list.ListMovieViewHolder;
import org.welmetro.smblister.smblister.list.ThumbMovieViewHolder;

/** Movie lookups as the list shows them: rows, grid, cache, actions and flags. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieLookupTest extends AppTestBase {

    private ListMovieViewHolder holder(String text) {
        // The cast assumes the row is a list-mode movie holder, so it fails in the grid layout.
        return (ListMovieViewHolder) list().getChildViewHolder(waitFor(text));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** True once the image view shows the thumbnail the row's movie loaded. */
    private static boolean showsThumbnail(View row, int id, MovieInfo mi) {
        ImageView image = row.findViewById(id);
        // The bitmap is compared by identity with the movie's loaded thumbnail, so an
        // equal-looking image from elsewhere does not count.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() == mi.getThumbnailImage(false, null);
    }

    /** Shows another movie, whose poster still loads, in the holder, then binds its own row again. */
    private void rebindDuringALoad(RecyclerView.ViewHolder holder, int imageId, MovieInfo own,
            Consumer<MovieInfo> show) throws Exception {
        // The other movie has only a type and a poster URL, enough for a poster load to start.
        MovieInfo loading = new MovieInfo();
        loading.setType(MovieInfo.Type.movie);
        // A path starting with "/" replaces the path of the API root while keeping its scheme and
        // host.
        loading.setPosterThumbnailUrl(new URL(new URL(System.getProperty("tmdb.api.root")), "/images/w92/dark.png"));
        // The callback puts the other movie into the holder and starts its poster load.
        show.accept(loading);
        ((FilesListAdapter) list().getAdapter()).onBindViewHolder(holder, holder.getAdapterPosition());
        // Once the other poster has arrived, the holder must still show its own thumbnail, not the
        // late one.
        waitUntil(() -> loading.getThumbnailImage(false, null) != null, "the other poster");
        assertTrue(showsThumbnail(holder.itemView, imageId, own));
    }

    @Test
    public void lookupsTurnVideosAndFoldersIntoMovieRowsAndReuseTheCache() throws Exception {
        startWithLookups();
        View orbit = waitForMatch("The Quiet Orbit (2012)");
        // The detail line joins the year, genre and rating out of 10 with " | ".
        assertEquals("2012 | Science Fiction | 6.8/10", text(orbit, R.id.movie_details_id));
        MovieInfo orbitInfo = holder("The Quiet Orbit (2012)").getMovieInfo();
        // The poster loads asynchronously, so the check is polled, and the row is looked up again
        // on each poll.
        waitUntil(() -> showsThumbnail(row("The Quiet Orbit (2012)"), R.id.movie_image_id, orbitInfo), "poster");
        ListMovieViewHolder orbitHolder = holder("The Quiet Orbit (2012)");
        rebindDuringALoad(orbitHolder, R.id.movie_image_id, orbitInfo, mi -> {
            orbitHolder.setMovieInfo(mi);
            orbitHolder.showThumbnail();
        });

        // no match: the file name, no details, no rating mark
        View folder = waitFor("Movies/");
        assertEquals(View.GONE, folder.findViewById(R.id.movie_details_id).getVisibility());
        assertEquals(View.INVISIBLE, folder.findViewById(R.id.movie_info_id).getVisibility());

        relist(() -> waitFor("TV/").performClick());
        // A series shows a year range in its detail line.
        waitUntil(() -> "2015-2019 | Crime | 8.1/10".equals(text(waitFor("Copper Valley S01E02"), R.id.movie_details_id)),
                "the episode's details");

        // the second listing is answered from the cache
        MovieInfo criteria = new MovieInfo(holder("Copper Valley S01E02").getMovieInfo().getFile());
        String url = MoviesApiManager.getMoviesApi()
                .buildMatchRequest(criteria, MoviesApi.MatchMode.TitleYearTypeMatch).toString();
        CacheDB db = CacheDB.getInstance();
        // The cached text is edited, so a relisted row showing the new name cannot have come from
        // a fresh request.
        db.updateString(url, db.findString(url).replace("Copper Valley", "Tin Valley"));
        relist(() -> activity.reExplore(true));
        waitFor("Tin Valley S01E02");

        // a record with no IMDb id is looked up again by its own id
        MovieInfo noImdb = new MovieInfo();
        MoviesApi api = MoviesApiManager.getMoviesApi();
        // The record has a numeric id but a null IMDb id.
        api.papulateMovieInfo(noImdb, new JSONObject("{\"media_type\":\"movie\",\"id\":101,\"imdb_id\":null}"));
        // IdMatch then asks for /movie/101, the record's own id.
        assertTrue(api.buildMatchRequest(noImdb, MoviesApi.MatchMode.IdMatch).toString().contains("/movie/101?"));
    }

    @Test
    public void gridShowsPostersWithFolderMarkAndMovesByFour() throws Exception {
        // Set before start, so the first listing is already a grid.
        prefs.edit().putBoolean("viewThumbnails", true).commit();
        startWithLookups();
        ThumbMovieViewHolder orbit = (ThumbMovieViewHolder) list().getChildViewHolder(waitFor("The Quiet Orbit (2012)"));
        waitUntil(() -> showsThumbnail(orbit.itemView, R.id.thumb_image_id, orbit.getMovieInfo()), "poster");
        // The icon view is shown on this grid cell.
        assertEquals(View.VISIBLE, orbit.itemView.findViewById(R.id.thumb_icon_id).getVisibility());
        rebindDuringALoad(orbit, R.id.thumb_image_id, orbit.getMovieInfo(), mi -> {
            orbit.setMovieInfo(mi);
            orbit.showThumbnail();
        });

        FilesListAdapter adapter = (FilesListAdapter) list().getAdapter();
        // The root has no ".." row, so the selection starts on the first cell.
        assertEquals(0, adapter.getSelectedPosition());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // One down moves a full grid row of 4 cells.
        assertEquals(4, adapter.getSelectedPosition());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, adapter.getSelectedPosition());
    }

    @Test
    public void movieActionsSetFlagsThatPersistAndSimilarFiltersTheList() {
        startWithLookups();
        relist(() -> waitFor("Movies/").performClick());
        waitForMatch("Harbor Lights (2004)");
        // The subtitle file has no match and keeps its file name.
        assertEquals(Arrays.asList("..", "Harbor Lights (2004)", "Harbor.Lights.2004.1080p.srt"), rows());

        select("Harbor Lights (2004)").onMenuItemClick(new RoboMenuItem(R.id.menu_favorite));
        assertEquals("Added to 'Favorites' list", ShadowToast.getTextOfLatestToast());
        select("Harbor Lights (2004)").onMenuItemClick(new RoboMenuItem(R.id.menu_watched));
        assertEquals("Marked as 'Watched'", ShadowToast.getTextOfLatestToast());
        // Marking the movie watched hides the flag, which is visible while it is unwatched.
        waitUntil(() -> row("Harbor Lights (2004)").findViewById(R.id.movie_flags_watched_id)
                .getVisibility() == View.INVISIBLE, "the watched flag");

        // Similar keeps only rows matching the selected movie; it drops the subtitle file but
        // keeps "..".
        relist(() -> select("Harbor Lights (2004)").onMenuItemClick(new RoboMenuItem(R.id.menu_similar)));
        assertEquals(Arrays.asList("..", "Harbor Lights (2004)"), rows());
        // with no row selected, Similar does nothing
        ListHolder harbor = select("Harbor Lights (2004)");
        ((FilesListAdapter) list().getAdapter()).setSelectedPosition(RecyclerView.NO_POSITION);
        // onMenuItemClick still returns true, reporting the item as handled.
        assertTrue(harbor.onMenuItemClick(new RoboMenuItem(R.id.menu_similar)));

        // a restart reads the flags back from the cache
        controller.pause().stop().destroy();
        startWithLookups();
        relist(() -> waitFor("Movies/").performClick());
        MovieInfo mi = holder("Harbor Lights (2004)").getMovieInfo();
        assertTrue(mi.isFavorite() && mi.isWatched());
    }

    @Test
    public void localNamesAreParsedAndLooserMatchesTriedWhenNeeded() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "films");
        dir.mkdirs();
        // One name has brackets and spaces; the other has underscores and a year that no title
        // has.
        for (String name : new String[] {"[Harbor Lights] (2019).mkv", "harbor_lights_1999.mkv"}) {
            new File(dir, name).createNewFile();
        }
        startWithLookups();
        // exploreFile lists the folder directly from its path.
        relist(() -> activity.exploreFile(dir.getPath()));

        // one result for title and year
        View exact = waitForMatch("Harbor Lights (2019)");
        assertEquals("2019 | Drama, Thriller | 6.1/10", text(exact, R.id.movie_details_id));
        // A single match stores no candidates.
        assertNull(holder("Harbor Lights (2019)").getMovieInfo().getCandidates());
        // no 1999 title: the title alone finds two, the first is taken
        MovieInfo loose = holder("Harbor Lights (2004)").getMovieInfo();
        // The candidates are keyed by result id, in result order.
        assertEquals(Arrays.asList("101", "102"), Arrays.asList(loose.getCandidates().keySet().toArray()));
    }
}
