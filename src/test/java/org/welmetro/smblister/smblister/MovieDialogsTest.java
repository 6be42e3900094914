/*
 * Opens the movie details and edit dialogs from rows of a lookup-enabled listing and works their
 * buttons, keys and swipe, then checks dialog contents, started intents, toasts and the rows
 * afterwards. Dialogs are reached through ShadowDialog's latest dialog, so each step reads the one
 * shown most recently. The details helper waits for a details dialog newer than a given one, with
 * its poster visible. openEdit goes from a details dialog to the edit dialog it opens.
 */
package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welmetro.smblister.smblister.list.ListMovieViewHolder;

/** The movie details and edit dialogs, opened from the list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieDialogsTest extends AppTestBase {

    /** Waits for a new details dialog to show its poster. */
    private Dialog details(Dialog old) {
        // Passing the previous dialog makes the wait skip it, and null accepts any details dialog.
        // Requiring a visible poster waits out the poster load.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MovieDetailsDialog && ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog().findViewById(R.id.mInfoPoster).getVisibility() == View.VISIBLE, "the poster");
        return ShadowDialog.getLatestDialog();
    }

    private static int titleColor(Dialog dialog) {
        // getCurrentTextColor returns the colour in effect for the view's current state.
        return ((TextView) dialog.findViewById(R.id.mInfoTitle)).getCurrentTextColor();
    }

    @Test
    public void detailsShowPosterColoursImdbLinkAndFavourite() {
        startWithLookups();
        // The row's info view opens the details dialog.
        waitForMatch("The Quiet Orbit (2012)").findViewById(R.id.movie_info_id).performClick();
        Dialog dark = details(null);
        // The title colour differs between dialogs: white here, black for Harbor Lights below.
        assertEquals(Color.WHITE, titleColor(dark));
        dark.findViewById(R.id.mInfoOkBtn).performClick();
        // OK dismisses the dialog.
        assertFalse(dark.isShowing());

        relist(() -> waitFor("Movies/").performClick());
        waitForMatch("Harbor Lights (2004)");
        select("Harbor Lights (2004)");
        // Enter on a selected movie row opens its details rather than playing it.
        key(KeyEvent.KEYCODE_ENTER);
        Dialog light = details(dark);
        assertEquals(Color.BLACK, titleColor(light));
        assertEquals("Harbor Lights", ((TextView) light.findViewById(R.id.mInfoTitle)).getText().toString());
        // The rating is shown as a bare number.
        assertEquals("7.4", ((TextView) light.findViewById(R.id.mInfoRating)).getText().toString());

        light.findViewById(R.id.mInfoRating).performClick();
        // Clicking the rating opens the IMDb title page for the movie's id.
        assertEquals("http://www.imdb.com/title/tt0100101", shadowOf(activity).getNextStartedActivity().getDataString());
        light.findViewById(R.id.mInfoFavBtn).performClick();
        assertEquals("Added to 'Favorites' list", ShadowToast.getTextOfLatestToast());
        // keys reach the dialog through its buttons
        light.findViewById(R.id.mInfoPlayBtn).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // The play key reaching the button starts the video file with its MIME type.
        assertEquals("video/x-matroska", shadowOf(activity).getNextStartedActivity().getType());
        swipe(light);
        waitUntil(() -> !light.isShowing(), "the swipe to close");

        // After relisting, the row's movie info still carries the favourite mark.
        relist(() -> activity.reExplore(true));
        ListMovieViewHolder holder = (ListMovieViewHolder) list().getChildViewHolder(waitFor("Harbor Lights (2004)"));
        assertTrue(holder.getMovieInfo().isFavorite());
    }

    @Test
    public void editSearchesPicksAppliesAndTurnsLookupOff() {
        startWithLookups();
        relist(() -> waitFor("Movies/").performClick());
        waitForMatch("Harbor Lights (2004)");
        // The row menu's edit item opens the edit dialog, which starts a title search by itself.
        select("Harbor Lights (2004)").onMenuItemClick(new RoboMenuItem(R.id.menu_edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        ListView results = edit.findViewById(R.id.mInfoResultsList);
        // The results adapter is only set once the search answers.
        waitUntil(() -> results.getAdapter() != null, "the title search");
        assertEquals(2, results.getCount());

        // pick the 2019 title and apply it
        results.performItemClick(null, 1, 1);
        // Picking a result fills the IMDb id field with that title's id.
        assertEquals("tt0100102", ((EditText) edit.findViewById(R.id.mInfoIMDBId)).getText().toString());
        edit.findViewById(R.id.mInfoOk).performClick();
        // Applying relabels the row with the picked year, then shows the details dialog.
        waitFor("Harbor Lights (2019)");
        // Null accepts the first details dialog, as none was shown earlier in this test.
        Dialog applied = details(null);
        assertEquals("Harbor Lights", ((TextView) applied.findViewById(R.id.mInfoTitle)).getText().toString());

        // from the details' edit button: search by IMDb id; an unknown id is not applied
        Dialog edit2 = openEdit(applied);
        ListView results2 = edit2.findViewById(R.id.mInfoResultsList);
        waitUntil(() -> results2.getAdapter() != null, "the title search");
        EditText imdbId = edit2.findViewById(R.id.mInfoIMDBId);
        imdbId.setText("tt0100103");
        edit2.findViewById(R.id.mInfoSearch).performClick();
        // An id search narrows the results to the one title with that id.
        waitUntil(() -> results2.getCount() == 1, "the id search");
        assertEquals("The Quiet Orbit", ((Map<?, ?>) results2.getItemAtPosition(0)).get("title"));
        // The link button opens the IMDb page for the id currently typed.
        edit2.findViewById(R.id.mInfoIMDBLink).performClick();
        assertEquals("http://www.imdb.com/title/tt0100103", shadowOf(activity).getNextStartedActivity().getDataString());
        imdbId.setText("tt0999999");
        edit2.findViewById(R.id.mInfoOk).performClick();
        waitUntil(() -> "No match for such ID!".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
        // A refused id keeps the edit dialog open.
        assertTrue(edit2.isShowing());
        edit2.findViewById(R.id.mInfoClose).performClick();

        // Closing the edit dialog shows the details again as a new dialog, so details(applied)
        // waits for one other than applied. The no-lookup button then drops the match.
        openEdit(details(applied)).findViewById(R.id.mInfoNoLookup).performClick();
        // Without the lookup, the row falls back to the raw file name.
        waitFor("Harbor.Lights.2004.1080p.mkv");
    }

    private static Dialog openEdit(Dialog details) {
        // Clicking edit closes the details first, so the latest dialog is the edit dialog.
        details.findViewById(R.id.mInfoEditInfoBtn).performClick();
        assertFalse(details.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the dialog two thirds of its width to the right. */
    private static void swipe(Dialog dialog) {
        // The touch listener is set on the window's decor view and read back through the shadow,
        // as a View exposes no getter for it.
        View decor = dialog.getWindow().getDecorView();
        View.OnTouchListener listener = shadowOf(decor).getOnTouchListener();
        // For a 900-pixel-wide decor, end is 600 and the events go to x = 0, 200, 600 and 600.
        float end = decor.getWidth() * 2 / 3f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {0, end / 3, end, end};
        for (int i = 0; i < actions.length; i++) {
            // Events are 100 ms apart at y = 100, all with down time 0, and go straight to the
            // listener rather than being dispatched.
            listener.onTouch(decor, MotionEvent.obtain(0, i * 100L, actions[i], xs[i], 100, 0));
        }
    }
}
