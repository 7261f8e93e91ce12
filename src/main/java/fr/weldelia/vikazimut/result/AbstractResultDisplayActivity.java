/*
 * Loads one stored course result by the id passed in the launching intent and turns the database
 * record into a Result. It then either warns that the map is missing and closes, or hands the
 * Result to the subclass to render. Subclasses supply two steps. The first is a hook that receives
 * the raw database record while it is loaded. The second is displayGlobalResult, which can use the
 * show and hide helpers below to fill the verdict, time, distance and pace views of the shared
 * layout. Leaving the screen, by back or by the toolbar home button, goes through a yes/no
 * confirmation.
 */
package fr.weldelia.vikazimut.result;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;

public abstract class AbstractResultDisplayActivity extends AppCompatActivity {
    public static final String RESULT_EXTRA_DATA = "RESULT_ID";
    /**
     * Kept after onCreate so subclasses can read it through getResultId.
     */
    private long _resultId;
    private Result _result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //--------- Get single result data
        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        // getLong yields 0 when the extra is absent, so a missing id still reaches the database
        // lookup as id 0.
        _resultId = bundle.getLong(RESULT_EXTRA_DATA);
        // Loading runs before setContentView, so the subclass hook is called before any view
        // exists and must not look up views.
        _result = getResultFromDatabase(_resultId);
        //--------- Display result
        setContentView(R.layout.activity_result);
        // Display Toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && _result.getMap() != null) {
            actionBar.setTitle(_result.getMap().getName());
        }
        // A null map means the map file could not be found; only the map name stored in the result
        // is available for the message.
        if(_result.getMap()==null) {
            // Map file not found: no display possible.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.missing_map_title, _result.getMapName()));
            alertDialog.setIcon(R.drawable.icon_error);
            alertDialog.setMessage(getString(R.string.missing_map_message));
            // Not cancelable, so the OK button is the only way out, and it finishes the activity.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Go back
                    AbstractResultDisplayActivity.this.finish();
                }
            });
            alertDialog.show();
        } else
            displayGlobalResult(_result);
    }

    private Result getResultFromDatabase(long resultId) {
        Context context = getApplicationContext();
        DatabaseGateway databaseGateway = new DatabaseGateway(context);
        CourseResultEntity courseResultEntity = databaseGateway.fetchCourseResult(resultId);
        Result result = new Result(courseResultEntity);
        // The hook receives the same entity the Result was built from, after the Result exists but
        // before it is stored in _result.
        getResultFromDatabaseHook(courseResultEntity);

        return result;
    }

    protected abstract void getResultFromDatabaseHook(CourseResultEntity courseResultEntity);

    public void onDetailedResultButtonClick(View v) {
        Intent intent = new Intent(this, DetailedResultDisplayActivity.class);
        // The Result object is put into the intent, so it must be a type that Intent extras
        // accept.
        intent.putExtra(DetailedResultDisplayActivity.EXTRA_RESULT, getResult());
        startActivity(intent);
    }

    /** Implementation: Display global results. */
    protected abstract void displayGlobalResult(Result result);

    Result getResult() {
        return _result;
    }

    long getResultId() {
        return _resultId;
    }

    void showVerdict(String resultMessage) {
        TextView textView = findViewById(R.id.textview_verdict_message);
        textView.setText(resultMessage);
    }

    void showTotalTimeStatistics() {
        TextView textView = findViewById(R.id.textview_total_time);
        // The total shown already includes the penalty, and the penalty is also shown on its own.
        textView.setText(_result.getTotalTimeWithPenaltyAsString());
        textView = findViewById(R.id.textview_penalty);
        textView.setText(_result.getPenaltyTimeAsString());
    }

    void showCourseDistanceStatistics() {
        TextView textView = findViewById(R.id.textview_route_length);
        // The cast truncates rather than rounds, for example 1234.9 becomes "1234 m".
        String routeLength = (long) _result.getActualRouteLengthInMeters() + " m";
        textView.setText(routeLength);
        textView = findViewById(R.id.textview_theoretical_length);
        String theoreticalLength = (long) _result.getTheoreticalRouteLengthInMeters() + " m";
        textView.setText(theoreticalLength);
    }

    void showCoursePaceStatistics() {
        // Pace per kilometre is shown only for a completed course; otherwise the whole pace block
        // is hidden.
        if (_result.isCompleted()) {
            TextView textView = findViewById(R.id.textview_reduction_to_kilometer);
            String reductionScore = VikAzimutApplication.timeInMillisAsString(_result.getGlobalReductionToKilometerInMillis()) + " / km";
            textView.setText(reductionScore);
        }
        else {
            hideCoursePaceStatistics();
        }
    }

    void hideCoursePaceStatistics() {
        View view = findViewById(R.id.layout_route_pace);
        // INVISIBLE keeps the block's space in the layout, so the surrounding views do not shift.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.really_exit));
        alertDialog.setMessage(getString(R.string.result_exit_message));
        // A null listener means "no" just dismisses the dialog and the screen stays open.
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Calling the superclass method skips this override, so the confirmation is not
                // shown a second time and the default back behaviour runs.
                AbstractResultDisplayActivity.super.onBackPressed();
            }
        });
        android.app.AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button is routed through the same confirmation as the back key; other
        // items fall through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.really_exit));
            alertDialog.setMessage(getString(R.string.result_exit_message));
            alertDialog.setNegativeButton(R.string.no, null);
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    AbstractResultDisplayActivity.super.onBackPressed();
                }
            });
            android.app.AlertDialog alert = alertDialog.create();
            alert.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
