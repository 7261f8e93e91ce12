/*
 * Builds the slide-down guillotine menu for the mode choice screen and sends its entries to other
 * screens. The constructor installs the toolbar as the support action bar, inflates the menu
 * layout into the root view and builds the GuillotineAnimation linking the menu's hamburger to the
 * toolbar's; every later method goes through that animation. The settings, credits, conditions and
 * help entries shut the menu without animation before leaving, while the history and web entries
 * leave it as it is.
 */
package fr.weldelia.vikazimut.modechoice;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.help.CreditsActivity;
import fr.weldelia.vikazimut.help.GeneralConditionsOfUseActivity;
import fr.weldelia.vikazimut.help.UserManualActivity;
import fr.weldelia.vikazimut.history.HistoryActivity;
import fr.weldelia.vikazimut.modechoice.guillotinemenu.GuillotineAnimation;

/**
 * Guillotine menu of the mode choice activity
 */
class ModeChoiceMenu {
    private static final long RIPPLE_DURATION = 250;
    /**
     * Assigned only when the toolbar is found, so the menu actions, close and isOpened all depend
     * on the toolbar having been found.
     */
    private GuillotineAnimation _guillotineAnimation;
    private final AppCompatActivity _activity;

    ModeChoiceMenu(ModeChoiceActivity activity) {
        _activity = activity;
        final Toolbar toolbar = activity.findViewById(R.id.mode_toolbar);
        _activity.setSupportActionBar(toolbar);
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The title is cleared here and its display is disabled above, so the toolbar shows no
        // title text.
        if (toolbar != null) {
            _activity.setSupportActionBar(toolbar);
            _activity.getSupportActionBar().setTitle(null);
            ViewGroup guillotineLayout = activity.findViewById(R.id.mode_choice_root);
            View contentHamburger = toolbar.findViewById(R.id.content_hamburger);
            View guillotineView = View.inflate(_activity, R.layout.menu_mode_choice, null);
            // Adds the inflated menu to the root layout so that the animation has a view in the
            // hierarchy to move.
            guillotineLayout.addView(guillotineView);
            _guillotineAnimation = new GuillotineAnimation.GuillotineBuilder(
                    guillotineView,
                    guillotineView.findViewById(R.id.guillotine_hamburger),
                    contentHamburger)
                    .setStartDelay(RIPPLE_DURATION)
                    .setActionBarViewForAnimation(toolbar)
                    .build();
        }
    }

    void onOpenHistory() {
        _activity.startActivity(new Intent(_activity, HistoryActivity.class));
    }

    void onOpenWeb() {
        // The URL opens in whichever app handles ACTION_VIEW for it.
        Uri webSiteUrl = Uri.parse(VikAzimutApplication.WEB_HOME_PAGE_URL);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, webSiteUrl);
        _activity.startActivity(launchBrowser);
    }

    void onCallSettings() {
        closeMenu();
        ApplicationSettingsEditor.open(_activity);
    }

    void onCallCreditsActivity() {
        closeMenu();
        Intent intent = new Intent(_activity, CreditsActivity.class);
        _activity.startActivity(intent);
    }

    void onCallGeneralConditionsOfUse() {
        closeMenu();
        Intent intent = new Intent(_activity, GeneralConditionsOfUseActivity.class);
        _activity.startActivity(intent);
    }

    void onCallHelpActivity() {
        closeMenu();
        Intent intent = new Intent(_activity, UserManualActivity.class);
        _activity.startActivity(intent);
    }

    /**
     * Hides the menu at once, so it is already shut when the user comes back from the screen just
     * launched.
     */
    private void closeMenu() {
        _guillotineAnimation.closeWithoutAnimation();
    }

    /**
     * Animated close, unlike closeMenu.
     */
    public void close() {
        _guillotineAnimation.close();
    }

    boolean isOpened() {
        return _guillotineAnimation.isOpen();
    }
}
