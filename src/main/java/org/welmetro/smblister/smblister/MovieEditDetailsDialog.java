package org.welmetro.smblister.smblister;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApi;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApiManager;
import org.welmetro.smblister.smblister.items.MovieInfo;

/**
 * Edit movie details by searching for a matching title or IMDB id, and apply the chosen match.
 */
public class MovieEditDetailsDialog extends Dialog implements View.OnClickListener {

    /**
     * Owning activity; reExplore, complain and startActivity all go through it.
     */
    private final MainActivity context;
    /**
     * The movie being edited. Its file is the key for any applied result, and its id decides which
     * search row is shown checked.
     */
    private final MovieInfo mi;

    private EditText titleCtrl;
    private EditText fileNameCtrl;
    private EditText imdbIdCtrl;
    private TextView imdbLink;
    private TextView resultsPromt;
    private ListView resultsList;
    private Button applyCtrl;
    private Button noLookupCtrl;
    private ImageButton searchCtrl;
    private ImageButton clearImdb;
    private ImageButton closeCtrl;
    private ProgressBar progressBar;

    private ColorStateList defTextColors;

    /**
     * Kept in step with the rows given to the list adapter, so a clicked row position indexes
     * straight into this list.
     */
    private ArrayList<MovieInfo> searchData = new ArrayList<>();
    /**
     * Last row the user clicked. doApply falls back to its id and type when the IMDB id field does
     * not hold a valid id.
     */
    private MovieInfo searchSelected;

    public MovieEditDetailsDialog(MainActivity context, MovieInfo mi) {
        super(context);
        this.context = context;
        this.mi = mi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.movie_edit_info);

