package fr.weldelia.vikazimut.server;

/**
 * One listener serves both kinds of upload, so requestCode tells them apart.
 */
public interface OutputServerListener
{
    /**
     * Inform the application of the status of the results sending
     * @param requestCode identification of the server query
     * @param status true if the results were sent  otherwise false
     */
    void handleSendResultsToServerResponse(int requestCode, boolean status);
}
