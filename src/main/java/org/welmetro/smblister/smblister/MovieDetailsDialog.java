/*
 * Shows one MovieInfo in a full-screen dialog: title, rating, year, country, genre, type, runtime,
 * plot and poster, with buttons to play, toggle favourite, edit or close. onCreate binds the views
 * and fills them. Clicks go through onClick and remote or keyboard keys through onKey, and both
 * end in openFile, toggleFavorite, showMovieEditDetails or dismiss. The poster can arrive later
 * through a MovieInfo callback; the text and background colours then change to suit the image's
 * brightness. Swiping the window also dismisses the dialog.
 */
package org.welmetro.smblister.smblister;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.welmetro.smblister.smblister.graphics.BitmapUtils;
import org.welmetro.smblister.smblister.items.MovieInfo;

public class MovieDetailsDialog extends Dialog implements View.OnClickListener, View.OnKeyListener {
    private final MainActivity activity;
    private final MovieInfo mi;
    /**
     * Read once at construction, so a rotation while the dialog is open does not change which
     * poster variant is requested.
     */
    private final boolean isWide;

    private View contentLayout;
    private TextView titleCtrl;
    private ImageView posterCtrl;
    private View ratingLayout;
    private TextView ratingCtrl;
    private RatingBar ratingBar;
    private TextView detailsCtrl;
    private TextView plotCtrl;
    private ImageButton toggleFavBtn;
    private ImageButton editInfoCtrl;
    private Button playCtrl;
    private ImageButton closeCtrl;

    public MovieDetailsDialog(MainActivity activity, MovieInfo mi) {
        super(activity);
        this.activity = activity;
        this.mi = mi;
        this.isWide = activity.isLandscape();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.movie_details_view);

        // making it full screen
        Window window = getWindow();
        // The current attributes are copied and only width and height are overridden, so the
        // dialog's other window settings are kept.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();

