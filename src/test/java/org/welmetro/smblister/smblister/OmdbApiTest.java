/*
 * Checks OmdbApi without the network: parsing OMDb JSON records into MovieInfo and building
 * request URLs for every match mode. The first test feeds a single record, a year-range record, an
 * unsupported type, a search list and an error response through the response helpers and
 * papulateMovieInfo. The second builds each mode's URL from one set of criteria, then checks that
 * each mode rejects empty criteria.
 */
package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welmetro.smblister.smblister.extrenalapi.MoviesApi.MatchMode;
import org.welmetro.smblister.smblister.extrenalapi.OmdbApi;
import org.welmetro.smblister.smblister.items.MovieInfo;

/** The OMDb client's public calls: parsing records and building request URLs. */
@RunWith(RobolectricTestRunner.class)
public class OmdbApiTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own client.
     */
    private final OmdbApi api = new OmdbApi();

    @Test
    public void aRecordIsParsedIntoAMovieInfo() throws Exception {
        JSONObject record = new JSONObject("{\"Title\":\"Harbor Lights\",\"Year\":\"2004\",\"Type\":\"movie\","
                + "\"Runtime\":\"112 min\",\"Genre\":\"Drama\",\"Country\":\"USA\",\"Director\":\"Ann Reed\","
                + "\"Plot\":\"A keeper returns.\",\"Poster\":\"http://img.test/p.jpg\",\"imdbRating\":\"N/A\","
                + "\"imdbID\":\"tt0100101\",\"Response\":\"True\"}");
        // "Response":"True" marks the record valid, and a single record has no search list.
        assertTrue(api.responseValid(record));
        assertNull(api.responseMultipleMatches(record));
        // named like an episode, so the record's type must clear the season and episode
        MovieInfo mi = new MovieInfo(new File("Harbor.Lights.S01E02.mkv"));
        // responseSingleMatch gives the record to parse, and papulateMovieInfo returns true for an
        // accepted type.
        assertTrue(api.papulateMovieInfo(mi, api.responseSingleMatch(record)));
        assertEquals(MovieInfo.Type.movie, mi.getType());
        // toTitleString(false) gives the title with the year in brackets.
        assertEquals("Harbor Lights (2004)", mi.toTitleString(false));
        // "112 min" is read as the number 112.
        assertEquals(Integer.valueOf(112), mi.getRuntime());
        // With true, the detail line adds country and runtime after year and genre.
        assertEquals("2004 | Drama | USA | 112 min", mi.toDetailsString(true));
        assertEquals("Ann Reed", mi.getDirector());
        assertEquals("tt0100101", mi.getImdbID());
        // A rating of "N/A" leaves the rating null.
        assertNull(mi.getImdbRating());

        MovieInfo range = new MovieInfo();
        api.papulateMovieInfo(range, new JSONObject("{\"Type\":\"movie\",\"Year\":\"2015-2019\"}"));
        // The year range is kept as text, and with only a type and year set the detail line is
        // just that range.
        assertEquals("2015-2019", range.toDetailsString(false));
        // An unsupported type such as "game" makes papulateMovieInfo return false.
        assertFalse(api.papulateMovieInfo(new MovieInfo(), new JSONObject("{\"Type\":\"game\",\"Title\":\"X\"}")));

        JSONObject list = new JSONObject("{\"Search\":[{\"Title\":\"A\"},{\"Title\":\"B\"}],\"totalResults\":\"2\",\"Response\":\"True\"}");
        // A search response exposes its "Search" array.
        assertEquals(2, api.responseMultipleMatches(list).length());
        JSONObject error = new JSONObject("{\"Response\":\"False\",\"Error\":\"Movie not found!\"}");
        assertFalse(api.responseValid(error));
        // responseError returns the "Error" text.
        assertEquals("Movie not found!", api.responseError(error));
    }

    @Test
    public void eachMatchModeBuildsItsUrl() throws Exception {
        MovieInfo mi = new MovieInfo();
        mi.setTitle("Harbor Lights");
        mi.setYear(2004);
        mi.setType(MovieInfo.Type.movie);
        mi.setImdbID("TT0100101");
        String root = "http://www.omdbapi.com/?";
        // The IMDb id is lower-cased and sent as "i".
        assertEquals(root + "i=tt0100101&r=json", api.buildMatchRequest(mi, MatchMode.IdMatch).toString());
        // The title is lower-cased, with the space encoded as %20.
        assertEquals(root + "t=harbor%20lights&y=2004&type=movie&r=json",
                api.buildMatchRequest(mi, MatchMode.TitleYearTypeMatch).toString());
        // Modes without the year send an empty y rather than dropping the key, and TitleMatch also
        // empties type.
        assertEquals(root + "t=harbor%20lights&y=&type=movie&r=json",
                api.buildMatchRequest(mi, MatchMode.TitleTypeMatch).toString());
        assertEquals(root + "t=harbor%20lights&y=&type=&r=json", api.buildMatchRequest(mi, MatchMode.TitleMatch).toString());
        // TitleSearch uses "s" and sends neither year nor type.
        assertEquals(root + "s=harbor%20lights&r=json", api.buildMatchRequest(mi, MatchMode.TitleSearch).toString());

        // Every mode throws IllegalArgumentException for a MovieInfo with no title or id.
        for (MatchMode mode : MatchMode.values()) {
            try {
                api.buildMatchRequest(new MovieInfo(), mode);
                fail(mode + " without a title or id");
            } catch (IllegalArgumentException expected) {
                // the mode needs what the criteria lack
            }
        }
    }
}
