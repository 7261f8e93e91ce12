/*
 * Shows a colored speech-bubble tooltip under a target view and animates it in and out. A Builder
 * stores text, color resource ids and a maximum width in a BubbleTooltip. show() then creates an
 * inner BubbleView, copies the text and colors into it, and adds it to the course content layout.
 * The BubbleView waits for its first pre-draw pass, when its content width is known, to cap its
 * width, place itself below the target and center its pointer on it, growing out of the target's
 * center. hide() plays the reverse animation and detaches the bubble when it ends.
 */
package fr.weldelia.vikazimut.course;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.weldelia.vikazimut.R;

import java.util.ArrayList;
import java.util.Collection;

final class BubbleTooltip {
    private final Activity _activity;
    private final View _actionView;

    private CharSequence _text;
    /**
     * Color resource ids rather than color values; attachMessageToView resolves both to actual
     * colors.
     */
    private int _color;
    private int _textColor;

    /**
     * Stays Integer.MAX_VALUE unless withMaxWidth is called, so by default the bubble takes its
     * content width.
     */
    private int _maxWidth;
    private BubbleView _bubbleView;

    private BubbleTooltip(Activity activity, View actionView) {
        _maxWidth = Integer.MAX_VALUE;
        this._activity = activity;
        this._actionView = actionView;
    }

    /**
     * The course_content_layout view must be a RelativeLayout, because onPreDraw casts the
     * bubble's layout params to RelativeLayout.LayoutParams, which the parent supplies when the
     * view is added.
     */
    public void show() {
        final RelativeLayout viewGroup = _activity.findViewById(R.id.course_content_layout);
        _bubbleView = new BubbleView(_activity);
        // Text and colors are set before the view is added, so they are in place when the first
        // pre-draw pass runs.
        _bubbleView.attachMessageToView(this, _actionView);
        viewGroup.addView(_bubbleView);
    }

    /**
     * Does nothing if show was never called.
     */
    void hide() {
        if (_bubbleView == null) return;
        _bubbleView.remove();
    }

    /**
     * Every with* call changes the same BubbleTooltip instance, so calling build twice returns the
     * same object.
     */
    public static final class Builder {
        final BubbleTooltip _bubbleMessage;

        Builder(Activity activity, View view) {
            _bubbleMessage = new BubbleTooltip(activity, view);
        }

        Builder withText(CharSequence text) {
            _bubbleMessage._text = text;
            return this;
        }

        Builder withColor(int color) {
            _bubbleMessage._color = color;
            return this;
        }

        Builder withTextColor(int color) {
            _bubbleMessage._textColor = color;
            return this;
        }

        Builder withMaxWidth(int width) {
            _bubbleMessage._maxWidth = width;
            return this;
        }

        public BubbleTooltip build() {
            return _bubbleMessage;
        }
    }

    /**
     * An inner class, so it reads the enclosing tooltip's _text, _color, _textColor and _maxWidth
     * directly.
     */
    final class BubbleView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {
        private static final int MARGIN = 10;
        private static final String TRANSLATION_Y_COMPAT = "translationY";
        private static final String TRANSLATION_X_COMPAT = "translationX";
        private static final String SCALE_X_COMPAT = "scaleX";
        private static final String SCALE_Y_COMPAT = "scaleY";
        private static final String ALPHA_COMPAT = "alpha";

        private View _view;
        private BubbleTooltip _bubbleMessage;
        private int _width;  // Bubble width, capped at the maximum width

        private TextView _bubbleTextView;
        private ViewGroup _contentHolder;
        private ImageView _topPointerView;
        private View _topFrame;
        private View _bottomFrame;
        /**
         * Target view position in the parent's coordinates, saved by applyBubblePosition so that
         * remove can shrink back to the same point.
         */
        private int _relativeMasterViewX;
        private int _relativeMasterViewY;

        public BubbleView(Context context) {
            super(context);
            init();
        }

        private void init() {
            setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setOrientation(VERTICAL);

            LayoutInflater.from(getContext()).inflate(R.layout.layout_bubble, this, true);
            _topPointerView = findViewById(R.id.bubble_pointer_up);
            _topFrame = findViewById(R.id.bubble_top_frame);
            _contentHolder = findViewById(R.id.bubble_content_holder);
            _bubbleTextView = findViewById(R.id.bubble_message);
            _bottomFrame = findViewById(R.id.bubble_bottom_frame);

            // The listener is registered at construction time and fires before the first draw
            // after layout, once child widths are measured.
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // Removing the listener first makes the sizing and entry animation run once only, not
            // on every frame.
            getViewTreeObserver().removeOnPreDrawListener(this);

            // For example, content 600 px wide with a 400 px maximum gives _width 400 and a layout
            // width of 390.
            _width = Math.min(_contentHolder.getWidth(), _maxWidth);

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.width = _width - MARGIN;
            setLayoutParams(layoutParams);

            // If no message has been attached, the bubble is only resized, not positioned or
            // animated.
            if (_bubbleMessage != null) {
                applyBubblePosition();
            }
            // Returning true lets the current frame draw.
            return true;
        }

