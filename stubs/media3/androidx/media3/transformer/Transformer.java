// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Effect;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports a composition. The real one decodes, renders and encodes video; this stand-in renders
 * no video. start posts one job to the looper of the thread that called it; the job draws a single
 * still -- black, at the size that the last Presentation of the first item carrying an
 * OverlayEffect asks for, with that item's overlays at time 0 drawn over it -- writes it as PNG to
 * the output path, releases every overlay of the composition, and reports onCompleted (or onError
 * with the failure) to the listeners on that looper. cancel before the job runs removes it, so
 * nothing is written or reported. Encoder and mime settings are accepted and ignored.
 */
public final class Transformer {
    /** Receives the end of an export on the looper of the thread that started it. */
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult,
                ExportException exportException) {}
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {}

        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(listeners);
        }
    }

    private final List<Listener> listeners;
    private Handler handler;
    private volatile boolean cancelled;

    private Transformer(List<Listener> listeners) {
        this.listeners = new ArrayList<>(listeners);
    }

    public void start(Composition composition, String path) {
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("Transformer must be started on a Looper thread");
        cancelled = false;
        handler = new Handler(looper);
        handler.post(() -> export(composition, path));
    }

    public void cancel() {
        cancelled = true;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void export(Composition composition, String path) {
        if (cancelled) return;
        Exception failure = null;
        try {
            still(composition, path);
        } catch (Exception e) {
            failure = e;
        }
        for (EditedMediaItemSequence sequence : composition.sequences)
            for (EditedMediaItem item : sequence.editedMediaItems)
                for (BitmapOverlay overlay : overlays(item)) {
                    try {
                        overlay.release();
                    } catch (VideoFrameProcessingException e) {
                        if (failure == null) failure = e;
                    }
                }
        if (cancelled) return;
        ExportResult result = new ExportResult();
        for (Listener listener : listeners) {
            if (failure == null) listener.onCompleted(composition, result);
            else listener.onError(composition, result, new ExportException(failure));
        }
    }

    private static void still(Composition composition, String path) throws Exception {
        for (EditedMediaItemSequence sequence : composition.sequences) {
            for (EditedMediaItem item : sequence.editedMediaItems) {
                List<BitmapOverlay> overlays = overlays(item);
                if (overlays.isEmpty()) continue;
                Presentation size = null;
                for (Effect effect : item.effects.videoEffects)
                    if (effect instanceof Presentation) size = (Presentation) effect;
                if (size == null) throw new IllegalArgumentException("No Presentation sets the output size");
                Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                try {
                    bitmap.eraseColor(Color.BLACK);
                    Canvas canvas = new Canvas(bitmap);
                    Rect frame = new Rect(0, 0, size.width, size.height);
                    for (BitmapOverlay overlay : overlays) canvas.drawBitmap(overlay.getBitmap(0), null, frame, null);
                    try (OutputStream out = new FileOutputStream(path)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG not written");
                    }
                } finally {
                    bitmap.recycle();
                }
                return;
            }
        }
        throw new IllegalArgumentException("No item carries an OverlayEffect");
    }

    private static List<BitmapOverlay> overlays(EditedMediaItem item) {
        List<BitmapOverlay> overlays = new ArrayList<>();
        for (Effect effect : item.effects.videoEffects)
            if (effect instanceof OverlayEffect) overlays.addAll(((OverlayEffect) effect).overlays);
        return overlays;
    }
}
