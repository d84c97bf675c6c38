// Stand-in for the support library's android.support.v7.widget.CardView (not served on Maven
// Central): a FrameLayout whose card elevation is the view's elevation.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }
}
