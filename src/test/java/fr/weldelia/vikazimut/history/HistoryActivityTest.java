/*
 * Exercises the history screen over a freshly emptied database. Two saved results must appear
 * newest first, each showing map name, formatted date and total time. A tap must start the result
 * display with the tapped row's id. A swipe must delete the row from both list and database until
 * Undo brings it back under the same id. TestSupport.step is called after each change before the
 * list is read again.
 */
package fr.weldelia.vikazimut.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.TestSupport;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.result.SportResultDisplayActivity;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private final Application _application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this helper
     * only works for rows on screen and would throw otherwise.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstOpensAResultAndSwipeDeletesWithUndo() {
        DatabaseGateway database = new DatabaseGateway(_application);
        database.saveCourseResult(new CourseResultEntity(240000, "1", "01/02/2020;10:00:00", "0;240000", "", "Park sprint", 0));
        // 3723000 ms is 3723 s, that is 1 h 2 min 3 s, shown as 01:02:03; saved second and dated
        // later, this result must be row 0.
        long newest = database.saveCourseResult(new CourseResultEntity(3723000, "2", "03/02/2020;11:30:00", "0;3723000", "", "Forest walk", 0));
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.result_list_view);
        TestSupport.step();

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Map: Forest walk", rowText(list, 0, R.id.textview_mapname));
        // startsWith leaves the rest of the formatted date unchecked.
        assertTrue(rowText(list, 0, R.id.textview_course_date).startsWith("Date: Feb 3, 2020"));
        assertEquals("Time: 01:02:03", rowText(list, 0, R.id.textview_total_time));
        assertEquals("Map: Park sprint", rowText(list, 1, R.id.textview_mapname));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(SportResultDisplayActivity.class.getName(), result.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the comparison instead of matching a real id.
        assertEquals(newest, result.getLongExtra("RESULT_ID", -1));

        // The swipe callback is called directly with the row position, without a touch gesture.
        activity.onSwiped(0);
        TestSupport.step();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, database.fetchAllCourseResults().size());
        ArrayList<View> undo = new ArrayList<>();
        // The Undo action is found by its text anywhere in the decor view, because no view id is
        // used to reach it.
        activity.getWindow().getDecorView().findViewsWithText(undo, "Undo", View.FIND_VIEWS_WITH_TEXT);
        undo.get(0).performClick();
        TestSupport.step();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, database.fetchAllCourseResults().size());
        // The restored row keeps its old id, so the id sent with the earlier intent still points
        // at it.
        assertEquals(newest, database.fetchCourseResult(newest).getId());
    }
}
