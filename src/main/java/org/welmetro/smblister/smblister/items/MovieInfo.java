package org.welmetro.smblister.smblister.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welmetro.smblister.smblister.cache.CacheDB;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApi;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApiManager;
import org.welmetro.smblister.smblister.smb.SmbFileUtils;

/**
 * A file or directory together with the movie or TV series facts guessed from its name and looked
 * up through the {@link MoviesApi}.
 */
public class MovieInfo extends FileInfo<Object> {

    /** Kind of title; a null type marks a plain (non-video) file. */
    public enum Type {
        movie, tv, none;

        /** Name to show to the user. */
        public String toNicerString() {
            switch (this) {
                case movie: return "Movie";
                case tv: return "TV Series";
                default: return "";
            }
        }
    }

    /** Outcome of a lookup; a null result means not looked up yet. */
    public enum Result { match, nomatch, error }

    /** Notified when information or an image is ready; always called on the main thread. */
    public interface MovieInfoCallback {
        void ready(MovieInfo mi);
    }

    /** Subtitle file extensions, lowercase. */
    public static final Collection<String> SubFileExtensions =
            Collections.unmodifiableList(Arrays.asList("srt", "sub", "ssa", "ass", "smi", "vtt", "idx"));

    /** CacheDB flag bits, stored under the file path. */
    private static final int FLAG_FAVORITE = 1;
    private static final int FLAG_WATCHED = 2;

    private static final Pattern EPISODE = Pattern.compile("(?i)(?<![a-z0-9])s(\\d{1,2}) ?e(\\d{1,3})(?!\\d)");
    private static final Pattern YEAR = Pattern.compile("(?<![A-Za-z0-9])((?:19|20)\\d\\d)(?![A-Za-z0-9])");

    /** Loads images off the main thread. */
    private static final ExecutorService imageLoader = Executors.newFixedThreadPool(2);

    private String id;
    private String imdbID;
    private String title;
    private Integer year;
    private Integer yearLast;
    private Integer season;
    private Integer episode;
    private Integer runtime;
    private String genre;
    private String country;
    private String director;
    private String actors;
    private String plot;
    private Float imdbRating;
    private Type type;
    private Result result;
    private URL posterThumbnailUrl;
    private URL posterPosterUrl;
    private URL backdropThumbnailUrl;
    private URL backdropPosterUrl;
    /** Candidates of the last lookup in the API's order, or null. */
    private Map<String, MovieInfo> candidates;
    /** Response text the last lookup used. */
    private String cachedResponse;

    /** Loaded images by URL; a null value marks a failed load. Main thread only. */
    private transient Map<String, Bitmap> images;
    /** Callbacks waiting for an image load, by URL. Main thread only. */
    private transient Map<String, List<MovieInfoCallback>> pendingImages;
    /** Callbacks waiting for the running lookup, or null when none runs. Main thread only. */
    private transient List<MovieInfoCallback> pendingQuery;

    /** Empty instance with no file, e.g. for search criteria or candidates. */
    public MovieInfo() {
        super();
    }

    /**
     * For a directory or a video file, the type, title, year, season and episode are guessed from
     * the name; other files get no type.
     *
     * @param file a java.io.File or a jcifs.smb.SmbFile
     */
    public MovieInfo(Object file) {
        super(file);
        final String name = getFileName();
        if (name != null && (isDirectory() || SmbFileUtils.isDirectoryPath(name) || isVideo())) {
            parseName(name);
        }
    }

    /**
     * Guess facts from names like "Harbor.Lights.2004.1080p.mkv", "Copper.Valley.S01E02.mkv" or
     * "The Quiet Orbit (2012)".
     */
    private void parseName(String name) {
        String text;
        if (isDirectory() || SmbFileUtils.isDirectoryPath(name)) {
            text = getName();
        } else {
            text = SmbFileUtils.getFileNameNoExtension(name);
        }
        text = text.replace('.', ' ').replace('_', ' ');
        type = Type.movie;

        String head = text;
        final Matcher ep = EPISODE.matcher(text);
        if (ep.find()) {
            type = Type.tv;
            season = ParsingUtils.parseIntegerSafe(ep.group(1));
            episode = ParsingUtils.parseIntegerSafe(ep.group(2));
            head = text.substring(0, ep.start());
        }
        // The last year token with a title before it, so "2001 A Space Odyssey 1968" keeps its title.
        final Matcher ym = YEAR.matcher(head);
        while (ym.find()) {
            final String before = cleanTitle(head.substring(0, ym.start()));
            if (!before.isEmpty()) {
                year = ParsingUtils.parseIntegerSafe(ym.group(1));
                title = before;
            }
        }
        if (title == null) {
            title = cleanTitle(head);
        }
        if (title.isEmpty()) {
            title = cleanTitle(text);
        }
    }

