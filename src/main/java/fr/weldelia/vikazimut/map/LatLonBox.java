package fr.weldelia.vikazimut.map;

/**
 * Describes the bounding latitude and longitude of the region associated with a ground overlay.
 */
public final class LatLonBox {
  public double north;    // North latitude in decimal degrees.
  public double south;    // South latitude in decimal degrees.
  public double east;     // East longitude in decimal degrees.
  public double west;     // West longitude in decimal degrees.
  /**
   * The empty constructor leaves every field at 0.0, so a new box starts unrotated until set.
   */
  public double rotation; // The angle in degrees with respect to north by which the image (box)
                          // must be rotated for proper placement on the globe.

  public LatLonBox() {
  }
}
