/*
 * Receives the outcome of a map-list download, echoing the caller's request code for both success
 * and failure.
 */
package fr.weldelia.vikazimut.server;

import org.json.JSONArray;

public interface InputServerListener {
    void handlePositiveInputServerResponse(int requestCode, JSONArray mapInfo);
    void handleNegativeInputServerResponse(int requestCode);
}
