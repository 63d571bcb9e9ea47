package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Coordinates transitions that are started on a scene root with its next drawing pass.
 */
public class TransitionManager {
    // Transition used when none is given.
    private static Transition sDefaultTransition = new AutoTransition();

    //Use a ThreadLocal to save the transition sets from concurrent thread access.
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>
            sRunningTransitions = new ThreadLocal<>();

    // The ArrayList holds ViewGroups that are waiting for the next drawing pass to begin
    // transitions.

    private static ArrayList<ViewGroup> sPendingTransitions = new ArrayList<>();

    /**
     * Returns the map of ViewGroups->Transitions for the current thread
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        // Each thread keeps its own map, held only weakly. Once the collector clears it, a new
        // empty map is created, so callers never get a missing map, but earlier entries can be
        // lost.
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitions =
                sRunningTransitions.get();
        if (runningTransitions == null
                || runningTransitions.get() == null) {
            ArrayMap<ViewGroup, ArrayList<Transition>> transitions = new ArrayMap<>();
            runningTransitions = new WeakReference<>(transitions);
            sRunningTransitions.set(runningTransitions);
        }
        return runningTransitions.get();
    }

    /**
     * Starts the given transition on the scene root with its next drawing pass.
     *
     * @param sceneRoot The root of the View hierarchy to run the transition on.
     * @param transition The transition to use, or {@code null} to use
     *                   <code>AutoTransition</code>.
     */
    public static void beginDelayedTransition(final ViewGroup sceneRoot, Transition transition) {
        // A scene root already pending is skipped, so repeated calls before the next drawing
        // pass start only the first transition. The second check must also pass.
        if (!sPendingTransitions.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            sPendingTransitions.add(sceneRoot);

            if (transition == null) {
                // A null transition falls back to the shared default.
                transition = sDefaultTransition;
            }

            // Setup and the starter both use what clone() returns, not the caller's object.
            Transition transitionClone = transition.clone();

            // This runs now, before the listeners are attached, so values are captured before the
            // caller changes the hierarchy. The matching pass comes later in onPreDraw.
            sceneChangeSetup(sceneRoot, transitionClone);
            Scene.setCurrentScene(sceneRoot, null);

            sceneChangeRunTransition(sceneRoot, transitionClone);
        }
    }

    /**
     * Does nothing for a null transition or root. Otherwise one listener object waits for
     * whichever comes first: the next pre-draw or a detach.
     */
    private static void sceneChangeRunTransition(ViewGroup sceneRoot, Transition transition) {
        if (transition == null || sceneRoot == null) {
            return;
        }

        final MultiListener starter = new MultiListener(transition, sceneRoot);
        sceneRoot.addOnAttachStateChangeListener(starter);
        sceneRoot.getViewTreeObserver().addOnPreDrawListener(starter);
    }

    private static void sceneChangeSetup(ViewGroup sceneRoot, Transition transition) {

        // Capture current values in the scene root and determine,
        // which transition we are going to run
        ArrayList<Transition> runningTransitions = getRunningTransitions().get(sceneRoot);
        // Every transition already running on this root gets pause() before the new one captures its
        // values.
        if (runningTransitions != null && runningTransitions.size() > 0) {
            for (Transition runningTransition : runningTransitions) {
                runningTransition.pause(sceneRoot);
            }
        }

        if (transition != null) {
            transition.captureValues(sceneRoot, true);
        }

        Scene previousScene = Scene.getCurrentScene(sceneRoot);
        if (previousScene != null) {
            previousScene.exit();
        }
    }

    /**
     * This private utility class is used to listen for both OnPreDraw and
     * OnAttachStateChange events. OnPreDraw events are the main ones we care
     * about since that's what triggers the transition to take place.
     * OnAttachStateChange events are also important because we want to cancel
     * any transition that is currently running on a View when that View is
     * detached from the view hierarchy.
     */
    private static class MultiListener
            implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

        /**
         * One instance serves exactly one scene root and one transition, for both listener roles.
         */
        Transition transition;
        ViewGroup sceneRoot;

        MultiListener(Transition transition, ViewGroup sceneRoot) {
            this.transition = transition;
            this.sceneRoot = sceneRoot;
        }

        private void removeListeners() {
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            sceneRoot.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // Listeners are removed first, so this body runs only once per starter even though it
            // returns true.
            removeListeners();

            // Don't start the transition if it's no longer pending.
            if (!sPendingTransitions.remove(sceneRoot)) {
                // Reached when a detach has already taken the root out of the pending list. The
                // frame is still allowed to draw.
                return true;
            }

            // Add to running list, handle end to remove it
            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions
                    = getRunningTransitions();
            ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
            ArrayList<Transition> previousRunningTransitions = null;

            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                runningTransitions.put(sceneRoot, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // A copy of the transitions that were running before this one joins. Only these
                // get resume() below, not the new transition.
                previousRunningTransitions = new ArrayList<>(currentTransitions);
            }

            currentTransitions.add(transition);

            // On callback the transition removes itself from the root's list, so the list holds
            // only transitions still running.
            transition.addListener(new TransitionListenerAdapter() {

                @Override
                public void onTransitionEnd(Transition transition) {
                    ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
                    currentTransitions.remove(transition);
                }
            });

            // This pass, with false, follows the caller's changes, just as the pass with true in
            // setup preceded them.
            transition.captureValues(sceneRoot, false);

            if (previousRunningTransitions != null) {
                for (Transition runningTransition : previousRunningTransitions) {
                    runningTransition.resume(sceneRoot);
                }
            }

            // Started only after every earlier transition on this root has had resume() called.
            transition.playTransition(sceneRoot);

            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // A detach before the drawing pass drops the root from the pending list, so a later
            // begin call on the same root is accepted again.
            removeListeners();
            sPendingTransitions.remove(sceneRoot);
            // Cancel any transitions currently running on this scene root
            ArrayList<Transition> runningTransitions = getRunningTransitions().get(sceneRoot);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                for (Transition runningTransition : runningTransitions) {
                    runningTransition.resume(sceneRoot);
                }
            }
            // clearValues(true) is called on this starter's transition even if onPreDraw never ran for it.
            transition.clearValues(true);
        }
    }

}
