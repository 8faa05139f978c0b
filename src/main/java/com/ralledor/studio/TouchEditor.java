/*
 * Gives the user a full-screen workspace for placing the captions, logo and hook over a live video
 * preview. open builds a dialog that stacks a transparent CanvasView over an ExoPlayer preview,
 * both sized to the project's aspect ratio. Its buttons pick the layer the canvas edits and drive
 * playback, undo, redo and lock. CanvasView draws every overlay into a bitmap at project
 * resolution and scales it into the letterboxed frame. Its gestures write positions, sizes and
 * rotations straight into the shared Project. A main-thread tick repaints and syncs the seek bar
 * until dismissal, which releases the player and bitmaps and saves the project.
 */
package com.ralledor.studio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/** Layer-aware direct manipulation of caption, logo and hook placement. */
final class TouchEditor {
    /**
     * Supplies the playback time in project milliseconds; the default of 0 stays in effect until
     * open replaces it with the player position offset by the project start.
     */
    interface Position { long get(); }

    /**
     * Renders the placement guides and turns touches into edits on the layer named by layer:
     * "Captions", "Logo" or "Hook".
     */
    static class CanvasView extends View {
        final Project p;
        final Runnable save;
        String layer = "Captions";
        /**
         * Downsampled copy of the project logo; it stays null when no logo is set or decoding
         * fails, and dispose recycles it.
         */
        Bitmap logo;
        final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * viewport is reused by frame() on every call; textBounds is passed to CaptionPainter.draw
         * and, when non-empty afterwards, becomes the caption guide box.
         */
        RectF viewport = new RectF(), textBounds = new RectF();
        boolean gesturing = false, pinch = false;
        /**
         * Sized to the project's pixel dimensions, so all layer coordinates are in project pixels
         * until onDraw scales the bitmap into the on-screen frame.
         */
        Bitmap overlay;
        Canvas overlayCanvas;
        boolean showGuides = true;
        /**
         * lastX and lastY hold the previous pointer position for incremental drags; span and angle
         * are the finger distance and angle at pinch start, and initialSize and initialRotation
         * are the layer values they scale and offset.
         */
        float lastX, lastY, span, angle, initialSize, initialRotation, downX, downY;
        /**
         * Snapshot taken at ACTION_DOWN; at release it decides whether an undo entry is pushed,
         * and on cancel it is restored.
         */
        float[] before;
        /**
         * Entries are 11-float state() snapshots; new edits clear redo, and gestures cap undo at
         * 40 by dropping the oldest.
         */
        final ArrayDeque<float[]> undo = new ArrayDeque<>();
        final ArrayDeque<float[]> redo = new ArrayDeque<>();
        Position position = () -> 0;

        CanvasView(Context context, Project project, Runnable saveCallback) {
            super(context);
            p = project;
            save = saveCallback;
            overlay = Bitmap.createBitmap(p.width(), p.height(),
                    Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlay);
            setContentDescription("Touch canvas. Select captions, logo or hook; drag to move, pinch to resize, twist to rotate.");
            // An empty logo string means no logo; any failure to open or decode leaves logo null,
            // so the Logo layer shows its hint instead.
            if (!p.logo.isEmpty()) {
                try {
                    // First pass reads only the image dimensions, so no pixels are allocated.
                    BitmapFactory.Options dimensions = new BitmapFactory.Options();
                    dimensions.inJustDecodeBounds = true;
                    try (InputStream in = context.getContentResolver()
                            .openInputStream(Uri.parse(p.logo))) {
                        BitmapFactory.decodeStream(in, null, dimensions);
                    }
                    int max = Math.max(dimensions.outWidth, dimensions.outHeight);
                    dimensions.inJustDecodeBounds = false;
                    // Sample size is the longer side divided by 512, at least 1; a 2000x1200 image
                    // gives 3, and BitmapFactory may round that down to a power of two.
                    dimensions.inSampleSize = Math.max(1, max / 512);
                    // The stream is opened again because the bounds pass consumed the first one.
                    try (InputStream in = context.getContentResolver()
                            .openInputStream(Uri.parse(p.logo))) {
                        logo = BitmapFactory.decodeStream(in, null, dimensions);
                    }
                } catch (Exception ignored) {}
            }
        }

        /**
         * onDraw uses overlay without a check, so this must run only once the view will no longer
         * draw.
         */
        void dispose() {
            if (logo != null) logo.recycle();
            if (overlay != null) overlay.recycle();
        }

