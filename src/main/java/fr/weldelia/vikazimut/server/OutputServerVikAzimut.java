/*
 * Posts race results and missing control point reports as JSON to fixed server URLs through the
 * shared Volley queue. A progress dialog stays open while each request runs. Each payload class
 * builds its JSON in toJSON. The result payload also turns its raw punch-time and GPS strings into
 * a controlPoints array and a GPX document. Every outcome reaches the listener as a boolean with
 * the caller's request code, so one listener can tell several requests apart.
 */
package fr.weldelia.vikazimut.server;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutputServerVikAzimut implements OutputServer {
    @Override
    public void sendMissingControlPointToServer(final Context context, MissingControlPointData missingControlPoint,
                                                final OutputServerListener requestResponseListener, final int requestCode) {
        // The dialog is shown before the payload is built and is closed in both Volley callbacks,
        // so it covers the whole round trip. The context must be one that can host a dialog.
        final ProgressDialog loading = new ProgressDialog(context);
        loading.setMessage(context.getString(R.string.wait));
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        try {
            // The JSON is built before anything is queued, so a JSONException means no request is
            // sent and failure is reported immediately.
            final JSONObject data = missingControlPoint.toJSON();
            VikAzimutApplication.getInstance().getRequestQueue().add(new JsonObjectRequest
                    (Request.Method.POST, VikAzimutApplication.SERVER_MISSING_CONTROL_POINT_URL, data,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    loading.dismiss();
                                    // Any successful HTTP response counts as success; the response
                                    // body is not inspected.
                                    requestResponseListener.handleSendResultsToServerResponse(requestCode, true);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    loading.dismiss();
                                    // Network failures, timeouts and error status codes all
                                    // collapse into false.
                                    requestResponseListener.handleSendResultsToServerResponse(requestCode, false);
                                }
                            }));
        } catch (JSONException e) {
            // The request was never queued, so this is the only callback the listener receives for
            // this request code.
            requestResponseListener.handleSendResultsToServerResponse(requestCode, false);
        }
    }

    /**
     * Follows the same flow as the missing control point report, but posts the full result to the
     * race URL.
     */
    @Override
    public void sendResultToServer(final Context context, ResultData result, final OutputServerListener requestResponseListener, final int requestCode) {
        final ProgressDialog loading = new ProgressDialog(context);
        loading.setMessage(context.getString(R.string.wait));
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        try {
            // Malformed punch or trace strings can also raise NumberFormatException or
            // ArrayIndexOutOfBoundsException here. These are not JSONException and pass out of
            // this method.
            final JSONObject resultData = result.toJSON();
            VikAzimutApplication.getInstance().getRequestQueue().add(new JsonObjectRequest
                    (Request.Method.POST, VikAzimutApplication.SERVER_RACE_URL, resultData,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    loading.dismiss();
                                    requestResponseListener.handleSendResultsToServerResponse(requestCode, true);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    loading.dismiss();
                                    requestResponseListener.handleSendResultsToServerResponse(requestCode, false);
                                }
                            }));
        } catch (JSONException e) {
            requestResponseListener.handleSendResultsToServerResponse(requestCode, false);
        }
    }

    /**
     * Formats epoch milliseconds as an ISO 8601 UTC timestamp; for example, 1500 gives
     * 1970-01-01T00:00:01.500Z. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    static String _millisecondsToIso8601Date(long millisecondsTimes) {
        Date date = new Date(millisecondsTimes);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Holds a result as the raw strings the caller supplies; all parsing happens in toJSON.
     */
    public static class ResultData {
        private final String _orienteer;
        /**
         * Sent under totalTime as a string, without conversion to a number.
         */
        private final String _totalTimeInMilliseconds;
        private final String _gpxTrace;
        private final String _courseId;
        /**
         * Semicolon-separated punch times, one per control point in order, each later parsed as an
         * int.
         */
        private final String _punchTimes;

        public ResultData(String orienteer, String totalTimeInMilliseconds, String gpxTrace, String courseId, String punchTimes) {
            _orienteer = orienteer;
            _totalTimeInMilliseconds = totalTimeInMilliseconds;
            _gpxTrace = gpxTrace;
            _courseId = courseId;
            _punchTimes = punchTimes;
        }

        /**
         * For punch times "0;5000", controlPoints becomes
         * [{controlPoint:0,punchTime:0},{controlPoint:1,punchTime:5000}]. Each control point
         * number is its position in the string.
         */
        JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("orienteer", _orienteer);
            result.put("totalTime", _totalTimeInMilliseconds);
            result.put("courseId", _courseId);
            JSONArray controlPointArray = new JSONArray();
            String[] transitTimes = getTransitTimes();
            for (int i = 0; i < transitTimes.length; i++) {
                JSONObject controlPoint = new JSONObject();
                // put returns the same JSONObject, so both lines store one object at index i, and
                // that object ends up holding both keys.
                controlPointArray.put(i, controlPoint.put("controlPoint", i));
                controlPointArray.put(i, controlPoint.put("punchTime", Integer.parseInt(transitTimes[i])));
            }
            result.put("controlPoints", controlPointArray);
            result.put("trace", convertTraceToGPX());
            return result;
        }

        String[] getTransitTimes() {
            // split drops trailing empty entries, so "10;20;" yields two times. An empty string,
            // however, yields one empty entry, which parseInt rejects.
            return _punchTimes.split(";");
        }

        private String convertTraceToGPX() {
            return _convertTraceToGPX(_gpxTrace);
        }

        /**
         * Each ';'-separated location has the form lat,lon,time. For example,
         * "45.1,6.2,1000;45.2,6.3,2000" gives two trkpt elements timed 1970-01-01T00:00:01.000Z
         * and 1970-01-01T00:00:02.000Z.
         */
        static String _convertTraceToGPX(String gpsTrace) {
            StringBuilder gpxTrace = new StringBuilder()
                    .append("<gpx version=\"1.0\">")
                    .append("<trk><name></name><trkseg>");
            String[] locations = gpsTrace.split(";");
            // A trace with fewer than two locations, including an empty string, produces a track
            // segment with no points.
            if (locations.length > 1) {
                for (String location : locations) {
                    // Each location needs at least three comma-separated fields or the indexing
                    // throws. Latitude and longitude are copied as text without validation.
                    String[] data = location.split(",");
                    String latitude = data[0];
                    String longitude = data[1];
                    long timeInMilliseconds = Integer.parseInt(data[2]);
                    String time = _millisecondsToIso8601Date(timeInMilliseconds);
                    gpxTrace.append("<trkpt lat=\"").append(latitude)
                            .append("\" lon=\"").append(longitude)
                            .append("\">")
                            .append("<time>").append(time).append("</time>")
                            .append("</trkpt>");
                }
            }
            // The closing tags are appended in every case, so the output is always a complete GPX
            // document, possibly with no points.
            gpxTrace.append("</trkseg></trk></gpx>");
            return gpxTrace.toString();
        }
    }


    /**
     * Identifies one control point reported missing on a course; both ids are sent as strings.
     */
    public static class MissingControlPointData {
        private final String _courseId;
        private final String _controlPointId;

        public MissingControlPointData(String courseId, String controlPointId) {
            _courseId = courseId;
            _controlPointId = controlPointId;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("courseId", _courseId);
            result.put("controlPointId", _controlPointId);
            return result;
        }
    }
}
