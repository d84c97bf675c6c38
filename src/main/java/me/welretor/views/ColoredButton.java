/*
 * Stacks a full-width Button and a centred ProgressBar in one frame, and showProgress and
 * hideProgress swap which one is visible.
 */
package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A button in a given colour that can show a progress indicator in place of its label while its
 * work runs.
 */
public class ColoredButton extends FrameLayout {

    private final Button mButton;
    private final ProgressBar mProgressBar;

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButton = new Button(context);
        addView(mButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mProgressBar = new ProgressBar(context);
        // GONE until showProgress, so it takes no space at first.
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Replaces any earlier label, colour and click listener; setting the colour replaces the
     * button's background drawable.
     */
    public void setData(String label, int color, OnClickListener listener) {
        mButton.setText(label);
        mButton.setBackgroundColor(color);
        mButton.setOnClickListener(listener);
    }

    public void showProgress() {
        // INVISIBLE rather than GONE keeps the button's space, so the frame keeps its size while
        // the smaller progress bar shows.
        mButton.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }
}
