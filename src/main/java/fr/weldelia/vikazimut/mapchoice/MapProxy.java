/*
 * Holds one course of the map list: fixed data read from a JSON object with id, name, length,
 * latitude and longitude, plus mutable state for the distance from the user, the download flags,
 * the progress and the row's progress bar. Identity and hashing use only the id, while ordering
 * compares distances, so a sorted list runs from nearest to farthest.
 */
package fr.weldelia.vikazimut.mapchoice;

import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course entry of the map list with its download state
 */
final class MapProxy implements Comparable<MapProxy> {
    /**
     * setDownloaded writes these bounds as the stored progress.
     */
    private static final int PROGRESS_MAX = 100;
    private static final int PROGRESS_MIN = 0;
    private final long _id;
    private final String _name;
    private final int _length;
    private final double _startCPLatitude;
    private final double _startCPLongitude;
    private float _distance;
    private boolean _downloaded;
    @Nullable
    private ProgressBar _progressBar;
    private boolean _downloading;
    /**
     * Kept as a double so fractional increments add up without loss; readers get a truncated int.
     */
    private double _downloadProgress;

    MapProxy(int id) {
        this(id, null, 0, 0, 0);
    }

    MapProxy(int id, String name, int length, double startCPLatitude, double startCPLongitude) {
        this._id = id;
        this._name = name;
        this._length = length;
        this._startCPLatitude = startCPLatitude;
        this._startCPLongitude = startCPLongitude;
    }

    /**
     * Throws JSONException when any of the five keys is missing or cannot be converted.
     */
    MapProxy(@NonNull JSONObject course) throws JSONException {
        this(course.getInt("id"), course.getString("name"),
                course.getInt("length"), course.getDouble("latitude"),
                course.getDouble("longitude"));
    }

    double getLongitude() {
        return _startCPLongitude;
    }

    public long getId() {
        return _id;
    }

    double getLatitude() {
        return _startCPLatitude;
    }

    public int getLength() {
        return _length;
    }

    void setDistance(float distanceFromPosition) {
        this._distance = distanceFromPosition;
    }

    float getDistance() {
        return _distance;
    }

    @Nullable
    ProgressBar getProgressBar() {
        return _progressBar;
    }

    void setProgressBar(@Nullable ProgressBar progressBar) {
        this._progressBar = progressBar;
    }

    String getName() {
        return _name;
    }

    int getDownloadProgress() {
        // Truncates toward zero, so 99.9 reads as 99.
        return (int) _downloadProgress;
    }

    void setDownloaded(boolean downloaded) {
        this._downloaded = downloaded;
        // Setting the flag forces progress to 100 or 0, overwriting whatever addDownloadProgress
        // accumulated.
        if (downloaded) {
            _downloadProgress = PROGRESS_MAX;
        } else {
            _downloadProgress = PROGRESS_MIN;
        }
    }

    boolean isDownloaded() {
        return _downloaded;
    }

    void setDownloading(boolean downloading) {
        this._downloading = downloading;
    }

    boolean isDownloading() {
        return _downloading;
    }

    void addDownloadProgress(double progress) {
        // Adds a delta without clamping to the bounds; for example, four additions of 25.0 reach
        // 100.
        _downloadProgress += progress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MapProxy mapProxy = (MapProxy) o;

        return _id == mapProxy._id;
    }

    @Override
    public int hashCode() {
        // Narrows the long id to int, so equal ids give equal hashes, as equals requires.
        return (int) _id;
    }

    @Override
    public int compareTo(@NonNull MapProxy other) {
        // Orders by ascending distance and ignores the id, so two maps at the same distance
        // compare as 0.
        return Float.compare(this._distance, other._distance);
    }
}
