package org.welmetro.smblister.smblister.list;

import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.welmetro.smblister.smblister.MainActivity;
import org.welmetro.smblister.smblister.R;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApi;
import org.welmetro.smblister.smblister.items.MovieInfo;
import org.welmetro.smblister.smblister.smb.SmbFileUtils;

/**
 * Recycler view adapter listing files and movies, either as rows or as thumbnails.
 */
public class FilesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnKeyListener
{
  public static final int FILES_PER_AD = 20;

  /**
   * Holds the last list view state to recall on return.
   */
  public static class ViewState {
    /**
     * Both are adapter positions, so they count the parent item at 0 when one is shown.
     */
    public final int scrollPos;
    public final int selectPos;

    public ViewState(int scrollPos, int selectPos) {
      this.scrollPos = scrollPos;
      this.selectPos = selectPos;
    }
  }

  /**
   * Callback for when the selected position changes.
   */
  public interface OnSelectedPosChangeListener {
    /**
     * row is a 1-based index into the caller's file list, or null when nothing or the parent item
     * is selected.
     */
    void onSelectedPosChanged(final FilesListAdapter adapter, final int adapterPos, final Integer row);
  }

  /** The main activity */
  private final MainActivity activity;
  /** The list of files passed in by the caller */
  public final ArrayList<MovieInfo> refFilesList;
  /** The displayed items: a copy of the files, with the parent item first if any */
  private final ArrayList<MovieInfo> filesList;
  /** The directory being listed. May be null. */
  private final MovieInfo dir;
  /** The parent item to move to. If null it is ignored. */
  private final MovieInfo parentItem;
  /** The list view parent */
  private final RecyclerView recyclerView;
  /** Callback to notify when a selected pos has changed. */
  private final OnSelectedPosChangeListener onSelectedPosChangeListener;
  /** True if the activity is in landscape orientation */
  private final boolean isWide;
  /** Viewing as a grid list of image thumbnails (independent of file item -- movie or not) */
  private final boolean viewThumbnailsMode;
  /** Determines which line the user selected */
  private int selectedPos = -1;
  /** The view types supported */
  private final int FILE_VIEW_ROW_TYPE = 0;
  /**
   * Only these two view types exist. Thumbnail mode maps both to the same holder.
   */
  private final int MOVIE_VIEW_ROW_TYPE = 2;
  /** Recently stored view states by view key, at most 10 are kept */
  private static Map<String, ViewState> viewHistory = Collections.synchronizedMap(new LinkedHashMap<String, ViewState>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, ViewState> eldest) {
      return size() > 10;
    }
  });


  public FilesListAdapter(final MainActivity activity, final ArrayList<MovieInfo> filesList, final MovieInfo dir,
                          final MovieInfo parentItem, int selectPos, final RecyclerView recyclerView, final boolean viewThumbnailsMode,
                          final OnSelectedPosChangeListener onSelectedPosChangeListener) {
    this.activity = activity;
    this.refFilesList = filesList;
    // Copied so that inserting the parent item never changes the caller's list. refFilesList still
    // refers to the caller's list.
    this.filesList = new ArrayList<>(filesList);
    this.dir = dir;
    this.parentItem = parentItem;
    this.recyclerView = recyclerView;
    this.recyclerView.setOnKeyListener(this);
    if(parentItem != null) {
      this.filesList.add(0, parentItem);
    }
    this.selectedPos = selectPos;
    // Clamp the requested selection. An empty list selects nothing, and a position past the end
    // selects the last item. Negative values are kept as given.
    if(this.filesList.isEmpty()) {
      this.selectedPos = -1;
    } else if(this.selectedPos >= this.filesList.size()) {
      this.selectedPos = this.filesList.size() - 1;
    }
    this.viewThumbnailsMode = viewThumbnailsMode;
    this.onSelectedPosChangeListener = onSelectedPosChangeListener;

    this.isWide = activity.isLandscape();
    // Reports the initial selection so the listener is in step before any user input.
    notifyOnSelectedPosChanged();
  }

  public MovieInfo getParentItem() { return parentItem; }
  public MainActivity getActivity() { return this.activity; }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    super.onViewRecycled(holder);
  }

  @Override
  public int getItemViewType(int pos) {
    final MovieInfo movieInfo = this.filesList.get(pos);
    // Any non-null type, including none, gets the movie row. Only a null type gets the plain file
    // row.
    if(movieInfo != null && movieInfo.getType() != null) {
      return MOVIE_VIEW_ROW_TYPE;
    }
    return FILE_VIEW_ROW_TYPE;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder item_holder = null;

    /* If viewing thumbnail mode, use thumb holder for all items */
    if (this.viewThumbnailsMode && (viewType == FILE_VIEW_ROW_TYPE || viewType == MOVIE_VIEW_ROW_TYPE)) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_thumb, parent, false);
      itemView.setFocusable(true);
      item_holder = new ThumbMovieViewHolder(itemView, this, this.isWide);
    }

    /* If viewing list items, use either list holder for movies or non-movies */
    else if (! this.viewThumbnailsMode && (viewType == FILE_VIEW_ROW_TYPE)) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_row, parent, false);
      itemView.setFocusable(true);
      item_holder = new ListFileViewHolder(itemView, this, this.isWide);
    }
    else if (! this.viewThumbnailsMode && (viewType == MOVIE_VIEW_ROW_TYPE)) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_row, parent, false);
      itemView.setFocusable(true);
      item_holder = new ListMovieViewHolder(itemView, this, this.isWide);
    }

    return item_holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder rc_holder, int position) {
    try {
      rc_holder.itemView.setId(position);

      /* If a straight file view line */
      if (rc_holder instanceof ListFileViewHolder) {
        final MovieInfo item = this.filesList.get(position);
        if (item == null) return;
        final ListFileViewHolder holder = (ListFileViewHolder) rc_holder;
        holder.itemView.setSelected(this.selectedPos == position);
        // Show the default item icon
        if (item == parentItem) {
          final int iconId = activity.getResources().getIdentifier("@android:drawable/ic_menu_back", null, null);
          holder.fileIconCtrl.setImageResource(iconId);
          holder.fileNameCtrl.setText("..");
          holder.fileActionsCtrl.setVisibility(View.GONE);
        } else {
          final int iconId = getItemIcon(item);
          if (iconId >= 0) {
            holder.fileIconCtrl.setImageResource(iconId);
          }
          // Set the file name/path
          holder.fileNameCtrl.setText(item.getFileName());
          // Hide actions button if root directory
          if (SmbFileUtils.isRootDir(item.getFile())) {
            holder.fileActionsCtrl.setVisibility(View.GONE);
          } else {
            holder.fileActionsCtrl.setVisibility(View.VISIBLE);
          }
        }
      }

      /* If a movie view line */
      else if (rc_holder instanceof ListMovieViewHolder) {
        final MovieInfo movieItem = this.filesList.get(position);
        if (movieItem == null) return;
        final ListMovieViewHolder holder = (ListMovieViewHolder) rc_holder;
        holder.itemView.setSelected(this.selectedPos == position);
        holder.setMovieInfo(movieItem);
        // Show the default item icon
        final int iconId = getItemIcon(movieItem);
        if (iconId >= 0) {
          holder.movieFileIconCtrl.setImageResource(iconId);
        }
        // Set the movie file name/path, details and time (movie or not)
        if (movieItem.getType() != MovieInfo.Type.none) {
          holder.movieTitleCtrl.setText(movieItem.toTitleString(this.isWide));
        } else {
          holder.movieTitleCtrl.setText(movieItem.getFileName());
        }
        if (movieItem.getType() != MovieInfo.Type.none) {
          holder.movieDetailsCtrl.setText(movieItem.toDetailsString(this.isWide));
          holder.movieDetailsCtrl.setVisibility(View.VISIBLE);
        } else {
          holder.movieDetailsCtrl.setVisibility(View.GONE);
        }
        holder.movieFileInfoCtrl.setText(movieItem.toFileAgeString());
        holder.movieFileInfoCtrl.setVisibility(this.isWide ? View.VISIBLE : View.GONE);
        // Show the favorite star, on or off
        if (movieItem.isFavorite()) {
          final int drawable = activity.getResources().getIdentifier("@android:drawable/btn_star_big_on", null, null);
          holder.movieFlagsFavoriteCtrl.setImageResource(drawable);
          holder.movieFlagsFavoriteCtrl.setVisibility(View.VISIBLE);
        } else {
          final int drawable = activity.getResources().getIdentifier("@android:drawable/btn_star_big_off", null, null);
          holder.movieFlagsFavoriteCtrl.setImageResource(drawable);
          holder.movieFlagsFavoriteCtrl.setVisibility(View.VISIBLE);
        }
        // Show the watched flag only for items not yet watched
        if (movieItem.isWatched()) {
          holder.movieFlagsWatchedCtrl.setVisibility(View.INVISIBLE);
        } else {
          holder.movieFlagsWatchedCtrl.setVisibility(View.VISIBLE);
        }
        // Setup an on demand retrievable thumbnail image
        holder.showThumbnail();
        // Show the info marker only for matched movies
        holder.movieInfoCtrl.setVisibility(movieItem.getResult() == MovieInfo.Result.match ? View.VISIBLE : View.INVISIBLE);
        // Hide actions button if root directory
        if (SmbFileUtils.isRootDir(movieItem.getFile())) {
          holder.movieFlagsFavoriteCtrl.setVisibility(View.GONE);
          holder.movieActionsCtrl.setVisibility(View.GONE);
        } else {
          holder.movieActionsCtrl.setVisibility(View.VISIBLE);
        }
        // Query for more information asynchronously, if query has been enabled
        if(movieItem.getResult() == null && getActivity().isDoMovieInfoQuery()) {
          movieItem.queryMoreInfo(new MovieInfo.MovieInfoCallback() {
            @Override
            public void ready(MovieInfo infoItem) {
              // The holder may be rebound to another item before the query finishes. Refresh only
              // while it still shows this item, using its position at callback time.
              if(infoItem != null && infoItem.equals(holder.getMovieInfo())) {
                notifyItemChanged(holder.getAdapterPosition());
              }
            }
          }, MoviesApi.MatchMode.TitleYearTypeMatch, true);
        }
      }

      /* If a thumb nail view */
      else if (rc_holder instanceof ThumbMovieViewHolder) {
        final MovieInfo movieItem = this.filesList.get(position);
        if (movieItem == null) return;
        final ThumbMovieViewHolder holder = (ThumbMovieViewHolder) rc_holder;
        holder.setMovieInfo(movieItem);
        holder.itemView.setSelected(this.selectedPos == position);
        // Show the default item icon
        if (movieItem == parentItem) {
          final int iconId = activity.getResources().getIdentifier("@android:drawable/ic_menu_back", null, null);
          holder.thumbImageView.setImageResource(iconId);
          holder.thumbIconView.setVisibility(View.GONE);
          holder.thumbTextView.setText("..");
        } else {
          final int iconId = getItemIcon(movieItem);
          if (iconId >= 0) {
            holder.thumbImageView.setImageResource(iconId);
          }
          holder.thumbIconView.setVisibility(View.GONE);
          // Set the file name/path if not movie information available, otherwise show just base file name
          if (movieItem.getType() != MovieInfo.Type.none) {
            holder.thumbTextView.setText(movieItem.toTitleString(false));
          } else {
            holder.thumbTextView.setText(movieItem.getFileName());
          }
          // Setup an on demand retrievable thumbnail image
          holder.showThumbnail();
          // Query for more information asynchronously, if query has been enabled
          if(movieItem.getType() != null && movieItem.getResult() == null && getActivity().isDoMovieInfoQuery()) {
            movieItem.queryMoreInfo(new MovieInfo.MovieInfoCallback() {
              @Override
              public void ready(MovieInfo infoItem) {
                // Same stale-holder check as in the movie row.
                if(infoItem != null && infoItem.equals(holder.getMovieInfo())) {
                  notifyItemChanged(holder.getAdapterPosition());
                }
              }
            }, MoviesApi.MatchMode.TitleYearTypeMatch, true);
          }
        }
      }

      // Gives focus back to the selected item whenever it is rebound, for example after it scrolls
      // back into view.
      if (this.selectedPos == position) {
        rc_holder.itemView.requestFocus();
      }
    } catch(Exception ex) {
      // A failure while binding one item is logged instead of propagating.
      Log.e("onBindViewHolder", "Exception displaying item", ex);
    }
  }

  /**
   * Checks run in order: directory, video, then substrings of the MIME type. A null MIME type gets
   * the fallback icon unless the item is a directory or video.
   */
  private int getItemIcon(MovieInfo movieInfo) {
    String mimeType = movieInfo.getMimeType();
    Resources res = this.activity.getResources();
    if(movieInfo.isDirectory()) {
      return res.getIdentifier("@android:drawable/ic_menu_archive", null, null);
    } else if(movieInfo.isVideo()) {
      return res.getIdentifier("@android:drawable/ic_media_video_poster", null, null);
    } else if(mimeType != null && mimeType.contains("image")) {
      return res.getIdentifier("@android:drawable/ic_menu_gallery", null, null);
    } else if(mimeType != null && mimeType.contains("audio")) {
      return res.getIdentifier("@android:drawable/ic_volume", null, null);
    } else if(mimeType != null && mimeType.contains("text")) {
      return res.getIdentifier("@android:drawable/ic_menu_find_holo_dark", null, null);
    } else {
      return res.getIdentifier("@android:drawable/ic_menu_save", null, null);
    }
  }

  @Override
  public int getItemCount() {
    return this.filesList.size();
  }

  /**
   * Gets the key for the current view.
   *
   * @return the directory path, or an empty string if there is no directory
   */
  public String getViewKey() {
    // All views without a directory share one history key.
    return this.dir != null ? this.dir.getFilePath() : "";
  }

  /**
   * Scrolls to a position,
   * @param position position of the adapter to scroll to
   * @param smooth whether that should be a smooth scroll or a jump to it
   */
  public void scrollToPosition(int position, boolean smooth) {
    if(position == RecyclerView.NO_POSITION) return;
    final RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
    if(smooth && layoutManager != null) {
      RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(activity) {
        @Override protected int getVerticalSnapPreference() {
          // SNAP_TO_ANY scrolls only as far as needed to bring the item into view, rather than
          // aligning it to an edge.
          return LinearSmoothScroller.SNAP_TO_ANY;
        }
      };
      smoothScroller.setTargetPosition(position);
      layoutManager.startSmoothScroll(smoothScroller);
    } else if(layoutManager != null) {
      layoutManager.scrollToPosition(position);
    }
  }

  /**
   * Returns NO_POSITION when the layout manager is not a LinearLayoutManager or nothing is
   * visible.
   */
  public int getScrollPosition() {
    int scrollPosition = RecyclerView.NO_POSITION;
    RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
    if(layoutManager instanceof LinearLayoutManager) {
      scrollPosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
    }
    else if(layoutManager instanceof GridLayoutManager) {
      scrollPosition = ((GridLayoutManager)layoutManager).findFirstVisibleItemPosition();
    }
    return scrollPosition;
  }

  public int getSelectedPosition() { return this.selectedPos; }

  public void setSelectedPosition(int position) {
    // The old and new rows are both rebound so the highlight moves. NO_POSITION clears the
    // selection without scrolling. The listener hears only about actual changes.
    if(this.selectedPos == position) return;
    int lastPos = this.selectedPos;
    this.selectedPos = position;

    notifyItemChanged(lastPos);
    if(this.selectedPos != RecyclerView.NO_POSITION) {
      notifyItemChanged(this.selectedPos);
      scrollToPosition(selectedPos, true);
    }
    notifyOnSelectedPosChanged();
  }

  public void playTickSound(int soundConstant) {
    this.recyclerView.playSoundEffect(soundConstant);
  }
  public RecyclerView.ViewHolder getViewHolderOnPosition(int pos) {
    if (pos != RecyclerView.NO_POSITION) {
      return this.recyclerView.findViewHolderForAdapterPosition(pos);
    } else {
      return null;
    }
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only key-down events are handled. Other actions return false so they are not consumed.
    if (event.getAction() != KeyEvent.ACTION_DOWN ) return false;
    if (this.viewThumbnailsMode) {
      return ThumbHolder.onKeyDown(this, keyCode, event);
    } else {
      return ListHolder.onKeyDown(this, keyCode, event);
    }
  }

  private void notifyOnSelectedPosChanged() {
    if(this.onSelectedPosChangeListener != null) {
      Integer row = null;
      // Without a parent item, position 0 maps to row 1. With one, position 1 maps to row 1 and
      // the parent at 0 gives null. Out-of-range positions also give null.
      if(selectedPos >= 0 && selectedPos < this.filesList.size() && (this.parentItem == null || this.selectedPos > 0)) {
        row = selectedPos;
        if(this.parentItem == null) {
          row = selectedPos + 1;
        }
      }
      this.onSelectedPosChangeListener.onSelectedPosChanged(this, this.selectedPos, row);
    }
  }

  /**
   * Focuses the list view; selects the first item if none is selected, otherwise scrolls to the selected one.
   */
  public void requestFocus() {
    this.recyclerView.requestFocus();
    // Selecting the first item goes through setSelectedPosition and notifies the listener. An
    // existing selection is only rebound and jumped to, with no notification.
    if(this.selectedPos == RecyclerView.NO_POSITION && getItemCount() > 0) {
      setSelectedPosition(0);
    }
    else if (this.selectedPos >= 0 ) {
      notifyItemChanged(selectedPos);
      scrollToPosition(selectedPos, false);
    }
  }

  public MovieInfo getSelectedItem() {
    MovieInfo selectedItem = null;
    int selectedPos = getSelectedPosition();
    // With a parent item shown, position 0 returns that parent item.
    if(selectedPos >= 0 && selectedPos<getItemCount()) {
      selectedItem = this.filesList.get(selectedPos);
    }
    return selectedItem;
  }

  /**
   * Store a view state under the given key for later restore.
   */
  public static void storeViewState(String key, ViewState state) {
    // A later store under the same key replaces the earlier state.
    FilesListAdapter.viewHistory.put(key, state);
  }

  /**
   * Recall the view state stored under the given key, or null if none.
   */
  public static ViewState recallViewState(final String key) {
    return FilesListAdapter.viewHistory.get(key);
  }
}
