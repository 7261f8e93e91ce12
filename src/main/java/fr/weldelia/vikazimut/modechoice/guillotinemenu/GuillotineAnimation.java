/*
 * Swings a full-screen menu down over the screen like a hinged blade, turning it around its
 * top-left corner, and swings it back up to close. Clicking the opening view opens the menu and
 * clicking the closing view closes it. Only one AnimatorSet runs at a time, and each new turn
 * cancels the last. The optional action bar view turns along with the blade, always 90 degrees
 * ahead of it. _isOpen is changed as soon as a turn begins, not when it ends.
 */
package fr.weldelia.vikazimut.modechoice.guillotinemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Opens a full-screen menu view by dropping it over the screen like a guillotine blade, turning
 * around its top-left corner, and closes it with the reverse turn. The action bar view turns
 * along with the blade.
 */
public final class GuillotineAnimation {
    /**
     * A quarter turn takes 625 ms in either direction.
     */
    private static final long ROTATION_DURATION = 625;
    /**
     * At -90 degrees around its top-left corner the menu lies above the screen's top edge: the
     * view's point (w, h) ends at (h, -w).
     */
    private static final float CLOSED_ROTATION = -90f;
    private static final float OPENED_ROTATION = 0f;

    private final View _guillotineView;
    private final View _actionBarView;
    private final long _startDelay;
    private AnimatorSet _animator;
    private boolean _isOpen;

    private GuillotineAnimation(GuillotineBuilder builder) {
        _guillotineView = builder._guillotineView;
        _actionBarView = builder._actionBarView;
        _startDelay = builder._startDelay;
        // Both views turn around their top-left corners, so the blade swings down from the top
        // edge like a hinge.
        _guillotineView.setPivotX(0);
        _guillotineView.setPivotY(0);
        if (_actionBarView != null) {
            _actionBarView.setPivotX(0);
            _actionBarView.setPivotY(0);
        }
        builder._openingView.setOnClickListener(view -> open());
        builder._closingView.setOnClickListener(view -> close());
        // The menu starts closed and hidden, without animation; _animator is still null at this
        // point.
        closeWithoutAnimation();
    }

    public boolean isOpen() {
        return _isOpen;
    }

    private void open() {
        // A click while the menu is open is ignored, so a running opening is not restarted.
        if (_isOpen) return;
        _isOpen = true;
        // The view is made visible before the turn so the falling blade can be seen; only the
        // opening uses the builder's start delay.
        _guillotineView.setVisibility(View.VISIBLE);
        animate(CLOSED_ROTATION, OPENED_ROTATION, _startDelay, null);
    }

    /**
     * Animated close, the reverse of the opening turn.
     */
    public void close() {
        if (!_isOpen) return;
        _isOpen = false;
        animate(OPENED_ROTATION, CLOSED_ROTATION, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only once the turn ends, so the blade stays visible while it
                // lifts.
                _guillotineView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts the menu in its closed place at once.
     */
    public void closeWithoutAnimation() {
        // A running turn is cancelled first so it cannot keep moving the views after they are set
        // in place.
        if (_animator != null) _animator.cancel();
        _isOpen = false;
        _guillotineView.setRotation(CLOSED_ROTATION);
        _guillotineView.setVisibility(View.GONE);
        if (_actionBarView != null) _actionBarView.setRotation(0);
    }

    private void animate(float from, float to, long delay, Animator.AnimatorListener listener) {
        // Cancelling the previous set keeps two turns from fighting over the same rotation.
        if (_animator != null) _animator.cancel();
        _animator = new AnimatorSet();
        AnimatorSet.Builder builder = _animator.play(ObjectAnimator.ofFloat(_guillotineView, View.ROTATION, from, to));
        // The bar's angle is the blade's plus 90: opening turns the blade from -90 to 0 and the
        // bar from 0 to 90, and closing turns them back.
        if (_actionBarView != null) {
            // The bar is pushed down out of sight by the falling blade, and comes back with it.
            builder.with(ObjectAnimator.ofFloat(_actionBarView, View.ROTATION, from - CLOSED_ROTATION, to - CLOSED_ROTATION));
        }
        _animator.setDuration(ROTATION_DURATION);
        _animator.setStartDelay(delay);
        if (listener != null) _animator.addListener(listener);
        _animator.start();
    }

    public static final class GuillotineBuilder {
        private final View _guillotineView;
        private final View _closingView;
        private final View _openingView;
        private View _actionBarView;
        /**
         * Without setStartDelay the opening starts at once, and without an action bar view only
         * the menu turns.
         */
        private long _startDelay;

        public GuillotineBuilder(View guillotineView, View closingView, View openingView) {
            _guillotineView = guillotineView;
            _closingView = closingView;
            _openingView = openingView;
        }

        public GuillotineBuilder setStartDelay(long startDelay) {
            _startDelay = startDelay;
            return this;
        }

        public GuillotineBuilder setActionBarViewForAnimation(View actionBarView) {
            _actionBarView = actionBarView;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
