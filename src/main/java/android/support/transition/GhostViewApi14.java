package android.support.transition;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * This View is placed over the top of a view in another hierarchy that is being transitioned from,
 * and draws that view in its place.
 */
@SuppressLint("ViewConstructor")
class GhostViewApi14 extends View implements GhostViewImpl {

    /**
     * The view drawn in place of the ghost. It stays invisible while the ghost is attached and
     * becomes visible again on detach.
     */
    final View ghostedView;
    ViewGroup startParent;
    View startView;
    /**
     * Raised once per request for this ghost in the factory below. The ghost leaves its parent
     * when a release brings it to zero or below.
     */
    int refCount;
    Matrix matrix;
    // The matrix combining the ghosted view's matrix with the offset, used in onDraw
    private final Matrix tempMatrix = new Matrix();
    private int offsetX;
    private int offsetY;

    // Copies the ghosted view's matrix and redraws the ghost before each drawing pass
    // of the ghosted view.
    private final ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The matrix is read again on every pass, so the ghost follows transforms
                    // applied to the ghosted view.
                    matrix = ghostedView.getMatrix();
                    ViewCompat.postInvalidateOnAnimation(GhostViewApi14.this);
                    // Only the first pass after reserveEndViewTransition ends the pending view
                    // transition on the start parent. The fields are then cleared, so later passes
                    // skip this.
                    if (startParent != null && startView != null) {
                        startParent.endViewTransition(startView);
                        ViewCompat.postInvalidateOnAnimation(startParent);
                        startParent = null;
                        startView = null;
                    }
                    return true;
                }
            };

    GhostViewApi14(View view) {
        super(view.getContext());
        this.ghostedView = view;
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    static GhostViewApi14 getGhost(View view) {
        return (GhostViewApi14) view.getTag(y.a.ghost_view);
    }

    private static void setGhost(View view, GhostViewApi14 ghostView) {
        view.setTag(y.a.ghost_view, ghostView);
    }

    @Override
    public void reserveEndViewTransition(ViewGroup startParent, View startView) {
        this.startParent = startParent;
        this.startView = startView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set the ghost reference in the shadowed view
        setGhost(ghostedView, this);

        // Screen locations of this view and of the ghosted view
        final int[] parentLocation = new int[2];
        final int[] referenceLocation = new int[2];
        getLocationOnScreen(parentLocation);
        ghostedView.getLocationOnScreen(referenceLocation);

        // Translation is subtracted because onDraw applies the ghosted view's matrix, which
        // already contains it. Example: ghost at screen x 0, ghosted view at x 40 with
        // translationX 10 gives offsetX 30.
        referenceLocation[0] -= ghostedView.getTranslationX();
        referenceLocation[1] -= ghostedView.getTranslationY();

        // Calculate the offset for translating the ghost view when it renders
        offsetX = referenceLocation[0] - parentLocation[0];
        offsetY = referenceLocation[1] - parentLocation[1];

        ghostedView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Hidden so that only the ghost's copy shows. onDetachedFromWindow makes it visible again.
        ghostedView.setVisibility(INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        ghostedView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

        ghostedView.setVisibility(VISIBLE);

        // Clear the ghost reference on the shadowed view
        setGhost(ghostedView, null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        tempMatrix.set(matrix);
        tempMatrix.postTranslate(offsetX, offsetY);
        canvas.setMatrix(tempMatrix);
        ghostedView.draw(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Visibility is mirrored inversely: a visible ghost keeps the original invisible, and any
        // other value shows the original.
        ghostedView.setVisibility(visibility == VISIBLE ? INVISIBLE : VISIBLE);
    }

    /**
     * Creates and removes ghost views using {@link GhostViewApi14}.
     */
    static class Creator implements GhostViewImpl.Creator {

        @Override
        public GhostViewImpl addGhost(View view, ViewGroup viewGroup, Matrix matrix) {
            // An existing ghost is reused and its count raised, instead of adding a second ghost
            // for the same view.
            GhostViewApi14 ghostView = GhostViewApi14.getGhost(view);

            if (ghostView == null) {
                FrameLayout floatingLayout = findFrameLayout(viewGroup);
                if (floatingLayout == null) {
                    // Returns null when neither viewGroup nor any of its ancestors is a
                    // FrameLayout.
                    return null;
                }

                ghostView = new GhostViewApi14(view);
                floatingLayout.addView(ghostView);
            }

            ghostView.refCount++;
            return ghostView;
        }

        @Override
        public void removeGhost(View view) {
            GhostViewApi14 ghostView = GhostViewApi14.getGhost(view);
            if (ghostView != null) {
                ghostView.refCount--;
                if (ghostView.refCount <= 0) {
                    ViewParent parent = ghostView.getParent();
                    if (parent instanceof ViewGroup) {
                        final ViewGroup container = (ViewGroup) parent;
                        container.endViewTransition(ghostView);
                        container.removeView(ghostView);
                    }
                }
            }
        }

        /**
         * Checks viewGroup itself first, then walks upward and returns the first FrameLayout.
         * Stops with null at a parent that is not a ViewGroup.
         */
        private static FrameLayout findFrameLayout(ViewGroup viewGroup) {
            ViewGroup parent = viewGroup;
            while (!(parent instanceof FrameLayout)) {
                ViewParent nextParent = parent.getParent();
                if (nextParent instanceof ViewGroup) {
                    parent = (ViewGroup) nextParent;
                } else {
                    return null;
                }
            }
            return (FrameLayout) parent;
        }
    }
}
