package org.welmetro.smblister.smblister;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startListsTheRootFolder() {
        start();
        assertEquals(Arrays.asList("Movies", "notes.txt", "The Quiet Orbit (2012)", "TV", "Unknown.Film.1950.avi"), rows());
    }
}
