/*
 * Fetches the map list with a Volley GET to the configured course-list URL. It forwards the
 * outcome to the listener, tagged with the caller's request code.
 */
package fr.weldelia.vikazimut.server;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import fr.weldelia.vikazimut.VikAzimutApplication;

import org.json.JSONArray;

public final class InputServerVikAzimut implements InputServer
{
    @Override
    public void downloadAvailableMapList(InputServerListener listener, int requestCode) {
        // No request body is sent. On success the parsed JSON array is passed on unchanged. Any
        // Volley error becomes a negative response that carries no detail.
        var request = new JsonArrayRequest
                (Request.Method.GET, VikAzimutApplication.SERVER_COURSE_LIST_URL, null,
                        new Response.Listener<>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                listener.handlePositiveInputServerResponse(requestCode, response);
                            }
                        },
                        error -> listener.handleNegativeInputServerResponse(requestCode));

        // Adding to the shared queue makes this method return at once, and the listener is called
        // later when Volley delivers the response.
        VikAzimutApplication.getInstance().getRequestQueue().add(request);
    }
}
