package fr.weldelia.vikazimut.map;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Map metadata and geographic placement, passed between Android components as a Parcelable.
 */
public final class OrienteeringMap implements Parcelable {
    // Meta-data
    private final String _name;
    private final List<ControlPoint> _controlPoints;
    private final double _theoreticalLengthInMeters;
    private final double _climbInMeters;
    private int _id;

    private double _north;
    private double _south;
    private double _east;
    private double _west;
    private double _rotation;
    private String _drawableName;

    /**
     * Dummy constructor
     */
    OrienteeringMap() {
        // Bounds and rotation keep their default 0, so the bounding box of this map is all zeros.
        _id = 0;
        _drawableName = "";
        _name = "fake map";
        _controlPoints = new ArrayList<>();
        _theoreticalLengthInMeters = 0;
        _climbInMeters = 0;
    }

    /**
     * Creates a map with its metadata: the controls; the theoretical course length; the climb
     */
    public OrienteeringMap(String name, List<ControlPoint> controlPoints, double theoreticalLengthInMeters, double climbInMeters) {
        // The given list is kept as is, not copied; _add appends to it, so it must be mutable. The
        // id stays 0 and the drawable name null until their setters run.
        _name = name;
        _controlPoints = controlPoints;
        _climbInMeters = climbInMeters;
        _theoreticalLengthInMeters = theoreticalLengthInMeters;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any change has to be
     * made in both places.
     */
    private OrienteeringMap( Parcel in ) {
        _id = in.readInt();
        _name = in.readString();
        _controlPoints = in.createTypedArrayList(ControlPoint.CREATOR);
        _drawableName = in.readString();
        _theoreticalLengthInMeters = in.readDouble();
        _climbInMeters = in.readDouble();
        _north = in.readDouble();
        _south = in.readDouble();
        _east = in.readDouble();
        _west = in.readDouble();
        _rotation = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeTypedList(_controlPoints);
        dest.writeString(_drawableName);
        dest.writeDouble(_theoreticalLengthInMeters);
        dest.writeDouble(_climbInMeters);
        dest.writeDouble(_north);
        dest.writeDouble(_south);
        dest.writeDouble(_east);
        dest.writeDouble(_west);
        dest.writeDouble(_rotation);
    }

    public static final Creator<OrienteeringMap> CREATOR = new Creator<OrienteeringMap>() {
        @Override
        public OrienteeringMap createFromParcel(Parcel in) {
            return new OrienteeringMap(in);
        }

        @Override
        public OrienteeringMap[] newArray(int size) {
            return new OrienteeringMap[size];
        }
    };

    public int getId() {
        return _id;
    }

    public void setId( int id ) {
        _id = id;
    }

    /* Name of the picture file in which the map is represented */
    public String getDrawableName() {
        return _drawableName;
    }

    /* Name of the picture file in which the map is represented */
    void setDrawableName( String name ) {
        _drawableName = name;
    }

    /**
     * controlPointId is used as a list index here, not as a control id. The distance is rounded
     * up, so 12.1 m gives 13.
     */
    public int getDistance( GeodesicPoint position, int controlPointId ) {
        GeodesicPoint controlPoint = getControlPoint(controlPointId).getLocation();
        return (int) Math.ceil(controlPoint.distanceToInMeters(position));
    }

    public LatLonBox getBoundingBox() {
        LatLonBox boundingBox = new LatLonBox();
        boundingBox.north = _north;
        boundingBox.south = _south;
        boundingBox.east = _east;
        boundingBox.west = _west;
        boundingBox.rotation = _rotation;
        return boundingBox;
    }

    /**
     * Distance in meters of the shortest route connecting all controls in the correct order
     */
    public double getTheoreticalCourseLengthInMeters() {
        return _theoreticalLengthInMeters;
    }

    public double getClimbInMeters() {
        return _climbInMeters;
    }

    /**
     * Loads the map from an image file
     */
    public static Bitmap loadMapImage( DisplayMetrics metrics, String imageFileName ) {
        File file = new File(imageFileName);
        if (file.exists()) {
            return LargeBitmapFactory.decodeSampledBitmapFromResource(
                file.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
        }
        return null;
    }

    double getRotation() {
        return _rotation;
    }

    void setLocation( double north, double south, double east, double west ) {
        _north = north;
        _south = south;
        _east = east;
        _west = west;
    }

    void setRotation( double rotation ) {
        _rotation = rotation;
    }

    void _add( ControlPoint controlPoint ) {
        _controlPoints.add(controlPoint);
    }

    /**
     * Gets the control from its label.
     * It is assumed control are punched in the order of the elements of the array,
     * nextControlPointIndex is the index of the first control not yet punched
     *
     * @param controlPointName       label of the control being looked for
     * @param nextControlPointIndex  Index of the next control to punch
     * @throws ControlPointOutOfBoundsException if no control is found
     */
    ControlPoint _getControlPoint( String controlPointName, int nextControlPointIndex) throws ControlPointOutOfBoundsException {
        // ... in the remaining part
        for (int pos = nextControlPointIndex; pos < _controlPoints.size(); ++pos) {
            ControlPoint cpToBePunched = _controlPoints.get(pos);
            if (cpToBePunched.getName().equals(controlPointName)) {
                return cpToBePunched;
            }
        }
        // ... in the parts already punched
        for (int pos = 0; pos < nextControlPointIndex; ++pos) {
            ControlPoint cpAlreadyPunched = _controlPoints.get(pos);
            if (cpAlreadyPunched.getName().equals(controlPointName)) {
                return cpAlreadyPunched;
            }
        }
        // Also thrown for an empty control list.
        throw new ControlPointOutOfBoundsException();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..count-1.
     */
    public ControlPoint getControlPoint( int index ) {
        return _controlPoints.get(index);
    }

    public int getControlPointsCount() {
        return _controlPoints.size();
    }

    /**
     * Locations come back in the same order as the controls.
     */
    public GeodesicPoint[] getAllControlPoints() {
        GeodesicPoint[] controlPoints = new GeodesicPoint[_controlPoints.size()];
        for (int pos = 0; pos < _controlPoints.size(); ++pos) {
            controlPoints[pos] = _controlPoints.get(pos).getLocation();
        }
        return controlPoints;
    }

    /**
     * Gets the identifier of a control point from its name.
     * It is assumed control are punched from index 0 to controlPointsCount-1,
     * i.e. the punching order is the same as it appears in the array
     *
     * @param controlPointName      Control point identifier
     * @param nextControlPointIndex Index of control point to be punched next
     */
    public int getIdFromName( String controlPointName, int nextControlPointIndex) throws ControlPointOutOfBoundsException {
        return this._getControlPoint(controlPointName, nextControlPointIndex).getId();
    }

    boolean containsControlPoint( String controlPointName ) {
        for (ControlPoint controlPoint : _controlPoints) {
            // equals is called on the argument, so a null name throws NullPointerException.
            if (controlPointName.equals(controlPoint.getName())) return true;
        }
        return false;
    }

    /**
     * Gets the location of a control point
     *
     * @param controlPointId    Control point identifier
     */
    public GeodesicPoint getControlPointLocation( int controlPointId ) {
        // Returns the first control with this id, or null if none matches.
        for (ControlPoint cp : _controlPoints) {
            if (cp.getId() == controlPointId) {
                return cp.getLocation();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return _name;
    }

    public String getName() {
        return _name;
    }

}