        /**
         * Fits the project's aspect ratio into the view, centred. Example: a 1080x1920 project in
         * a 1000x1000 view scales by min(0.926, 0.521) = 0.521, giving a 562.5x1000 frame whose
         * left edge is 218.75.
         */
        RectF frame() {
            float scale = Math.min((float) getWidth() / p.width(),
                    (float) getHeight() / p.height());
            float width = p.width() * scale;
            float height = p.height() * scale;
            viewport.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f, (getHeight() + height) / 2f);
            return viewport;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF destination = frame();
            // A zero width means the view is not laid out yet, so nothing is drawn.
            if (destination.width() <= 0) return;
            // The overlay is reused across frames, so it is cleared before each repaint.
            overlay.eraseColor(Color.TRANSPARENT);
            overlayCanvas.save();
            long millis = position.get();
            if (p.captions) CaptionPainter.draw(overlayCanvas, p, millis, textBounds);
            if (logo != null) RenderEngine.drawLogo(overlayCanvas, p, logo);
            // The hook shows only during the first hookMs of the clip, measured from the project
            // start.
            if (millis - p.start < p.hookMs)
                RenderEngine.drawHook(overlayCanvas, p, p.hook);

            // Anchor of the selected layer, as fractions of the project width and height.
            float x = layer.equals("Logo") ? p.logoX : layer.equals("Hook") ? p.hookX : p.captionX;
            float y = layer.equals("Logo") ? p.logoY : layer.equals("Hook") ? p.hookY : p.captionY;
            brush.setColor(locked() ? 0xFFEFB45C : 0xFF24ED91);
            brush.setStyle(Paint.Style.STROKE);
            // Dividing by the frame scale keeps guide strokes at about 2 screen pixels after the
            // overlay is shrunk into the frame; text sizes below use the same rule.
            brush.setStrokeWidth(2f * p.width() / destination.width());
            float center = x * p.width();
            float middle = y * p.height();
            // Fallback guide box: for the logo the radius is half its width fraction, for other
            // layers it is 24% of the width, and hookSize sets the height.
            float radius = layer.equals("Logo") ? p.width() * p.logoSize / 2f : p.width() * 0.24f;
            RectF target = new RectF(center - radius, middle - 8,
                    center + radius, middle + p.hookSize * 1.7f);
            // Captions use the painted text box when there is one. The logo uses the engine's
            // bounds rotated by logoRotation, and mapRect turns these into the axis-aligned box
            // around the rotated rectangle.
            if (layer.equals("Captions") && !textBounds.isEmpty()) target.set(textBounds);
            else if (layer.equals("Logo") && logo != null) {
                target.set(RenderEngine.logoBounds(p, logo));
                Matrix matrix = new Matrix();
                matrix.setRotate(p.logoRotation, target.centerX(), target.centerY());
                matrix.mapRect(target);
            }
            if (showGuides) overlayCanvas.drawRoundRect(target, 8, 8, brush);
            brush.setStyle(Paint.Style.FILL);
            brush.setTextSize(12f * p.width() / destination.width());
            if (showGuides) overlayCanvas.drawText(layer + (locked() ? " · locked" : ""),
                    Math.max(3, target.left), Math.max(15, target.top - 8f * p.width() / destination.width()), brush);
            // Centre crosshairs appear only while a gesture is in progress, as alignment aids.
            if (gesturing) {
                brush.setColor(0x8824ED91);
                brush.setStrokeWidth(p.width() / destination.width());
                overlayCanvas.drawLine(p.width() / 2f, 0, p.width() / 2f, p.height(), brush);
                overlayCanvas.drawLine(0, p.height() / 2f, p.width(), p.height() / 2f, brush);
            }
            overlayCanvas.restore();
            brush.setColor(Color.WHITE);
            brush.setAlpha(255);
            // A null source rectangle scales the whole overlay into the frame; alpha is reset
            // first because the crosshair colour left the brush translucent.
            canvas.drawBitmap(overlay, null, destination, brush);
            // When the selected layer has nothing to show now, a hint is drawn in screen pixels on
            // the view canvas, sized by the display's font scale.
            if ((layer.equals("Logo") && logo == null)
                    || (layer.equals("Captions") && CaptionPainter.cue(p.cues, millis) == null)
                    || (layer.equals("Hook") && p.hook.isEmpty())) {
                brush.setTextSize(13f * getResources().getDisplayMetrics().scaledDensity);
                brush.setColor(Color.WHITE);
                canvas.drawText(layer.equals("Logo") ? "Choose a logo in Style first"
                        : layer.equals("Hook") ? "Add hook text in Hook first"
                        : "Scrub to a caption to position it",
                        destination.left + 10f, destination.bottom - 14f, brush);
            }
        }

