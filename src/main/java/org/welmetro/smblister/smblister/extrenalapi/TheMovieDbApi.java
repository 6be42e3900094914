/*
 * Adapts TheMovieDB service to the MoviesApi contract. The constructor fetches the image
 * configuration and the movie genre list on a worker thread and waits for it to end. It stores the
 * image base URL, the size tables and an id-to-name genre map, which papulateMovieInfo later
 * reads. buildMatchRequest maps a MovieInfo and a MatchMode onto an endpoint under apiRoot and
 * appends the API key. The response methods then decide validity and error text and whether the
 * answer holds several results or one, before papulateMovieInfo copies a single result into the
 * MovieInfo.
 */
package org.welmetro.smblister.smblister.extrenalapi;

import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welmetro.smblister.smblister.billing.Security;
import org.welmetro.smblister.smblister.items.MovieInfo;
import org.welmetro.smblister.smblister.items.ParsingUtils;

/**
 * TheMovieDB API implementation.
 */
public class TheMovieDbApi extends MoviesApi {

    /**
     * Image base URL from the configuration; it stays null if that request fails, and then
     * relative poster and backdrop paths cannot be resolved.
     */
    private String baseUrl;
    /**
     * Size name keyed by the width taken from that name, seeded with a null key for "original";
     * the configuration replaces the seed only when it supplies a list.
     */
    private final Map<Integer, String> posterSizes = new HashMap<Integer, String>() {{put(null, "original");}};
    private final Map<Integer, String> backdropSizes = new HashMap<Integer, String>() {{put(null, "original");}};
    /**
     * Maps genre id text to genre name and is filled once by the constructor. The keys are strings
     * because ids are read with getString both here and in papulateMovieInfo, so the lookups
     * match.
     */
    private final Map<String, String> genres = new HashMap<>();
    /**
     * The root can be overridden with the tmdb.api.root system property; every request path is
     * appended to it.
     */
    private final String apiRoot = System.getProperty("tmdb.api.root", "https://api.themoviedb.org/3/");
    /**
     * Key attached to every request URL, computed once per instance from the encoded constant and
     * a salt that includes the class.
     */
    private final String apiKey = Security.deobfuscateString("AV9XEkBEXUIETFpXBVFHRRYRXgYKXUVGUkEZFw5QDQg=",
            String.valueOf(getClass()) + ":addsomemoresalt");

