package org.welmetro.smblister.smblister.extrenalapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welmetro.smblister.smblister.items.MovieInfo;
import org.welmetro.smblister.smblister.items.ParsingUtils;

/**
 * Base of the movie information APIs: builds requests, reads responses and fills {@link MovieInfo}.
 */
public abstract class MoviesApi {

    /** How a lookup is matched, from the strictest to the loosest; TitleSearch lists candidates. */
    public enum MatchMode { IdMatch, TitleYearTypeMatch, TitleTypeMatch, TitleMatch, TitleSearch }

    private static final int TIMEOUT_MS = 15000;
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * Fill mi from one record of a response.
     *
     * @return true if the record was accepted
     */
    public abstract boolean papulateMovieInfo(MovieInfo mi, JSONObject response) throws JSONException;

    /**
     * Build the request URL for mi in the given mode.
     *
     * @throws IllegalArgumentException mi lacks what the mode needs, or the mode is not supported
     */
    public abstract URL buildMatchRequest(MovieInfo mi, MatchMode matchMode) throws IllegalArgumentException, MalformedURLException;

    /** True if the response holds at least one result. */
    public abstract boolean responseValid(JSONObject response) throws JSONException;

    /** The error message of the response, or null. */
    public abstract String responseError(JSONObject response) throws JSONException;

    /** The list of results, or null when the response is not a list of several matches. */
    public abstract JSONArray responseMultipleMatches(JSONObject response) throws JSONException;

    /** The one record of a single-match response. */
    public abstract JSONObject responseSingleMatch(JSONObject response) throws JSONException;

    /**
     * HTTP GET the URL and return the body as UTF-8 text.
     *
     * @throws IOException the request failed or the response code is not 2xx
     */
    public String doRequest(URL url) throws IOException {
        return new String(doRequestBytes(url), Charset.forName("UTF-8"));
    }

    /**
     * HTTP GET the URL and return the body bytes.
     *
     * @throws IOException the request failed or the response code is not 2xx
     */
    public static byte[] doRequestBytes(URL url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            final int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url.getHost() + url.getPath());
            }
            final InputStream in = conn.getInputStream();
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The named array of obj, or null when it is absent or not an array.
     */
    protected JSONArray tryGetJSONArray(JSONObject obj, String name) {
        return obj != null ? obj.optJSONArray(name) : null;
    }

    /**
     * The first number inside text, so "w342" gives 342; null when there is none (e.g. "original").
     */
    protected Integer tryExtractInteger(String text) {
        if (text == null) return null;
        final Matcher m = NUMBER.matcher(text);
        return m.find() ? ParsingUtils.parseIntegerSafe(m.group()) : null;
    }
}