        boolean locked() {
            return layer.equals("Logo") ? p.logoLocked : layer.equals("Hook") ? p.hookLocked : p.captionLocked;
        }
        /**
         * Toggles the selected layer's lock and saves; while it is locked, onTouchEvent consumes
         * every event without editing and reset does nothing.
         */
        void lock() {
            if (layer.equals("Logo")) p.logoLocked = !p.logoLocked;
            else if (layer.equals("Hook")) p.hookLocked = !p.hookLocked;
            else p.captionLocked = !p.captionLocked;
            save.run();
            invalidate();
        }

        float size() {
            return layer.equals("Logo") ? p.logoSize : layer.equals("Hook") ? p.hookSize : p.captionSize;
        }
        float rotation() {
            return layer.equals("Logo") ? p.logoRotation : layer.equals("Captions") ? p.captionRotation : 0f;
        }
        /**
         * Logo size is a width fraction clamped to 0.03–0.8; hook and caption sizes are clamped to
         * 16–100, and caption size is also rounded to a whole number.
         */
        void size(float value) {
            if (layer.equals("Logo")) p.logoSize = clamp(value, .03f, .8f);
            else if (layer.equals("Hook")) p.hookSize = clamp(value, 16, 100);
            else p.captionSize = Math.round(clamp(value, 16, 100));
        }
        /**
         * The hook has no rotation, so writes for it are ignored. The % keeps the sign, so results
         * stay within (-360, 360).
         */
        void rotation(float value) {
            if (layer.equals("Logo")) p.logoRotation = value % 360f;
            else if (layer.equals("Captions")) p.captionRotation = value % 360f;
        }
        static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

        /**
         * dx and dy are fractions of the frame; each layer has its own clamp, such as 0.1–0.9 for
         * the hook's x and at most 0.94 for caption and hook y.
         */
        void move(float dx, float dy) {
            if (layer.equals("Logo")) { p.logoX = clamp(p.logoX + dx, 0, 1); p.logoY = clamp(p.logoY + dy, 0, 1); }
            else if (layer.equals("Hook")) { p.hookX = clamp(p.hookX + dx, .1f, .9f); p.hookY = clamp(p.hookY + dy, 0, .94f); }
            else { p.captionX = clamp(p.captionX + dx, .02f, .98f); p.captionY = clamp(p.captionY + dy, 0, .94f); }
        }

