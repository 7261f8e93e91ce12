/*
 * Opens the recorded route of a walk course, drawing it with a flat route layer.
 */
package fr.weldelia.vikazimut.result;

import fr.weldelia.vikazimut.map.view.FlatRouteLayer;
import fr.weldelia.vikazimut.map.view.MapView;
import fr.weldelia.vikazimut.map.view.RouteLayer;

public final class WalkRouteDisplayActivity extends AbstractRouteDisplayActivity {

    @Override
    protected RouteLayer createRouteOverlay(MapView mapView) {
        return new FlatRouteLayer(mapView);
    }
}
