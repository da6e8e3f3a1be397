/*
 * Checks DatabaseWebLinkSource on an in-memory Room database that is built fresh for each test and
 * closed afterwards, so no rows carry over between tests. allowMainThreadQueries lets the blocking
 * calls run Room queries on the test thread. Two links stored for the same front and back pair
 * must leave only the later one readable.
 */
package com.selbelor.lucidpix.data.repository.weblink.local;

import static org.junit.Assert.assertEquals;

import androidx.room.Room;

import com.selbelor.lucidpix.data.db.LucidDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseWebLinkSourceTest {

    private LucidDatabase database;
    private DatabaseWebLinkSource source;

    @Before
    public void setUp() {
        database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(),
                LucidDatabase.class).allowMainThreadQueries().build();
        source = new DatabaseWebLinkSource(database.getWebViewerDao());
    }

    @After
    public void tearDown() {
        database.close();
    }

    @Test
    public void linkStoredAgainForTheSameImageReplacesTheOldOne() {
        // blockingGet waits for each insert to finish, so the second write lands after the first.
        source.addWebLink("front.jpg", "back.png", "https://viewer.example/a").blockingGet();
        source.addWebLink("front.jpg", "back.png", "https://viewer.example/b").blockingGet();

        // The first emission of the read must be the second link, not the first.
        assertEquals("https://viewer.example/b",
                source.getWebLink("front.jpg", "back.png").blockingFirst());
    }
}
