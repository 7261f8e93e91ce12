/*
 * Downloads a map's XML, KML and image files into local files on an AsyncTask worker, reports
 * progress to the map proxy's progress bar and reports the outcome to an observer. It first asks
 * each of the three URLs for its content length to get a total, and fails with a localized message
 * when that total is zero. It then streams each file in turn and publishes each chunk's share of
 * the total as a percentage. Any IOException becomes a message that onPostExecute passes to the
 * observer on the UI thread; a cancelled task reports through onCancelled instead.
 */
package fr.weldelia.vikazimut.mapchoice;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

final class MapDownloadingTask extends AsyncTask<MapURLMessenger, Double, Void> {

    private long _totalDownloadSize;

    private final MapDownloadingObserver _mapDownloadingObserver;
    private final MapProxy _mapProxy;
    private final long _mapId;
    private final MapURLMessenger _urlMessenger;
    private String _errorMessage;

    MapDownloadingTask(MapDownloadingObserver mapObserver, MapProxy currentMapProxy) {
        super();
        this._mapDownloadingObserver = mapObserver;
        this._mapProxy = currentMapProxy;
        this._mapId = currentMapProxy.getId();
        this._urlMessenger = new MapURLMessenger();
        try {
            this._urlMessenger.xmlUrl = new URL(VikAzimutApplication.getXmlURL(_mapProxy.getId()));
            this._urlMessenger.kmlUrl = new URL(VikAzimutApplication.getKmlURL(_mapProxy.getId()));
            this._urlMessenger.imgUrl = new URL(VikAzimutApplication.getImgURL(_mapProxy.getId()));
        }
        catch (MalformedURLException ignored) { }
    }

    void start() {
        // An AsyncTask instance can be executed only once, so each download needs a new task.
        execute(_urlMessenger);
    }

    @Override
    protected Void doInBackground(MapURLMessenger... url) {
        try {
            MapURLMessenger urlMessenger = url[0];
            getTotalDownloadSize(urlMessenger);
            // A zero total would make the per-chunk percentage below a division by zero.
            if ( _totalDownloadSize == 0 ) {
                throw new IOException(VikAzimutApplication.getInstance().getString(R.string.empty_map_error));
            }
            downloadFileWithProgress(urlMessenger.xmlUrl, VikAzimutApplication.getXmlFileName(_mapId));
            downloadFileWithProgress(urlMessenger.kmlUrl, VikAzimutApplication.getKmlFileName(_mapId));
            downloadFileWithProgress(urlMessenger.imgUrl, VikAzimutApplication.getImageFileName(_mapId));
        }
        catch (IOException error) {
            // The first failing step stops the remaining downloads, and the stored message makes
            // onPostExecute report an error instead of success.
            this._errorMessage = error.getLocalizedMessage();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        // Progress adds up on the proxy even when no bar is attached, so the bar shows the running
        // total whenever one is present.
        _mapProxy.addDownloadProgress(progress[0]);
        ProgressBar progressBar = _mapProxy.getProgressBar();
        if (progressBar == null) return;
        progressBar.setProgress(_mapProxy.getDownloadProgress());
        progressBar.invalidate();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (_errorMessage != null) {
            _mapDownloadingObserver.updateAfterDownloadError(_mapProxy, _errorMessage);
        }
        else {
            _mapDownloadingObserver.updateAfterMapDownloadSuccess(_mapProxy);
        }
    }

    @Override
    protected void onCancelled() {
        this._mapDownloadingObserver.updateAfterMapDownloadCancel(this._mapProxy);
    }

    private void getTotalDownloadSize(MapURLMessenger mapUrls) throws IOException {
        _totalDownloadSize = 0;
        // The int lengths of the three files are added into a long total.
        _totalDownloadSize += getContentLength(mapUrls.xmlUrl);
        _totalDownloadSize += getContentLength(mapUrls.kmlUrl);
        _totalDownloadSize += getContentLength(mapUrls.imgUrl);
    }

    private int getContentLength(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.connect();
        int length = connection.getContentLength();
        // Opening and closing the input stream ends the request that was made only to read its
        // length.
        connection.getInputStream().close();
        return length;
    }

    private void downloadFileWithProgress(URL url, String filename) throws IOException {
        try (InputStream input = url.openStream();
             FileOutputStream output = new FileOutputStream(new File(filename))) {
            byte[] data = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                // Cancelling stops writing mid-file; try-with-resources still closes both streams,
                // and the partly written file is left in place.
                if (isCancelled()) break;
                output.write(data, 0, count);
                // For example, a 1024-byte chunk of a 204800-byte total gives 0.005, which is
                // published as 0.5 percent.
                double percentProgress = (double) count / (double) _totalDownloadSize;
                publishProgress(100 * percentProgress);
            }
        }
    }
}
