package fr.weldelia.vikazimut.course;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.server.OutputServer;
import fr.weldelia.vikazimut.server.OutputServerListener;
import fr.weldelia.vikazimut.server.OutputServerVikAzimut;

/**
 * Asks the adequate questions to the user when she wants to declare a missing control point.
 * <p>
 * When the location is unknown, or the user is too far from the next control point, an error
 * dialog is shown. Otherwise a dialog asks the user to confirm the missing control point, which
 * is then validated and sent to the server.
 */
public class MissingControlPointHandler implements OutputServerListener {

    /**
     * The limit is inclusive: at 30 m the confirmation is offered, and at 31 m the distance error
     * is shown.
     */
    static final int MAX_DISTANCE_TO_MISSING_CP_IN_METERS = 30;

    private final Context _context;
    private final CourseControl _courseControl;

    private static final int RETURN_CODE_MISSING_CP = 0;

    MissingControlPointHandler(Context context, CourseControl courseControl) {
        _context = context;
        _courseControl = courseControl;
    }

    void execute() {
        // The id is read once. The confirmation button acts on this id even if the next control
        // point changes while the dialog is open.
        final int missingControlPointId = _courseControl.getNextControlPoint();
        /*
         * Three dialog boxes are prepared; only one of them is shown depending on the current
         * location of the user. The confirmation dialog validates the control point and sends
         * it to the server.
         */
        AlertDialog.Builder dialogNoLocationError = new AlertDialog.Builder(_context)
                .setTitle(R.string.missing_cp_error_title)
                .setIcon(R.drawable.icon_error)
                .setMessage(_context.getString(R.string.missing_cp_error_no_location))
                .setPositiveButton(R.string.ok, null);
        AlertDialog.Builder dialogDistanceError = new AlertDialog.Builder(_context)
                .setTitle(R.string.missing_cp_error_title)
                .setIcon(R.drawable.icon_error)
                .setMessage(_context.getString(R.string.missing_cp_error_distance, MAX_DISTANCE_TO_MISSING_CP_IN_METERS))
                .setPositiveButton(R.string.yes, null);

        AlertDialog.Builder dialogConfirmation = new AlertDialog.Builder(_context)
                .setMessage(_context.getString(R.string.missing_cp_notification, missingControlPointId))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The point is validated locally before the server request. A failed send
                        // only produces a toast and leaves the validation in place.
                        String missingControlPointName = _courseControl.getControlPointName(missingControlPointId);
                        String mapId = String.valueOf(_courseControl.getMapId());
                        _courseControl.validateControlPoint(missingControlPointId);
                        notifyServerOfMissingControlPoint(mapId, missingControlPointName);
                    }
                })
                .setNegativeButton(R.string.no, null);

        _execute(missingControlPointId, dialogNoLocationError, dialogDistanceError,
                dialogConfirmation);
    }

    /**
     * Displays the dialog boxes for a missing control point.
     *
     * @param missingControlPointId        Identifier of the missing control point
     * @param dialogNoLocationError        Dialog presented when the current location is unknown
     * @param dialogDistanceError          Dialog presented when the participant is too far from the
     *                                     missing control point
     * @param dialogConfirmation           Dialog presented to confirm the missing control point
     *                                     when the participant is near it
     */
    void _execute(int missingControlPointId, AlertDialog.Builder dialogNoLocationError,
                  AlertDialog.Builder dialogDistanceError,
                  AlertDialog.Builder dialogConfirmation) {
        // Only one of the three builders is shown. The other two are discarded unused.
        final GeodesicPoint currentLocation = _courseControl.getCurrentLocation();

        // With no known location, no distance is computed and only the no-location error is shown.
        if (currentLocation == null) {
            dialogNoLocationError.show();
            return;
        }

        int distance = _courseControl.distanceToNextControlPoint(currentLocation, missingControlPointId);
        if (distance <= MAX_DISTANCE_TO_MISSING_CP_IN_METERS) {
            dialogConfirmation.show();
        } else {
            dialogDistanceError.show();
        }
    }

    private void notifyServerOfMissingControlPoint(String mapId, String missingControlPointName) {
        OutputServer outputServer = new OutputServerVikAzimut();
        OutputServerVikAzimut.MissingControlPointData data = new OutputServerVikAzimut.MissingControlPointData(mapId, missingControlPointName);
        // This handler receives the reply, and the request code routes it to the matching case in
        // handleSendResultsToServerResponse.
        outputServer.sendMissingControlPointToServer(_context, data, this, RETURN_CODE_MISSING_CP);
    }

    /**
     * Prints out a {@link Toast} to notify the user whether the missing control point
     * has been sent to the server
     *
     * @param code                Code of the request
     * @param isRequestSuccessful Whether the request succeeded
     */
    @Override
    public void handleSendResultsToServerResponse(int code, boolean isRequestSuccessful) {
        // Codes other than RETURN_CODE_MISSING_CP are ignored without any message.
        switch (code) {
            case RETURN_CODE_MISSING_CP:
                if (isRequestSuccessful) {
                    Toast.makeText(_context, _context.getString(R.string.success_send_missing_control_point), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(_context, _context.getString(R.string.fail_send_missing_control_point), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

}
