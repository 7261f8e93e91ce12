/*
 * Fills two text views with student and supervisor names, then plays an animation on the credits
 * layout and closes the screen when it ends. onCreate runs the three steps in a fixed order, so
 * both lists are filled before the animation starts. Each name list from the application class is
 * turned into HTML with one break per name and rendered through Html.fromHtml.
 */
package fr.weldelia.vikazimut.help;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;

import java.util.List;

/**
 * Credits scrolling page.
 */
public final class CreditsActivity extends AppCompatActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_credits );
        displayAndAnimateCredits();
    }

    private void displayAndAnimateCredits() {
        addStudentAuthorsToContents();
        addAuthorSupervisorsToContents();
        // This runs last so the animated layout already holds both name lists when the animation
        // begins.
        animateAuthorsList();
    }

    private void animateAuthorsList() {
        final LinearLayout linearLayout = findViewById( R.id.layout_credits );
        final Animation animation = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.credits_animation );
        linearLayout.startAnimation( animation );
        // The listener is attached right after startAnimation. Its end callback calls finish, so
        // the credits screen closes once the animation completes and the user returns to the
        // previous screen.
        animation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart( Animation animation ) {

            }

            @Override
            public void onAnimationRepeat( Animation animation ) {

            }

            @Override
            public void onAnimationEnd( Animation animation ) {
                finish();
            }
        } );
    }

    private void addStudentAuthorsToContents() {
        final TextView textAuthors = findViewById( R.id.text_students );
        final String authors = convertStringListToHtmlList( VikAzimutApplication.STUDENTS );
        // API 24 and later need an explicit mode for fromHtml, and legacy mode is used here. Older
        // releases only offer the single-argument form.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            textAuthors.setText( Html.fromHtml( authors, Html.FROM_HTML_MODE_LEGACY ) );
        }
        else {
            textAuthors.setText( Html.fromHtml( authors ) );
        }
    }

    private void addAuthorSupervisorsToContents() {
        final TextView textAuthors = findViewById( R.id.text_supervisors );
        final String authors = convertStringListToHtmlList( VikAzimutApplication.SUPERVISORS );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            textAuthors.setText( Html.fromHtml( authors, Html.FROM_HTML_MODE_LEGACY ) );
        }
        else {
            textAuthors.setText( Html.fromHtml( authors ) );
        }
    }

    /**
     * Every name, the last one included, is followed by a break. For example, ["Ann", "Bob"] gives
     * "Ann<br>Bob<br>", and an empty list gives an empty string.
     */
    static String convertStringListToHtmlList( List<String> authors ) {
        final StringBuilder formattedAuthors = new StringBuilder();
        for( String author : authors ) {
            formattedAuthors.append( author );
            formattedAuthors.append( "<br>" );
        }
        return formattedAuthors.toString();
    }
}
