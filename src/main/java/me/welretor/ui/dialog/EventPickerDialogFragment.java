/*
 * Keeps the latest progress, icon, brand colour and animation listener in fields, so callers can
 * set them at any time. Each setter also applies its value to the FabProgressIndicatorView when
 * one exists, and onCreateView replays the stored values onto a new one. onStart reports the first
 * showing to the visibility listener once per instance. dismissAllowingStateLoss closes the
 * fragment whether or not its dialog has been created.
 */
package me.welretor.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.progressindicatorfab.FabProgressIndicatorView;

/**
 * The dialog that shows the sign-in chain's progress on a FabProgressIndicatorView. Progress, icon
 * and colour set before its view exists are applied when it is created.
 */
public class EventPickerDialogFragment extends DialogFragment {

    public interface EventPickerDialogVisibilityListener {
        void onEventPickerDialogVisible();
    }

    private FabProgressIndicatorView mIndicatorView;
    private EventPickerDialogVisibilityListener mVisibilityListener;
    private FabProgressIndicatorView.AnimationCompleteListener mAnimationCompleteListener;
    /**
     * Set on the first report, so later onStart calls do not report again.
     */
    private boolean mVisibilityReported;
    private float mProgress;
    /**
     * 0 means no icon has been set, and onCreateView then uses the progress-only call.
     */
    private int mIcon;
    /**
     * Null until setBrandColor is called; while null, onCreateView sets no colour.
     */
    private Integer mBrandColor;

    public void setEventPickerDialogVisibilityListener(EventPickerDialogVisibilityListener listener) {
        mVisibilityListener = listener;
    }

    public void setAnimationCompletedListener(FabProgressIndicatorView.AnimationCompleteListener listener) {
        mAnimationCompleteListener = listener;
        if (mIndicatorView != null) {
            mIndicatorView.setAnimationCompleteListener(listener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so the dialog has no title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIndicatorView = new FabProgressIndicatorView(getActivity());
        // Passed even when null, replaying whatever listener was set before the view existed.
        mIndicatorView.setAnimationCompleteListener(mAnimationCompleteListener);
        if (mBrandColor != null) {
            mIndicatorView.setBrandColor(mBrandColor);
        }
        if (mIcon != 0) {
            mIndicatorView.setProgress(mProgress, mIcon);
        } else {
            mIndicatorView.setProgress(mProgress);
        }
        return mIndicatorView;
    }

    /**
     * Tells the visibility listener, once, that the dialog is on screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mVisibilityReported && mVisibilityListener != null) {
            mVisibilityReported = true;
            mVisibilityListener.onEventPickerDialogVisible();
        }
    }

    public void setProgress(float progress, int icon) {
        // Stored first, so the value also reaches a view created later.
        mProgress = progress;
        mIcon = icon;
        if (mIndicatorView != null) {
            mIndicatorView.setProgress(progress, icon);
        }
    }

    public void setProgress(float progress) {
        mProgress = progress;
        if (mIndicatorView != null) {
            mIndicatorView.setProgress(progress);
        }
    }

    public void setBrandColor(int color) {
        mBrandColor = color;
        if (mIndicatorView != null) {
            mIndicatorView.setBrandColor(color);
        }
    }

    /**
     * Dismisses the dialog even after the activity's state was saved.
     */
    public void dismissAllowingStateLoss() {
        // When the dialog exists, dismissing it closes it; otherwise the fragment is removed
        // directly.
        if (getDialog() != null) {
            getDialog().dismiss();
        } else {
            // Unlike commit, commitAllowingStateLoss does not throw after the activity's state has
            // been saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