    /**
     * Construction blocks the calling thread until the worker finishes, because the worker is
     * joined. An interrupt ends the wait early, so fields may not yet be filled when the
     * constructor returns.
     */
    public TheMovieDbApi() {

        // Get Configuration
        final Thread getConfig = new Thread(new Runnable() {
            @Override
            public void run() {
                // The two requests sit in separate try blocks, so a failed configuration fetch
                // still lets the genre list load, and the reverse.
                try {
                    final JSONObject config = new JSONObject(doRequest(new URL(apiRoot + "configuration?api_key=" + apiKey)));
                    final JSONObject images = config.getJSONObject("images");
                    baseUrl = images.getString("base_url");

                    final JSONArray posterSizes = tryGetJSONArray(images, "poster_sizes");
                    if (posterSizes != null) {
                        // The seed entries are cleared only when a list arrives, so a missing list
                        // keeps the "original" default.
                        TheMovieDbApi.this.posterSizes.clear();
                        for (int i = 0; i < posterSizes.length(); i++) {
                            final String size = posterSizes.getString(i);
                            final Integer width = tryExtractInteger(size);
                            TheMovieDbApi.this.posterSizes.put(width, size);
                        }
                    }

                    final JSONArray backdropSizes = tryGetJSONArray(images, "backdrop_sizes");
                    if (backdropSizes != null) {
                        TheMovieDbApi.this.backdropSizes.clear();
                        for (int i = 0; i < backdropSizes.length(); i++) {
                            final String size = backdropSizes.getString(i);
                            final Integer width = tryExtractInteger(size);
                            TheMovieDbApi.this.backdropSizes.put(width, size);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Error: ", "Exception while getting API configuration", e);
                }

                try {
                    // Only the movie genre list is requested; ids not found in it are skipped
                    // later when the genre text is built.
                    final JSONArray genresList = new JSONObject(doRequest(new URL(apiRoot + "genre/movie/list?language=en-US&api_key=" + apiKey))).getJSONArray("genres");
                    for (int i = 0; i < genresList.length(); i++) {
                        final String id = genresList.getJSONObject(i).getString("id");
                        final String name = genresList.getJSONObject(i).getString("name");
                        genres.put(id, name);
                    }
                } catch (Exception e) {
                    Log.e("Error: ", "Exception while getting API Genres list", e);
                }
            }
        });
        getConfig.start();
        try {
            getConfig.join();
        } catch (InterruptedException e) {
        }

        Log.d("ThemoviedbApi", "API initialization finished");
    }

    @Override
    public boolean papulateMovieInfo(MovieInfo mi, JSONObject response) throws JSONException {

        // A media_type that is present but names no MovieInfo.Type constant rejects the result
        // with false. An absent media_type keeps the current type.
        if (response.has("media_type") && !ParsingUtils.isValidEnumValue(MovieInfo.Type.class, response.getString("media_type"))) {
            return false;
        }
        mi.setType(response.has("media_type") ? MovieInfo.Type.valueOf(response.getString("media_type")) : mi.getType());
        if (mi.getType() == MovieInfo.Type.movie) {
            mi.setSeason(null);
            mi.setEpisode(null);
        }
        if (response.has("id")) {
            // The stored id is what buildMatchRequest later uses for direct movie/ or tv/ lookups.
            mi.setId(response.getString("id"));
        }
        // Movies carry "title" and series carry "name"; "title" wins when both are present.
        if (response.has("title")) {
            mi.setTitle(response.getString("title"));
        } else if (response.has("name")) {
            mi.setTitle(response.getString("name"));
        }
        String date = null;
        // first_air_date takes priority over release_date. For example, "2010-07-16" splits on
        // non-digits into ["2010","07","16"], giving year 2010.
        if (response.has("first_air_date")) {
            date = response.getString("first_air_date");
        } else if (response.has("release_date")) {
            date = response.getString("release_date");
        }
        if (date != null) {
            final String[] splited = date.split("\\D");
            mi.setYear(splited.length > 0 ? ParsingUtils.parseIntegerSafe(splited[0]) : mi.getYear());
        }
        if (response.has("last_air_date")) {
            final String[] splited = response.getString("last_air_date").split("\\D");
            mi.setYearLast(splited.length > 0 ? ParsingUtils.parseIntegerSafe(splited[0]) : mi.getYearLast());
        }
        if (response.has("runtime")) {
            final String rt = response.getString("runtime");
            final int ind = rt.indexOf(' ');
            // A numeric runtime such as 142 reads as "142", which has no space and is parsed
            // whole.
            mi.setRuntime(ParsingUtils.parseIntegerSafe(ind > 0 ? rt.substring(0, ind) : rt));
        }
        // This runs after runtime, so the first parseable entry in episode_run_time replaces any
        // runtime set above.
        if (response.has("episode_run_time") && !response.isNull("episode_run_time")) {
            final JSONArray epRT = response.getJSONArray("episode_run_time");
            for (int i = 0; i < epRT.length(); i++) {
                final Integer runtime = ParsingUtils.parseIntegerSafe(epRT.getString(i));
                if (runtime != null) {
                    mi.setRuntime(runtime);
                    break;             // TODO: Now we are using first runtime; and maybe we should use the most common runtime ...
                }
            }
        }
        if (response.has("genre_ids") && !response.isNull("genre_ids")) {
            final JSONArray genres = response.getJSONArray("genre_ids");
            final StringBuilder genresStr = new StringBuilder();
            for (int i = 0; i < genres.length(); i++) {
                // The local array shadows the field, so this.genres is needed to reach the
                // id-to-name map.
                final String g = this.genres.get(genres.getString(i));
                if (g != null) {
                    if (!(genresStr.length() == 0)) {
                        genresStr.append(", ");
                    }
                    genresStr.append(g);
                }
            }
            mi.setGenre(genresStr.length() > 0 ? genresStr.toString() : mi.getGenre());
        }
        // Named genre objects are processed after genre_ids, so when both are present and yield
        // text, this list overrides the earlier one.
        if (response.has("genres") && !response.isNull("genres")) {
            final JSONArray genres = response.getJSONArray("genres");
            final StringBuilder genresStr = new StringBuilder();
            for (int i = 0; i < genres.length(); i++) {
                final String g = genres.getJSONObject(i).getString("name");
                if (g != null) {
                    if (!(genresStr.length() == 0)) {
                        genresStr.append(", ");
                    }
                    genresStr.append(g);
                }
            }
            mi.setGenre(genresStr.length() > 0 ? genresStr.toString() : mi.getGenre());
        }
        // Country codes are joined with ", ", so ["US","GB"] becomes "US, GB"; an empty array
        // keeps the current country.
        if (response.has("origin_country")) {
            final JSONArray countries = response.getJSONArray("origin_country");
            final StringBuilder countriesStr = new StringBuilder();
            for (int i = 0; i < countries.length(); i++) {
                if (!(countriesStr.length() == 0)) {
                    countriesStr.append(", ");
                }
                countriesStr.append(countries.getString(i));
            }
            mi.setCountry(countriesStr.length() > 0 ? countriesStr.toString() : mi.getCountry());
        }
        mi.setPlot(response.has("overview") ? response.getString("overview") : mi.getPlot());
        if (response.has("poster_path") && !response.isNull("poster_path")) {
            final String poster = response.getString("poster_path");
            try {
                // A relative path is joined to baseUrl with a fixed size: w342 for the thumbnail
                // and w780 for the poster. An absolute URL is used for both. If baseUrl is null, a
                // relative path makes new URL throw, and the poster fields keep their values.
                if (!poster.startsWith("http") && baseUrl != null) {
                    mi.setPosterThumbnailUrl(new URL(baseUrl + "w342" + poster));
                    mi.setPosterPosterUrl(new URL(baseUrl + "w780" + poster));
                } else {
                    mi.setPosterThumbnailUrl(new URL(poster));
                    mi.setPosterPosterUrl(new URL(poster));
                }
            } catch (MalformedURLException e) {
                // Ignore
            }
        }
        if (response.has("backdrop_path") && !response.isNull("backdrop_path")) {
            final String backdrop = response.getString("backdrop_path");
            try {
                // Backdrops follow the same rule as posters, with w300 for the thumbnail and w1280
                // for the large image.
                if (!backdrop.startsWith("http") && baseUrl != null) {
                    mi.setBackdropThumbnailUrl(new URL(baseUrl + "w300" + backdrop));
                    mi.setBackdropPosterUrl(new URL(baseUrl + "w1280" + backdrop));
                } else {
                    mi.setBackdropThumbnailUrl(new URL(backdrop));
                    mi.setBackdropPosterUrl(new URL(backdrop));
                }
            } catch (MalformedURLException e) {
                // Ignore
            }
        }
        // TMDb's vote average is stored in the imdbRating field.
        if (response.has("vote_average")) {
            mi.setImdbRating(ParsingUtils.parseFloatSafe(response.getString("vote_average")));
        }
        // imdb_id is taken only when it is present and not JSON null.
        mi.setImdbID(response.has("imdb_id") && !response.isNull("imdb_id") ? response.getString("imdb_id") : mi.getImdbID());

        return true;
    }

    @Override
    public URL buildMatchRequest(final MovieInfo mi, final MatchMode matchMode) throws IllegalArgumentException, MalformedURLException {

        String requestUrl = "";
        // An IMDb ID is preferred and goes through the find endpoint. Otherwise the stored id
        // needs a movie or tv type. The trailing "?" lets the "&api_key" added at the end join as
        // a query parameter.
        if (matchMode == MatchMode.IdMatch) {

            if (mi.getImdbID() != null) {
                requestUrl = "find/" + mi.getImdbID().toLowerCase() +"?external_source=imdb_id";
            } else if (mi.getId() != null && mi.getType() == MovieInfo.Type.movie) {
                requestUrl = "movie/" + mi.getId() + "?";
            } else if (mi.getId() != null && mi.getType() == MovieInfo.Type.tv) {
                requestUrl = "tv/" + mi.getId() + "?";
            } else {
                throw new IllegalArgumentException("Valid ID has to be specified for this type of search");
            }

        } else if (matchMode == MatchMode.TitleYearTypeMatch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            // The endpoint follows the type. For example, type tv, title "Lost" and year 2004 give
            // "search/tv?query=lost&year=2004&include_adult=true"; any other type uses
            // search/multi.
            requestUrl = mi.getType() == MovieInfo.Type.movie ? requestUrl + "search/movie" : mi.getType() == MovieInfo.Type.tv ? requestUrl + "search/tv" : requestUrl + "search/multi";
            requestUrl += "?query=" + Uri.encode(mi.getTitle().toLowerCase()) + "&year=" + (mi.getYear() != null ? mi.getYear() : "") + "&include_adult=true";

        } else if (matchMode == MatchMode.TitleTypeMatch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            requestUrl = mi.getType() == MovieInfo.Type.movie ? requestUrl + "search/movie" : mi.getType() == MovieInfo.Type.tv ? requestUrl + "search/tv" : requestUrl + "search/multi";
            requestUrl += "?query=" + Uri.encode(mi.getTitle().toLowerCase()) + "&include_adult=true";

        } else if (matchMode == MatchMode.TitleMatch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            // TitleMatch and TitleSearch build the same multi search request and ignore year and
            // type.
            requestUrl = "search/multi?query=" + Uri.encode(mi.getTitle().toLowerCase()) + "&include_adult=true";

        } else if (matchMode == MatchMode.TitleSearch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            requestUrl = "search/multi?query=" + Uri.encode(mi.getTitle().toLowerCase()) + "&include_adult=true";
        }

        // A mode that none of the branches handles leaves the path empty and is rejected here.
        if (requestUrl.isEmpty()) {
            throw new IllegalArgumentException("Search mode is not supported by API; " + matchMode);
        }

        return new URL(apiRoot + requestUrl + "&api_key=" + apiKey);
    }

    @Override
    public boolean responseValid(JSONObject response) throws JSONException {

        // A response is valid when it reports at least one result or carries an id, as a direct
        // movie/ or tv/ lookup does. Anything else is invalid, whether or not it carries a status
        // code.
        if ((!response.has("total_results") || response.getInt("total_results") <= 0) && !response.has("id") ) {
            if (response.has("status_code")) {
                // Error here
            }
            return false;
        }
        return true;
    }

    @Override
    public String responseError(JSONObject response) throws JSONException {

        // TMDb puts its error text in status_message; null means none was given.
        return response.has("status_message") ? response.getString("status_message") : null;
    }

    @Override
    public JSONArray responseMultipleMatches(JSONObject response) throws JSONException {

        // A list is returned only for more than one result; exactly one result is left to
        // responseSingleMatch.
        return response.has("results") && response.has("total_results") && response.getInt("total_results") > 1 ? response.getJSONArray("results") : null;
    }

    @Override
    public JSONObject responseSingleMatch(JSONObject response) throws JSONException {

        // For a search answer the first entry of results is the match; a direct lookup returns the
        // match object itself.
        return response.has("results") ? response.getJSONArray("results").getJSONObject(0) : response;
    }
}
