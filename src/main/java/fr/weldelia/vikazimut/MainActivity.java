/*
 * Runs the splash screen that opens the app. onCreate records the app's internal files directory
 * as the root for course data, makes sure its xml, kml and img subdirectories exist, then shows
 * the splash layout and plays a logo animation. When that animation ends, the screen opens
 * ModeChoiceActivity and finishes itself. Directory setup comes first because the three directory
 * checks build their paths from the root that createMapDirectories stores.
 */
package fr.weldelia.vikazimut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import fr.weldelia.vikazimut.modechoice.ModeChoiceActivity;

import java.io.File;

import org.jacoco.agent.rt.internal_8ff85ea.Offline;

public final class MainActivity extends Activity {
    private static transient boolean[] $jacocoData;

    public MainActivity() {
        $jacocoInit()[0] = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean[] $jacocoInit = $jacocoInit();
        super.onCreate(savedInstanceState);
        $jacocoInit[1] = true;
        createMapDirectories();
        $jacocoInit[2] = true;
        // The layout has to be inflated before animateWeldeliaLogo. Otherwise
        // findViewById(R.id.logo) returns null and startAnimation throws.
        setContentView(R.layout.activity_splash);
        $jacocoInit[3] = true;
        animateWeldeliaLogo();
        $jacocoInit[4] = true;
    }

    /**
     * Stores the root first and only then checks the subdirectories, because getXmlDirectory,
     * getKmlDirectory and getImageDirectory concatenate the stored root with a subdirectory name,
     * so calling them earlier would build paths on an unset root.
     */
    private void createMapDirectories() {
        boolean[] $jacocoInit = $jacocoInit();
        // getFilesDir is the app's private internal storage; its path string becomes the shared
        // root, so course XML files, for example, end up under <files dir>/xml.
        VikAzimutApplication.createMapDirectoryName(getFilesDir().toString());
        $jacocoInit[5] = true;
        createXmlDirectory();
        $jacocoInit[6] = true;
        createKmlDirectory();
        $jacocoInit[7] = true;
        createImageDirectory();
        $jacocoInit[8] = true;
    }

    /**
     * isDirectoryCreated ends up true when the path already exists or mkdirs succeeds, and false
     * only when mkdirs returns false; the probe writes between the steps do not affect the result.
     */
    private void createXmlDirectory() {
        boolean isDirectoryCreated;
        boolean[] $jacocoInit = $jacocoInit();
        File xmlDirectory = new File(VikAzimutApplication.getXmlDirectory());
        $jacocoInit[9] = true;
        if (xmlDirectory.exists()) {
            $jacocoInit[10] = true;
            isDirectoryCreated = true;
            $jacocoInit[12] = true;
        } else {
            // mkdirs also creates any missing parent directories. On failure the user only sees a
            // long toast naming the path, and startup carries on.
            if (!xmlDirectory.mkdirs()) {
                $jacocoInit[13] = true;
                isDirectoryCreated = false;
            } else {
                $jacocoInit[11] = true;
                isDirectoryCreated = true;
                $jacocoInit[12] = true;
            }
        }
        if (isDirectoryCreated) {
            $jacocoInit[14] = true;
        } else {
            $jacocoInit[15] = true;
            // The error string takes the absolute path as its format argument, so the message
            // shows exactly which directory could not be made.
            Toast.makeText(this, getString(R.string.error_creating_directory, xmlDirectory.getAbsolutePath()), Toast.LENGTH_LONG).show();
            $jacocoInit[16] = true;
        }
        $jacocoInit[17] = true;
    }

