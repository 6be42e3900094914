/*
 * Binds a movie row: poster, title, file info, details text, and buttons for info, actions and the
 * favorite flag. Each button writes the row's layout position into the adapter's selection before
 * acting, because the toggles, dialogs and menu commands all read the item back from that
 * selection. The holder also keeps a weak reference to its bound movie. When an asynchronous
 * thumbnail arrives, showThumbnail compares against that reference, so the image appears only on a
 * row still showing that movie.
 */
package org.welmetro.smblister.smblister.list;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.lang.ref.WeakReference;

import org.welmetro.smblister.smblister.MovieEditDetailsDialog;
import org.welmetro.smblister.smblister.R;
import org.welmetro.smblister.smblister.items.MovieInfo;

public class ListMovieViewHolder extends ListHolder {
    protected ImageView movieFileIconCtrl;
    protected ImageView moviePosterCtrl;
    protected TextView movieTitleCtrl;
    protected TextView movieFileInfoCtrl;
    protected TextView movieDetailsCtrl;
    protected ImageButton movieInfoCtrl;
    protected ImageButton movieActionsCtrl;
    protected ImageButton movieFlagsFavoriteCtrl;
    /**
     * Looked up but given no click handler here; in this class, watched is toggled only from the
     * popup menu.
     */
    protected ImageButton movieFlagsWatchedCtrl;

    /**
     * Weak so the holder alone does not keep the movie reachable; volatile so a replacement made
     * by setMovieInfo is visible to readers on any thread.
     */
    private volatile WeakReference<MovieInfo> mi;

