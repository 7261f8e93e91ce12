/*
 * Makes the QR code icon of an action bar menu item blink by repeatedly growing and fading a halo
 * view inside the item's action view. startBlinkingQrCodeIcon builds an AnimatorSet whose listener
 * restarts it each time it ends. stopBlinkingQrCodeIcon cancels it, and the cancel callback then
 * hides the halo and clears the shared field, which is what breaks the restart loop.
 */
package fr.weldelia.vikazimut.course;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import fr.weldelia.vikazimut.R;

/**
 * Provides a blinking icon in the Action Bar. When clicking on the icon the Activity
 * running this class is called.
 */
class MenuItemAnimation {

    private final Activity _activity;
    private final MenuItem _menuItem;
    /**
     * The currently looping animation. It is null before the first start and again after a cancel,
     * so a stop in either state does nothing.
     */
    private AnimatorSet _animatorSet;

    MenuItemAnimation(AbstractCourseActivity activity, MenuItem menuItem) {
        _activity = activity;
        _menuItem = menuItem;
    }

    void startBlinkingQrCodeIcon() {
        /*
         * The halo around the QR code icon grows and fades out. The animation is restarted
         * each time it ends, until it is cancelled.
         */

        final View imageView = _menuItem.getActionView();
        final View halo = imageView.findViewById(R.id.icon_halo);
        _menuItem.setActionView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom action view bypasses the normal menu item click, so taps on it are
                // forwarded to the activity's menu handler by hand.
                _activity.onOptionsItemSelected(_menuItem);
            }
        });

        // Scale runs from 400 ms to 900 ms and alpha from 600 ms to 1100 ms. The halo therefore
        // starts growing while opaque and fades during the last part of its growth, and the whole
        // set ends at 1100 ms before restarting.
        PropertyValuesHolder scaleXAnimator = PropertyValuesHolder.ofFloat(View.SCALE_X, 0, 1);
        PropertyValuesHolder scaleYAnimator = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(halo, scaleXAnimator, scaleYAnimator);
        scaleAnimator.setDuration(500);
        scaleAnimator.setStartDelay(400);
        scaleAnimator.setInterpolator(new DecelerateInterpolator());

        PropertyValuesHolder fadeAnimator = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(halo, fadeAnimator);
        alphaAnimator.setDuration(500);
        alphaAnimator.setStartDelay(600);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());

        _animatorSet = new AnimatorSet();
        _animatorSet.playTogether(scaleAnimator, alphaAnimator);
        _animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                halo.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after onAnimationCancel. By then the field is
                // already null, so the loop does not restart.
                if (_animatorSet==null) return;
                _animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                halo.setVisibility(View.GONE);
                _animatorSet = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing to do
            }
        });
        _animatorSet.start();
    }

    void stopBlinkingQrCodeIcon() {
        if (_animatorSet==null) return;
        _animatorSet.cancel();
    }
}
