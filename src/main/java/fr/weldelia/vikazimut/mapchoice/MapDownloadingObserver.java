package fr.weldelia.vikazimut.mapchoice;

/**
 * Callbacks used by MapDownloadingTask, run on the UI thread when a map download ends.
 */
interface MapDownloadingObserver {

    /**
     * Interface to handle the successful download of a map
     */
    void updateAfterMapDownloadSuccess(MapProxy mapProxy);

    /**
     * Interface to handle the cancellation of the download process of a map
     */
    void updateAfterMapDownloadCancel(MapProxy mapProxy);

    /**
     * Interface to handle the error during the map download
     */
    void updateAfterDownloadError(MapProxy mapProxy, String errorMessage);
}
