package org.welmetro.smblister.smblister;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start, not a test: scripts/run.sh start runs it to launch MainActivity under
 * Robolectric as its host does, with the SMB root (-Dsmb.root) put in the settings, and prints
 * the rows of the main list.
 */
public class AppStart extends AppTestBase {

    @Test
    public void startApp() {
        prefs.edit().remove("movieInfoQuery").commit();
        start();
        System.out.println("Listing " + SMB_ROOT);
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            TextView details = row.findViewById(R.id.movie_details_id);
            boolean shown = details != null && details.getVisibility() == View.VISIBLE;
            System.out.println("  " + rowText(row) + (shown ? "  -  " + details.getText() : ""));
        }
    }
}
