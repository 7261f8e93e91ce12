/*
 * A square custom view that draws a two-coloured needle and animates it to a requested heading.
 * changeOrientation picks the shorter way round and posts a Runnable every FRAME_DELAY ms. The
 * Runnable moves _northOrientation along a sin(1.5t) curve for ANIMATION_DURATION ms and
 * invalidates the view. onDraw rotates the canvas by the negated current angle, draws the north
 * half, then turns the canvas 180° for the south half and the centre disc. A new request cancels
 * the running animation and starts from the angle currently shown.
 */
package fr.weldelia.vikazimut.device.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.weldelia.vikazimut.R;

/**
 * Custom View to display a compass, showing the way to the north and to the south
 */
public final
class CompassView extends View
{
    /**
     * Half the needle width in pixels, also used as the radius of the centre disc.
     */
    private static final int NEEDLE_WIDTH = 11;
    /**
     * Delay between animation frames in ms, about 50 frames per second.
     */
    private static final int FRAME_DELAY = 20;
    private static final int ANIMATION_DURATION = 1000;
    private static final int COMPASS_DEFAULT_SIZE = 200;

    private Path _rectanglePath;
    /**
     * Angle currently drawn, in degrees; onDraw rotates the canvas by its negative.
     */
    private float _northOrientation = 0f;
    private long _animationStartTime;
    /**
     * The start or end angle may be raised by 360 so that linear interpolation follows the shorter
     * arc.
     */
    private float _startNorthOrientation;
    private float _endNorthOrientation;
    private Paint _northPaint;
    private Paint _southPaint;
    private Paint _circlePaint;
    

    public
    CompassView(Context context)
    {
        super(context);
        initView();
    }

    public
    CompassView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public
    CompassView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public
    void changeOrientation(float orientation)
    {
        // Exact float equality; an unchanged heading leaves any running animation alone.
        if (orientation == _northOrientation) {
            return;
        }
        stopFormerAnimation();
        _startNorthOrientation = _northOrientation;
        _endNorthOrientation = orientation;
        // Example: start 350, target 10 gives (350+180)%360 = 170 > 10, so turnLeft is true. Since
        // 350-10 > 180, the end becomes 370 and the needle moves 20°. Start 10, target 350 gives
        // 190 < 350, so the start becomes 370 and the needle moves 370→350.
        boolean turnLeft = (_startNorthOrientation + 180) % 360 > orientation;

        // To not turn more than 180 degrees
        if (turnLeft) {
            if (_startNorthOrientation - _endNorthOrientation > 180) {
                _endNorthOrientation += 360;
            }
        }
        else if ((_endNorthOrientation - _startNorthOrientation > 180)) {
            _startNorthOrientation += 360;
        }

        // The uptime clock is not affected by changes to wall-clock time.
        _animationStartTime = SystemClock.uptimeMillis();
        postDelayed(_animationTask, FRAME_DELAY);
    }

    private
    final Runnable _animationTask = new Runnable()
    {
        public
        void run()
        {
            long currentTime = SystemClock.uptimeMillis();
            long totalAnimationTime = currentTime - _animationStartTime;
            if (totalAnimationTime > ANIMATION_DURATION) { // When finished
                // The modulo brings a shifted end angle back into range, e.g. 370 becomes 10.
                _northOrientation = _endNorthOrientation % 360;
                stopFormerAnimation();
            }
            else {
                // smooth deceleration curve: sin(1.5 x)
                float evolution = (float) totalAnimationTime / ANIMATION_DURATION;
                // At half time sin(0.75) ≈ 0.68, so most of the turn happens early. sin(1.5) ≈
                // 0.997 means the last step snaps to the end.
                evolution = (float) Math.sin(evolution * 1.5);
                evolution = Math.min(evolution, 1f);
                _northOrientation = _startNorthOrientation + (_endNorthOrientation - _startNorthOrientation) * evolution;
                // The task reposts itself until the duration has passed; stopFormerAnimation ends
                // the chain.
                postDelayed(this, FRAME_DELAY);
            }
            invalidate();
        }
    };

    @Override
    protected
    void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = measure(widthMeasureSpec);
        int height = measure(heightMeasureSpec);

        // The view is kept square, e.g. 300×500 becomes 300×300.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private
    int measure(int measureSpec)
    {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // EXACTLY and AT_MOST both return the spec size unchanged.
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // Be whatever you want
            return COMPASS_DEFAULT_SIZE;
        }
        return specSize;
    }

    private
    void stopFormerAnimation()
    {
        // Removing pending posts ensures only one frame chain runs at a time.
        removeCallbacks(_animationTask);
    }

    @Override
    protected
    void onDraw(Canvas canvas)
    {
        // The pivot sits at the centre of the view, e.g. (150, 150) for a 300 px view.
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        // save/restore keeps the rotations from leaking into later drawing on the same canvas.
        canvas.save();

        // The canvas must be rotated before the needle is drawn, because the path itself is always
        // built pointing up.
        northToTheTop(canvas, centerX, centerY);
        buildNeedle(centerX, centerY);
        drawNorthNeedle(canvas);

        // The south half reuses the same path, turned 180° about the centre, so it points the
        // opposite way.
        canvas.rotate(180.f, centerX, centerY);
        drawSouthNeedle(canvas);
        // Drawn last so it covers the joint between the two halves.
        drawCenter(canvas, centerX, centerY);

        canvas.restore();
    }

    private
    void northToTheTop(Canvas canvas, int centerX, int centerY)
    {
        canvas.rotate(-_northOrientation, centerX, centerY);
    }

    private
    void buildNeedle(int centerX, int centerY)
    {
        // Rebuilt on each draw because the size can change. For a 300 px view it spans x 139–161
        // and y 10–150.
        _rectanglePath.reset();
        _rectanglePath.moveTo(centerX + NEEDLE_WIDTH, 10);
        _rectanglePath.lineTo(centerX - NEEDLE_WIDTH, 10);
        _rectanglePath.lineTo(centerX - NEEDLE_WIDTH, centerY);
        _rectanglePath.lineTo(centerX + NEEDLE_WIDTH, centerY);
    }

    private
    void drawNorthNeedle(Canvas canvas)
    {
        canvas.drawPath(_rectanglePath, _northPaint);
    }

    private
    void drawSouthNeedle(Canvas canvas)
    {
        canvas.drawPath(_rectanglePath, _southPaint);
    }

    private
    void drawCenter(Canvas canvas, int centerX, int centerY)
    {
        canvas.drawCircle(centerX, centerY, NEEDLE_WIDTH, _circlePaint);
    }

    private
    void initView()
    {
        setCompassBackgroundPainter();
        // Every constructor calls initView, so the paints and path exist before the first onDraw.
        setNorthAndSouthPainter(); // Needle

        setNeedlePath();
    }

    private
    void setNeedlePath()
    {
        //creating a path for the needle
        _rectanglePath = new Path();
    }


    private
    void setNorthAndSouthPainter()
    {
        _northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _northPaint.setColor(ContextCompat.getColor(getContext(), R.color.north_pointer));
        _southPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _southPaint.setColor(ContextCompat.getColor(getContext(), R.color.south_pointer));
    }

    private
    void setCompassBackgroundPainter()
    {
        _circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _circlePaint.setStyle(Paint.Style.FILL);
        _circlePaint.setColor(ContextCompat.getColor(getContext(), R.color.compass_circle));
    }
}
