/*
 * Samples the selected clip every 500 ms and finds faces with Android's FaceDetector. It stores
 * one smoothed, normalized face point per decoded frame as JSON in project.faceTrack, then turns
 * on faceFollow and fill. Track parses that JSON back. For a playback position it interpolates the
 * face point between samples and returns a scale-and-translate Matrix built from the project's
 * zoom and pan. Times are absolute source milliseconds, and points are fractions of the analysed
 * frame.
 */
package com.ralledor.studio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class FaceFollow {
    static final class Track {
        final long[] time;
        final float[] x, y;
        /**
         * Width over height of the analysed frames, used to size the crop.
         */
        final float aspect;
        Track(String json) throws Exception {
            JSONObject object = new JSONObject(json);
            aspect = (float) object.getInt("width") / object.getInt("height");
            JSONArray points = object.getJSONArray("points");
            time = new long[points.length()];
            x = new float[time.length];
            y = new float[time.length];
            for (int i = 0; i < time.length; i++) {
                JSONArray point = points.getJSONArray(i);
                time[i] = point.getLong(0);
                x[i] = (float) point.getDouble(1);
                y[i] = (float) point.getDouble(2);
            }
        }

        Matrix matrix(Project project, long position) {
            Matrix matrix = new Matrix();
            float faceX = 0.5f, faceY = 0.5f;
            if (time.length > 0) {
                // binarySearch needs ascending times, and analyze writes them in that order. A
                // miss turns into the sample just before position, clamped into range. With times
                // [0, 500, 1000] and position 700, the search returns -3, which gives index 1 and
                // a fraction of 0.4. Positions past the last sample hold the last point.
                int index = Arrays.binarySearch(time, position);
                if (index < 0)
                    index = Math.max(0, Math.min(time.length - 1, -index - 2));
                int next = Math.min(time.length - 1, index + 1);
                float fraction = next == index ? 0
                        : Math.max(0, Math.min(1, (position - time[index])
                        / (float) (time[next] - time[index])));
                faceX = x[index] + (x[next] - x[index]) * fraction;
                faceY = y[index] + (y[next] - y[index]) * fraction;
            }
            float videoAspect = project.width() / (float) project.height();
            // These are the fractions of the frame left visible. For example, with videoAspect
            // 0.5625, aspect 1.778 and zoom 1, cropWidth is about 0.316 and cropHeight is 1. The
            // face x is then clamped to roughly 0.158 to 0.842, and y to 0.5.
            float cropWidth = Math.min(1, videoAspect / aspect) / project.zoom;
            float cropHeight = Math.min(1, aspect / videoAspect) / project.zoom;
            // Keeps the crop window inside the frame, so the face is centred only as far as the
            // frame edges allow.
            faceX = Math.max(cropWidth / 2, Math.min(1 - cropWidth / 2, faceX));
            faceY = Math.max(cropHeight / 2, Math.min(1 - cropHeight / 2, faceY));
            matrix.setScale(project.zoom, project.zoom);
            // A face at 0.5 adds no shift. At zoom 2, a faceX of 0.25 gives an x translation of
            // 1.0 plus panX.
            matrix.postTranslate((1 - faceX * 2) * project.zoom + project.panX,
                    (faceY * 2 - 1) * project.zoom + project.panY);
            return matrix;
        }
    }

    /**
     * Rejects clips over 10 minutes. Cancellation is checked before each sample and raises
     * CancellationException. Progress receives a message and a percentage of the selection
     * covered.
     */
    static void analyze(Context context, Project project, BooleanSupplier cancelled,
            BiConsumer<String, Integer> progress) throws Exception {
        if (project.end - project.start > 10 * 60 * 1000L)
            throw new IOException("Select a clip up to 10 minutes for face framing");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        JSONArray points = new JSONArray();
        float smoothX = 0.5f, smoothY = 0.5f;
        int accepted = 0, width = 0, height = 0;
        try {
            retriever.setDataSource(context, Uri.parse(project.uri));
            for (long now = project.start; now < project.end; now += 500) {
                if (cancelled.getAsBoolean()) throw new CancellationException();
                // The time is passed in microseconds, and the frame is scaled to fit within 384 by
                // 384. A null frame is skipped and adds no point.
                Bitmap source = retriever.getScaledFrameAtTime(now * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST, 384, 384);
                if (source == null) continue;
                width = source.getWidth();
                height = source.getHeight();
                // FaceDetector needs an even width and an RGB_565 bitmap, so the frame is redrawn
                // into one with its odd last column dropped.
                int evenWidth = source.getWidth() & ~1;
                Bitmap rgb = Bitmap.createBitmap(evenWidth, source.getHeight(),
                        Bitmap.Config.RGB_565);
                new Canvas(rgb).drawBitmap(source, 0, 0, null);
                source.recycle();
                FaceDetector.Face[] faces = new FaceDetector.Face[8];
                int found = new FaceDetector(evenWidth, rgb.getHeight(), faces.length)
                        .findFaces(rgb, faces);
                float bestX = smoothX, bestY = smoothY, bestScore = -Float.MAX_VALUE;
                for (int index = 0; index < found; index++) {
                    // Faces below 0.4 confidence are ignored.
                    if (faces[index].confidence() < 0.4f) continue;
                    PointF point = new PointF();
                    faces[index].getMidPoint(point);
                    float nx = point.x / evenWidth, ny = point.y / rgb.getHeight();
                    float eyes = faces[index].eyesDistance() / evenWidth;
                    // Larger faces score higher, and once tracking has begun, so do faces near the
                    // current smoothed x. With smoothX at 0.5, eyes 0.1 at x 0.8 score -0.005,
                    // while eyes 0.08 at x 0.52 score 0.073 and win.
                    float distance = accepted == 0 ? 0 : Math.abs(nx - smoothX) * 0.35f;
                    float score = eyes - distance;
                    if (score > bestScore) {
                        bestX = nx;
                        bestY = ny + 0.07f; // Shift the target slightly below the eye midpoint.
                        bestScore = score;
                    }
                }
                rgb.recycle();
                if (bestScore > -Float.MAX_VALUE) {
                    accepted++;
                    // The first detection jumps straight to the face. Later detections move the
                    // point 35% of the way toward the chosen face.
                    float amount = accepted == 1 ? 1 : 0.35f;
                    smoothX = smoothX * (1 - amount) + bestX * amount;
                    smoothY = smoothY * (1 - amount) + bestY * amount;
                }
                // A point is stored even when no face qualifies, repeating the last smoothed
                // value, so each decoded frame gets a point.
                points.put(new JSONArray().put(now).put(smoothX).put(smoothY));
                progress.accept("Finding frontal faces · " + accepted + " detections",
                        (int) ((now - project.start) * 100 / Math.max(1, project.end - project.start)));
            }
            // Throws before any project field is set, so a failed analysis leaves the project
            // unchanged.
            if (accepted == 0)
                throw new IOException("No clear frontal face found. Use manual pan/zoom for this clip.");
            // The last decoded frame's size becomes the track's aspect.
            project.faceTrack = new JSONObject().put("width", width).put("height", height)
                    .put("points", points).toString();
            project.faceFollow = true;
            project.fill = true;
        } finally {
            // Runs on every exit path, including cancellation and errors.
            retriever.release();
        }
    }
}
