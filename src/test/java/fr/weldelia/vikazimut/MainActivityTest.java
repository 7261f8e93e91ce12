/*
 * Checks the splash screen. Once it is set up, the xml, kml and img folders exist in the app's
 * files directory. After three seconds of main-looper time, it has started ModeChoiceActivity and
 * is finishing.
 */
package fr.weldelia.vikazimut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import fr.weldelia.vikazimut.modechoice.ModeChoiceActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void splashCreatesTheMapFoldersAndHandsOverToModeChoiceWhenItsAnimationEnds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity splash = controller.get();
        for (String folder : new String[]{"xml", "kml", "img"}) {
            assertTrue(folder, new File(splash.getFilesDir(), folder).isDirectory());
        }
        // Moving the looper clock three seconds lets the splash's posted hand-over run without
        // waiting in real time.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ModeChoiceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
