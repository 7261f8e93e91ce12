/*
 * Shows the outcome of a walk course with a reduced view. When the stored entity is handed over,
 * it is deleted from the database. The verdict depends on completion alone, the send and detail
 * buttons are hidden, and the penalty and pace views are removed. The track button opens the walk
 * route screen.
 */
package fr.weldelia.vikazimut.result;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;

public final class WalkResultDisplayActivity extends AbstractResultDisplayActivity {

    @Override
    protected void getResultFromDatabaseHook(CourseResultEntity courseResultEntity) {
        // A walk result is not kept: once its entity reaches this hook it is deleted from the
        // database.
        removeResultFromDatabase(courseResultEntity);
    }

    private void removeResultFromDatabase(CourseResultEntity courseResultEntity) {
        DatabaseGateway databaseGateway = new DatabaseGateway(getApplicationContext());
        databaseGateway.deleteCourseResult(courseResultEntity);
    }

    @Override
    protected void displayGlobalResult(Result result) {
        if (result.isCompleted()) {
            displayResults(getString(R.string.course_success));
        } else {
            displayResults(getString(R.string.course_failure_missing));
        }
    }

    private void displayResults(String status) {
        // Send and detail buttons are made INVISIBLE, keeping their layout space, while the
        // penalty views below use GONE.
        removeSendButton();
        removeDetailButton();
        showVerdict(status);
        showTotalTimeStatistics();
        showCourseDistanceStatistics();
        // Pace statistics are hidden for walks, unlike the sport variant, which shows them.
        hideCoursePaceStatistics();
    }


    @Override
    void showTotalTimeStatistics() {
        super.showTotalTimeStatistics();

        TextView penaltyStatelabel = findViewById(R.id.textview_penalty_message);
        penaltyStatelabel.setVisibility(View.GONE);

        TextView penaltyCounter = findViewById(R.id.textview_penalty);
        penaltyCounter.setVisibility(View.GONE);
    }

    public void onShowTrack(View view) {
        // Same extras as the sport track screen, but the walk route activity is opened.
        Intent intent = new Intent(this, WalkRouteDisplayActivity.class);
        intent.putExtra(AbstractRouteDisplayActivity.EXTRA_MAP_NAME, getResult().getMap());
        intent.putExtra(AbstractRouteDisplayActivity.EXTRA_GPS_TRACK, getResult().getGpsRouteAsString());
        startActivity(intent);
    }

    private void removeDetailButton() {
        View detailButton = findViewById(R.id.button_detail_result);
        detailButton.setVisibility(View.INVISIBLE);
    }

    private void removeSendButton() {
        View sendButton = findViewById(R.id.button_send_result);
        sendButton.setVisibility(View.INVISIBLE);
    }
}