        // Make dialog full screen.
        Window window = getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(getWindow().getAttributes());
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // Swiping the dialog away behaves like the close button: it shows the unchanged movie's
        // details, then dismisses.
        window.getDecorView().setOnTouchListener(new SwipeDismissTouchListener(
                window.getDecorView(),
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        showMovieDetails(mi);
                        dismiss();
                    }
                }));


        fileNameCtrl = findViewById(R.id.mInfoFileName);
        imdbIdCtrl = findViewById(R.id.mInfoIMDBId);
        // Taken before any recolouring, so the watcher can restore the theme colours after showing
        // a valid id in green.
        defTextColors = imdbIdCtrl.getTextColors(); // Save original colors
        imdbLink = findViewById(R.id.mInfoIMDBLink);
        imdbLink.setVisibility(View.GONE); // Make invisible by default
        titleCtrl = findViewById(R.id.mInfoTitle);
        resultsPromt = findViewById(R.id.mInfoResultsPrompt);
        resultsPromt.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.mInfoProgressBar);
        progressBar.setVisibility(View.GONE); // Hide by default
        resultsList = findViewById(R.id.mInfoResultsList);
        searchCtrl = findViewById(R.id.mInfoSearch);
        noLookupCtrl = findViewById(R.id.mInfoNoLookup);
        applyCtrl = findViewById(R.id.mInfoOk);
        applyCtrl.setEnabled(false);
        closeCtrl = findViewById(R.id.mInfoClose);

        // File name
        if (mi.getFile() != null) {
            fileNameCtrl.setText(mi.getFileName());
        } else {
            fileNameCtrl.setText("");
        }

        // IMDB link (read-only)
        imdbLink.setText(Html.fromHtml("<u>IMDB</u>")); // Set underlined text

        // Name for search
        if (mi.getTitle() != null) {
            titleCtrl.setText(mi.getTitle());
            titleCtrl.requestFocus();
        }


        // AutoComplete for movie type
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.movieInfoTypes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Explicitly set "Search" button for IMDB ID search results to IME
        imdbIdCtrl.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        imdbIdCtrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                doSearch();
                return true;
            }
        });
        // Explicitly set "Search" button for title search results to IME
        titleCtrl.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        titleCtrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                doSearch();
                return true;
            }
        });

        // Set buttons actions
        noLookupCtrl.setOnClickListener(this);
        searchCtrl.setOnClickListener(this);
        applyCtrl.setOnClickListener(this);
        closeCtrl.setOnClickListener(this);
        imdbLink.setOnClickListener(this);

        // Set ID field change listener
        imdbIdCtrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                imdbIdCtrl.setTextColor(defTextColors); // Set to default on edit
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text in the id field, valid or not, locks the title field. Clearing the id
                // unlocks it.
                if ((s != null) && (s.length() > 0)) {
                    titleCtrl.setEnabled(false); // Disable title control
                } else {
                    titleCtrl.setEnabled(true); // (Re-)enable title control
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passing null makes the check read the field itself. Only "tt" followed by
                // exactly seven digits counts, e.g. "tt1234567". Anything else hides the link and
                // disables Apply.
                if (!validateImdbId(null)) {
                    imdbLink.setVisibility(View.GONE);
                    imdbIdCtrl.setTextColor(defTextColors);
                    applyCtrl.setEnabled(false);
                } else {
                    imdbLink.setVisibility(View.VISIBLE);
                    imdbIdCtrl.setTextColor(Color.GREEN);
                    applyCtrl.setEnabled(true);
                }
            }
        });

        // Set results list properties
        resultsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                searchSelected = searchData.get(position);

                // Apply search result to controls
                imdbIdCtrl.setText(searchSelected.getImdbID() != null ? searchSelected.getImdbID() : "");
                titleCtrl.setText(searchSelected.getTitle());
                // This runs after the id is set, so this rule wins over the watcher's. A picked
                // row can be applied only when it has a type, whatever the id field holds.
                applyCtrl.setEnabled(searchSelected.getType() != null);

                // Highlite last selection (after adapter set to view)
                highliteListSelection();
            }
        });

        // Explicitly request search results
        doSearch();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set initial focus away from title field
        searchCtrl.setFocusableInTouchMode(true);
        // Making the search button focusable in touch mode lets it take focus, so focus does not
        // land on the title field when the dialog appears.
        searchCtrl.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Process button clicks
        switch (v.getId()) {
            default:
                break;

            case R.id.mInfoClose:
                // Display current movie details, and Close
                showMovieDetails(mi);
                dismiss();
                break;

            case R.id.mInfoSearch:
                // Do search
                doSearch();
                break;

            case R.id.mInfoIMDBLink: {
                // Open IMDB movie page
                String imdbId = imdbIdCtrl.getText().toString().trim();
                if (validateImdbId(imdbId)) {
                    Uri uri = Uri.parse("http://www.imdb.com/title/" + imdbId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            }
            break;

            case R.id.mInfoOk:
                // Create properly formed information, and apply it and close dialog
                doApply();
                break;

            case R.id.mInfoNoLookup:
                // Fake lookups, to apply "No lookup"
                doNoLookup();
                break;
        }
    }

    /**
     * With null, the trimmed text of the id field is checked instead. matches() needs the whole
     * string to fit, so it must be exactly "tt" plus seven digits.
     */
    private boolean validateImdbId(String id) {
        return ((id == null ? imdbIdCtrl.getText().toString().trim() : id).matches("tt\\d{7}"));
    }

    /**
     * Do a search by IMDB id if valid, otherwise by title
     */
    private void doSearch() {
        // Hide software keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // Clear results prompt first and show progress
        resultsPromt.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Get search parameters from the controls
        final String imdbID = imdbIdCtrl.getText().toString().trim();
        final String title = titleCtrl.getText().toString().trim();
        // This local criteria object hides the edited movie field inside this method; only the
        // search input goes in it. An invalid id or an empty title is sent as null.
        MovieInfo mi = new MovieInfo();
        mi.setImdbID(validateImdbId(imdbID) ? imdbID : null);
        mi.setTitle(!title.isEmpty() ? title : null);

        // Do movies search
        MovieInfo.MoviesApiTask task = new MovieInfo.MoviesApiTask(new MovieInfo.MovieInfoCallback() {
            @Override
            public void ready(MovieInfo info) {
                // Got results
                Map<String, MovieInfo> results = info.getCandidates();

                // Prepare data for the list
                String datamap[] = {"title", "year", "type"};
                int viewmap[] = {R.id.srTitle, R.id.srYear, R.id.srType};
                searchData.clear();
                List<HashMap<String, String>> searchResults = new ArrayList<HashMap<String, String>>();
                // A match with candidates lists every candidate. A match without candidates lists
                // the single returned movie. Any other result leaves the list empty and shows "No
                // results".
                if ((info.getResult() == MovieInfo.Result.match) && (results != null)) {
                    // Each row map and its MovieInfo are added together, keeping searchResults and
                    // searchData index-aligned.
                    for (MovieInfo srMi : results.values()) {
                        HashMap<String, String> smi = new HashMap<String, String>();
                        smi.put("title", srMi.getTitle());
                        smi.put("year", srMi.getYear() != null ? Integer.toString(srMi.getYear()) : "N/A");
                        smi.put("type", srMi.getType() != null ? srMi.getType().toNicerString() : "N/A");
                        searchResults.add(smi);
                        searchData.add(srMi);
                    }
                } else if (info.getResult() == MovieInfo.Result.match) {
                    HashMap<String, String> smi = new HashMap<String, String>();
                    smi.put("title", info.getTitle());
                    smi.put("year", info.getYear() != null ? Integer.toString(info.getYear()) : "N/A");
                    smi.put("type", info.getType() != null ? info.getType().toNicerString() : "N/A");
                    searchResults.add(smi);
                    searchData.add(info);
                }

                // Set data to the list
                SimpleAdapter listAdapter = new SimpleAdapter(context, searchResults, R.layout.search_info_row,
                        datamap, viewmap);
                resultsList.setAdapter(listAdapter);

                // Update results status and textboxes
                if (searchResults.isEmpty()) {
                    resultsPromt.setText("No results :-(");
                } else {
                    resultsPromt.setText("Pick best match:");
                }
                progressBar.setVisibility(View.GONE);
                resultsPromt.setVisibility(View.VISIBLE);
                // Puts back the trimmed values that were searched. Setting the id again re-runs
                // the field watcher.
                imdbIdCtrl.setText(imdbID);
                titleCtrl.setText(title);

                // Highlite last selection (after adapter set to view)
                highliteListSelection();
            }
        },
                mi.getImdbID() != null ? MoviesApi.MatchMode.IdMatch : MoviesApi.MatchMode.TitleSearch,
                false,
                false);
        task.execute(mi);
    }

    /**
     * Apply fake "No Lookup" result
     */
    private void doNoLookup() {
        // Simulate matching results for the movie
        try {
            // Generate same key as for real search, and apply fake data
            // After this fake data will be treated as a real search results
            MovieInfo criteria = new MovieInfo(mi.getFile());
            // The stored text is found only under this exact URL. The key must therefore be built
            // the same way as the real search: criteria from the file alone, in TitleYearTypeMatch
            // mode.
            URL url = MoviesApiManager.getMoviesApi().buildMatchRequest(criteria, MoviesApi.MatchMode.TitleYearTypeMatch);

            // Cause movies reexplore to recalculate information
            CacheDB.getInstance().updateString(url.toString(), MovieInfo.MoviesApiTask.NO_LOOKUP_RESULT);
            // Runs after the cache write, so the re-exploration sees the marker.
            context.reExplore(true);

            // Dismiss dialog
            dismiss();
        } catch (Exception e) {
            Log.e("Error", "Exception while applying No Lookup result", e);
            context.complain("Can not apply results");
        }
    }

    /**
     * Process OK button
     */
    private void doApply() {
        // Create detailed information
        MovieInfo info = new MovieInfo(mi.getFile());

        // Get values from controls
        String imdbId = imdbIdCtrl.getText().toString().trim();
        // A valid typed id wins over a picked row. With neither, the dialog stays open.
        if (validateImdbId(imdbId)) {
            info.setImdbID(imdbId);
        } else if (searchSelected != null) {
            // A picked row without a valid id contributes its id and type; the lookup below still
            // runs in id match mode.
            info.setId(searchSelected.getId());
            info.setType(searchSelected.getType());
        } else { // Alert user and leave dialog open
            context.complain("Please, provide valid IMDB id, or pick the Title from search results");
            return;
        }

        // Get details for chosen IMDB id, and apply changes automagically
        resultsPromt.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        MovieInfo.MoviesApiTask task = new MovieInfo.MoviesApiTask(new MovieInfo.MovieInfoCallback() {
            @Override
            public void ready(final MovieInfo info) {
                progressBar.setVisibility(View.GONE);
                resultsPromt.setVisibility(View.VISIBLE);
                // Any non-match keeps the dialog open, so another id can be tried.
                if (info.getResult() != MovieInfo.Result.match) {
                    context.complain("No match for such ID!");
                    return;
                }

                // Update controls
                imdbIdCtrl.setText(info.getImdbID() != null ? info.getImdbID() : "");
                titleCtrl.setText(info.getTitle());

                // Update existing cache record with new data, so it will be used as incoming search results
                try {
                    String resultStr = info.getCachedResponse();
                    if (resultStr == null) {
                        // A missing raw response goes to the catch below. Then nothing is cached,
                        // no re-explore runs and the dialog stays open.
                        throw new NullPointerException("No cached result data!");
                    }

                    // Generate same key as for real search, and apply fake data
                    // After this fake data will be treated as a real search results
                    MovieInfo criteria = new MovieInfo(mi.getFile());
                    URL url = MoviesApiManager.getMoviesApi().buildMatchRequest(criteria, MoviesApi.MatchMode.TitleYearTypeMatch);
                    // The raw lookup response replaces the entry for this file's match request. It
                    // must be written before reExplore, so the recalculation picks it up.
                    CacheDB.getInstance().updateString(url.toString(), resultStr);

                    // Recalculate information
                    context.reExplore(true);

                    // Display matched movie details
                    showMovieDetails(info);

                    // Details are shown for the fetched result, not the movie as it was before.
                    dismiss();
                } catch (Exception e) {
                    Log.e("Error", "Exception while applying search result", e);
                    context.complain("Can not apply search results");
                }
            }
        }, MoviesApi.MatchMode.IdMatch, false, false);
        task.execute(info);
    }

    /**
     * Highlite that one list view row that corresponds to current result
     */
    private void highliteListSelection() {
        // Find unique result
        int chosen = -1;
        // Compares against the edited movie's id, not the search input. The first equal id wins,
        // and a null id checks nothing.
        for (int i = 0; i < searchData.size(); ++i) {
            MovieInfo smi = searchData.get(i);
            if ((mi.getId() != null) && mi.getId().equals(smi.getId())) {
                chosen = i;
                break;
            }
        }

        // Highlite only unique match
        if (chosen >= 0) {
            resultsList.setItemChecked(chosen, true);
        }
    }

    /**
     * Display movie details for mi
     */
    private void showMovieDetails(MovieInfo mi) {
        // A movie without a file has nothing to show, so close and swipe then only dismiss.
        if ((mi == null) || (mi.getFile() == null)) {
            return;
        }

        // Prepare view
        MovieDetailsDialog dialog = new MovieDetailsDialog(context, mi);
        dialog.show();
    }

} // class MovieEditDetailsDialog
