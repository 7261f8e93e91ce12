/*
 * Shows the outcome of a sport course and lets the user upload it under a nickname.
 * displayGlobalResult picks a verdict text from completion and assistance count, and
 * displayResults then fills the statistics, with the penalty views made visible. An upload runs
 * from the nickname dialog through a storage permission check, which may wait for
 * onRequestPermissionsResult, to sendDataToServer. The nickname is kept in _pseudo across those
 * steps. The server answers through handleSendResultsToServerResponse; on success the results web
 * page opens, the send button is disabled and the result is flagged as sent in the database.
 */
package fr.weldelia.vikazimut.result;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.server.OutputServer;
import fr.weldelia.vikazimut.server.OutputServerListener;
import fr.weldelia.vikazimut.server.OutputServerVikAzimut;

public final class SportResultDisplayActivity extends AbstractResultDisplayActivity implements OutputServerListener {
    /**
     * Tag passed along with each upload; responses carrying any other code are ignored by
     * handleSendResultsToServerResponse.
     */
    private static final int SENT_RETURN_CODE = 0;
    /**
     * Request code matched in onRequestPermissionsResult to resume an upload that was waiting on
     * the storage permission.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Nickname typed in the dialog. It is a field because the upload may only run later, from the
     * permission callback.
     */
    private String _pseudo;

    @Override
    protected void getResultFromDatabaseHook(CourseResultEntity courseResultEntity) {
        // Empty
    }

    @Override
    protected void displayGlobalResult(Result result) {
        // Completion and assistance count together choose the verdict. For example, a completed
        // course with 2 assistances uses the plural success-with-assistance text, formatted with
        // 2.
        int assistanceCount = result.getAssistanceCount();
        if (result.isCompleted() && assistanceCount == 0) {
            displayResults(getString(R.string.course_success));
        } else if (result.isCompleted() && assistanceCount > 0) {
            displayResults(getResources().getQuantityString(R.plurals.course_success_with_assistance,
                    assistanceCount, assistanceCount));
        } else if (result.isCompleted()) {
            displayResults(getResources().getQuantityString(R.plurals.course_failure_with_assistance,
                    assistanceCount, assistanceCount));
        } else if (assistanceCount == 0) {
            displayResults(getString(R.string.course_failure_missing));
        } else {
            displayResults(getResources().getQuantityString(R.plurals.course_failure_with_assistance,
                    assistanceCount, assistanceCount));
        }
    }

    private void displayResults(String status) {
        // A result already uploaded gets its send button disabled before anything else is shown.
        if (getResult().isSent()) {
            hideSendButton();
        }
        showVerdict(status);
        showTotalTimeStatistics();
        showCourseDistanceStatistics();
        showCoursePaceStatistics();
    }

    @Override
    void showTotalTimeStatistics() {
        super.showTotalTimeStatistics();

        // Penalty label and counter are shown for sport results, whereas the walk variant hides
        // them.
        TextView penaltyStatelabel = findViewById(R.id.textview_penalty_message);
        penaltyStatelabel.setVisibility(View.VISIBLE);

        TextView penaltyCounter = findViewById(R.id.textview_penalty);
        penaltyCounter.setVisibility(View.VISIBLE);
    }

    public void onShowTrack(View view) {
        // The track screen receives the map name and the GPS route as a string extra.
        Intent intent = new Intent(this, SportRouteDisplayActivity.class);
        intent.putExtra(AbstractRouteDisplayActivity.EXTRA_MAP_NAME, getResult().getMap());
        intent.putExtra(AbstractRouteDisplayActivity.EXTRA_GPS_TRACK, getResult().getGpsRouteAsString());
        startActivity(intent);
    }

    public void onSendResultToServer(View view) {
        final EditText input = new EditText(this);
        input.setHint(getString(R.string.enter_nickname));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setTitle(R.string.send_result_title)
                .setView(input)
                .setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _pseudo = input.getText().toString();
                        // An empty nickname is replaced by "****" so the upload always carries a
                        // name.
                        _pseudo = _pseudo.isEmpty() ? "****" : _pseudo;
                        sendResultToServer();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void sendResultToServer() {
        boolean permissionToWriteInExternalStorageGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without write permission the upload is deferred: the request is made and sending resumes
        // in onRequestPermissionsResult.
        if (!permissionToWriteInExternalStorageGranted) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            sendDataToServer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as in a cancelled request, counts as a refusal and
                // shows the error toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendDataToServer();
                } else {
                    manageSendingResponse(false);
                }
                break;
        }
    }

    @Override
    public void handleSendResultsToServerResponse(int returnCode, boolean isDataSentSuccessful) {
        if (returnCode == SENT_RETURN_CODE) {
            manageSendingResponse(isDataSentSuccessful);
        }
    }

    /**
     * On success the toast, browser launch, button disabling and database flag follow in that
     * order. On failure only an error toast is shown and the button stays usable for another try.
     */
    private void manageSendingResponse(boolean isDataSentSuccessful) {
        if (isDataSentSuccessful) {
            Toast.makeText(this, getString(R.string.send_result_success),
                    Toast.LENGTH_LONG).show();
            launchWebBrowser();
            hideSendButton();
            setSentFlagForCourseEntity();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.send_result_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setSentFlagForCourseEntity() {
        // Marks the stored course result as sent, looked up by the current result id.
        long id = getResultId();
        DatabaseGateway databaseGateway = new DatabaseGateway(getApplicationContext());
        databaseGateway.setSentFlagForCourseResult(id);
    }

    private void launchWebBrowser() {
        Uri uri = Uri.parse(VikAzimutApplication.WEB_RESULT_PAGE_URL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void sendDataToServer() {
        OutputServer outputServer = new OutputServerVikAzimut();
        // Upload payload: nickname, total time with penalty in milliseconds, GPS route, map id and
        // punch times, all as strings.
        OutputServerVikAzimut.ResultData resultData = new OutputServerVikAzimut.ResultData(
                _pseudo,
                String.valueOf(getResult().getTotalTimeWithPenaltyInMilliseconds()),
                getResult().getGpsRouteAsString(),
                String.valueOf(getResult().getMapId()),
                createVisitTimesAsString());
        // This activity is both the context and the listener, so the response arrives in
        // handleSendResultsToServerResponse tagged with SENT_RETURN_CODE.
        outputServer.sendResultToServer(this, resultData, this, SENT_RETURN_CODE);
    }

    private String createVisitTimesAsString() {
        return createVisitTimesAsString(getResult().getPunchTimes());
    }

    /**
     * Joins the punch times with ";" and always writes element 0 as "0" whatever its value. For
     * example, {5, 120, 300} gives "0;120;300", and an empty array gives "0".
     */
    static String createVisitTimesAsString(long[] times) {
        // The first punch time is always written as 0
        StringBuilder timeAsString = new StringBuilder("0");
        for (int i = 1; i < times.length; i++) {
            timeAsString.append(";").append(times[i]);
        }
        return timeAsString.toString();
    }

    private void hideSendButton() {
        // The button stays visible but is relabelled and disabled, so it cannot send the same
        // result twice.
        Button button = findViewById(R.id.button_send_result);
        button.setText(R.string.result_sent_to_server);
        button.setEnabled(false);
    }
}