        wlp.copyFrom(getWindow().getAttributes());
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);

        // setup swipe to dismiss UI window
        View decorView = window.getDecorView();
        // The listener sits on the decor view, so a swipe anywhere on the dialog closes it;
        // canDismiss always allows this.
        SwipeDismissTouchListener sl = new SwipeDismissTouchListener(
                window.getDecorView(), null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        dismiss();
                    }
                });
        decorView.setOnTouchListener(sl);


        contentLayout = findViewById(R.id.mInfoContent);
        titleCtrl = findViewById(R.id.mInfoTitle);
        posterCtrl = findViewById(R.id.mInfoPoster);
        ratingLayout = findViewById(R.id.mInfoRatingLayout);
        ratingCtrl = findViewById(R.id.mInfoRating);
        ratingBar = findViewById(R.id.mInforatingBar);
        detailsCtrl = findViewById(R.id.mInfoDetails);
        plotCtrl = findViewById(R.id.mInfoPlotCtrl);
        toggleFavBtn = findViewById(R.id.mInfoFavBtn);
        // Each button gets both listeners: clicks for touch, and onKey for the hardware keys
        // handled there.
        toggleFavBtn.setOnClickListener(this);
        toggleFavBtn.setOnKeyListener(this);
        editInfoCtrl = findViewById(R.id.mInfoEditInfoBtn);
        editInfoCtrl.setOnClickListener(this);
        editInfoCtrl.setOnKeyListener(this);
        playCtrl = findViewById(R.id.mInfoPlayBtn);
        playCtrl.setOnClickListener(this);
        playCtrl.setOnKeyListener(this);
        closeCtrl = findViewById(R.id.mInfoOkBtn);
        closeCtrl.setOnClickListener(this);
        closeCtrl.setOnKeyListener(this);

        // set data to a view
        String title = mi.getTitle();
        // getTitle must not return null here, because trim is called on it directly.
        titleCtrl.setText(title.trim());
        // A missing or non-positive rating hides the whole rating row; otherwise the text, the bar
        // and the row all open the title's web page through onClick.
        if(mi.getImdbRating() == null || mi.getImdbRating().floatValue() <= 0) {
            ratingLayout.setVisibility(View.GONE);
        } else {
            // Example: a rating of 8.14 gives "<u>8.1</u>", rendered underlined; the decimal
            // separator follows the default locale.
            String txt = format("<u>%.1f</u>", mi.getImdbRating());
            ratingCtrl.setText(Html.fromHtml(txt));
            ratingCtrl.setOnClickListener(this);
            ratingBar.setRating(mi.getImdbRating());
            ratingBar.setOnClickListener(this);
            ratingLayout.setOnClickListener(this);
        }
        // Each part goes through format, which returns "" for null, so missing fields drop out
        // instead of printing "null". Year 1999, no country, genre "Drama", no type and a runtime
        // of 120 give "1999 Drama \nRuntime: 120 minutes \n", which trim turns into "1999 Drama
        // \nRuntime: 120 minutes".
        String details = "";
        details += format("%d ", mi.getYear());
        details += format("%s ", mi.getCountry());
        details += format("%s ", mi.getGenre());
        details += format(" %s", mi.getType() != null ? mi.getType().toNicerString() : null);
        details += "\n";
        details += format("Runtime: %d minutes \n", mi.getRuntime());
        detailsCtrl.setText(details.trim());
        String movieDescr = format("%s", mi.getPlot());
        plotCtrl.setText(movieDescr);
        // ScrollingMovementMethod lets a long plot scroll inside its TextView instead of
        // stretching the layout.
        plotCtrl.setMovementMethod(new ScrollingMovementMethod());

        if(mi.isVideo()) {
            playCtrl.setVisibility(View.VISIBLE);
            playCtrl.requestFocus();
        } else {
            playCtrl.setVisibility(View.GONE);
        }

        // showThumbnail may fill in the poster later from a callback; updateUI sets the star to
        // the current favourite flag.
        showThumbnail();
        updateUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // set focus on initial element that enables fast navigation by keys
        playCtrl.setFocusableInTouchMode(true);
        playCtrl.requestFocus();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // only key-down events are handled
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        Log.d("MovieDetailsDialog", "onKey; keyCode=" + keyCode + ", event=" + event + "; v=" + v.getId());

        // back button press
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            v.playSoundEffect(SoundEffectConstants.CLICK);
            dismiss();
            return true;
        }

        // media button press
        if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
        {
            v.playSoundEffect(SoundEffectConstants.CLICK);
            openFile();
            return true;
        }

        // add/remove from Favorites list button press
        if(keyCode == KeyEvent.KEYCODE_BOOKMARK)
        {
            v.playSoundEffect(SoundEffectConstants.CLICK);
            toggleFavorite();
            return true;
        }

        // Other keys return false, so default handling such as focus movement still applies.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("MovieDetailsDialog", "onKeyDown; keyCode=" + keyCode + ", event=" + event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The rating text, bar and row share one case, which opens the title page only when an ID
        // exists.
        switch (v.getId()) {
            case R.id.mInfoFavBtn: {
                toggleFavorite();
            }
            break;
            case R.id.mInfoEditInfoBtn: {
                // This dialog closes right after the editor is shown, so only the editor stays on
                // screen.
                showMovieEditDetails(v);
                dismiss();
            }
            break;
            case R.id.mInforatingBar:
            case R.id.mInfoRating:
            case R.id.mInfoRatingLayout: {
                if(mi.getImdbID() != null) {
                    Log.d("MovieDetailsDialog", "Opening IMDB website for id: " + mi.getImdbID());
                    // The ID is appended as it is to the title URL, and whatever app handles the
                    // view intent opens it.
                    Uri uri = Uri.parse("http://www.imdb.com/title/" + mi.getImdbID());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
            }
            break;
            case R.id.mInfoPlayBtn: {
                openFile();
            }
            break;
            case R.id.mInfoOkBtn: {
                dismiss();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Passes the item to MainActivity.openFile with a null second argument; an item without a file
     * gets a complaint message instead.
     */
    private void openFile() {
        if (mi != null && mi.getFile() != null) {
            activity.openFile(mi, null);
        } else {
            activity.complain("Can't play this");
        }
    }

    /**
     * The flag is flipped on the MovieInfo object passed in, then the star is refreshed and the
     * new state reported. An item without a file is ignored without any message.
     */
    private void toggleFavorite() {
        if (mi != null && mi.getFile() != null) {
            boolean newVal = !mi.isFavorite();
            mi.setFavorite(newVal);
            updateUI();
            if(newVal) {
                activity.complain("Added to 'Favorites' list");
            } else {
                activity.complain("Removed from 'Favorites' list");
            }
        }
    }

    /**
     * A null immediate result hides the poster view. When the callback runs, it reads the image
     * again with a null callback, and if one is available it sets it, shows the view and recolours
     * the text.
     */
    private void showThumbnail() {
        if (mi != null && mi.getType() != null) {
            Bitmap bmp = mi.getPosterImage(isWide, new MovieInfo.MovieInfoCallback() {
                @Override
                public void ready(MovieInfo mi) {
                    Bitmap bmp2 = mi.getPosterImage(isWide, null);
                    if(bmp2 != null) {
                        posterCtrl.setImageBitmap(bmp2);
                        posterCtrl.setVisibility(View.VISIBLE);
                        updateTextColor(bmp2);
                    }
                }
            });

            if (bmp == null) {
                posterCtrl.setVisibility(View.GONE);
            }
        } else {
            posterCtrl.setVisibility(View.GONE);
        }
    }

    private void updateTextColor(Bitmap poster) {
        // change text color according to "light" or "dark" poster image
        if(BitmapUtils.isLightImage(poster)) {
            titleCtrl.setTextColor(Color.BLACK);
            ratingCtrl.setTextColor(Color.BLACK);
            detailsCtrl.setTextColor(Color.BLACK);
            plotCtrl.setTextColor(Color.BLACK);
            contentLayout.setBackgroundColor(Color.WHITE);
        } else {
            titleCtrl.setTextColor(Color.WHITE);
            ratingCtrl.setTextColor(Color.WHITE);
            detailsCtrl.setTextColor(Color.WHITE);
            plotCtrl.setTextColor(Color.WHITE);
            contentLayout.setBackgroundColor(Color.BLACK);
        }
    }

    private void updateUI() {
        if(mi != null && mi.isFavorite()) {
            // getIdentifier resolves the framework star drawables by name at run time and returns
            // 0 when a name is not found.
            int resID = activity.getResources().getIdentifier("@android:drawable/btn_star_big_on", null, null);
            toggleFavBtn.setImageResource(resID);
        } else {
            int resID = activity.getResources().getIdentifier("@android:drawable/btn_star_big_off", null, null);
            toggleFavBtn.setImageResource(resID);
        }
    }

    private void showMovieEditDetails(View v) {
        if (mi != null && mi.getFile() != null) {
            MovieEditDetailsDialog dlg = new MovieEditDetailsDialog(activity, mi);
            dlg.show();
        }
    }

    private String format(String pattern, Object value) {
        // Returns "" for a null value instead of formatting it, so a missing field adds nothing;
        // String.format uses the default locale.
        return value != null ? String.format(pattern, value) : "";
    }

}
