/*
 * Builds the channel-post editor screen and the Media3 effect chain that renders its design into
 * an exported video. The controls in show() write straight into fields of the shared Project and
 * then call back into MainActivity to save, redraw or preview. Geometry is always derived from
 * fractional box values through clamp, rect, border and header, which turn them into even pixel
 * sizes. Both effects() and the Frame overlay read that same rect, so the overlay's transparent
 * hole lines up with the scaled video. configure must run before an export job because it switches
 * off every feature this screen does not offer.
 */
package com.ralledor.studio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.media3.common.Effect;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.MatrixTransformation;
import androidx.media3.effect.OverlayEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

final class ChannelStudio {
    /**
     * Marks the project as a channel post and resets captions, hook, logo, intro, outro, end card,
     * music, face following, sequence and speed to neutral values. It is called both on import and
     * right before export, so settings from another editor never leak into a channel export.
     */
    static void configure(Project project) {
        project.channelMode = true;
        project.captions = false;
        project.hook = "";
        project.logo = "";
        project.intro = "";
        project.outro = "";
        project.endCard = false;
        project.music = "";
        project.faceFollow = false;
        project.sequence = "";
        project.speed = 1f;
    }

    /**
     * Every widget, preference, thread handle and piece of screen state is reached through this
     * activity.
     */
    final MainActivity activity;

