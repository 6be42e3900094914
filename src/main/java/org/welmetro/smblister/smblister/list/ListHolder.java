/*
 * Turns clicks, long presses and key presses on a list row into actions on the adapter's selected
 * item. Selection lives in the FilesListAdapter, not in the holder: handlers first write the row's
 * layout position there, then read the item back through getSelectedItem. Key handling is a static
 * routine that finds the holder at the selected position and calls its openItem, toggleFavorite or
 * showPopup, which subclasses can override; up and down only move the selection. Opening
 * dispatches on the item: directories are explored, non-video files or play requests are opened,
 * and videos show a details dialog.
 */
package org.welmetro.smblister.smblister.list;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import org.welmetro.smblister.smblister.MovieDetailsDialog;
import org.welmetro.smblister.smblister.items.MovieInfo;

/**
 * Base Holder class for several view types.
 */
abstract public class ListHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, View.OnKeyListener {

    /**
     * Owns the selection that this holder reads and writes, and gives access to the activity.
     */
    protected final FilesListAdapter filesListAdapter;
    /**
     * Kept for subclasses; ListMovieViewHolder passes it to getThumbnailImage.
     */
    protected final boolean isWide;

    public ListHolder(@NonNull View itemView, final FilesListAdapter filesListAdapter, boolean isWide) {
        super(itemView);
        this.filesListAdapter = filesListAdapter;
        this.isWide = isWide;

        // item and context menu handlers
        itemView.setOnKeyListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent motionEvent) {

        // Only ACTION_DOWN opens the item. Returning false leaves the touch unconsumed, so the
        // view's own click and long-click handling still runs.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            onClick(v);
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only the key-down half of a press acts; other actions return false, so a single press
        // does not act twice.
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        return onKeyDown(filesListAdapter, keyCode, event);
    }

    /**
     * Static so it can run with only the adapter. It works on the adapter's selected position, not
     * on the holder that received the key, and returns true for each key it handles and false
     * otherwise.
     */
    public static boolean onKeyDown(final FilesListAdapter filesListAdapter, int keyCode, KeyEvent event) {

        Log.d("ListHolder", "onKeyDown; keyCode=" + keyCode + ", event=" + event);

        final int pos = filesListAdapter.getSelectedPosition();
        final int len = filesListAdapter.getItemCount();

        // remap some keys
        int scanCode = event.getScanCode();
        // A key reported as unknown with scan code 194 is handled as DPAD center.
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN && scanCode == 194)
            keyCode = KeyEvent.KEYCODE_DPAD_CENTER;

        // process the key
        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {

            // DPAD Center, Enter, Play keys
            filesListAdapter.playTickSound(SoundEffectConstants.CLICK);

            // When no holder is found for the selected position, nothing opens, but the key is
            // still consumed. The play keys pass play=true, so a video opens directly instead of
            // showing its details.
            final ListHolder holder = (ListHolder)filesListAdapter.getViewHolderOnPosition(pos);
            if(null != holder) {
                holder.openItem(false, (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY));
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BOOKMARK) {

            filesListAdapter.playTickSound(SoundEffectConstants.CLICK);

            final ListHolder holder = (ListHolder)filesListAdapter.getViewHolderOnPosition(pos);
            if(null != holder) {
                holder.toggleFavorite();
            }
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_LEFT);

            final ListHolder holder = (ListHolder)filesListAdapter.getViewHolderOnPosition(pos);
            if(null != holder) {
                // Left opens the parent item (parent=true), which does not change the selection.
                holder.openItem(true, false);
            }
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_UP);

            // navigate up and scroll up
            int newPos = pos;
            // NO_POSITION is -1. With no selection the last row is chosen; at row 0 the selection
            // is cleared and expandToolBar gets true. With len 5: -1 → 4, 3 → 2, 0 → -1. With len
            // 0 and no selection, no branch matches and the selection stays cleared.
            if(newPos == RecyclerView.NO_POSITION && len > 0) {
                filesListAdapter.getActivity().expandToolBar(false);
                newPos = len - 1;
            } else if(newPos > 0) {
                newPos--;
            } else if(newPos == 0) {
                filesListAdapter.getActivity().expandToolBar(true);
                newPos = RecyclerView.NO_POSITION;
            }
            filesListAdapter.setSelectedPosition(newPos);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_RIGHT);

            final ListHolder holder = (ListHolder)filesListAdapter.getViewHolderOnPosition(pos);
            if(null != holder) {
                // Right asks the selected holder for its action menu; the base showPopup does
                // nothing.
                holder.showPopup();
            }
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_DOWN);

            // navigate down and scroll down
            filesListAdapter.getActivity().expandToolBar(false);
            int newPos = pos;
            // Down from no selection goes to row 0 and stops at the last row. With len 5: -1 → 0,
            // 2 → 3, and 4 stays 4.
            if(newPos == RecyclerView.NO_POSITION) {
                newPos = 0;
            } else if(newPos < len - 1) {
                newPos++;
            }
            filesListAdapter.setSelectedPosition(newPos);
            return true;
        }

        return false;
    }

    @Override
    public boolean onLongClick(View v) {

        // Selects this row before showing the menu, because the menu handlers act on the selected
        // item. Returning true keeps the click handler from also firing.
        filesListAdapter.setSelectedPosition(getLayoutPosition());
        showPopup();
        return true;
    }

    @Override
    public void onClick(View v) {

        openItem(false, false);
    }

    protected void openItem(boolean parent, boolean play) {

        // When the row itself is opened, its layout position becomes the selection first, so
        // getSelectedItem below returns this row's item.
        if(!parent) {
            int pos = getLayoutPosition();
            filesListAdapter.setSelectedPosition(pos);
        }

        // The parent item is redrawn at position 0.
        int pos = !parent ? filesListAdapter.getSelectedPosition() : 0;
        MovieInfo mi = !parent ? filesListAdapter.getSelectedItem() : filesListAdapter.getParentItem();
        if(mi != null && mi.getFile() != null) {

            // Directories are marked watched and redrawn before the activity explores their path.
            if(mi.isDirectory()) {

                mi.setWatched(true);
                filesListAdapter.notifyItemChanged(pos);
                filesListAdapter.getActivity().exploreFile(mi.getFilePath());

            } else if(play || !mi.isVideo()) {

                // Files that are not video, or any file when play is true, go to openFile. The
                // position captured here is the one redrawn when the callback reports ready.
                final int selectedPos = pos;
                filesListAdapter.getActivity().openFile(mi, new MovieInfo.MovieInfoCallback() {
                    @Override
                    public void ready(MovieInfo mi) {
                        filesListAdapter.notifyItemChanged(selectedPos);
                    }
                });
            }
            else {

                // A video opened without play shows its details dialog instead; the dialog reads
                // the adapter's selected item.
                showMovieDetails();
            }
        }
    }

    protected void showMovieDetails() {
        MovieInfo mi = filesListAdapter.getSelectedItem();
        if(mi != null && mi.getFile() != null) {
            // open movie details
            MovieDetailsDialog movieDetailsDialog = new MovieDetailsDialog(filesListAdapter.getActivity(), mi);
            movieDetailsDialog.show();
        }
    }

    /**
     * Empty hooks: rows that do not override these ignore the right and bookmark keys, and a long
     * press only selects them.
     */
    protected void showPopup() {
    }

    protected void toggleFavorite() {
    }
}
