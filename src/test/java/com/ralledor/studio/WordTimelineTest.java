/*
 * Opens the word timeline dialog from a live MainActivity under Robolectric and drags a word's end
 * with synthetic touches, then calls WordTimeline.bound directly to check how far a word edge may
 * move. The first test also covers the toast shown when there are no captions and checks that the
 * positive button closes the dialog.
 */
package com.ralledor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordTimelineTest {
    /**
     * Depth-first search of the view tree for the first TimelineView; returns null if there is
     * none.
     */
    static WordTimeline.TimelineView find(View view) {
        if (view instanceof WordTimeline.TimelineView) return (WordTimeline.TimelineView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WordTimeline.TimelineView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void touch(View view, int action, float x) {
        // A single-pointer event at x, centred vertically in the view, with both timestamps 0 and
        // no meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test public void dragOnTheOpenedTimelineMovesAWordEndAndSavesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Project project = new Project();
        project.uri = "content://clip"; project.duration = 10000; project.start = 0; project.end = 4000;
        activity.project = project;
        WordTimeline.open(activity);
        // With no cues, only a toast appears and no dialog opens.
        assertEquals("Generate or import captions first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        project.cues.add(new ClipLogic.Cue(1000, 3000, "hello big world"));
        WordTimeline.open(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WordTimeline.TimelineView view = find(dialog.getWindow().getDecorView());
        // The width the view reports must equal its laid-out width, so x() maps times to the
        // pixels that are touched.
        assertEquals(view.width(), view.getWidth());
        // "big" is estimated at 1666-2333 ms; its end is taken just inside the word and moved
        // 333 ms earlier.
        touch(view, MotionEvent.ACTION_DOWN, view.x(2323));
        touch(view, MotionEvent.ACTION_MOVE, view.x(1990));
        touch(view, MotionEvent.ACTION_UP, view.x(1990));
        List<ClipLogic.Word> words = project.cues.get(0).words;
        // The drag moved the end of "big" to about 2000 ms, within 10, while "world" still starts
        // at 2333, and the change was saved to the stored project.
        assertEquals(3, words.size());
        assertEquals(2000, words.get(1).end, 10);
        assertEquals(2333, words.get(2).start);
        assertEquals(words.get(1).end, Project.load(activity, project.id).cues.get(0).words.get(1).end);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test public void aDraggedEdgeStopsAtItsNeighboursAndInsideItsCaption() {
        ClipLogic.Cue cue = new ClipLogic.Cue(1000, 3000, "hello big world");
        List<ClipLogic.Word> words = ClipLogic.words(cue); // 1000-1666, 1666-2333, 2333-3000
        // The end of "big" cannot pass the start of "world", so 2900 clamps to 2333.
        assertEquals(2333, WordTimeline.bound(cue, words, 1, false, 2900));
        // The start of "big" cannot move back before the end of "hello", so 1200 clamps to 1666.
        assertEquals(1666, WordTimeline.bound(cue, words, 1, true, 1200));
        // The first word's start cannot go below the cue start of 1000.
        assertEquals(1000, WordTimeline.bound(cue, words, 0, true, 0));
        // The last word's end cannot go past the cue end of 3000.
        assertEquals(3000, WordTimeline.bound(cue, words, 2, false, 9000));
        // An end of 1000 clamps to 1667, one ms past the word's start at 1666, so the word keeps a
        // positive length.
        assertEquals(1667, WordTimeline.bound(cue, words, 1, false, 1000));
    }
}