    ChannelStudio(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Without a channel-mode project, only the import actions and a hint are shown. Otherwise four
     * cards are built whose controls edit the project in place.
     */
    void show() {
        activity.body.addView(activity.heading("Channel Studio", 28));
        activity.body.addView(activity.text("Import → Design → Export", 13, 0xFFA8FF60));
        activity.action(activity.body, "Browse a video", true, () -> activity.pick("source_channel", "video/*"));
        activity.action(activity.body, "Use a previous export", false, this::previous);
        if (activity.project != null && activity.project.channelMode) {
            Project project = activity.project;
            activity.body.addView(activity.text(project.name, 14, 0xFFADBBB1));
            activity.playerView = new PlayerView(activity);
            activity.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
            activity.body.addView(activity.playerView, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(310)));
            activity.action(activity.body, "Refresh preview", false, activity::preview);

            LinearLayout canvas = activity.card(activity.body);
            canvas.addView(activity.heading("Canvas & layers", 21));
            // draw is called after the toggle because the placement view and box sliders further
            // down appear only while channelFree is set.
            activity.toggle(canvas, "Free canvas · move and resize video", project.channelFree, value -> {
                project.channelFree = value;
                activity.draw();
            });
            activity.action(canvas, "Choose background picture", false, () -> activity.pick("channel_background", "image/*"));
            if (!project.channelPicture.isEmpty()) {
                activity.action(canvas, "Remove background picture", false, () -> {
                    project.channelPicture = "";
                    activity.change();
                    activity.draw();
                });
            }
            colors(canvas, "Canvas colour", project.channelCanvasColor, value -> project.channelCanvasColor = value);
            // A fixed preset with a box 84% wide and 8% from the left, so it is centred
            // horizontally (0.08 + 0.84 + 0.08 = 1). It spans 25% to 55% of the height, turns off
            // the header, switches to fit mode and resets zoom and pan.
            activity.action(canvas, "Inset video", false, () -> {
                project.channelFree = true;
                project.channelHeader = false;
                project.channelLeft = .08f;
                project.channelTop = .25f;
                project.channelWidth = .84f;
                project.channelHeight = .30f;
                project.zoom = 1f;
                project.panX = 0;
                project.panY = 0;
                project.fill = false;
                activity.change();
                activity.draw();
            });
            activity.action(canvas, "Center video", false, () -> {
                // Width and height stay at most 1 through clamp, so these offsets are never
                // negative. For example, a width of 0.84 gives a left of 0.08.
                project.channelLeft = (1f - project.channelWidth) / 2f;
                project.channelTop = (1f - project.channelHeight) / 2f;
                activity.change();
                activity.draw();
            });
            if (project.channelFree) {
                canvas.addView(activity.text("Drag the video box below. Drag its lower-right corner to resize. Preview and export use this same layout.", 13, 0xFFADBBB1));
                canvas.addView(new Placement(activity, project), new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(240)));
                // clamp runs after every slider step so the box stays inside the canvas. A left of
                // 0.9 with a width of 0.84 is pulled back to 0.16, so the left slider can report
                // more than the stored value.
                activity.slider(canvas, "Video width", .1f, 1f, project.channelWidth, value -> {
                    project.channelWidth = value;
                    clamp(project);
                });
                activity.slider(canvas, "Video height", .1f, 1f, project.channelHeight, value -> {
                    project.channelHeight = value;
                    clamp(project);
                });
                activity.slider(canvas, "Video left", 0f, .9f, project.channelLeft, value -> {
                    project.channelLeft = value;
                    clamp(project);
                });
                activity.slider(canvas, "Video top", 0f, .9f, project.channelTop, value -> {
                    project.channelTop = value;
                    clamp(project);
                });
            }

            LinearLayout identity = activity.card(activity.body);
            identity.addView(activity.heading("Your identity", 21));
            activity.toggle(identity, "Show channel header", project.channelHeader, value -> project.channelHeader = value);
            activity.field(identity, "NAME", project.channelName, 40, value -> project.channelName = value);
            activity.field(identity, "HANDLE", project.channelHandle, 40, value -> project.channelHandle = value);
            activity.field(identity, "HEADLINE", project.channelHeadline, 120, value -> project.channelHeadline = value);
            activity.slider(identity, "Name size", .6f, 1.6f, project.channelNameSize, value -> project.channelNameSize = value);
            activity.slider(identity, "Headline size", .6f, 1.5f, project.channelHeadlineSize, value -> project.channelHeadlineSize = value);
            colors(identity, "Header colour", project.channelBackground, value -> project.channelBackground = value);
            colors(identity, "Text colour", project.channelText, value -> project.channelText = value);

            LinearLayout frame = activity.card(activity.body);
            frame.addView(activity.heading("Video frame", 21));
            // The selected shape is passed and stored as an index into this array.
            activity.choices(frame, "OUTPUT SHAPE", new String[]{"9:16", "1:1", "16:9", "4:5"},
                    project.format, value -> project.format = value);
            activity.toggle(frame, "Fill / crop · off fits the full video", project.fill, value -> project.fill = value);
            activity.slider(frame, "Zoom", 1f, 3f, project.zoom, value -> project.zoom = value);
            activity.slider(frame, "Horizontal position", -.8f, .8f, project.panX, value -> project.panX = value);
            activity.slider(frame, "Vertical position", -.8f, .8f, project.panY, value -> project.panY = value);
            activity.slider(frame, "Inner border", 0f, 40f, project.channelBorder, value -> project.channelBorder = value);
            colors(frame, "Border colour", project.channelBorderColor, value -> project.channelBorderColor = value);
            activity.action(frame, "Reset framing", false, () -> {
                project.zoom = 1f;
                project.panX = 0;
                project.panY = 0;
                project.channelBorder = 0;
                activity.change();
                activity.draw();
            });
            // Only 720 selects the first option; any other stored quality shows as 1080, and
            // picking it stores 1080.
            activity.choices(frame, "QUALITY", new String[]{"720p", "1080p"}, project.quality == 720 ? 0 : 1,
                    value -> project.quality = value == 0 ? 720 : 1080);
            activity.toggle(frame, "Mute source", project.mute, value -> project.mute = value);
            activity.body.addView(activity.text("Exports the full selected video with this design. Captions or logos already inside the source remain. Pictures fill the canvas. Fit mode uses black bars inside the video box.", 12, 0xFFADBBB1));
            // configure runs just before the job, so the export only sees the settings this screen
            // offers.
            activity.action(activity.body, "Export channel video", true, () -> {
                configure(project);
                activity.job("export");
            });
            activity.handler.post(activity::preview);
        } else {
            activity.body.addView(activity.text("Choose a video to build your channel post. No new speech captions or ending video will be added.", 15, 0xFFADBBB1));
        }
    }

    /**
     * indexOf gives -1 for a colour that is not one of the seven presets, such as a custom value.
     * A preset choice passes the hex string at the same index to change.
     */
    void colors(LinearLayout parent, String label, String value, Consumer<String> change) {
        String[] values = {"#FFFFFF", "#101B14", "#000000", "#F5D268", "#4FA9FF", "#A8FF60", "#E8D9FF"};
        activity.choices(parent, label, new String[]{"White", "Forest", "Black", "Gold", "Blue", "Lime", "Lilac"},
                Arrays.asList(values).indexOf(value), index -> change.accept(values[index]));
        activity.field(parent, label + " · custom #RRGGBB", value, 7, custom -> {
            // Input that is not exactly '#' followed by six hex digits is ignored, so half-typed
            // values leave the colour unchanged.
            if (custom.matches("#[0-9a-fA-F]{6}")) change.accept(custom);
        });
    }

    /**
     * Reads the export history as a JSON array from the "studio" preferences. Each entry needs a
     * "uri" and may have a "name", which defaults to "Export". A missing or unparsable history
     * ends in the toast at the bottom.
     */
    void previous() {
        try {
            JSONArray array = new JSONArray(activity.getSharedPreferences("studio", Context.MODE_PRIVATE).getString("exports", "[]"));
            if (array.length() == 0) {
                activity.toast("Export a video first, or browse one.");
                return;
            }
            String[] names = new String[array.length()];
            for (int index = 0; index < names.length; index++) {
                names[index] = array.getJSONObject(index).optString("name", "Export");
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Choose a finished video")
                    .setItems(names, (dialog, which) -> {
                        try {
                            // getString throws when an entry has no "uri"; that error is shown as
                            // a toast instead of starting an import.
                            use(Uri.parse(array.getJSONObject(which).getString("uri")), names[which]);
                        } catch (Exception error) {
                            activity.toast(error.getMessage());
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Exception error) {
            activity.toast("Could not read export history");
        }
    }

    /**
     * Refuses to start while another import or the service is busy. The importing flag is set on
     * the calling thread before the background work begins, so a second tap is blocked at once.
     * Reading the duration and saving happen on the io executor, and the result is handed back to
     * the main thread through handler.
     */
    void use(Uri source, String name) {
        if (activity.importing || StudioService.busy) {
            activity.toast("Wait for the current job");
            return;
        }
        activity.importing = true;
        activity.io.execute(() -> {
            try {
                Project project = new Project();
                project.uri = source.toString();
                project.name = name + " · Channel";
                project.duration = activity.duration(source);
                project.end = project.duration;
                // The whole clip is kept, from zero to the measured duration, with channel
                // defaults applied before the first save.
                configure(project);
                project.save(activity);
                activity.handler.post(() -> {
                    activity.project = project;
                    activity.screen = "channel";
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putString("project", project.id).apply();
                    activity.importDone();
                });
            } catch (Exception error) {
                // Only the failure path clears importing here, so the user can try again.
                activity.handler.post(() -> {
                    activity.importing = false;
                    activity.toast("This export is unavailable. Browse the video again.");
                });
            }
        });
    }

    /**
     * Returns the fallback whenever Color.parseColor rejects the value, for example a blank string
     * or an unknown name.
     */
    static int color(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Size is clamped before position because the position limits depend on the final size. A
     * width of 1.2 first becomes 1, and then left is forced to 0.
     */
    static void clamp(Project project) {
        project.channelWidth = Math.max(.1f, Math.min(1f, project.channelWidth));
        project.channelHeight = Math.max(.1f, Math.min(1f, project.channelHeight));
        project.channelLeft = Math.max(0f, Math.min(1f - project.channelWidth, project.channelLeft));
        project.channelTop = Math.max(0f, Math.min(1f - project.channelHeight, project.channelTop));
    }

    static int header(Project project) {
        // The header takes 19% of the output height, rounded and then reduced to an even number.
        // For a height of 1920, 364.8 rounds to 365 and becomes 364.
        return project.channelHeader ? Math.round(project.height() * .19f) / 2 * 2 : 0;
    }

    /**
     * Note that this calls clamp, so reading the rect also corrects the project's stored
     * fractions.
     */
    static Rect rect(Project project) {
        clamp(project);
        // Outside free mode the video fills the full width from the bottom of the header down.
        if (!project.channelFree) return new Rect(0, header(project), project.width(), project.height());
        // Each edge and size is made even, and the box is at least 2 pixels. At 1080x1920 with
        // left 0.08 and width 0.84, 86.4 rounds to 86 and 907.2 rounds to 907, which becomes 906,
        // giving a right edge of 992.
        int left = Math.round(project.channelLeft * project.width()) / 2 * 2;
        int top = Math.round(project.channelTop * project.height()) / 2 * 2;
        int right = left + Math.max(2, Math.round(project.channelWidth * project.width()) / 2 * 2);
        int bottom = top + Math.max(2, Math.round(project.channelHeight * project.height()) / 2 * 2);
        return new Rect(left, top, right, bottom);
    }

    static int border(Project project) {
        Rect area = rect(project);
        // The 0–40 slider value is in pixels for a 1080-wide output and scales with the real
        // width. A value of 40 at 720 wide gives 26.67, which rounds to 27 and becomes 26 once
        // made even.
        int requested = Math.round(Math.max(0, Math.min(40, project.channelBorder)) * project.width() / 1080f);
        // The cap is half the box's shorter side minus 2, so the inner area keeps a positive size.
        // A box of 906x576 allows up to 286, and a 2-pixel box allows 0.
        return Math.min(requested / 2 * 2, Math.max(0, Math.min(area.width(), area.height()) / 2 - 2));
    }

    /**
     * The source is first scaled into the inner box size, either cropped or letterboxed. Next it
     * is zoomed and panned, stretched to the full output size, and then shrunk back into its box.
     * The frame overlay goes on last so it sits above the video. All sizes are captured here, so
     * later edits need a new effect list.
     */
    static List<Effect> effects(Context context, Project project) throws Exception {
        int width = project.width();
        int height = project.height();
        int frame = border(project);
        Rect content = rect(project);
        int innerWidth = content.width() - frame * 2;
        int innerHeight = content.height() - frame * 2;
        ArrayList<Effect> effects = new ArrayList<>();
        effects.add(Presentation.createForWidthAndHeight(innerWidth, innerHeight,
                project.fill ? Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP : Presentation.LAYOUT_SCALE_TO_FIT));
        // Zoom is clamped to 1–3 and scales about the centre, and pan is applied after scaling in
        // normalized units. Content pushed outside the inner frame is cut off.
        effects.add((MatrixTransformation) time -> {
            Matrix matrix = new Matrix();
            matrix.setScale(Math.max(1f, Math.min(3f, project.zoom)), Math.max(1f, Math.min(3f, project.zoom)));
            matrix.postTranslate(project.panX, project.panY);
            return matrix;
        });
        effects.add(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_STRETCH_TO_FIT));
        // Places the stretched full-size frame back into the video box. Matrix transformations
        // work in normalized coordinates from -1 to 1 with y pointing up, so the scale is inner
        // size over output size and the shift moves the centre to the box centre with y flipped.
        // For a 1080x1920 output and a 908x576 box at left 86, top 480, the centre 540,768 becomes
        // x 0 and y 1 - 0.8 = 0.2.
        effects.add((MatrixTransformation) time -> {
            Matrix matrix = new Matrix();
            matrix.setScale(innerWidth / (float) width, innerHeight / (float) height);
            matrix.postTranslate(
                    ((content.left + content.width() / 2f) * 2f / width) - 1f,
                    1f - ((content.top + content.height() / 2f) * 2f / height));
            return matrix;
        });
        // The overlay comes last, so its border, header and canvas paint cover the video pixels.
        effects.add(new OverlayEffect(Collections.singletonList(new Frame(context, project))));
        return effects;
    }

    /**
     * Decodes in two passes: the first reads only the bounds and the second decodes with a
     * power-of-two sample size. The stream is opened again for the second pass because the first
     * one consumes it.
     */
    static Bitmap picture(Context context, String value, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(value))) {
            BitmapFactory.decodeStream(input, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Choose a readable JPG, PNG or WebP background picture.");
        }
        // Halve the sample size until the picture is at most twice the requested size.
        options.inSampleSize = 1;
        // For a 4000x3000 picture aimed at 1080x1920 the limits are 2160 and 3840, so the sample
        // size becomes 2 and decoding gives 2000x1500.
        while (options.outWidth / options.inSampleSize > width * 2 || options.outHeight / options.inSampleSize > height * 2) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(value))) {
            Bitmap image = BitmapFactory.decodeStream(input, null, options);
            if (image == null) throw new IOException("Background picture is unavailable. Choose it again.");
            return image;
        }
    }

    /**
     * Scales the image by the larger of the two ratios so it covers the whole area, centres it,
     * and clips the overflow. An area of 1080x1920 with a 2000x1500 image gives a scale of 1.28,
     * so the image is drawn 2560x1920 and 740 pixels are cut from each side. save and restore
     * remove the clip afterwards.
     */
    static void cover(Canvas canvas, Bitmap image, RectF area) {
        float scale = Math.max(area.width() / image.getWidth(), area.height() / image.getHeight());
        float width = image.getWidth() * scale;
        float height = image.getHeight() * scale;
        canvas.save();
        canvas.clipRect(area);
        canvas.drawBitmap(image, null, new RectF(area.centerX() - width / 2f, area.centerY() - height / 2f,
                area.centerX() + width / 2f, area.centerY() + height / 2f), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    static void headerText(Canvas canvas, String value, int width, float top, float area, float size, int color, int lines) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The text size is capped at 85% of the per-line share of the band, so the allowed number
        // of lines fits. The layout is 90% of the width and centred, and extra text is ellipsized
        // at the last line.
        paint.setTextSize(Math.min(size, area / lines * .85f));
        int span = (int) (width * .9f);
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), paint, span)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false)
                .setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).build();
        canvas.save();
        canvas.translate((width - span) / 2f, top);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * A scaled mock-up of the output canvas in which the video box can be dragged or resized with
     * a finger. It edits the same project fractions that rect reads.
     */
    static final class Placement extends View {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final MainActivity activity;
        final Project project;
        Bitmap bg;
        RectF canvas = new RectF(), box = new RectF();
        boolean resizing;
        /**
         * The touch point and box values at finger-down. Moves are computed from this snapshot
         * rather than added up step by step.
         */
        float sx, sy, left, top, width, height;

        Placement(MainActivity activity, Project project) {
            super(activity);
            this.activity = activity;
            this.project = project;
            setContentDescription("Video placement. Drag to move, lower-right handle to resize.");
            // A picture that cannot be read is skipped silently, and only the canvas colour is
            // drawn. A small 360x640 target keeps the decode light.
            try { if (!project.channelPicture.isEmpty()) bg = ChannelStudio.picture(activity, project.channelPicture, 360, 640); } catch (Exception error) {}
        }

        @Override protected void onDraw(Canvas output) {
            super.onDraw(output);
            // The canvas is the largest output-shaped rectangle inside the view with a 10 px
            // margin. A 1000x600 view with a 1080x1920 output gives min(580, 1742) = 580 px tall
            // and about 326 wide.
            float scale = Math.min(getHeight() - 20, (getWidth() - 20) * project.height() / (float) project.width());
            float width = scale * project.width() / project.height();
            canvas.set((getWidth() - width) / 2f, 10, (getWidth() + width) / 2f, 10 + scale);
            ink.setColor(ChannelStudio.color(project.channelCanvasColor, Color.BLACK));
            output.drawRect(canvas, ink);
            if (bg != null) ChannelStudio.cover(output, bg, canvas);
            box.set(canvas.left + project.channelLeft * width, canvas.top + project.channelTop * scale,
                    canvas.left + (project.channelLeft + project.channelWidth) * width,
                    canvas.top + (project.channelTop + project.channelHeight) * scale);
            ink.setColor(0xCC143D31);
            output.drawRect(box, ink);
            ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(3); ink.setColor(0xFFA8FF60);
            output.drawRect(box, ink); ink.setStyle(Paint.Style.FILL); output.drawCircle(box.right, box.bottom, 12, ink);
            ink.setTextSize(28); output.drawText("Video", box.left + 8, box.centerY(), ink);
        }

        @Override public boolean performClick() { super.performClick(); return true; }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touches outside the box and more than 28 px from the corner handle return false,
                // so scrolling containers still get them. Otherwise the parent is told not to
                // intercept, so the drag is not taken over as a scroll.
                if (!box.contains(event.getX(), event.getY()) && Math.hypot(event.getX() - box.right, event.getY() - box.bottom) > 28) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Any touch within 35 px of the lower-right corner resizes, including points
                // inside the box near that corner; every other accepted touch moves the box.
                resizing = Math.hypot(event.getX() - box.right, event.getY() - box.bottom) < 35;
                sx = event.getX(); sy = event.getY(); left = project.channelLeft; top = project.channelTop;
                width = project.channelWidth; height = project.channelHeight;
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Finger travel is turned into fractions of the drawn canvas, so it matches the
                // units of the project fields.
                float dx = (event.getX() - sx) / canvas.width(), dy = (event.getY() - sy) / canvas.height();
                if (resizing) {
                    // Growth is limited to 1 minus the starting edge, so the right and bottom
                    // edges stay on the canvas.
                    project.channelWidth = Math.max(.1f, Math.min(1f - left, width + dx));
                    project.channelHeight = Math.max(.1f, Math.min(1f - top, height + dy));
                } else { project.channelLeft = left + dx; project.channelTop = top + dy; }
                ChannelStudio.clamp(project);
                invalidate();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                getParent().requestDisallowInterceptTouchEvent(false);
                // Saving and refreshing the preview happen once per gesture, on release or cancel,
                // not on every move.
                activity.change(); activity.preview(); performClick(); return true;
            }
            return true;
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The background bitmap belongs to this view and is freed when the view leaves the
            // window.
            if (bg != null) { bg.recycle(); bg = null; }
        }
    }

    /**
     * One full-output bitmap is built once and returned for every timestamp. It holds the canvas,
     * border and header drawn over the video.
     */
    static final class Frame extends BitmapOverlay {
        final Bitmap bitmap;

        Frame(Context context, Project project) throws IOException {
            int width = project.width();
            int height = project.height();
            int frame = ChannelStudio.border(project);
            int header = ChannelStudio.header(project);
            Rect content = ChannelStudio.rect(project);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // In free mode the bitmap is painted with the canvas colour and optional picture. A
            // CLEAR rectangle then makes the inner box fully transparent, so the video shows
            // through it. In fixed mode the bitmap stays transparent apart from the border and
            // header.
            if (project.channelFree) {
                canvas.drawColor(ChannelStudio.color(project.channelCanvasColor, Color.BLACK));
                if (!project.channelPicture.isEmpty()) {
                    Bitmap picture = ChannelStudio.picture(context, project.channelPicture, width, height);
                    ChannelStudio.cover(canvas, picture, new RectF(0, 0, width, height));
                    // The picture's pixels have already been drawn into the overlay bitmap, so the
                    // decoded copy is freed right away.
                    picture.recycle();
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(content.left + frame, content.top + frame,
                        content.right - frame, content.bottom - frame, paint);
                paint.setXfermode(null);
            }
            paint.setColor(ChannelStudio.color(project.channelBorderColor, Color.WHITE));
            // Four strips form the border inside the content rect, drawn top, bottom, left and
            // right. A border of 0 draws nothing.
            canvas.drawRect(content.left, content.top, content.right, content.top + frame, paint);
            canvas.drawRect(content.left, content.bottom - frame, content.right, content.bottom, paint);
            canvas.drawRect(content.left, content.top, content.left + frame, content.bottom, paint);
            canvas.drawRect(content.right - frame, content.top, content.right, content.bottom, paint);
            if (header > 0) {
                paint.setColor(ChannelStudio.color(project.channelBackground, 0xFF101B14));
                canvas.drawRect(0, 0, width, header, paint);
                int foreground = ChannelStudio.color(project.channelText, Color.WHITE);
                canvas.save();
                canvas.clipRect(0, 0, width, header);
                // The name, handle and headline sit in bands starting at 9%, 36% and 54% of the
                // header, with heights of 26%, 15% and 42%. Only the headline may use two lines.
                // The clip keeps any overflow out of the video.
                ChannelStudio.headerText(canvas, project.channelName, width, header * .09f, header * .26f, width * .039f * project.channelNameSize, foreground, 1);
                ChannelStudio.headerText(canvas, project.channelHandle, width, header * .36f, header * .15f, width * .023f, foreground, 1);
                ChannelStudio.headerText(canvas, project.channelHeadline, width, header * .54f, header * .42f, width * .043f * project.channelHeadlineSize, foreground, 2);
                canvas.restore();
            }
        }

        @Override public Bitmap getBitmap(long timeUs) { return bitmap; }
        /**
         * Releasing the overlay also recycles its bitmap, so it cannot be used again afterwards.
         */
        @Override public void release() throws VideoFrameProcessingException { super.release(); bitmap.recycle(); }
    }

}
