package info.nornevik.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * Alternates a departure's headsign with its alert text. A recycled row drops the pages of its
 * earlier binding when it is bound again and pages are added anew.
 */
public class CustomViewFlipper extends ViewFlipper {

    public CustomViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void startFlipping() {
        while (getChildCount() > 2) {
            removeViewAt(0);
        }
        super.startFlipping();
    }
}
