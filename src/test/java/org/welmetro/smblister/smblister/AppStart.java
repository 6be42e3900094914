package org.welmetro.smblister.smblister;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welmetro.smblister.smblister.list.ListMovieViewHolder;

/**
 * The app's start, not a test: scripts/run.sh start runs it to launch MainActivity under
 * Robolectric as its host does, with the SMB root (-Dsmb.root) put in the settings, and prints
 * the rows of the main list once their lookups have answered, or the message the app showed.
 */
public class AppStart extends AppTestBase {

    @Test
    public void startApp() {
        prefs.edit().remove("movieInfoQuery").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.out.println("Listing " + SMB_ROOT);
        waitUntil(() -> list().getAdapter() != null || ShadowToast.getLatestToast() != null, "the first listing");
        if (list().getAdapter() == null) {
            System.out.println("  " + ShadowToast.getTextOfLatestToast());
            return;
        }
        waitUntil(this::lookedUp, "the lookups");
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            TextView details = row.findViewById(R.id.movie_details_id);
            boolean shown = details != null && details.getVisibility() == View.VISIBLE;
            System.out.println("  " + rowText(row) + (shown ? "  -  " + details.getText() : ""));
        }
    }

    /** Whether every movie row shown has its lookup result, and is shown with it. */
    private boolean lookedUp() {
        for (int i = 0; i < list().getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list().getChildViewHolder(list().getChildAt(i));
            if (holder instanceof ListMovieViewHolder && ((ListMovieViewHolder) holder).getMovieInfo().getResult() == null) {
                return false;
            }
        }
        return !list().hasPendingAdapterUpdates();
    }
}
