package com.ralledor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The caption rules that export and preview draw with. */
@RunWith(RobolectricTestRunner.class)
public class CaptionPainterTest {
    static int opaque(Project p, long at) {
        Bitmap b = Bitmap.createBitmap(p.width(), p.height(), Bitmap.Config.ARGB_8888);
        CaptionPainter.draw(new Canvas(b), p, at);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int c : px) if (Color.alpha(c) > 200) n++;
        return n;
    }

    @Test public void fadeStartsInvisibleAndKeywordsIgnorePunctuation() {
        Project p = new Project();
        p.cues = Arrays.asList(new ClipLogic.Cue(1000, 3000, "Wait - what"));
        p.captionShadow = false; p.wordHighlight = false; p.captionAnimation = "fade";
        // The page's first word starts at 1000: faded out, with the outline too; 200 ms on, shown.
        assertEquals(0, opaque(p, 1000));
        assertTrue(opaque(p, 1200) > 0);
        // No keywords: a word of punctuation alone is not highlighted.
        p.captionAnimation = "none"; p.captionOutline = 0; p.highlightColor = "#FF0000";
        Bitmap b = Bitmap.createBitmap(p.width(), p.height(), Bitmap.Config.ARGB_8888);
        CaptionPainter.draw(new Canvas(b), p, 1200);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int c : px) assertTrue(Color.red(c) < 200 || Color.green(c) > 100);
    }
}
