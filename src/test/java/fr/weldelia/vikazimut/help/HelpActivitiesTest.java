/*
 * Drives the help screens under Robolectric. The credits page must fill its student and supervisor
 * texts, with bold styling in the student list, and must close itself once its timed scroll has
 * run. The manual and conditions pages must still load the English asset pages under a French
 * locale.
 */
package fr.weldelia.vikazimut.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import fr.weldelia.vikazimut.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivitiesTest {
    @Test
    public void creditsListStudentsAndSupervisorsThenCloseWhenTheScrollEnds() {
        // setup() takes the activity through create, start and resume, so the texts are in place
        // before they are read.
        CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        TextView students = activity.findViewById(R.id.text_students);
        assertTrue(students.getText().toString().startsWith("Student 01 (Example School 2016)\n"));
        // Spans are gathered over the whole student text; the page must produce exactly this
        // number of bold spans, and the first must be bold.
        StyleSpan[] bold = ((Spanned) students.getText()).getSpans(0, students.length(), StyleSpan.class);
        assertEquals(17, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertTrue(((TextView) activity.findViewById(R.id.text_supervisors)).getText().toString().contains("Supervisor 03"));

        // Idling runs the scroll to its end, which closes the page
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr")
    public void manualAndConditionsOpenTheirPageInEnglishWhenTheLanguageHasNone() {
        UserManualActivity manual = Robolectric.buildActivity(UserManualActivity.class).setup().get();
        assertEquals("file:///android_asset/manual-en.html",
                shadowOf((WebView) manual.findViewById(R.id.webview_manual)).getLastLoadedUrl());
        GeneralConditionsOfUseActivity conditions = Robolectric.buildActivity(GeneralConditionsOfUseActivity.class).setup().get();
        // Both pages use the same WebView id, so the same lookup serves the two activities.
        assertEquals("file:///android_asset/general-conditions-of-use-en.html",
                shadowOf((WebView) conditions.findViewById(R.id.webview_manual)).getLastLoadedUrl());
    }
}
