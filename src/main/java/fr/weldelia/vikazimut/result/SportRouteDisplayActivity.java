/*
 * Opens the recorded route of a sport course, drawing it with a colored route layer.
 */
package fr.weldelia.vikazimut.result;

import fr.weldelia.vikazimut.map.view.ColoredRouteLayer;
import fr.weldelia.vikazimut.map.view.MapView;
import fr.weldelia.vikazimut.map.view.RouteLayer;

public final class SportRouteDisplayActivity extends AbstractRouteDisplayActivity {

    @Override
    protected RouteLayer createRouteOverlay(MapView mapView) {
        return new ColoredRouteLayer(mapView);
    }

}
