/*
 * Shows the general conditions of use in a WebView, chosen by the device's primary language and
 * falling back to English. onCreate reads the locale and passes it to getHtmlFileName, which
 * builds an asset URL and checks that the file exists by trying to open it.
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
 * The HTML page with the current GCU in the device language, or in English by default
 */
public final class GeneralConditionsOfUseActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_documentation );
        final WebView page = findViewById( R.id.webview_manual );
        Locale locale;
        // On API 24 and later the first entry of the locale list is the primary locale. Older
        // releases expose a single locale field.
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
        final String fileName = "general-conditions-of-use-" + locale.getLanguage() + ".html";
        try ( InputStream inputStream = resources.getAssets().open( fileName ) ) {
            return prefix + fileName;
        }
        catch( IOException e ) {
            // A missing asset throws IOException and leads here.
            return prefix + "general-conditions-of-use-en.html";
        }
    }
}
