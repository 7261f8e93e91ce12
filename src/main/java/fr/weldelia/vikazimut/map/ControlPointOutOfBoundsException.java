package fr.weldelia.vikazimut.map;

/**
 * <p>Thrown when the gps location provided for a control is outside of the
 * map bounds. (thus it's impossible to draw the control point localization).
 */
public final class ControlPointOutOfBoundsException extends Exception {

  /**
   * Constructs an {@link ControlPointOutOfBoundsException} with null
   * as its error detail message.
   */
  public ControlPointOutOfBoundsException() {
    // No detail message is given. The exception type alone reports that the control lies outside
    // the map.
    super();
  }
}
