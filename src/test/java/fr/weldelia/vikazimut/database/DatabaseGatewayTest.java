/*
 * Checks the course-result storage round trip against a database that setUp empties before each
 * test. Saving must return distinct ids, and fetching by id must give back every field with the
 * sent flag cleared. Unknown ids must give null, the sent flag must be set per result, and
 * deletion must remove one row only. The database singleton must hand back the same instance on
 * each call, so every gateway shares one database.
 */
package fr.weldelia.vikazimut.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import fr.weldelia.vikazimut.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DatabaseGatewayTest {
    private final Application _application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Emptying the database first makes the exact counts below hold; rows left by an earlier
        // test would break the checks of 2 and 1.
        TestSupport.resetDatabase();
    }

    @Test
    public void resultsAreStoredFetchedMarkedSentAndDeleted() {
        assertSame(AppDatabaseSingleton.getInstance(_application), AppDatabaseSingleton.getInstance(_application));
        DatabaseGateway database = new DatabaseGateway(_application);
        // Constructor arguments in order: total time in ms, track id, date and time joined by a
        // semicolon, punch times, GPX trace, map name and assistance count, matching the getters
        // checked below.
        long first = database.saveCourseResult(new CourseResultEntity(240000, "1", "01/02/2020;10:00:00", "0;60000;240000", "49.2,-0.37,0;", "Park sprint", 2));
        // The second result differs in every field, so a mix-up between the two rows would show.
        long second = database.saveCourseResult(new CourseResultEntity(90000, "2", "03/02/2020;11:00:00", "0;90000", "", "Forest walk", 0));
        assertNotEquals(first, second);

        CourseResultEntity stored = database.fetchCourseResult(first);
        assertEquals(first, stored.getId());
        assertEquals(240000, stored.getTotalTime());
        assertEquals("1", stored.getTrackId());
        assertEquals("01/02/2020;10:00:00", stored.getDate());
        assertEquals("0;60000;240000", stored.getPunchTimes());
        assertEquals("49.2,-0.37,0;", stored.getGpxTrace());
        assertEquals("Park sprint", stored.getMapName());
        assertEquals(2, stored.getAssistanceCount());
        assertFalse(stored.getSent());
        assertEquals(2, database.fetchAllCourseResults().size());
        // Id 999 was issued to neither row, so the lookup yields null rather than throwing.
        assertNull(database.fetchCourseResult(999));

        database.setSentFlagForCourseResult(first);
        assertTrue(database.fetchCourseResult(first).getSent());
        assertFalse(database.fetchCourseResult(second).getSent());

        // The entity deleted here is the one fetched earlier, so it still carries its id, which
        // the later save depends on.
        database.deleteCourseResult(stored);
        assertNull(database.fetchCourseResult(first));
        List<CourseResultEntity> left = database.fetchAllCourseResults();
        assertEquals(1, left.size());
        assertEquals("Forest walk", left.get(0).getMapName());

        // Undo in the history stores the deleted entity again under its id
        assertEquals(first, database.saveCourseResult(stored));
        // The count back at 2 shows the re-save added a row instead of overwriting the remaining
        // one.
        assertEquals(2, database.fetchAllCourseResults().size());
    }
}
