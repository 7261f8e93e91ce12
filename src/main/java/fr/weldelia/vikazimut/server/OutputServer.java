/*
 * Contract for posting either a race result or a missing control point report to a server. Each
 * call reports success or failure to the listener under the given request code.
 */
package fr.weldelia.vikazimut.server;

import android.content.Context;

public interface OutputServer
{
    void sendMissingControlPointToServer(Context context, OutputServerVikAzimut.MissingControlPointData missingControlPointData,
                                         OutputServerListener requestResponseListener, int requestCode);

    void sendResultToServer(Context context, OutputServerVikAzimut.ResultData resultData,
                            OutputServerListener requestResponseListener, int requestCode);
}
