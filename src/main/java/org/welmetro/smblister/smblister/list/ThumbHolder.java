/*
 * Grid counterpart of ListHolder, with the same click, long-press, opening and details logic; only
 * key navigation differs. DPAD left and right move the adapter's selection by one position, while
 * up and down move it by 4 positions. The left and up keys clear the selection near the start of
 * the grid. As in ListHolder, the static onKeyDown works on the adapter's selected position and
 * calls openItem or toggleFavorite on the holder found there. Here toggleFavorite and showPopup do
 * nothing unless a subclass overrides them.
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
 * Base ViewHolder class for grid (thumbnail) views.
 */
abstract public class ThumbHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener, View.OnKeyListener {

    /**
     * Holds the selection that every handler here reads and writes.
     */
    protected final FilesListAdapter filesListAdapter;
    protected final boolean isWide;

    public ThumbHolder(@NonNull View itemView, final FilesListAdapter filesListAdapter, boolean isWide) {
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

        // ACTION_DOWN opens the item; returning false leaves the touch for other handling.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            onClick(v);
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only key-down events act.
        if(event.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        return onKeyDown(filesListAdapter, keyCode, event);
    }

    public static boolean onKeyDown(final FilesListAdapter filesListAdapter, int keyCode, KeyEvent event) {

        Log.d("ThumbHolder", "onKeyDown; keyCode=" + keyCode + ", event=" + event);

        final int pos = filesListAdapter.getSelectedPosition();
        final int len = filesListAdapter.getItemCount();

        // remap some keys
        int scanCode = event.getScanCode();
        // Same remap as in ListHolder: an unknown key with scan code 194 becomes DPAD center.
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN && scanCode == 194)
            keyCode = KeyEvent.KEYCODE_DPAD_CENTER;

        // process the key
        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {

            // DPAD Center, Enter, Play keys
            filesListAdapter.playTickSound(SoundEffectConstants.CLICK);

            // The key is consumed even when no holder exists at the selected position. The play
            // keys open the file directly.
            final ThumbHolder holder = (ThumbHolder)filesListAdapter.getViewHolderOnPosition(pos);
            if(null != holder) {
                holder.openItem(false, (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY));
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BOOKMARK) {

            filesListAdapter.playTickSound(SoundEffectConstants.CLICK);

            final ThumbHolder holder = (ThumbHolder)filesListAdapter.getViewHolderOnPosition(pos);
            if(null != holder) {
                holder.toggleFavorite();
            }
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_LEFT);

            // navigate left and scroll left
            int newPos = pos;
            // Left moves back one position. From no selection it jumps to the last item, and at 0
            // it clears the selection. With len 10: -1 → 9, 5 → 4, 0 → -1.
            if(newPos == RecyclerView.NO_POSITION && len > 0) {
                filesListAdapter.getActivity().expandToolBar(false);
                newPos = len - 1;
            } else if(newPos > 0) {
                newPos--;
            }
            else if(newPos == 0) {
                filesListAdapter.getActivity().expandToolBar(true);
                newPos = RecyclerView.NO_POSITION;
            }
            filesListAdapter.setSelectedPosition(newPos);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_UP);

            // navigate up and scroll up
            int newPos = pos;
            // Up moves back 4 positions, and any position below 4 clears the selection and passes
            // true to expandToolBar. With len 10: 6 → 2, 3 → -1, -1 → 9. On an empty grid, a
            // cleared selection stays cleared.
            if(newPos == RecyclerView.NO_POSITION && len > 0) {
                filesListAdapter.getActivity().expandToolBar(false);
                newPos = len - 1;
            } else if(newPos >= 4) {
                newPos -= 4;
            }
            else if(newPos < 4) {
                filesListAdapter.getActivity().expandToolBar(true);
                newPos = RecyclerView.NO_POSITION;
            }
            filesListAdapter.setSelectedPosition(newPos);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_RIGHT);

            // navigate right and scroll right
            filesListAdapter.getActivity().expandToolBar(false);
            int newPos = pos;
            // Right from no selection goes to 0 and stops at the last item.
            if(newPos == RecyclerView.NO_POSITION) {
                newPos = 0;
            } else if(newPos < len - 1) {
                newPos++;
            }
            filesListAdapter.setSelectedPosition(newPos);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            filesListAdapter.playTickSound(SoundEffectConstants.NAVIGATION_DOWN);

            // navigate down and scroll down
            filesListAdapter.getActivity().expandToolBar(false);
            int newPos = pos;
            if(newPos == RecyclerView.NO_POSITION) {
                newPos = 0;
            } else {
                // Down adds 4 while the target stays before the last item; otherwise it jumps to
                // the last item. With len 10 the limit is 5: 3 → 7, 5 → 9, 7 → 9, and 9 stays 9.
                if(newPos < len - 4 - 1) {
                    newPos += 4;
                } else if(newPos >= len - 4 - 1) {
                    newPos = len - 1;
                }
            }
            filesListAdapter.setSelectedPosition(newPos);
            return true;
        }

        return false;
    }

    @Override
    public boolean onLongClick(View v) {

        // Selects this cell first so any menu acts on it; returning true consumes the long press.
        filesListAdapter.setSelectedPosition(getLayoutPosition());
        showPopup();
        return true;
    }

    @Override
    public void onClick(View v) {

        openItem(false, false);
    }

    protected void openItem(boolean parent, boolean play) {

        // Opening a cell directly selects it first, so getSelectedItem returns its item. The
        // parent path leaves the selection alone and redraws position 0.
        if(!parent) {
            int pos = getLayoutPosition();
            filesListAdapter.setSelectedPosition(pos);
        }

        int pos = !parent ? filesListAdapter.getSelectedPosition() : 0;
        MovieInfo mi = !parent ? filesListAdapter.getSelectedItem() : filesListAdapter.getParentItem();
        if(mi != null && mi.getFile() != null) {

            // Directories are marked watched and redrawn, then explored.
            if(mi.isDirectory()) {

                mi.setWatched(true);
                filesListAdapter.notifyItemChanged(pos);
                filesListAdapter.getActivity().exploreFile(mi.getFilePath());

            } else if(play || !mi.isVideo()) {

                // The position captured here is redrawn when openFile's callback reports ready.
                final int selectedPos = pos;
                filesListAdapter.getActivity().openFile(mi, new MovieInfo.MovieInfoCallback() {
                    @Override
                    public void ready(MovieInfo mi) {
                        filesListAdapter.notifyItemChanged(selectedPos);
                    }
                });
            }
            else {

                // Videos opened without play show their details, read from the selection.
                showMovieDetails();
            }
        }
    }

    /**
     * Opens the details dialog for the selected item.
     */
    protected void showMovieDetails() {
        MovieInfo mi = filesListAdapter.getSelectedItem();
        if(mi != null && mi.getFile() != null) {
            // open movie details
            MovieDetailsDialog movieDetailsDialog = new MovieDetailsDialog(filesListAdapter.getActivity(), mi);
            movieDetailsDialog.show();
        }
    }

    /**
     * Empty default: a long press only selects the cell unless a subclass overrides this.
     */
    protected void showPopup() {
    }

    /**
     * Empty default: the bookmark key only plays a click unless a subclass overrides this.
     */
    protected void toggleFavorite() {
    }
}
