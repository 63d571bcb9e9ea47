/*
 * Lays out two children: the first fills the layout and the second is a panel placed by
 * slideOffset between a collapsed top, panel_height above the bottom, and an expanded top at its
 * top margin. A ViewDragHelper drags the panel, updates slideOffset and notifies listeners as it
 * moves. On release or setPanelState, the settle runnable moves the panel to its target top frame
 * by frame. onLayout places the panel from slideOffset, so a relayout keeps it where the drag or
 * state left it.
 */
package info.nornevik.core.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import info.nornevik.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the main view (first child) under a panel (second child) that slides up from the bottom.
 * Collapsed, the panel shows its top panel_height; expanded, it reaches its top margin. A drag on
 * the panel moves it and, on release, it settles in the nearer state (or the one flung towards).
 * While expanded, the scrollable view scrolls until it is at its top and is then dragged down.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState { EXPANDED, COLLAPSED }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Called from onViewPositionChanged on every panel move, in the order they were added.
     */
    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    /**
     * Visible height of the collapsed panel, read once from the panel_height dimension.
     */
    private final int panelHeight;
    private PanelState state = PanelState.COLLAPSED;
    /**
     * 0 collapsed, 1 expanded; onLayout derives the panel's top from it.
     */
    private float slideOffset = 0f;
    private View scrollableView;
    /**
     * Y of the last ACTION_DOWN, compared with later events to tell an upward move from a downward
     * one.
     */
    private float downY;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = getResources().getDimensionPixelSize(R.dimen.panel_height);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the panel, the second child, can be captured; the main view never moves.
                return child == getPanel();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return collapsedTop() - expandedTop();
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Keeps the panel between the expanded and collapsed tops, never above its margin
                // or below the collapsed strip.
                return Math.max(expandedTop(), Math.min(collapsedTop(), top));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                slideOffset = offsetAt(top);
                for (PanelSlideListener l : listeners) {
                    l.onPanelSlide(changedView, slideOffset);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Any upward fling expands and any downward fling collapses; with no velocity the
                // nearer state wins, so an offset of 0.6 expands and exactly 0.5 collapses.
                state = yvel < 0 || (yvel == 0 && slideOffset > 0.5f) ? PanelState.EXPANDED
                        : PanelState.COLLAPSED;
                // Returns true while the panel still has to move; the settle runnable then keeps
                // moving it on later frames.
                if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetTop())) {
                    ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, settle);
                }
            }
        });
    }

    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void removePanelSlideListener(PanelSlideListener listener) {
        listeners.remove(listener);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState panelState) {
        state = panelState;
        View panel = getPanel();
        // Animates only once there is a panel and the layout has a height; before that,
        // slideOffset is set directly and the next layout places the panel.
        if (panel != null && getHeight() > 0 && dragHelper.smoothSlideViewTo(panel, panel.getLeft(), targetTop())) {
            ViewCompat.postOnAnimation(this, settle);
        } else {
            slideOffset = state == PanelState.EXPANDED ? 1f : 0f;
            requestLayout();
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int expandedTop() {
        // Reads topMargin through a cast and needs a panel, so it may run only when a second child
        // exists.
        return ((MarginLayoutParams) getPanel().getLayoutParams()).topMargin;
    }

    private int collapsedTop() {
        // Never above expandedTop, so a layout shorter than margin plus panel_height gives a drag
        // range of zero.
        return Math.max(expandedTop(), getHeight() - panelHeight);
    }

    private int targetTop() {
        return state == PanelState.EXPANDED ? expandedTop() : collapsedTop();
    }

    private float offsetAt(int top) {
        int range = collapsedTop() - expandedTop();
        // Example: expanded top 100, collapsed top 900 and top 500 give (900 - 500) / 800 = 0.5; a
        // zero range counts as fully expanded.
        return range == 0 ? 1f : (float) (collapsedTop() - top) / range;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The panel is measured to the space below its top margin, so when expanded it reaches
            // the bottom: height 1000 and margin 100 give 900.
            int childHeight = i == 1 ? height - expandedTop() : height;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Inverse of offsetAt: offset 0.5 with tops 100 and 900 puts the panel at 900 - 400 =
            // 500.
            int top = i == 1 ? collapsedTop() - Math.round(slideOffset * (collapsedTop() - expandedTop())) : 0;
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /** Moves the panel a step towards where it settles on each animation frame. */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            // Reposts itself on each frame until continueSettling reports that the panel has
            // arrived.
            if (dragHelper.continueSettling(false)) {
                ViewCompat.postOnAnimation(SlidingUpPanelLayout.this, this);
            }
        }
    };

    private boolean isUnder(View view, MotionEvent ev) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // Compares raw screen coordinates with the view's on-screen bounds, because the event's
        // own coordinates are relative to this layout.
        return ev.getRawX() >= loc[0] && ev.getRawX() < loc[0] + view.getWidth()
                && ev.getRawY() >= loc[1] && ev.getRawY() < loc[1] + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        }
        // When expanded, a touch on the scrollable view stays with it while the finger moves up or
        // the list is not yet at its top; only a downward drag at the top reaches the helper.
        if (state == PanelState.EXPANDED && scrollableView != null && isUnder(scrollableView, ev)
                && (ev.getY() < downY || scrollableView.canScrollVertically(-1))) {
            // Drops any drag already begun, so the panel does not jump when the scrollable view
            // takes the gesture.
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A down outside the panel is not claimed, so the rest of that gesture goes elsewhere;
        // returning true otherwise keeps the gesture coming here.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !dragHelper.isViewUnder(getPanel(), (int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children must carry this class's parameters because expandedTop casts them to
        // MarginLayoutParams to read topMargin.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without parameters fills the layout and has no margins, so as the panel
        // its expanded top would be 0.
        return new LayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
}