    /**
     * Same exists-then-mkdirs check as createXmlDirectory, applied to the kml subdirectory.
     */
    private void createKmlDirectory() {
        boolean isDirectoryCreated;
        boolean[] $jacocoInit = $jacocoInit();
        File kmlDirectory = new File(VikAzimutApplication.getKmlDirectory());
        $jacocoInit[18] = true;
        if (kmlDirectory.exists()) {
            $jacocoInit[19] = true;
            isDirectoryCreated = true;
            $jacocoInit[21] = true;
        } else {
            if (!kmlDirectory.mkdirs()) {
                $jacocoInit[22] = true;
                isDirectoryCreated = false;
            } else {
                $jacocoInit[20] = true;
                isDirectoryCreated = true;
                $jacocoInit[21] = true;
            }
        }
        if (isDirectoryCreated) {
            $jacocoInit[23] = true;
        } else {
            $jacocoInit[24] = true;
            Toast.makeText(this, getString(R.string.error_creating_directory, kmlDirectory.getAbsolutePath()), Toast.LENGTH_LONG).show();
            $jacocoInit[25] = true;
        }
        $jacocoInit[26] = true;
    }

    /**
     * Same check for the img subdirectory, where course images are stored under their server id.
     */
    private void createImageDirectory() {
        boolean isDirectoryCreated;
        boolean[] $jacocoInit = $jacocoInit();
        File imgDirectory = new File(VikAzimutApplication.getImageDirectory());
        $jacocoInit[27] = true;
        if (imgDirectory.exists()) {
            $jacocoInit[28] = true;
            isDirectoryCreated = true;
            $jacocoInit[30] = true;
        } else {
            if (!imgDirectory.mkdirs()) {
                $jacocoInit[31] = true;
                isDirectoryCreated = false;
            } else {
                $jacocoInit[29] = true;
                isDirectoryCreated = true;
                $jacocoInit[30] = true;
            }
        }
        if (isDirectoryCreated) {
            $jacocoInit[32] = true;
        } else {
            $jacocoInit[33] = true;
            Toast.makeText(this, getString(R.string.error_creating_directory, imgDirectory.getAbsolutePath()), Toast.LENGTH_LONG).show();
            $jacocoInit[34] = true;
        }
        $jacocoInit[35] = true;
    }

    /**
     * Loads the splash animation, starts it on the logo view and then attaches the listener that
     * drives navigation; the logo view must already be in the inflated layout.
     */
    private void animateWeldeliaLogo() {
        boolean[] $jacocoInit = $jacocoInit();
        Animation animRotate = AnimationUtils.loadAnimation(this, R.anim.splash_animation);
        $jacocoInit[36] = true;
        ImageView movingLogo = findViewById(R.id.logo);
        $jacocoInit[37] = true;
        movingLogo.startAnimation(animRotate);
        $jacocoInit[38] = true;
        animRotate.setAnimationListener(new Animation.AnimationListener() {
            private static transient boolean[] $jacocoData;

            {
                boolean[] $jacocoInit = $jacocoInit();
                $jacocoInit[0] = true;
            }

            public void onAnimationStart(Animation animation) {
                $jacocoInit()[1] = true;
            }

            public void onAnimationRepeat(Animation animation) {
                $jacocoInit()[2] = true;
            }

            // Opens the mode choice screen and then finishes this one, so pressing back from the
            // next screen does not return to the splash.
            public void onAnimationEnd(Animation animation) {
                boolean[] $jacocoInit = $jacocoInit();
                Intent intent = new Intent(MainActivity.this, ModeChoiceActivity.class);
                $jacocoInit[3] = true;
                MainActivity.this.startActivity(intent);
                $jacocoInit[4] = true;
                MainActivity.this.finish();
                $jacocoInit[5] = true;
            }

            private static boolean[] $jacocoInit() {
                boolean[] cached = $jacocoData;
                if (cached != null) {
                    return cached;
                }
                boolean[] probes = Offline.getProbes(5008184010773273035L, "fr/weldelia/vikazimut/MainActivity$1", 6);
                $jacocoData = probes;
                return probes;
            }
        });
        $jacocoInit[39] = true;
    }

    /**
     * Fetches the JaCoCo probe array for this class once from the agent runtime and caches it in
     * the static field; every method marks its steps as executed in this shared array.
     */
    private static boolean[] $jacocoInit() {
        boolean[] cached = $jacocoData;
        if (cached != null) {
            return cached;
        }
        boolean[] probes = Offline.getProbes(6644842450779904807L, "fr/weldelia/vikazimut/MainActivity", 40);
        $jacocoData = probes;
        return probes;
    }
}