    /** Strip brackets, extra spaces and trailing dashes. */
    private static String cleanTitle(String s) {
        return s.replaceAll("[\\[\\](){}]", " ").replaceAll("\\s+", " ").replaceAll("[\\s-]+$", "").trim();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getImdbID() { return imdbID; }
    public void setImdbID(String imdbID) { this.imdbID = imdbID; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Integer getYear() { return year; }
    public void setYear(Integer year) { this.year = year; }
    public Integer getYearLast() { return yearLast; }
    public void setYearLast(Integer yearLast) { this.yearLast = yearLast; }
    public void setSeason(Integer season) { this.season = season; }
    public void setEpisode(Integer episode) { this.episode = episode; }
    public Integer getRuntime() { return runtime; }
    public void setRuntime(Integer runtime) { this.runtime = runtime; }
    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getDirector() { return director; }
    public void setDirector(String director) { this.director = director; }
    public String getActors() { return actors; }
    public void setActors(String actors) { this.actors = actors; }
    public String getPlot() { return plot; }
    public void setPlot(String plot) { this.plot = plot; }
    public Float getImdbRating() { return imdbRating; }
    public void setImdbRating(Float imdbRating) { this.imdbRating = imdbRating; }
    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public Result getResult() { return result; }
    public void setPosterThumbnailUrl(URL url) { this.posterThumbnailUrl = url; }
    public void setPosterPosterUrl(URL url) { this.posterPosterUrl = url; }
    public void setBackdropThumbnailUrl(URL url) { this.backdropThumbnailUrl = url; }
    public void setBackdropPosterUrl(URL url) { this.backdropPosterUrl = url; }
    /** Candidates found by the last lookup, keyed by id, in the API's order; null if none. */
    public Map<String, MovieInfo> getCandidates() { return candidates; }
    /** The response text the last lookup used, or null. */
    public String getCachedResponse() { return cachedResponse; }

    /** The file name, without the trailing slash of SMB directories; used for sorting. */
    public String getName() {
        final String name = getFileName();
        return name != null ? name.replaceAll("[/\\\\]+$", "") : null;
    }

    /** The MIME type guessed from the file name; null for directories or without a file. */
    public String getMimeType() {
        if (getFileName() == null || isDirectory()) return null;
        return SmbFileUtils.guessMimeType(getFileName());
    }

    public boolean isVideo() {
        final String mimeType = getMimeType();
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Look up more information in the background; the callback gets this object when done. While
     * a lookup runs, further calls only add their callback.
     */
    public void queryMoreInfo(MovieInfoCallback callback, MoviesApi.MatchMode matchMode, boolean fallback) {
        if (pendingQuery != null) {
            if (callback != null) pendingQuery.add(callback);
            return;
        }
        pendingQuery = new ArrayList<>();
        if (callback != null) pendingQuery.add(callback);
        new MoviesApiTask(new MovieInfoCallback() {
            @Override
            public void ready(MovieInfo mi) {
                final List<MovieInfoCallback> waiting = pendingQuery;
                pendingQuery = null;
                for (MovieInfoCallback cb : waiting) {
                    cb.ready(mi);
                }
            }
        }, matchMode, fallback, true).execute(this);
    }

    /**
     * The thumbnail (backdrop when wide, poster otherwise) if loaded; then the callback is also
     * called at once. Otherwise null, and with a callback the image is loaded in the background.
     */
    public Bitmap getThumbnailImage(boolean isWide, MovieInfoCallback callback) {
        return getImage(isWide ? backdropThumbnailUrl : posterThumbnailUrl, callback);
    }

    /**
     * The large image (backdrop when wide, poster otherwise); works as {@link #getThumbnailImage}.
     */
    public Bitmap getPosterImage(boolean isWide, MovieInfoCallback callback) {
        return getImage(isWide ? backdropPosterUrl : posterPosterUrl, callback);
    }

    private Bitmap getImage(final URL url, MovieInfoCallback callback) {
        if (url == null) return null;
        final String key = url.toString();
        if (images == null) images = new HashMap<>();
        if (pendingImages == null) pendingImages = new HashMap<>();
        if (images.containsKey(key)) {
            final Bitmap bmp = images.get(key);
            if (bmp != null && callback != null) callback.ready(this);
            return bmp;
        }
        if (callback == null) return null;
        List<MovieInfoCallback> waiting = pendingImages.get(key);
        if (waiting != null) {
            waiting.add(callback);
            return null;
        }
        waiting = new ArrayList<>();
        waiting.add(callback);
        pendingImages.put(key, waiting);
        imageLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = loadBitmap(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        images.put(key, bmp);
                        for (MovieInfoCallback cb : pendingImages.remove(key)) {
                            cb.ready(MovieInfo.this);
                        }
                    }
                });
            }
        });
        return null;
    }

    /** Read the image from the cache, or download it and cache it; null on failure. */
    private static Bitmap loadBitmap(URL url) {
        final String key = url.toString();
        final CacheDB db = getCacheDB();
        try {
            byte[] data = db != null ? db.findFile(key) : null;
            Bitmap bmp = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (bmp == null) {
                data = MoviesApi.doRequestBytes(url);
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bmp != null && db != null) {
                    db.updateFile(key, data);
                }
            }
            return bmp;
        } catch (IOException e) {
            Log.w("MovieInfo", "Can't load image " + key + " - " + e.getMessage());
            return null;
        }
    }

    /** The cache, or null when it has not been created. */
    private static CacheDB getCacheDB() {
        try {
            return CacheDB.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** Title with year, e.g. "Harbor Lights (2004)", or with season/episode for TV, e.g. "Copper Valley S01E02". */
    public String toTitleString(boolean isWide) {
        if (title == null) return getName() != null ? getName() : "";
        final StringBuilder sb = new StringBuilder(title);
        if (type == Type.tv && (season != null || episode != null)) {
            sb.append(' ');
            if (season != null) sb.append(String.format(Locale.US, "S%02d", season));
            if (episode != null) sb.append(String.format(Locale.US, "E%02d", episode));
        } else if (year != null) {
            sb.append(" (").append(year).append(')');
        }
        return sb.toString();
    }

    /** Short line of year(s), genre and rating; when wide also country and runtime. */
    public String toDetailsString(boolean isWide) {
        final StringBuilder sb = new StringBuilder();
        if (year != null) {
            sb.append(year);
            if (yearLast != null && !yearLast.equals(year)) sb.append('-').append(yearLast);
        }
        appendPart(sb, genre);
        if (isWide) {
            appendPart(sb, country);
            if (runtime != null && runtime > 0) appendPart(sb, runtime + " min");
        }
        if (imdbRating != null && imdbRating > 0) {
            appendPart(sb, String.format(Locale.US, "%.1f/10", imdbRating));
        }
        return sb.toString();
    }

    private static void appendPart(StringBuilder sb, String part) {
        if (part == null || part.isEmpty()) return;
        if (sb.length() > 0) sb.append(" | ");
        sb.append(part);
    }

    /** Age of the file, e.g. "today" or "3 days ago", plus its size when known. */
    public String toFileAgeString() {
        final StringBuilder sb = new StringBuilder();
        if (getLastModified() > 0) {
            final long days = Math.max(0, (System.currentTimeMillis() - getLastModified()) / DateUtils.DAY_IN_MILLIS);
            if (days == 0) sb.append("today");
            else if (days == 1) sb.append("yesterday");
            else if (days < 31) sb.append(days).append(" days ago");
            else if (days < 365) sb.append(plural(days / 30, "month")).append(" ago");
            else sb.append(plural(days / 365, "year")).append(" ago");
        }
        if (!isDirectory() && getLength() >= 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(formatSize(getLength()));
        }
        return sb.toString();
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        final String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    public boolean isFavorite() { return (getFlags() & FLAG_FAVORITE) != 0; }
    public void setFavorite(boolean favorite) { setFlag(FLAG_FAVORITE, favorite); }
    public boolean isWatched() { return (getFlags() & FLAG_WATCHED) != 0; }
    public void setWatched(boolean watched) { setFlag(FLAG_WATCHED, watched); }

    /** Flags stored in CacheDB under the file path; 0 without a file or cache. */
    private int getFlags() {
        final CacheDB db = getCacheDB();
        if (db == null || getFilePath() == null) return 0;
        final Integer flags = db.findFlags(getFilePath());
        return flags != null ? flags : 0;
    }

    private void setFlag(int flag, boolean on) {
        final CacheDB db = getCacheDB();
        if (db == null || getFilePath() == null) return;
        final int flags = getFlags();
        db.updateFlags(getFilePath(), on ? flags | flag : flags & ~flag);
    }

    /**
     * Looks up a MovieInfo through the {@link MoviesApi} and calls back on the main thread.
     */
    public static class MoviesApiTask extends AsyncTask<MovieInfo, Void, MovieInfo> {

        /** Response text marking a file the user chose not to look up. */
        public static final String NO_LOOKUP_RESULT = "{\"no_lookup\":true}";

        private final MovieInfoCallback callback;
        private final MoviesApi.MatchMode matchMode;
        private final boolean fallback;
        private final boolean useCache;

        /**
         * @param fallback when nothing matches, try the looser modes after matchMode up to TitleMatch
         * @param useCache read and write responses in CacheDB
         */
        public MoviesApiTask(MovieInfoCallback callback, MoviesApi.MatchMode matchMode, boolean fallback, boolean useCache) {
            this.callback = callback;
            this.matchMode = matchMode;
            this.fallback = fallback;
            this.useCache = useCache;
        }

        @Override
        protected MovieInfo doInBackground(MovieInfo... params) {
            final MovieInfo mi = params[0];
            final MoviesApi api = MoviesApiManager.getMoviesApi();
            MoviesApi.MatchMode mode = matchMode;
            Result result = lookup(api, mi, mode);
            while (result == Result.nomatch && fallback && !NO_LOOKUP_RESULT.equals(mi.cachedResponse)
                    && mode.ordinal() < MoviesApi.MatchMode.TitleMatch.ordinal()) {
                mode = MoviesApi.MatchMode.values()[mode.ordinal() + 1];
                result = lookup(api, mi, mode);
            }
            if (result == Result.nomatch) {
                mi.type = Type.none;
            }
            mi.result = result;
            return mi;
        }

        /** One request in one mode; fills mi and its candidates on a match. */
        private Result lookup(MoviesApi api, MovieInfo mi, MoviesApi.MatchMode mode) {
            mi.candidates = null;
            mi.cachedResponse = null;
            try {
                final URL url = api.buildMatchRequest(mi, mode);
                final CacheDB db = useCache ? getCacheDB() : null;
                String text = db != null ? db.findString(url.toString()) : null;
                if (text == null) {
                    text = api.doRequest(url);
                    if (db != null) {
                        db.updateString(url.toString(), text);
                    }
                }
                mi.cachedResponse = text;
                if (NO_LOOKUP_RESULT.equals(text)) {
                    return Result.nomatch;
                }

                final JSONObject json = new JSONObject(text);
                if (!api.responseValid(json)) {
                    return Result.nomatch;
                }
                final JSONArray matches = api.responseMultipleMatches(json);
                if (matches == null) {
                    return api.papulateMovieInfo(mi, api.responseSingleMatch(json)) ? Result.match : Result.nomatch;
                }
                final Map<String, MovieInfo> found = new LinkedHashMap<>();
                JSONObject first = null;
                for (int i = 0; i < matches.length(); i++) {
                    final JSONObject match = matches.optJSONObject(i);
                    if (match == null) continue;
                    final MovieInfo candidate = new MovieInfo();
                    // Typed search results carry no type of their own.
                    candidate.type = mi.type;
                    if (!api.papulateMovieInfo(candidate, match)) continue;
                    String key = candidate.id != null ? candidate.id
                            : candidate.imdbID != null ? candidate.imdbID : candidate.title;
                    if (key == null || found.containsKey(key)) {
                        key = candidate.type + ":" + key + ":" + i;
                    }
                    found.put(key, candidate);
                    if (first == null) first = match;
                }
                if (first == null) {
                    return Result.nomatch;
                }
                api.papulateMovieInfo(mi, first);
                mi.candidates = found;
                return Result.match;
            } catch (IllegalArgumentException e) {
                Log.w("MoviesApiTask", "Can't build " + mode + " request: " + e.getMessage());
                return Result.error;
            } catch (IOException | JSONException e) {
                Log.e("MoviesApiTask", "Lookup failed in mode " + mode, e);
                return Result.error;
            }
        }

        @Override
        protected void onPostExecute(MovieInfo mi) {
            if (callback != null) {
                callback.ready(mi);
            }
        }
    }
}
