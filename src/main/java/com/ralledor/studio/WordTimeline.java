package com.ralledor.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Word timing on a time line of the selected clip: each word a block whose edges drag. */
final class WordTimeline {
    /**
     * Where a dragged edge may go, by the rules of CaptionTools.words: a word starts no earlier
     * than the word before it ends (the first no earlier than its caption), ends no later than the
     * next word starts (the last no later than its caption) and keeps at least 1 ms.
     */
    static long bound(ClipLogic.Cue cue, List<ClipLogic.Word> words, int index, boolean start, long t) {
        ClipLogic.Word word = words.get(index);
        if (start) return ClipLogic.clamp(t, index > 0 ? words.get(index - 1).end : cue.start, word.end - 1);
        return ClipLogic.clamp(t, word.start + 1, index + 1 < words.size() ? words.get(index + 1).start : cue.end);
    }

    /** The clip from project.start to project.end at 100 dp a second, 16 dp of padding each side. */
    static final class TimelineView extends View {
        final List<ClipLogic.Cue> cues = new ArrayList<>();
        final List<List<ClipLogic.Word>> words = new ArrayList<>();
        final long from, to; final float density; final Runnable save;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int cue = -1, word; boolean left, moved; float grab;

        TimelineView(Context context, Project project, Runnable save) {
            super(context); this.save = save; from = project.start; to = project.end;
            density = getResources().getDisplayMetrics().density;
            // Captions that overlap the clip at all, as in the Transcript filter. Each gets its own
            // copy of its words, since ClipLogic.words hands back cue.words itself when it is set.
            for (ClipLogic.Cue c : project.cues) if (c.end > from && c.start < to) { cues.add(c); words.add(new ArrayList<>(ClipLogic.words(c))); }
            setBackgroundColor(0xFF0B100D);
            setContentDescription("Word timing. Drag the left or right edge of a word to move its start or end.");
            // A HorizontalScrollView measures its child unbounded, which leaves a plain View 0 wide.
            setMinimumWidth(width());
        }
        float x(long t) { return 16 * density + (t - from) * density / 10f; }
        long time(float x) { return from + Math.round((x - 16 * density) * 10 / density); }
        int width() { return Math.round(x(to) + 16 * density); }

        @Override protected void onDraw(Canvas c) {
            float top = 26 * density, bottom = getHeight() - 10 * density;
            for (long t = (from + 999) / 1000 * 1000; t <= to; t += 1000) {
                p.setColor(0xFF26332B); c.drawLine(x(t), 0, x(t), getHeight(), p);
                p.setColor(0xFFADBBB1); p.setTextSize(11 * density); c.drawText(ClipLogic.clock(t), x(t) + 3 * density, 14 * density, p);
            }
            for (int i = 0; i < cues.size(); i++) {
                p.setColor(0xFF17211A); c.drawRect(x(cues.get(i).start), top - 4 * density, x(cues.get(i).end), bottom + 4 * density, p);
                for (int j = 0; j < words.get(i).size(); j++) {
                    ClipLogic.Word w = words.get(i).get(j); float a = x(w.start), b = x(w.end); boolean on = i == cue && j == word;
                    p.setColor(on ? 0xFFA8FF60 : 0xFF35502A); c.drawRoundRect(a + density, top, b - density, bottom, 4 * density, 4 * density, p);
                    p.setColor(0xFFA8FF60); c.drawRect(a + density, top, a + 3 * density, bottom, p); c.drawRect(b - 3 * density, top, b - density, bottom, p);
                    c.save(); c.clipRect(a + 4 * density, top, b - 4 * density, bottom);
                    p.setColor(on ? 0xFF0B100D : 0xFFFFFFFF); p.setTextSize(13 * density); c.drawText(w.text, a + 5 * density, (top + bottom) / 2 + 5 * density, p); c.restore();
                }
            }
        }

        /**
         * Down picks the nearest word edge within 20 dp; a touch inside a word wins the boundary it
         * shares with its neighbour. Elsewhere the touch is left to the scrolling parent. The edge
         * keeps its offset from the finger, and the caption's words are replaced when the drag ends.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cue = -1; moved = false; float best = 20 * density;
                for (int i = 0; i < cues.size(); i++) for (int j = 0; j < words.get(i).size(); j++) for (int k = 0; k < 2; k++) {
                    ClipLogic.Word w = words.get(i).get(j); float edge = x(k == 0 ? w.start : w.end);
                    float d = Math.abs(e.getX() - edge) + ((k == 0) == (e.getX() < edge) ? density : 0);
                    if (d < best) { best = d; cue = i; word = j; left = k == 0; grab = e.getX() - edge; }
                }
                if (cue < 0) return false;
                getParent().requestDisallowInterceptTouchEvent(true); invalidate(); return true;
            }
            if (cue < 0) return false;
            List<ClipLogic.Word> list = words.get(cue);
            if (action == MotionEvent.ACTION_MOVE) {
                ClipLogic.Word w = list.get(word); long t = bound(cues.get(cue), list, word, left, time(e.getX() - grab));
                if (t != (left ? w.start : w.end)) { list.set(word, new ClipLogic.Word(left ? t : w.start, left ? w.end : t, w.text)); moved = true; invalidate(); }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (moved) { cues.get(cue).words = new ArrayList<>(list); save.run(); }
                cue = -1; getParent().requestDisallowInterceptTouchEvent(false); invalidate();
                if (action == MotionEvent.ACTION_UP) performClick();
            }
            return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }

    static void open(MainActivity activity) {
        Project project = activity.project;
        if (project == null) { activity.toast("Open a video first"); return; }
        if (project.cues.isEmpty()) { activity.toast("Generate or import captions first"); return; }
        TimelineView view = new TimelineView(activity, project, activity::change);
        LinearLayout root = activity.col();
        root.setBackgroundColor(0xFF0B100D);
        root.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        root.addView(activity.text(view.cues.size() + " captions in the selected clip · drag a word's left or right edge to move its start or end", 13, 0xFFADBBB1));
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.addView(view, new FrameLayout.LayoutParams(view.width(), activity.dp(110)));
        root.addView(scroll);
        new AlertDialog.Builder(activity).setTitle("Word timing").setView(root).setPositiveButton("Done", null)
                .setOnDismissListener(closed -> activity.redrawPosition()).show();
    }
}
