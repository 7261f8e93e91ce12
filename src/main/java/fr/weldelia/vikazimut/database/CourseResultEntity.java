package fr.weldelia.vikazimut.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@SuppressWarnings("SpellCheckingInspection")
@Entity(tableName = "TimeTable")
public final class CourseResultEntity {

    /**
     * Left at 0 by the public constructor, so the insert lets SQLite pick the id. The insert
     * returns that id, but this field is not updated by it.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    private int _id;

    @ColumnInfo(name = "_totalTime")
    private long _totalTime;

    @ColumnInfo(name = "_trackId")
    private String _trackId;

    @ColumnInfo(name = "_date")
    private String _date;

    @ColumnInfo(name = "_punchTimes")
    private String _punchTimes;

    @ColumnInfo(name = "_gpxTrace")
    private String _gpxTrace;

    @ColumnInfo(name = "_mapName")
    private String _mapName;

    @ColumnInfo(name = "_assistanceCount")
    private int _assistanceCount;

    @ColumnInfo(name = "_sent")
    private boolean _sent;

    /**
     * Used by the DAO to create an empty entity before copying each column of a cursor row into
     * it.
     */
    CourseResultEntity() {}

    public CourseResultEntity(long totalTime,
                              String trackId,
                              String date,
                              String punchTimes,
                              String gpxTrace,
                              String mapName, int assistanceCount) {
        this._totalTime = totalTime;
        this._trackId = trackId;
        this._date = date;
        this._punchTimes = punchTimes;
        this._gpxTrace = gpxTrace;
        this._mapName = mapName;
        this._assistanceCount = assistanceCount;
        // A newly built result starts as not sent. updateSentForCourseResult sets the stored row's
        // flag by id, not this field.
        this._sent = false;
    }

    public int getId() {
        return _id;
    }

    /**
     * Public, so a caller can set a known id to target an existing row on insert (replace) or
     * delete.
     */
    public void setId(int id) {
        _id = id;
    }

    public long getTotalTime() {
        return _totalTime;
    }

    void setTotalTime(long totalTime) {
        _totalTime = totalTime;
    }

    public String getTrackId() {
        return _trackId;
    }

    void setTrackId(String trackId) {
        _trackId = trackId;
    }

    public String getDate() {
        return _date;
    }

    void setDate(String date) {
        _date = date;
    }

    public String getGpxTrace() {
        return _gpxTrace;
    }

    void setGpxTrace(String gpxTrace) {
        _gpxTrace = gpxTrace;
    }

    public String getPunchTimes() {
        return _punchTimes;
    }

    void setPunchTimes(String punchTimes) {
        _punchTimes = punchTimes;
    }

    public String getMapName() {
        return _mapName;
    }

    void setMapName(String mapName) {
        _mapName = mapName;
    }

    public int getAssistanceCount() {
        return _assistanceCount;
    }

    void setAssistanceCount(int assistanceCount) {
        _assistanceCount = assistanceCount;
    }

    /**
     * Read by the insert, which stores it as 1 or 0.
     */
    public boolean getSent() {
        return _sent;
    }

    void setSent(boolean sent) {
        _sent = sent;
    }
}
