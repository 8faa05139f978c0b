/*
 * Continuously plays a fixed three-second sample cue in the live Project's caption style over a
 * rounded gradient background. Each frame copies every public Project field except cues onto the
 * sample, pins captionY and caps the size, then draws at elapsed time modulo 3000. It then
 * schedules the next frame 50 ms later while shown.
 */
package com.ralledor.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;

public final class CaptionPreview extends View {
    Project sample = new Project(), project;
    long started = SystemClock.uptimeMillis();

    public CaptionPreview(Context c, Project p) {
        super(c);
        project = p;
        // Spans 0 to 3000, so the modulo-3000 clock always falls inside this cue.
        sample.cues = Arrays.asList(new ClipLogic.Cue(0, 3000, "Your ideas deserve attention"));
        setContentDescription("Animated caption style preview");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint b = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        b.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), new int[]{0xFF152730, 0xFF251E3C}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 26, 26, b);
        try {
            // Copy the project's style onto the sample, keeping the sample's own cues
            for (Field f : Project.class.getFields()) if (!f.getName().equals("cues")) f.set(sample, f.get(project));
            sample.captionY = .32f;
            sample.captionSize = Math.min(50, sample.captionSize);
            CaptionPainter.draw(canvas, sample, (SystemClock.uptimeMillis() - started) % 3000);
        } catch (Exception ignored) {}
        if (isShown()) postInvalidateDelayed(50);
    }
}