        void attachMessageToView(BubbleTooltip bubbleMessage, View view) {
            _bubbleMessage = bubbleMessage;
            _view = view;

            _bubbleTextView.setText(_text);
            _bubbleTextView.setTextColor(ContextCompat.getColor(getContext(), _textColor));

            setColor(_activity.getColor(_color));
        }

        private void applyBubblePosition() {
            // _view geometry
            final int masterViewScreenPosition[] = new int[2];
            // Screen positions are converted to the parent's frame by subtracting the parent's
            // screen location, because setX and translations are parent-relative; a target at
            // (300, 500) in a parent at (0, 200) gives (300, 300).
            _view.getLocationOnScreen(masterViewScreenPosition);
            final Rect viewDisplayFrame = new Rect();
            _view.getWindowVisibleDisplayFrame(viewDisplayFrame);

            final int[] parentViewScreenPosition = new int[2];
            ((View)getParent()).getLocationOnScreen(parentViewScreenPosition);

            final int masterViewWidth = _view.getWidth();
            final int masterViewHeight = _view.getHeight();

            _relativeMasterViewX = masterViewScreenPosition[0] - parentViewScreenPosition[0];
            _relativeMasterViewY = masterViewScreenPosition[1] - parentViewScreenPosition[1];

            // With the example above and a target 100 px wide, the center is 350.
            final int masterViewCenterX = _relativeMasterViewX + masterViewWidth / 2;

            // TooltipView coordinates
            final int toolTipViewBelowY = Math.max(0, _relativeMasterViewY + masterViewHeight);

            // The bubble is centered under the target and clamped at 0 on the left. For example,
            // center 350 with width 400 gives 150; if the frame's right edge is 480, then 150 +
            // 400 > 480, so x becomes 80, and adding 5 gives 85.
            int toolTipViewX = Math.max(0, masterViewCenterX - _width / 2);
            if (toolTipViewX + _width > viewDisplayFrame.right) {
                toolTipViewX = viewDisplayFrame.right - _width;
            }
            toolTipViewX += 5;

            setX(toolTipViewX);
            // Called after setX because the pointer offset subtracts the bubble's own x.
            setPointerCenterX(masterViewCenterX);

            final Collection<Animator> animations = new ArrayList<>(5);
            // Vertically, the bubble slides from being centered on the target to sitting just
            // below it.
            animations.add(ObjectAnimator.ofFloat(this, TRANSLATION_Y_COMPAT,
                    _relativeMasterViewY + _view.getHeight() / 2f - getHeight() / 2f,
                    toolTipViewBelowY));

            animations.add(ObjectAnimator.ofFloat(this, TRANSLATION_X_COMPAT,
                    _relativeMasterViewX + _view.getWidth() / 2f - _width / 2f,
                    toolTipViewX));

            // Scale and alpha start at 0, so the bubble appears to grow out of the target's
            // center.
            animations.add(ObjectAnimator.ofFloat(this, SCALE_X_COMPAT, 0f, 1f));
            animations.add(ObjectAnimator.ofFloat(this, SCALE_Y_COMPAT, 0f, 1f));
            animations.add(ObjectAnimator.ofFloat(this, ALPHA_COMPAT, 0f, 1f));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animations);
            animatorSet.start();
        }

        private void setPointerCenterX(int pointerCenterX) {
            // Example: a 20 px pointer, center 350 and bubble x 85 put the pointer at 350 - 10 -
            // 85 = 255 inside the bubble.
            final int pointerWidth = _topPointerView.getMeasuredWidth();
            _topPointerView.setX(pointerCenterX - pointerWidth / 2f - (int) getX());
        }

        private void setColor(int color) {
            // MULTIPLY tints the pointer and frame drawables, while the content holder gets a flat
            // background of the same color.
            _topPointerView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            _topFrame.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            _bottomFrame.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            _contentHolder.setBackgroundColor(color);
        }

        /**
         * Mirrors the entry animation, from the current position back to the target's center at
         * zero scale and alpha.
         */
        void remove() {
            final Collection<Animator> animations = new ArrayList<>(5);
            animations.add(ObjectAnimator.ofFloat(this, TRANSLATION_X_COMPAT, getX(),
                    _relativeMasterViewX + _view.getWidth() / 2f - _width / 2f));
            animations.add(ObjectAnimator.ofFloat(this, TRANSLATION_Y_COMPAT, getY(),
                    _relativeMasterViewY + _view.getHeight() / 2f - getHeight() / 2f));
            animations.add(ObjectAnimator.ofFloat(this, SCALE_X_COMPAT, 1f, 0f));
            animations.add(ObjectAnimator.ofFloat(this, SCALE_Y_COMPAT, 1f, 0f));
            animations.add(ObjectAnimator.ofFloat(this, ALPHA_COMPAT, 1f, 0f));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animations);
            // The view is detached only when the animation ends, so it stays visible while
            // shrinking.
            animatorSet.addListener(new DisappearanceAnimatorListener());
            animatorSet.start();
        }

        private class DisappearanceAnimatorListener extends AnimatorListenerAdapter {

            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Returns early if the bubble has already been detached.
                if (getParent() == null) return;
                ((ViewManager) getParent()).removeView(BubbleView.this);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        }
    }
}
