/*
 * Contract for a map overlay that draws onto a canvas and follows the pause, resume and stop
 * lifecycle.
 */
package fr.weldelia.vikazimut.map.view;

import android.graphics.Canvas;

interface Layer {

    void draw( Canvas canvas );

    void onPause();

    void onResume();

    void stop();
}
