/*
 * Builds a non-cancelable alert dialog whose body is a WebView showing an animated
 * compass-calibration image from the app assets, and runs a caller-supplied action when OK is
 * tapped. The constructor prepares the dialog builder once. showAndExecActionAtTheEnd stores the
 * action before showing, so it is set whenever the button can fire.
 */
package fr.weldelia.vikazimut.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import fr.weldelia.vikazimut.R;

/** Message displaying compass calibration instructions */
final class CalibrationInstructionsView {
    private final AlertDialog.Builder _builder;
    /**
     * Set by showAndExecActionAtTheEnd and run by the OK listener.
     */
    private Runnable _action;

    CalibrationInstructionsView(Activity activityParent) {
        WebView webView = buildWebView(activityParent);
        // Because the dialog is not cancelable, back presses and outside touches do not dismiss
        // it, so it closes through OK, which runs the action.
        _builder = new AlertDialog.Builder(activityParent)
                .setTitle(activityParent.getString(R.string.compass_calibration_title))
                .setMessage(activityParent.getString(R.string.compass_calibration_message))
                .setIcon(R.drawable.icon_info)
                .setView(webView)
                .setCancelable(false)
                .setPositiveButton(activityParent.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        _action.run();
                    }
                });
    }

    private WebView buildWebView(Activity activityParent) {
        WebView webView = new WebView(activityParent);
        webView.setPadding(0, 0, 0, 0);
        // Overview mode with a wide viewport zooms the page out to fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setBackgroundColor(0);
        webView.setBackgroundResource(R.color.primary_color);
        String source = buildWebContent();
        // The asset base URL lets the relative image source resolve to a file in the app's assets
        // folder.
        webView.loadDataWithBaseURL("file:///android_asset/", source, "text/html", "UTF-8", null);
        return webView;
    }

    private String buildWebContent() {
        String style = "font-size:20;"
                + "text-align:justify;";
        StringBuilder page = new StringBuilder();
        page.append("<html><head><style>body{margin:0;padding:0;").append(style).append("}</style></head>");
        page.append("<body>");
        // The image is centered at 80% of the page width.
        page.append("<center><img src=\"calibrate_compass.gif\" width=\"80%\"/></center>");
        page.append("</body></html>");
        return page.toString();
    }

    void showAndExecActionAtTheEnd(Runnable action) {
        _action = action;
        if (_builder == null) return;
        _builder.show();
    }
}
