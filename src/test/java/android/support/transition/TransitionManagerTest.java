/*
 * Checks under Robolectric that TransitionManager.beginDelayedTransition waits for the scene
 * root's next pre-draw pass, and which of two queued transitions actually runs. TextChange records
 * a TextView's text in both capture phases and, in createAnimator, logs each before-to-after
 * change and returns an animator only when the text differs. The test lays out a FrameLayout
 * holding one TextView, queues two TextChange instances, changes the text, and then fires the
 * pre-draw by hand so the end values are captured and compared with the start values.
 */
package android.support.transition;

import static org.junit.Assert.assertEquals;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransitionManagerTest {

    /** Records the text of the TextViews it sees before and after the change. */
    static class TextChange extends Transition {
        /**
         * Filled only by createAnimator, with one "old -> new" entry per view whose text changed;
         * the test reads it after the pre-draw.
         */
        final List<String> changes = new ArrayList<>();

        /**
         * Only TextView targets get a "text" entry, stored as a String so that equals compares
         * content rather than CharSequence instances.
         */
        private static void capture(TransitionValues values) {
            if (values.view instanceof TextView) {
                values.values.put("text", ((TextView) values.view).getText().toString());
            }
        }

        @Override
        public void captureStartValues(TransitionValues values) {
            // Start and end use the same capture, so both maps hold values of the same kind under
            // the same key.
            capture(values);
        }

        @Override
        public void captureEndValues(TransitionValues values) {
            capture(values);
        }

        @Override
        public Animator createAnimator(ViewGroup root, TransitionValues start, TransitionValues end) {
            // Returning null means this view gets no animation: when it is absent from one of the
            // two scenes (start or end null) or when its text did not change.
            if (start == null || end == null || start.values.get("text").equals(end.values.get("text"))) return null;
            changes.add(start.values.get("text") + " -> " + end.values.get("text"));
            // A 0-to-1 float animator is enough for the transition to count as started; it changes
            // nothing on the view.
            return ValueAnimator.ofFloat(0f, 1f);
        }
    }

    @Test
    public void beginDelayedTransitionRunsOnTheNextPreDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        TextView text = new TextView(activity);
        text.setText("before");
        root.addView(text);
        activity.setContentView(root);
        // beginDelayedTransition only acts on a root that has been laid out, so measuring and
        // laying out must come before the calls below.
        root.measure(0, 0);
        root.layout(0, 0, 100, 100);

        TextChange first = new TextChange();
        TextChange second = new TextChange();
        final List<String> events = new ArrayList<>();
        first.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                events.add("start");
            }
        });
        // Start values are captured here, with the text still "before", and the work is deferred
        // to the root's pre-draw.
        TransitionManager.beginDelayedTransition(root, first);
        TransitionManager.beginDelayedTransition(root, second);
        // The text changes after both calls, so the start text is "before" and the end text
        // captured later is "after".
        text.setText("after");
        // Nothing has started, because no pre-draw has been dispatched yet.
        assertEquals("[]", events.toString());

        // Robolectric draws no frame here, so the pre-draw is dispatched directly; this is when
        // end values are captured and animators are created.
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals("[start]", events.toString());
        // A clone of the first ran (sharing its list); the second call on a root still waiting was skipped.
        assertEquals("[before -> after]", first.changes.toString());
        assertEquals("[]", second.changes.toString());
        // Exactly one transition is registered as running on root, which matches the single start
        // event.
        assertEquals(1, TransitionManager.getRunningTransitions().get(root).size());
    }
}