        /**
         * Locked layers consume every touch without editing. One finger drags the layer; once a
         * second finger lands, the gesture becomes a pinch that scales and rotates from the values
         * captured then. It stays a pinch until release.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (locked()) return true;
            RectF bounds = frame();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touches in the letterbox bars are declined, so no gesture is tracked.
                    if (!bounds.contains(event.getX(), event.getY())) return false;
                    // Stops parent views from intercepting the gesture while it is tracked.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    before = state();
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    gesturing = true;
                    pinch = false;
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the step to exactly two pointers sets the pinch baseline; further
                    // fingers are ignored.
                    if (event.getPointerCount() == 2) {
                        pinch = true;
                        span = distance(event);
                        angle = angle(event);
                        initialSize = size();
                        initialRotation = rotation();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!gesturing) return true;
                    if (pinch && event.getPointerCount() >= 2) {
                        // Size scales by the ratio of current to starting finger distance, with
                        // span floored at 1 to avoid dividing by zero. Fingers spreading from 200
                        // to 300 px take a caption from 42 to 63. Rotation adds the change in
                        // finger angle.
                        size(initialSize * distance(event) / Math.max(1f, span));
                        rotation(initialRotation + angle(event) - angle);
                    } else if (!pinch) {
                        // Screen deltas become frame fractions; a 56 px drag in a 562.5 px wide
                        // frame moves x by about 0.0996.
                        move((event.getX() - lastX) / bounds.width(), (event.getY() - lastY) / bounds.height());
                        lastX = event.getX(); lastY = event.getY();
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // Keeping pinch set after a finger lifts stops the remaining finger from
                    // dragging with a delta measured from the stale lastX and lastY.
                    pinch = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (gesturing) {
                        // Cancel returns every layer to its pre-gesture state and adds no undo
                        // entry.
                        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) restore(before);
                        else {
                            // Only a gesture that changed a value records undo history and saves;
                            // a plain tap leaves both untouched.
                            if (!Arrays.equals(before, state())) {
                                undo.push(before);
                                while (undo.size() > 40) undo.removeLast();
                                redo.clear();
                                save.run();
                            }
                            performClick();
                        }
                        gesturing = false;
                        getParent().requestDisallowInterceptTouchEvent(false);
                        invalidate();
                    }
                    return true;
                default: return true;
            }
        }
        @Override public boolean performClick() { super.performClick(); return true; }

        /**
         * Angle in degrees of the line from pointer 0 to pointer 1.
         */
        float angle(MotionEvent event) {
            return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                    event.getX(1) - event.getX(0)));
        }

        float distance(MotionEvent event) {
            return (float) Math.hypot(event.getX(1) - event.getX(0),
                    event.getY(1) - event.getY(0));
        }

        /**
         * Fixed order: caption x, y, size and rotation; logo x, y, size and rotation; hook x, y
         * and size. restore reads the same indices, so the two must change together.
         */
        float[] state() {
            return new float[] { p.captionX, p.captionY, p.captionSize, p.captionRotation,
                    p.logoX, p.logoY, p.logoSize, p.logoRotation, p.hookX, p.hookY, p.hookSize };
        }

        void restore(float[] values) {
            p.captionX = values[0]; p.captionY = values[1];
            // Caption size is rounded, as size(float) rounds it.
            p.captionSize = Math.round(values[2]);
            p.captionRotation = values[3]; p.logoX = values[4];
            p.logoY = values[5]; p.logoSize = values[6];
            p.logoRotation = values[7]; p.hookX = values[8];
            p.hookY = values[9]; p.hookSize = values[10];
            invalidate();
        }
        /**
         * Undo and redo each push the current state onto the opposite stack before restoring, so
         * they can alternate; both save afterwards.
         */
        void redo() { if (!redo.isEmpty()) { float[] next = redo.pop(); undo.push(state()); restore(next); save.run(); } }
        void undo() { if (!undo.isEmpty()) { float[] next = undo.pop(); redo.push(state()); restore(next); save.run(); } }
        /**
         * Restores only the selected layer's default placement, recording the full prior state for
         * undo.
         */
        void reset() {
            if (locked()) return;
            undo.push(state()); redo.clear();
            if (layer.equals("Logo")) { p.logoX = .895f; p.logoY = .08f; p.logoSize = .15f; p.logoRotation = 0; }
            else if (layer.equals("Hook")) { p.hookX = .5f; p.hookY = .1f; p.hookSize = 42; }
            else { p.captionX = .5f; p.captionY = .78f; p.captionSize = 42; p.captionRotation = 0; }
            save.run(); invalidate();
        }
    }

    /**
     * Returns at once without a project or while StudioService.busy is set; any exception while
     * building the workspace ends in a toast.
     */
    static void open(MainActivity host) {
        if (host.project == null || StudioService.busy) return;
        try {
            host.releasePlayerOnly();
            Project p = host.project;
            p.validate();
            Dialog workspace = new Dialog(host, android.R.style.Theme_Material_NoActionBar);
            // The dialog and player are stored on the host and cleared again on dismiss.
            host.workspaceDialog = workspace;
            LinearLayout root = host.col();
            root.setBackgroundColor(0xFF0B100D);
            root.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(12));
            workspace.setContentView(root);
            // Edge-to-edge: keep the floating window and preview visible above
            // gesture navigation instead of being clipped by the bottom inset.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars;
                // API 30 and later read system bar insets by type; older releases use the
                // system-window insets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    bars = insets.getInsets(WindowInsets.Type.systemBars());
                } else {
                    bars = insets.getSystemWindowInsets();
                }
                view.setPadding(bars.left + host.dp(12), bars.top + host.dp(8), bars.right + host.dp(12), bars.bottom + host.dp(8));
                return insets;
            });
            root.addView(host.heading("Make it yours.", 25));
            root.addView(host.text("Drag to move · pinch to resize · twist to rotate", 12, 0xFFADBBB1));
            FrameLayout viewport = new FrameLayout(host);
            viewport.setBackgroundColor(0xFF030706);
            root.addView(viewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            PlayerView preview = new PlayerView(host);
            preview.setUseController(false);
            // FILL stretches the video to the PlayerView, which the layout listener below sizes to
            // the project's aspect, so video and overlay share one frame.
            preview.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            viewport.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ExoPlayer player = new ExoPlayer.Builder(host).build();
            host.workspacePlayer = player;
            preview.setPlayer(player);
            player.addListener(new Player.Listener() { @Override public void onPlayerError(PlaybackException error) { host.toast("Canvas video: " + error.getMessage()); } });
            // The preview is built from a copy with captions, hook and logo removed and speed set
            // to 1. The canvas draws the overlays, and the player applies speed itself.
            Project live = p.snapshot();
            live.captions = false; live.hook = ""; live.logo = ""; live.speed = 1f;
            player.setVideoEffects(RenderEngine.visual(host, live, true));
            player.setMediaItem(RenderEngine.main(host, p).mediaItem);
            player.setPlaybackSpeed(p.speed); player.setVolume(p.mute ? 0f : 1f); player.prepare();
            CanvasView canvas = new CanvasView(host, p, () -> { try { p.save(host); } catch (Exception e) { host.toast("Could not save layout"); } });
            // The canvas clock is the player position plus the project start, matching the hook
            // check's millis - p.start.
            canvas.position = () -> p.start + player.getCurrentPosition();
            viewport.addView(canvas, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Sizes the preview to the same centred rectangle frame() computes. Params are
            // replaced only when the size changes, since setting them triggers another layout.
            viewport.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                float scale = Math.min(viewport.getWidth() / (float) p.width(), viewport.getHeight() / (float) p.height());
                int newWidth = Math.round(p.width() * scale), newHeight = Math.round(p.height() * scale);
                if (preview.getLayoutParams().width != newWidth || preview.getLayoutParams().height != newHeight)
                    preview.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.CENTER));
            });
            LinearLayout layers = host.row(); root.addView(layers);
            for (String item : new String[] { "Captions", "Logo", "Hook" })
                layers.addView(host.button(item, false, () -> { canvas.layer = item; canvas.invalidate(); }),
                        new LinearLayout.LayoutParams(0, host.dp(46), 1));
            // Range is the trimmed clip length in milliseconds, capped at Integer.MAX_VALUE;
            // progress values are player positions.
            SeekBar seek = new SeekBar(host); seek.setMax((int) Math.min(Integer.MAX_VALUE, p.end - p.start));
            root.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, host.dp(40)));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek; the tick's setProgress calls report user as false and are
                // ignored.
                public void onProgressChanged(SeekBar s, int value, boolean user) { if (user) { player.seekTo(value); canvas.invalidate(); } }
                public void onStartTrackingTouch(SeekBar s) { player.pause(); }
                public void onStopTrackingTouch(SeekBar s) { }
            });
            LinearLayout playback = host.row(); root.addView(playback);
            for (String item : new String[] { "Play / pause", "Undo", "Redo", "Lock" }) {
                Button small = host.button(item, false, () -> {
                    switch (item) {
                        // Within 100 ms of the clip end, play restarts from the beginning.
                        case "Play / pause": if (player.isPlaying()) player.pause(); else { if (player.getCurrentPosition() >= p.end - p.start - 100) player.seekTo(0); player.play(); } break;
                        case "Undo": canvas.undo(); break;
                        case "Redo": canvas.redo(); break;
                        case "Lock": canvas.lock(); break;
                    }
                });
                small.setTextSize(11);
                playback.addView(small, new LinearLayout.LayoutParams(0, host.dp(46), 1));
            }
            LinearLayout actions = host.row(); root.addView(actions);
            actions.addView(host.button("Reset layer", false, canvas::reset), new LinearLayout.LayoutParams(0, host.dp(48), 1));
            actions.addView(host.button("Save & close", true, workspace::dismiss), new LinearLayout.LayoutParams(0, host.dp(48), 1));
            Handler handler = new Handler(Looper.getMainLooper());
            // Repaints and moves the seek bar about every 33 ms while playing and every 100 ms
            // otherwise; rescheduling stops once the dialog is not showing.
            Runnable tick = new Runnable() { @Override public void run() { if (!workspace.isShowing()) return; canvas.invalidate(); seek.setProgress((int) player.getCurrentPosition()); handler.postDelayed(this, player.isPlaying() ? 33 : 100); } };
            // Cancels pending ticks, releases the player and bitmaps, saves, and redraws the host
            // unless it is finishing or being recreated.
            workspace.setOnDismissListener(ignored -> { handler.removeCallbacksAndMessages(null); player.release(); host.workspacePlayer = null; host.workspaceDialog = null; canvas.dispose(); try { p.save(host); } catch (Exception e) { host.toast(e.getMessage()); } if (!host.isFinishing() && !host.isChangingConfigurations()) host.draw(); });
            workspace.show();
            workspace.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
            // Requests insets so the listener pads root for the system bars once the dialog is
            // shown.
            root.requestApplyInsets();
            handler.post(tick);
        } catch (Exception e) { host.toast("Canvas: " + e.getMessage()); }
    }
}
