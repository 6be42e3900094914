package org.welmetro.smblister.smblister.extrenalapi;

/**
 * {@link MoviesApi} instances manager.
 */
public class MoviesApiManager {

    private static MoviesApi api;

    /**
     * Get {@link MoviesApi} instance.
     */
    public static synchronized MoviesApi getMoviesApi() {

        // Created lazily once; synchronization stops concurrent first calls from building two.
        if (api == null) {
            api = new TheMovieDbApi();
        }

        return api;
    }
}
