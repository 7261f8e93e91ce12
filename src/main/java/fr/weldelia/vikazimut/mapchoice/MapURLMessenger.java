/*
 * Groups the image, XML and KML URLs of one map as plain mutable fields.
 */
package fr.weldelia.vikazimut.mapchoice;

import java.net.URL;

final class MapURLMessenger {
    URL imgUrl;
    URL xmlUrl;
    URL kmlUrl;
}
