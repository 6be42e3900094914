package org.welmetro.smblister.smblister.list;

import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.welmetro.smblister.smblister.R;
import org.welmetro.smblister.smblister.items.MovieInfo;

// View holder showing a movie thumbnail
public class ThumbMovieViewHolder extends ThumbHolder {

    protected ImageView thumbImageView;
    protected ImageView thumbIconView;
    protected TextView thumbTextView;
    protected TextView thumbDetailsView;
    /**
     * Only a weak reference is held, so the MovieInfo can be collected while the holder lives.
     * getMovieInfo then returns null and showThumbnail does nothing. Volatile makes a new
     * reference visible across threads.
     */
    private volatile WeakReference<MovieInfo> mi;

    public ThumbMovieViewHolder(View view, FilesListAdapter adapter, boolean isWide) {
        super(view, adapter, isWide);
        this.thumbImageView = view.findViewById(R.id.thumb_image_id);
        this.thumbIconView = view.findViewById(R.id.thumb_icon_id);
        this.thumbTextView = view.findViewById(R.id.thumb_text_id);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false, so this holder never consumes a menu click.
        return false;
    }


    // Show thumbnail, stored in the MovieInfo object
    public void showThumbnail() {
        MovieInfo mi = getMovieInfo();
        if (mi == null || mi.getType() == null) {
            return;
        }

        // The callback is invoked when the thumbnail is ready. Inside it, the image is read again
        // with a null callback, and nothing changes while that read returns null or once the
        // holder shows another movie.
        mi.getThumbnailImage(isWide, new MovieInfo.MovieInfoCallback() {
            @Override
            public void ready(MovieInfo movieInfo) {
                Bitmap thumbnail = movieInfo.getThumbnailImage(isWide, null);
                if (thumbnail != null && movieInfo == getMovieInfo()) {
                    thumbImageView.setImageBitmap(thumbnail);
                    // The directory check uses the MovieInfo captured when showThumbnail was
                    // called, not the callback argument.
                    if (mi.isDirectory()) {
                        // Show directory icon in the left bottom corner
                        int resId = filesListAdapter.getActivity().getResources().getIdentifier(
                                "@android:drawable/ic_menu_archive", null, null);
                        thumbIconView.setImageResource(resId);
                        thumbIconView.setVisibility(View.VISIBLE);
                    } else {
                        thumbIconView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public MovieInfo getMovieInfo() {
        return this.mi != null ? this.mi.get() : null;
    }

    public void setMovieInfo(MovieInfo mi) {
        this.mi = new WeakReference<>(mi);
    }
}
