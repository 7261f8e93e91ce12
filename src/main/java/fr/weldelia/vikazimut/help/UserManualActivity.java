/*
 * Loads the bundled user manual into a WebView, picking the asset by the device's primary language
 * with English as the fallback. onCreate gets the locale and getHtmlFileName turns it into an
 * asset URL after checking that the localized file can be opened.
 */
package fr.weldelia.vikazimut.help;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import fr.weldelia.vikazimut.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The HTML embarked page with the user manual in the device language, or in English by default
 */
public final class UserManualActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_documentation );
        final WebView page = findViewById( R.id.webview_manual );
        Locale locale;
        // On API 24 and later the locale list's first entry is the primary locale. The single
        // locale field is used on older releases.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            locale = getApplicationContext().getResources().getConfiguration().getLocales().get( 0 );
        }
        else {
            locale = getApplicationContext().getResources().getConfiguration().locale;
        }
        page.loadUrl( getHtmlFileName( getResources(), locale ) );
    }

    String getHtmlFileName( Resources resources, Locale locale ) {
        final String prefix = "file:///android_asset/";
        final String fileName = "manual-" + locale.getLanguage() + ".html";
        // The stream is never read. Opening it only proves the asset exists before it is closed.
        // Only the language code matters, so German gives "manual-de.html" whatever the region.
        try (InputStream ignored = resources.getAssets().open( fileName )) {
            return prefix + fileName;
        }
        catch( IOException e ) {
            // Any language without its own manual file ends up here and gets the English page.
            return prefix + "manual-en.html";
        }
    }
}
