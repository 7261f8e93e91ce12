package fr.weldelia.vikazimut.map;

import android.os.Parcel;
import android.os.Parcelable;

/** <p>Control Point identifies the entity associated with the orienteering race.
 * <br/> {@link ControlPoint} has two properties:
 * <li>1. The location of the control point</li>
 * <li>2. The identifier and the name of the control point</li>
 */
public final class ControlPoint implements Parcelable {
  private final GeodesicPoint _location;
  private final String _name;
  private final int _id;
  
  /**
   * The location of the control point and the id number is not related to the
   * trajectory, only to the control point on the map.
   * @param id The position along the route of the control point to be crossed
   *           by the runner.
   * @param name Name of the control point.
   * @param latitude Latitude of the specified control point.
   * @param longitude Longitude of the specified control point.
   */
  public ControlPoint(int id, String name, double latitude, double longitude) {
    _id = id;
    _name = name;
    // The location is built with the two-argument constructor, so its time is 0.
    // GeodesicPoint.equals compares time too.
    _location = new GeodesicPoint(latitude, longitude);
  }

  /**
   * Create a {@link ControlPoint} from a Parcel.
   * @param in Parcel from which data are read.
   */
  private ControlPoint (Parcel in) {
    // Fields are read in the same order writeToParcel writes them: id, name, location. Changing
    // one side without the other misaligns every following read.
    _id = in.readInt();
    _name = in.readString();
    // The class loader is passed so the Parcel can instantiate GeodesicPoint through its CREATOR.
    _location = in.readParcelable(GeodesicPoint.class.getClassLoader());
  }

  /**
   * Creator of {@link ControlPoint} objects.
   */
  public static final Parcelable.Creator<ControlPoint> CREATOR = new Parcelable.Creator<>() {
    /**
     * Create a {@link ControlPoint} from a Parcel.
     * @param in Parcel from which data are read.
     */
    public ControlPoint createFromParcel(Parcel in) {
      return new ControlPoint(in);
    }

    /**
     * Create an array of {@link ControlPoint} objects.
     * @param size Size of the created array of {@link ControlPoint}.
     */
    public ControlPoint[] newArray(int size) {
      return new ControlPoint[size];
    }
  };

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no content flags to report.
    return 0;
  }

  /**
   * Write {@link ControlPoint} data to Parcel.
   * @param out Parcel to which a {@link ControlPoint} object is written.
   * @param flags Additional flags about how the object should be written.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Keep this order in step with the Parcel constructor.
    out.writeInt(_id);
    out.writeString(_name);
    out.writeParcelable(_location, flags);
  }

  /**
   * @return The name of the Control.
   */
  public String getName() {
    return _name;
  }

  /**
   * @return The identifier of the Control associated with the route.
   */
  public int getId() {
    return _id;
  }

  /**
   * @return The gps location of the Control.
   */
  public GeodesicPoint getLocation() {
    return _location;
  }
}
