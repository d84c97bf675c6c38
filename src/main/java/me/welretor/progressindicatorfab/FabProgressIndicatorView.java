/*
 * Draws a progress ring around an ImageView's icon. setProgress stores the value and redraws, and
 * onDraw sweeps an arc clockwise from the top in proportion to it. The first time progress reaches
 * 100, the view scales up and then calls the listener.
 */
package me.welretor.progressindicatorfab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.welretor.ui.util.UIUtils;

/**
 * A round indicator: an icon inside a ring that fills with the progress, from 0 to 100. At 100 it
 * plays a short completion animation, then tells its listener.
 */
public class FabProgressIndicatorView extends ImageView {

    public interface AnimationCompleteListener {
        void onAnimationCompleted();
    }

    private static final int COMPLETION_MILLIS = 400;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mProgress;
    private boolean mCompleted;
    private AnimationCompleteListener mListener;

    public FabProgressIndicatorView(Context context) {
        this(context, null);
    }

    public FabProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (28 * density);
        setPadding(padding, padding, padding, padding);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6 * density);
        mPaint.setColor(UIUtils.getPrimaryColor(context));
    }

    public void setAnimationCompleteListener(AnimationCompleteListener listener) {
        mListener = listener;
    }

    public void setBrandColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setProgress(float progress, @DrawableRes int icon) {
        setImageResource(icon);
        setProgress(progress);
    }

    public void setProgress(float progress) {
        // Only the upper bound is clamped: 150 becomes 100, while values below 0 pass through
        // unchanged.
        mProgress = Math.min(progress, 100f);
        invalidate();
        if (mProgress >= 100f && !mCompleted) {
            // This flag is set once and never cleared, so the animation and the listener fire at
            // most once per view, even if progress drops and climbs back to 100.
            mCompleted = true;
            animate().scaleX(1.2f).scaleY(1.2f).setDuration(COMPLETION_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the animation ends, so a listener set while it
                    // runs is still called.
                    if (mListener != null) {
                        mListener.onAnimationCompleted();
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mPaint.getStrokeWidth();
        // The start angle -90 is twelve o'clock. At progress 25 the sweep is 360 * 25 / 100 = 90
        // degrees, ending at three o'clock. The rect is inset by the stroke width so the stroke
        // stays inside the view.
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90f, 360f * mProgress / 100f, false, mPaint);
    }
}
