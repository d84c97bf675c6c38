package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import me.welretor.R;

/**
 * A panel of the main screen holding my agenda below its handle. Tapping the handle slides the
 * panel down to the handle alone, or up again, which tells the listener.
 */
public class MyAgendaSlidingUpPanelView extends LinearLayout implements View.OnClickListener {

    public interface FragmentListener {
        void onSlidingUp();
    }

    private FragmentListener mFragmentListener;
    private View mContent;

    public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Children gather at the bottom, so when the content is gone the handle rests at the
        // panel's foot.
        setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must hold views with these ids. They exist only after inflation, which is why
        // they are not looked up in the constructor.
        mContent = findViewById(R.id.my_agenda_panel_content);
        findViewById(R.id.my_agenda_panel_handle).setOnClickListener(this);
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    @Override
    public void onClick(View v) {
        // Content that is GONE or INVISIBLE counts as down, so the tap slides the panel up.
        boolean slidingUp = mContent.getVisibility() != View.VISIBLE;
        mContent.setVisibility(slidingUp ? View.VISIBLE : View.GONE);
        // Only sliding up is reported. Without a listener the tap still toggles the panel.
        if (slidingUp && mFragmentListener != null) {
            mFragmentListener.onSlidingUp();
        }
    }
}
