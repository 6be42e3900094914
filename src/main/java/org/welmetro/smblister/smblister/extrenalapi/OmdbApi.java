/*
 * Adapts the OMDb web service to the MoviesApi contract. buildMatchRequest turns a MovieInfo and a
 * MatchMode into a query URL. The response methods then judge the returned JSON and pull out an
 * error text, a search-result array or the single match object. papulateMovieInfo copies the
 * fields it recognises from one match into the MovieInfo, and each field whose key is absent keeps
 * its current value. The class holds no state, so each call depends only on its arguments.
 */
package org.welmetro.smblister.smblister.extrenalapi;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welmetro.smblister.smblister.items.MovieInfo;
import org.welmetro.smblister.smblister.items.ParsingUtils;

/**
 * OMDb API implementation.
 */
public class OmdbApi extends MoviesApi {

    @Override
    public boolean papulateMovieInfo(MovieInfo mi, JSONObject response) throws JSONException {

        // The response is applied only when its Type names a MovieInfo.Type constant; otherwise
        // the method returns false and leaves mi untouched.
        if (response.has("Type") && ParsingUtils.isValidEnumValue(MovieInfo.Type.class, response.getString("Type"))) {

            mi.setType(response.has("Type") ? MovieInfo.Type.valueOf(response.getString("Type")) : mi.getType());
            // Season and episode are cleared for movies so that values set earlier do not survive
            // once the type is known to be a movie.
            if (mi.getType() == MovieInfo.Type.movie) {
                mi.setSeason(null);
                mi.setEpisode(null);
            }
            mi.setTitle(response.has("Title") ? response.getString("Title") : mi.getTitle());
            if (response.has("Year")) {
                // Splitting on non-digits separates a range: "2005–2013" gives ["2005","2013"], so
                // year 2005 and yearLast 2013. "1999" sets only the year, and because split drops
                // trailing empty pieces, "2005–" sets no yearLast.
                final String[] splited = response.getString("Year").split("\\D");
                mi.setYear(ParsingUtils.parseIntegerSafe(splited[0]));
                if (splited.length > 1) {
                    mi.setYearLast(ParsingUtils.parseIntegerSafe(splited[1]));
                }
            }
            if (response.has("Runtime")) {
                final String rt = response.getString("Runtime");
                // The number is taken up to the first space, so "136 min" gives 136; a value
                // without a space is parsed whole.
                final int ind = rt.indexOf(' ');
                mi.setRuntime(ParsingUtils.parseIntegerSafe(ind > 0 ? rt.substring(0, ind) : rt));
            }
            mi.setGenre(response.has("Genre") ? response.getString("Genre") : mi.getGenre());
            mi.setCountry(response.has("Country") ? response.getString("Country") : mi.getCountry());
            mi.setDirector(response.has("Director") ? response.getString("Director") : mi.getDirector());
            mi.setActors(response.has("Actors") ? response.getString("Actors") : mi.getActors());
            mi.setPlot(response.has("Plot") ? response.getString("Plot") : mi.getPlot());
            if (response.has("Poster")) {
                final String poster = response.getString("Poster");
                // Only values starting with http are treated as URLs. The same URL becomes both
                // the poster and the backdrop thumbnail, and a malformed one leaves both fields
                // unchanged.
                if (poster.startsWith("http")) {
                    try {
                        final URL posterUrl = new URL(poster);
                        mi.setPosterThumbnailUrl(posterUrl);
                        mi.setBackdropThumbnailUrl(posterUrl);
                    } catch (MalformedURLException e) {
                        // Ignore
                    }
                }
            }
            if (response.has("imdbRating")) {
                mi.setImdbRating(ParsingUtils.parseFloatSafe(response.getString("imdbRating")));
            }
            mi.setImdbID(response.has("imdbID") ? response.getString("imdbID") : mi.getImdbID());

            return true;
        }

        return false;
    }

    @Override
    public URL buildMatchRequest(final MovieInfo mi, final MatchMode matchMode) throws IllegalArgumentException, MalformedURLException {

        String requestUrl = null;
        // Each mode checks the field it needs and throws IllegalArgumentException before any URL
        // is built; the IMDb ID is lower-cased for the i= parameter.
        if (matchMode == MatchMode.IdMatch) {

            if (mi.getImdbID() == null) {
                throw new IllegalArgumentException("ImdbID has to be specified for this type of search");
            }
            requestUrl = "i=" + mi.getImdbID().toLowerCase();

        } else if (matchMode == MatchMode.TitleYearTypeMatch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            // Example: title "The Matrix", year 1999, type movie gives
            // "t=the%20matrix&y=1999&type=movie"; a null year or type sends that parameter empty.
            requestUrl = "t=" + Uri.encode(mi.getTitle().toLowerCase()) +
                    "&y=" + (mi.getYear() != null ? mi.getYear() : "") + "&type=" + (mi.getType() != null ? mi.getType() : "");

        } else if (matchMode == MatchMode.TitleTypeMatch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            // The y parameter is sent empty so the year does not narrow the match.
            requestUrl = "t=" + Uri.encode(mi.getTitle().toLowerCase()) +
                    "&y=&type=" + (mi.getType() != null ? mi.getType() : "");

        } else if (matchMode == MatchMode.TitleMatch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            // Both y and type are sent empty, so only the title is matched.
            requestUrl = "t=" + Uri.encode(mi.getTitle().toLowerCase()) + "&y=&type=";

        } else if (matchMode == MatchMode.TitleSearch) {

            if (mi.getTitle() == null) {
                throw new IllegalArgumentException("Title has to be specified for this type of search");
            }
            requestUrl = "s=" + Uri.encode(mi.getTitle().toLowerCase());
        }

        // The chosen query is placed between the fixed service root and r=json, which asks for the
        // JSON body the response methods parse.
        return new URL("http://www.omdbapi.com/?" + requestUrl + "&r=json");
    }

    @Override
    public boolean responseValid(JSONObject response) throws JSONException {

        // A response counts as valid only when Response is present and true; org.json's getBoolean
        // also accepts the strings "true" and "false" in any case.
        return response.has("Response") && response.getBoolean("Response");
    }

    @Override
    public String responseError(JSONObject response) throws JSONException {

        return response.has("Error") ? response.getString("Error") : null;
    }

    @Override
    public JSONArray responseMultipleMatches(JSONObject response) throws JSONException {

        // A result list is returned only when both Search and totalResults are present; otherwise
        // null signals that there is no multi-result answer.
        return response.has("Search") && response.has("totalResults") ? response.getJSONArray("Search") : null;
    }

    @Override
    public JSONObject responseSingleMatch(JSONObject response) throws JSONException {

        // Single-match fields sit at the top level of the response, so the object itself is the
        // match.
        return response;
    }
}