    public ListMovieViewHolder(@NonNull View itemView, final FilesListAdapter filesListAdapter, boolean isWide) {
        super(itemView, filesListAdapter, isWide);
        movieFileIconCtrl = itemView.findViewById(R.id.movie_file_image_id);
        moviePosterCtrl = itemView.findViewById(R.id.movie_image_id);
        movieTitleCtrl = itemView.findViewById(R.id.movie_title_id);
        movieFileInfoCtrl = itemView.findViewById(R.id.movie_file_info_id);
        movieDetailsCtrl = itemView.findViewById(R.id.movie_details_id);

        // 'Info' button handler
        movieInfoCtrl = itemView.findViewById(R.id.movie_info_id);
        // Selects the row first, since showMovieDetails reads the adapter's selected item.
        movieInfoCtrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filesListAdapter.setSelectedPosition(getLayoutPosition());
                showMovieDetails();
            }
        });

        // 'Actions' button handler
        movieActionsCtrl = itemView.findViewById(R.id.movie_actions_id);
        movieActionsCtrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filesListAdapter.setSelectedPosition(getLayoutPosition());
                showPopup();
            }
        });

        // 'Favorites' flag handler
        movieFlagsFavoriteCtrl = itemView.findViewById(R.id.movie_flags_favorite_id);
        // The favorite flag toggles the selected item, so this row is selected first.
        movieFlagsFavoriteCtrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filesListAdapter.setSelectedPosition(getLayoutPosition());
                toggleFavorite();
            }
        });

        movieFlagsWatchedCtrl = itemView.findViewById(R.id.movie_flags_watched_id);
    }

    public void showThumbnail() {
        // Does nothing when no movie is bound, its reference was cleared, or its type is null.
        final MovieInfo mi = getMovieInfo();
        if(mi != null && mi.getType() != null) {

            // This first call passes a callback; a null result means no image yet, and the
            // callback shows one once it is ready.
            Bitmap bitmap = mi.getThumbnailImage(isWide, new MovieInfo.MovieInfoCallback() {
                @Override
                public void ready(MovieInfo mi) {
                    // Re-reads the thumbnail with a null callback, so no further callback is
                    // requested. The poster becomes visible only once a bitmap exists, and only
                    // while this holder still shows that movie.
                    Bitmap bmp = mi.getThumbnailImage(isWide, null);
                    if(bmp != null && mi == getMovieInfo()) {
                        moviePosterCtrl.setImageBitmap(bmp);
                        moviePosterCtrl.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Without a bitmap the poster is hidden so a stale image is not shown; a non-null
            // result leaves visibility unchanged here.
            if (bitmap == null)
                moviePosterCtrl.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on the adapter's selection, not necessarily this row. It flips the flag, redraws that
     * position and reports the new state through the activity's complain.
     */
    private void toggleWatched() {
        final int pos = filesListAdapter.getSelectedPosition();
        final MovieInfo mi = filesListAdapter.getSelectedItem();
        if(mi != null && mi.getFile() != null) {
            boolean watched = !mi.isWatched();
            mi.setWatched(watched);
            filesListAdapter.notifyItemChanged(pos);
            if(watched) {
                filesListAdapter.getActivity().complain("Marked as 'Watched'");
            } else {
                filesListAdapter.getActivity().complain("Marked as 'Unwatched'");
            }
        }
    }

    /**
     * Same pattern as toggleWatched, applied to the favorite flag. Reached from the favorite
     * button, the menu and the bookmark key in ListHolder.onKeyDown.
     */
    protected void toggleFavorite() {
        final int pos = filesListAdapter.getSelectedPosition();
        final MovieInfo mi = filesListAdapter.getSelectedItem();
        if(mi != null && mi.getFile() != null) {
            boolean favorite = !mi.isFavorite();
            mi.setFavorite(favorite);
            filesListAdapter.notifyItemChanged(pos);
            if(favorite) {
                filesListAdapter.getActivity().complain("Added to 'Favorites' list");
            }else {
                filesListAdapter.getActivity().complain("Removed from 'Favorites' list");
            }
        }
    }

    /**
     * Called when the 'Edit' context menu command is selected.
     */
    private void showMovieEditDetails() {
        MovieInfo mi = filesListAdapter.getSelectedItem();
        // Nothing opens when no item is selected or the item has no file.
        if(mi != null && mi.getFile() != null) {
            // open movie details view
            MovieEditDetailsDialog movieEditDetailsDialog = new MovieEditDetailsDialog(filesListAdapter.getActivity(), mi);
            movieEditDetailsDialog.show();
        }
    }

    /**
     * Displays movie actions context menu.
     * Called every time 'Actions' button is clicked.
     */
    protected void showPopup() {
        showPopup(movieActionsCtrl);
    }

    private void showPopup(View v) {

        // The popup is anchored to the actions button; when the button is not visible, no menu
        // appears, and this also applies to the DPAD right key.
        if (v.getVisibility() != View.VISIBLE)
            return;
        PopupMenu popup = new PopupMenu(filesListAdapter.getActivity(), v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_movie_actions, popup.getMenu());
        popup.show();
    }

    public MovieInfo getMovieInfo() {
        // Returns null both before the first setMovieInfo and after the referenced movie has been
        // collected.
        return mi != null ? mi.get() : null;
    }

    public void setMovieInfo(MovieInfo mi) {
        // Each bind replaces the reference, so a pending thumbnail callback for the previous movie
        // no longer matches getMovieInfo.
        this.mi = new WeakReference<>(mi);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Read once for the copy, delete and similar commands; info, edit, favorite and watched
        // re-read the selection inside their own methods.
        MovieInfo mi = filesListAdapter.getSelectedItem();
        switch (item.getItemId()) {
            case R.id.menu_info:
                showMovieDetails();
                return true;
            case R.id.menu_edit:
                showMovieEditDetails();
                return true;
            case R.id.menu_copy:
                if(mi != null && mi.getFile() != null) {
                    // try local Download folder
                    filesListAdapter.getActivity().copyFileToLocalDownloads(mi);
                }
                return true;
            case R.id.menu_delete:
                if(mi != null && mi.getFile() != null) {
                    final String type = mi.isDirectory() ? "directory" : "file";
                    // Deletion runs only on the positive button. The item captured here is the one
                    // deleted, even if the selection changes while the dialog is open.
                    new AlertDialog.Builder(filesListAdapter.getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("Do you really want to delete "+type+" \""+mi.getFilePath()+"\" ?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    filesListAdapter.getActivity().deleteFile(mi);
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
                return true;
            case R.id.menu_favorite:
                toggleFavorite();
                return true;
            case R.id.menu_watched:
                toggleWatched();
                return true;
            case R.id.menu_move:
                // Move is only logged, yet it is returned as handled.
                Log.d("onMenuItemClick", "-- menu Move clicked");
                return true;
            case R.id.menu_similar:
                // Sets the activity's explore filter to the movie's title; unlike copy and delete,
                // this needs only an item, not a file.
                if(mi != null) {
                    filesListAdapter.getActivity().setExploreFilter(mi.getTitle());
                }
                return true;
            default:
                // Unknown ids are not consumed.
                return false;
        }
    }
}
