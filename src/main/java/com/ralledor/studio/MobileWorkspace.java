/*
 * Builds and runs the mobile editing screen for one project: a top bar, an ExoPlayer preview with
 * a touch canvas over it, a playback bar, a custom timeline, and a scrolling tool dock whose
 * entries open bottom-sheet dialogs. mount() creates the views and player and then posts tick.
 * Until close() sets closed, tick copies the player's position into the shared position field and
 * redraws the clock, play icon, canvas and timeline. The timeline and the clip tools read the clip
 * list through Sequence.ranges and write it back with Sequence.save, then call activity.change and
 * draw. Thumbnails are decoded on activity.io and handed back on activity.handler, with the list
 * locked while it is used.
 */
package com.ralledor.studio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance serves one editor session. closed is set only by close() and never reset, so once
 * closed, a new instance is needed before tick and thumbnail loading run again.
 */
final class MobileWorkspace {
    final MainActivity activity;
    final Project project;
    /**
     * player, canvas, timeline, play and clock stay null until mount() assigns them, and tick
     * dereferences all of them.
     */
    ExoPlayer player;
    TouchEditor.CanvasView canvas;
    Timeline timeline;
    IconButton play;
    TextView clock;
    /**
     * The open tool dialog, or null after Done; openTool dismisses any earlier one before building
     * the next.
     */
    Dialog sheet;
    /**
     * Name of the last tool opened; refreshSheet reopens it whenever it is not empty.
     */
    String sheetTool = "";
    /**
     * Checked by tick, by the thumbnail decode loop and by its hand-off, so that nothing keeps
     * running or holds bitmaps after close().
     */
    boolean closed = false;
    /**
     * Index into Sequence.ranges(project) of the clip the edit tools act on; set by media-item
     * transitions, seek(), the clip tools and the timeline's trim gestures.
     */
    int selected = 0;
    /**
     * When true, scrubbing rounds the seek target to a 30 fps grid.
     */
    boolean snap = true;
    /**
     * Playhead in timeline milliseconds (clips laid end to end); written by tick and by scrubbing,
     * and timeToX centres the timeline on it.
     */
    long position = 0;
    /**
     * Filled on the UI thread from a list decoded on the io thread; onDraw, close and
     * loadThumbnails each lock on this list before touching it.
     */
    final ArrayList<Bitmap> thumbnails = new ArrayList<>();

    /**
     * Starting undo history here means the history begins before mount() builds anything.
     */
    MobileWorkspace(MainActivity activity) { this.activity = activity; this.project = activity.project; activity.beginHistory(); }

    /**
     * Clears the activity root and stacks top bar, preview, playback bar, timeline, gesture hint
     * and tool dock in that order. The whole body is in one try block, so any failure, including
     * the checked exception from reloadSequence, ends in a toast and leaves whatever views were
     * already added.
     */
    void mount() {
        try {
        activity.root.removeAllViews();
        activity.root.setBackgroundColor(0xFF0B100D);
        LinearLayout top = activity.row(); top.setPadding(activity.dp(8), 0, activity.dp(12), 0);
        activity.root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(56)));
        // Close only sets the activity's screen to home and redraws; it does not call close()
        // itself.
        top.addView(icon("Close", () -> { activity.screen = "home"; activity.draw(); }), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        LinearLayout titleBox = activity.col(); TextView title = activity.text(project.name, 12, 0xFFFFFFFF); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); titleBox.addView(title); titleBox.addView(activity.text("NOVA STUDIO", 9, 0xFFADBBB1));
        top.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Item 0 maps to 720 and item 1 to 1080; change() and draw() then refresh the label that
        // shows the quality.
        Button quality = compact(project.quality + "p ⌄", false, () -> new AlertDialog.Builder(activity).setTitle("Export quality").setItems(new String[]{"720p · balanced", "1080p"}, (d, w) -> { project.quality = w == 0 ? 720 : 1080; activity.change(); activity.draw(); }).show());
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(activity.dp(66), activity.dp(36)); qp.setMargins(activity.dp(8), 0, activity.dp(8), 0); top.addView(quality, qp);
        top.addView(compact("Export", true, this::exportOptions), new LinearLayout.LayoutParams(activity.dp(72), activity.dp(36)));

        FrameLayout canvasFrame = new FrameLayout(activity); canvasFrame.setBackgroundColor(0xFF000000);
        // Zero height with weight 1 gives the preview all vertical space the fixed-height rows
        // leave.
        activity.root.addView(canvasFrame, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        PlayerView playerView = new PlayerView(activity); playerView.setUseController(false);
        canvasFrame.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        player = new ExoPlayer.Builder(activity).build();
        activity.player = player; activity.playerView = playerView; playerView.setPlayer(player);
        // The preview effect chain is built from a snapshot with captions off, hook and logo empty
        // and speed 1, so those settings are not part of the video effects; speed is applied on
        // the player two lines below instead.
        Project live = project.snapshot(); live.captions = false; live.hook = ""; live.logo = ""; live.speed = 1f;
        player.setVideoEffects(RenderEngine.visual(activity, live, true));
        // Media items are set before prepare(), and volume follows the mute flag.
        reloadSequence(); player.setPlaybackSpeed(project.speed); player.setVolume(project.mute ? 0f : 1f); player.prepare();
        // The canvas edits the project directly and reports edits through activity.change.
        canvas = new TouchEditor.CanvasView(activity, project, activity::change);
        // Guides stay hidden until the Text, Overlay or Captions tool turns them on.
        canvas.showGuides = false;
        // Source time of the shown frame is the start of the playing item's range plus the
        // player's position in that item. For example, with ranges [2000,5000] and [8000,9000] and
        // item 1 at 300 ms, the result is 8300. The index is clamped to the last range.
        canvas.position = () -> { long[] cur = Sequence.ranges(project).get(Math.min(player.getCurrentMediaItemIndex(), Sequence.ranges(project).size() - 1)); return cur[0] + player.getCurrentPosition(); };
        canvasFrame.addView(canvas, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                // The selection follows the playing item, clamped at 0, and project.start and end
                // are set to that clip's source range.
                selected = Math.max(0, player.getCurrentMediaItemIndex());
                long[] r = Sequence.ranges(project).get(selected); project.start = r[0]; project.end = r[1];
            }
            @Override public void onPlayerError(PlaybackException error) { activity.toast("Preview could not load: " + error.getMessage()); }
        });

        FrameLayout playbackBar = new FrameLayout(activity);
        activity.root.addView(playbackBar, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(48)));
        // Starts at zero over the total timeline length; tick rewrites it in output time.
        clock = activity.text("00:00 / " + ClipLogic.clock(Sequence.total(project)), 10, 0xFFADBBB1); clock.setTypeface(Typeface.MONOSPACE); clock.setGravity(Gravity.CENTER_VERTICAL); clock.setPadding(activity.dp(12),0,0,0);
        playbackBar.addView(clock, new FrameLayout.LayoutParams(activity.dp(130), MATCH_PARENT, Gravity.START));
        // When playback has ended, play first seeks to item 0 at 0 ms, so a second press restarts
        // from the beginning instead of doing nothing.
        play = icon("Play", () -> { if (player.isPlaying()) player.pause(); else { if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0, 0); player.play(); } });
        playbackBar.addView(play, new FrameLayout.LayoutParams(activity.dp(48), activity.dp(48), Gravity.CENTER));
        // Undo calls activity.history(false) and Redo calls activity.history(true).
        LinearLayout histories = activity.row(); histories.addView(icon("Undo", () -> activity.history(false)), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))); histories.addView(icon("Redo", () -> activity.history(true)), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        playbackBar.addView(histories, new FrameLayout.LayoutParams(activity.dp(88), activity.dp(48), Gravity.END));

        timeline = new Timeline();
        activity.root.addView(timeline, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(180)));
        // Called after timeline is assigned, because the loader's hand-off invalidates timeline.
        loadThumbnails();
        TextView gestures = activity.text("Pinch to zoom  ·  Drag to seek  ·  Drag clip edges to trim", 10, 0xFFADBBB1); gestures.setGravity(Gravity.CENTER); activity.root.addView(gestures, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(24)));

        HorizontalScrollView dockScroll = new HorizontalScrollView(activity); dockScroll.setHorizontalScrollBarEnabled(false); dockScroll.setBackgroundColor(0xFF141416);
        LinearLayout dock = activity.row(); dock.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4)); dockScroll.addView(dock);
        activity.root.addView(dockScroll, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(76)));
        // openTool also has Picks and Aspect cases, which these dock entries do not open.
        String[] tools = {"Edit","Audio","Text","Effects","Overlay","Captions","Filters","Speed","Crop","AI Tools","Endings"};
        for (String name : tools) {
            LinearLayout tool = activity.col(); tool.setGravity(Gravity.CENTER); tool.setContentDescription(name);
            tool.addView(icon(name, () -> openTool(name)), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(38)));
            TextView label = activity.text(name, 10, 0xFFFFFFFF); label.setGravity(Gravity.CENTER); tool.addView(label);
            // Both the icon and its column open the tool, so a tap on the label works as well.
            tool.setOnClickListener(v -> openTool(name));
            dock.addView(tool, new LinearLayout.LayoutParams(activity.dp(68), activity.dp(66)));
        }
        // Starts the refresh loop; tick reschedules itself.
        activity.handler.post(tick);
        } catch (Exception exception) { activity.toast("Editor: " + exception.getMessage()); }
    }

    /**
     * Timeline position is the offset of the playing item plus the player's position inside it.
     * The clock divides by project.speed to show output time, so 6000 ms at speed 2 reads as three
     * seconds. The loop reposts every 33 ms while playing (about 30 frames a second) and every 100
     * ms while paused, and it returns without reposting once closed is set.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        if (closed) return;
        position = Sequence.offset(project, player.getCurrentMediaItemIndex()) + player.getCurrentPosition();
        clock.setText(ClipLogic.clock((long) (position / project.speed)) + " / " + ClipLogic.clock((long) (Sequence.total(project) / project.speed)));
        play.kind = player.isPlaying() ? "Pause" : "Play"; play.invalidate(); canvas.invalidate(); timeline.invalidate();
        activity.handler.postDelayed(this, player.isPlaying() ? 33 : 100);
    }};

    /**
     * Pauses playback, replaces any open sheet, and builds a shell with a title and a Done button
     * above a scrolling body that the switch fills for the given tool. An unmatched name leaves
     * the body empty.
     */
    void openTool(String tool) {
        player.pause(); sheetTool = tool;
        if (sheet != null) sheet.dismiss();
        sheet = new Dialog(activity);
        ScrollView scroller = new ScrollView(activity); LinearLayout body = activity.col(); body.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(18)); body.setBackgroundColor(0xFF151E18); scroller.addView(body);
        LinearLayout shell = activity.col(); shell.setBackground(activity.bg(0xFF151E18, 18));
        LinearLayout topBar = activity.row(); topBar.setPadding(activity.dp(18), activity.dp(8), activity.dp(12), activity.dp(8));
        topBar.addView(activity.heading(tool, 18), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Done dismisses the sheet, clears the field and redraws the activity.
        topBar.addView(compact("Done", true, () -> { sheet.dismiss(); sheet = null; activity.draw(); }), new LinearLayout.LayoutParams(activity.dp(64), activity.dp(36)));
        shell.addView(topBar);
        shell.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        sheet.setContentView(shell);
        switch (tool) {
            case "Edit":
                clipTools(body);
                break;
            case "Audio":
                // Muting is applied to the player at once as well as stored in the project.
                activity.toggle(body, "Mute source audio", project.mute, value -> { project.mute = value; player.setVolume(value ? 0f : 1f); });
                activity.media(body, "Music", project.music, "music", "audio/*"); activity.slider(body, "Music volume", 0, 1, project.musicVolume, value -> project.musicVolume = value);
                break;
            case "Text":
                // Text, Overlay and Captions point the canvas at their layer and show guides;
                // other tools leave both settings as they were.
                canvas.layer = "Hook"; canvas.showGuides = true;
                activity.hook(body); break;
            case "Effects":
                activity.slider(body, "Brightness", -1, 1, project.brightness, value -> project.brightness = value);
                activity.slider(body, "Contrast", -0.8f, 0.8f, project.contrast, value -> project.contrast = value);
                body.addView(activity.text("Applied to preview and export after Done.", 12, 0xFFADBBB1)); break;
            case "Overlay":
                canvas.layer = "Logo"; canvas.showGuides = true;
                activity.style(body);
                break;
            case "Captions":
                canvas.layer = "Captions"; canvas.showGuides = true;
                // The hint appears only when the project has no cues.
                activity.captions(body); if (project.cues.isEmpty()) body.addView(activity.text("No transcript yet. Generate captions locally or add timed text in Transcript. Presets alone do not generate words.", 14, 0xFFA8FF60)); break;
            case "Filters":
                // Index 0 stores "none" and index 1 stores "mono"; any filter value other than
                // "mono" preselects Original.
                activity.choices(body, "Look", new String[]{"Original","Monochrome"}, project.filter.equals("mono") ? 1 : 0, index -> project.filter = index == 0 ? "none" : "mono"); break;
            case "Speed":
                activity.slider(body, "Playback speed", 0.5f, 2f, project.speed, value -> project.speed = value);
                break;
            case "Crop":
                activity.style(body);
                activity.choices(body, "Aspect", new String[]{"9:16", "1:1", "16:9", "4:5"}, project.format, index -> project.format = index);
                break;
            case "AI Tools":
                activity.picks(body);
                // Both AI actions dismiss the sheet before starting their job, without clearing
                // the sheet field.
                activity.action(body, "Generate captions locally", true, () -> { sheet.dismiss(); activity.job("transcribe"); });
                activity.action(body, "Analyze face reframe", false, () -> { sheet.dismiss(); activity.job("faces"); });
                body.addView(activity.text("Behind-person captions need a segmentation model and compositor. They are not available in this Android engine.", 12, 0xFFADBBB1));
                break;
            case "Endings":
                activity.endings(body);
                break;
            case "Picks":
                activity.picks(body);
                break;
            case "Aspect":
                activity.choices(body, "Output shape", new String[]{"9:16", "1:1", "16:9", "4:5"}, project.format, index -> project.format = index); break;
        }
        // Window settings are applied after show(). The height is 58% of the display, so a 2400 px
        // tall display gives a 1392 px sheet.
        sheet.show(); sheet.getWindow().setBackgroundDrawableResource(android.R.color.transparent); sheet.getWindow().setGravity(Gravity.BOTTOM); sheet.getWindow().setLayout(MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * .58));
    }

    /**
     * Minimum sizes and padding are removed so the label fits the 36 dp rows. primary selects the
     * green fill and otherwise dark grey, with a ripple over either.
     */
    Button compact(String text, boolean primary, Runnable action) { Button b = activity.button(text, primary, action); b.setTextSize(12); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(activity.dp(8),0,activity.dp(8),0); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), activity.bg(primary ? 0xFFA8FF60 : 0xFF252528, 8), null)); return b; }
    IconButton icon(String kind, Runnable action) { return new IconButton(kind, action); }
    /**
     * Draws a stroked vector icon chosen by kind inside a 23 dp square centred in the view. kind
     * can change after creation: tick switches the play button between Play and Pause and then
     * invalidates it. Any kind without its own case, such as AI Tools, draws a four-point star.
     */
    final class IconButton extends View {
        String kind; Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        IconButton(String kind, Runnable action) { super(activity); this.kind = kind; setContentDescription(kind); setFocusable(true); setClickable(true);
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), null, null));
            setOnClickListener(v -> { action.run(); }); }
        void line(Canvas c,float x1,float y1,float x2,float y2){c.drawLine(x1,y1,x2,y2,pen);}
        /**
         * Scales the 24-unit icon grid to the 23 dp square; at density 3 the square is 69 px and s
         * is 2.875.
         */
        @Override protected void onDraw(Canvas c) { super.onDraw(c); c.save(); float size = activity.dp(23); c.translate((getWidth()-size)/2f,(getHeight()-size)/2f); float s=size/24f; c.scale(s,s);
            pen.setColor(0xFFE9E9EC); pen.setStrokeWidth(1.65f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND); pen.setStyle(Paint.Style.STROKE);
            // Redo reuses the Undo path mirrored about the grid by translating 24 and scaling x by
            // -1. Captions switches the pen to fill for its text, which is safe only because the
            // line above resets the style on every draw.
            Path p=new Path();
            // Icons are drawn on a 24x24 grid
            switch(kind){case"Play":p.moveTo(7,3);p.lineTo(20,12);p.lineTo(7,21);p.close();c.drawPath(p,pen);break;case"Pause":line(c,8,4,8,20);line(c,16,4,16,20);break;case"Undo":case"Redo":if(kind.equals("Redo")){c.translate(24,0);c.scale(-1,1);}p.moveTo(4,8);p.lineTo(14,8);p.cubicTo(23,8,23,21,12,20);c.drawPath(p,pen);line(c,4,8,9,3);line(c,4,8,9,13);break;case"Close":line(c,5,5,19,19);line(c,19,5,5,19);break;case"Text":line(c,4,4,20,4);line(c,12,4,12,21);line(c,8,21,16,21);break;case"Captions":c.drawRoundRect(2,5,22,19,3,3,pen);pen.setStyle(Paint.Style.FILL);pen.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));pen.setTextSize(10);c.drawText("CC",5,15.5f,pen);break;case"Filters":c.drawCircle(9,10,6,pen);c.drawCircle(15,10,6,pen);c.drawCircle(12,16,6,pen);break;case"Crop":line(c,6,2,6,18);line(c,6,18,22,18);line(c,2,6,18,6);line(c,18,6,18,22);break;case"Audio":line(c,9,17,9,5);line(c,9,5,20,3);line(c,20,3,20,15);c.drawOval(3,16,9,21,pen);c.drawOval(14,14,20,19,pen);break;case"Speed":c.drawArc(3,3,21,21,135,270,false,pen);line(c,12,12,17,6);break;case"Overlay":c.drawRect(3,3,16,16,pen);c.drawRect(8,8,21,21,pen);break;case"Edit":c.drawCircle(6,18,3,pen);c.drawCircle(18,18,3,pen);line(c,8,16,19,3);line(c,16,16,5,3);break;case"Endings":c.drawRoundRect(2,4,22,20,2,2,pen);line(c,17,5,17,19);break;default:p.moveTo(12,2);p.lineTo(15,9);p.lineTo(22,12);p.lineTo(15,15);p.lineTo(12,22);p.lineTo(9,15);p.lineTo(2,12);p.lineTo(9,9);p.close();c.drawPath(p,pen);}
            c.restore(); }
    }

    /**
     * Draws a time ruler, a video lane with thumbnails, a caption lane, an audio lane, a fixed
     * label column and a centred playhead. px is the zoom in dp per second; pinching multiplies it
     * by the scale factor and clamps it to 20..500.
     */
    final class Timeline extends View {
        /**
         * lastX is the last touch x used for scrubbing, dragStart is the position at touch-down,
         * and dragRange is a copy of the selected clip's range that trims measure from.
         */
        Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float px = 70; int dragMode = 0; float lastX; long dragStart; long[] dragRange; ScaleGestureDetector zoom;
        Timeline() { super(activity); setContentDescription("Timeline: drag to seek, pinch to zoom, tap video to select a clip");
            zoom = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
                @Override public boolean onScale(ScaleGestureDetector d){ px = Math.max(20, Math.min(500, px * d.getScaleFactor())); invalidate(); return true; }});}
        // The playhead sits at the horizontal centre of the view
        float timeToX(long ms) { return getWidth()/2f + (ms - position) / 1000f * activity.dp(1) * px; }
        @Override protected void onDraw(Canvas c) { c.drawColor(0xFF19191D);
            float lane=activity.dp(54), videoTop=activity.dp(32), videoBottom=activity.dp(82), labelY=activity.dp(59);
            float capY=activity.dp(92), capBottom=activity.dp(122), capLabel=activity.dp(111);
            float audioY=activity.dp(132), audioBottom=activity.dp(163), audioLabel=activity.dp(152);
            brush.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); brush.setTextSize(activity.dp(9)); brush.setStrokeWidth(1);
            // Ticks fall every 1 s above 140 px, every 2 s above 40, and every 5 s otherwise.
            // visible is the span in milliseconds that the width covers: 1080 / 70 × 1000 / 3 is
            // about 5142.
            brush.setStyle(Paint.Style.FILL); long step = px > 140 ? 1000 : px > 40 ? 2000 : 5000; long visible = (long)((getWidth()/px) * 1000f / activity.dp(1));
            // Ticks run from position minus visible, rounded down to a step and floored at 0, up
            // to the smaller of the total and position plus visible. Labels are divided by speed
            // to show output time.
            for (long t = Math.max(0,(position - visible) / step * step); t <= Math.min(Sequence.total(project), position + visible); t += step) { brush.setColor(0xFFADBBB1); c.drawText(ClipLogic.clock((long)(t / project.speed)), timeToX(t) + 3, activity.dp(15), brush); brush.setColor(0xFF3C3C42); c.drawLine(timeToX(t), activity.dp(21), timeToX(t), activity.dp(25), brush); }
            // Lanes are clipped to the right of the 54 dp label column; start accumulates each
            // clip's timeline offset.
            List<long[]> ranges = Sequence.ranges(project); int saveLanes=c.save(); c.clipRect(lane,0,getWidth(),getHeight()); long start = 0;
            for (int i=0;i<ranges.size(); i++) { long[] r=ranges.get(i); long end=start + (r[1]-r[0]); RectF video=new RectF(timeToX(start),videoTop,timeToX(end),videoBottom); brush.setColor(0xFF303036); c.drawRoundRect(video,activity.dp(4),activity.dp(4),brush);
                // Tiles 48 dp thumbnails across the clip, skipping whole tiles left of the screen.
                // The index comes from the tile's place inside the clip modulo the count, so tiles
                // stay put while scrolling. Every clip uses the same list.
                synchronized(thumbnails){ if(!thumbnails.isEmpty()){ int save=c.save(); c.clipRect(video); float width=activity.dp(48); for(float x=Math.max(video.left,video.left+(float)Math.floor(Math.max(0,-video.left)/width)*width); x<Math.min(getWidth(),video.right); x+=width){ int index=(int)(((x-video.left)/width))%thumbnails.size(); c.drawBitmap(thumbnails.get(index),null,new RectF(x,video.top+2,x+width,video.bottom-2),brush); } c.restoreToCount(save);} }
                brush.setStyle(Paint.Style.STROKE); brush.setStrokeWidth(activity.dp(i==selected?2:1)); brush.setColor(i==selected?0xFFFFFFFF:0xFF44444B); c.drawRoundRect(video,activity.dp(4),activity.dp(4),brush); brush.setStyle(Paint.Style.FILL);
                // White handles mark the selected clip's edges, where trim grabs are detected.
                if(i==selected){brush.setColor(0xFFFFFFFF);c.drawRoundRect(video.left,videoTop,video.left+activity.dp(6),videoBottom,2,2,brush);c.drawRoundRect(video.right-activity.dp(6),videoTop,video.right,videoBottom,2,2,brush);}
                // Cues are in source time. Each cue is intersected with the clip's source range
                // and shifted by start minus r[0]. For example, clip [2000,5000] at timeline 0 and
                // cue [4000,7000] overlap at [4000,5000], which is drawn at 2000..3000. Text x is
                // kept at 60 dp or more.
                for(ClipLogic.Cue cue:project.cues){ long overlapStart=Math.max(r[0],cue.start),overlapEnd=Math.min(r[1],cue.end); if(overlapEnd<=overlapStart)continue; RectF text=new RectF(timeToX(start+overlapStart-r[0])+1,capY,timeToX(start+overlapEnd-r[0])-1,capBottom); brush.setColor(project.captions?0xFF31423C:0xFF29292E); c.drawRoundRect(text,activity.dp(4),activity.dp(4),brush); int cap=c.save(); c.clipRect(text); brush.setColor(project.captions?0xFFC5E6D5:0xFFADBBB1); brush.setTextSize(activity.dp(10)); c.drawText(cue.text,Math.max(text.left+activity.dp(8),activity.dp(60)),capLabel,brush); c.restoreToCount(cap);} start=end; }
            // After the loop, start holds the total length, so the audio lane spans the whole
            // timeline.
            brush.setColor(0xFF242429); c.drawRoundRect(timeToX(0),audioY,timeToX(start),audioBottom,activity.dp(4),activity.dp(4),brush); brush.setColor(0xFFADBBB1); brush.setTextSize(activity.dp(10)); c.drawText(project.music.isEmpty()?"Source audio":"Music + source", Math.max(timeToX(0)+activity.dp(10),activity.dp(64)), audioLabel, brush);
            // The label column is painted after restoring the canvas, covering anything drawn
            // beneath it.
            c.restoreToCount(saveLanes); brush.setColor(0xFF19191D); c.drawRect(0,0,lane,getHeight(),brush); brush.setColor(0xFF3B3B41); c.drawLine(activity.dp(53),activity.dp(30),activity.dp(53),activity.dp(166),brush); brush.setColor(0xFFADBBB1); brush.setTextSize(activity.dp(9)); c.drawText("VIDEO", activity.dp(8), labelY, brush); c.drawText("CC", activity.dp(18), capLabel, brush); c.drawText("AUDIO", activity.dp(8), audioLabel, brush);
            brush.setColor(0xFFFFFFFF); brush.setStrokeWidth(activity.dp(2)); c.drawLine(getWidth()/2f,activity.dp(24),getWidth()/2f,activity.dp(170),brush); c.drawRoundRect(getWidth()/2f-activity.dp(3),activity.dp(22),getWidth()/2f+activity.dp(3),activity.dp(28),2,2,brush); }
        // dragMode: 0 seeks, 1 trims the selected clip's start edge, 2 trims its end edge
        @Override public boolean onTouchEvent(MotionEvent e) { zoom.onTouchEvent(e); if(e.getAction()==MotionEvent.ACTION_DOWN){player.pause();lastX=e.getX();List<long[]> r=Sequence.ranges(project);long start=Sequence.offset(project,selected);dragRange=r.get(selected).clone();dragStart=position;dragMode=e.getY()>activity.dp(32)&&e.getY()<activity.dp(82)?(Math.abs(e.getX()-timeToX(start))<activity.dp(18)?1:Math.abs(e.getX()-timeToX(start+dragRange[1]-dragRange[0]))<activity.dp(18)?2:0):0;return true;} if(e.getAction()==MotionEvent.ACTION_MOVE&&!zoom.isInProgress()){ if(dragMode>0){long delta=Math.round((e.getX()-lastX)/(px*activity.dp(1))*1000);List<long[]> r=Sequence.ranges(project);long[] s=r.get(selected);if(dragMode==1)s[0]=Math.max(0,Math.min(s[1]-500,dragRange[0]+delta));else s[1]=Math.min(project.duration,Math.max(s[0]+500,dragRange[1]+delta));Sequence.save(project,r,selected);}else{long next=Math.max(0,Math.min(Sequence.total(project)-1,position+Math.round((lastX-e.getX())/(px*activity.dp(1))*1000)));if(snap)next=Math.round(next/33.333)*1000L/30L;seek(next);position=next;lastX=e.getX();} invalidate(); return true;} if(e.getAction()==MotionEvent.ACTION_UP){if(dragMode>0){activity.change();activity.draw();}performClick();} return true; }
        /**
         * Returns true after the base call so accessibility clicks count as handled.
         */
        @Override public boolean performClick(){super.performClick();return true;}
    }

    /**
     * Reopening the last tool rebuilds its controls from the current project values.
     */
    void refreshSheet() { if(!sheetTool.isEmpty()) openTool(sheetTool); canvas.invalidate(); }

    /**
     * The flag is set first so tick and the loader stop. Bitmaps are recycled and cleared under
     * the lock, so onDraw's isEmpty check then skips them.
     */
    void close() { closed=true; activity.handler.removeCallbacks(tick); if(sheet!=null)sheet.dismiss(); if(canvas!=null)canvas.dispose(); synchronized(thumbnails){for(Bitmap bitmap:thumbnails)bitmap.recycle();thumbnails.clear();} }

    /**
     * On the io thread, decodes up to six frames spread evenly over project.start..end
     * (milliseconds × 1000 gives the retriever's microseconds) at 120×90 from the closest sync
     * frame. For example, 0..6000 samples 0, 1000 and so on up to 5000 ms. Any exception keeps the
     * frames already decoded; if the screen closed meanwhile, they are recycled instead of shown.
     */
    void loadThumbnails() { activity.io.execute(() -> { ArrayList<Bitmap> loaded=new ArrayList<>(); try(MediaMetadataRetriever retriever=new MediaMetadataRetriever()){ retriever.setDataSource(activity,Uri.parse(project.uri)); for(int i=0;i<6&&!closed;i++){ Bitmap frame=retriever.getScaledFrameAtTime((project.start+(project.end-project.start)*i/6)*1000,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,120,90); if(frame!=null)loaded.add(frame);} }catch(Exception ignored){} activity.handler.post(()->{ if(closed){for(Bitmap bitmap:loaded)bitmap.recycle();return;} synchronized(thumbnails){thumbnails.addAll(loaded);} timeline.invalidate(); }); }); }
    /**
     * Makes one media item per range from a snapshot with that range and an empty sequence, then
     * replaces the player's playlist.
     */
    void reloadSequence() throws Exception { ArrayList<MediaItem> items = new ArrayList<>(); for(long[] r : Sequence.ranges(project)) { Project clip=project.snapshot(); clip.start=r[0]; clip.end=r[1]; clip.sequence=""; items.add(RenderEngine.main(activity, clip).mediaItem); } player.setMediaItems(items); }
    /**
     * Walks the clips adding up their lengths. The first clip whose end passes the target, or the
     * last clip, is selected, and the player seeks to the clamped local offset. With lengths 3000
     * and 1000, 3500 seeks item 1 to 500.
     */
    void seek(long timelineMs) { List<long[]> ranges = Sequence.ranges(project); long start=0; for(int i=0;i<ranges.size();i++){ long length=ranges.get(i)[1]-ranges.get(i)[0]; long end=start+length; if(timelineMs<end||i==ranges.size()-1){selected=i; player.seekTo(i,Math.max(0,Math.min(length,timelineMs-start))); break;} start=end; } }
    /**
     * Stores the edited list with the current selection, then marks the project changed and
     * redraws.
     */
    void sequenceChanged(List<long[]> ranges) { Sequence.save(project,ranges,selected); activity.change(); activity.draw(); }
    /**
     * Split uses the playing item and its source-time position, not the selected clip. Duplicate
     * inserts the copy right after the original. Delete refuses to remove the last clip and keeps
     * selected in bounds. Move swaps with a neighbour and keeps the selection on the moved clip.
     * Trim takes seconds, converts them to ms, and rejects a negative start, an end beyond
     * duration, or a span under 0.5 s. Parse errors reach the same toast.
     */
    void clipTools(LinearLayout body) { body.addView(activity.text("Selected clip " + (selected+1) + " / " + Sequence.ranges(project).size(), 14, 0xFFA8FF60)); activity.action(body, "Split at playhead", true, () -> { try{int clip=player.getCurrentMediaItemIndex(); long local=Sequence.ranges(project).get(clip)[0]+player.getCurrentPosition(); Sequence.split(project, clip, local); activity.change(); activity.draw();}catch(Exception e){activity.toast(e.getMessage());}}); activity.action(body, "Duplicate selected clip", false, () -> { List<long[]> ranges=Sequence.ranges(project); ranges.add(selected+1, ranges.get(selected).clone()); sequenceChanged(ranges); }); activity.action(body, "Delete selected clip", false, () -> { List<long[]> ranges=Sequence.ranges(project); if(ranges.size()==1){activity.toast("Keep at least one clip");return;} ranges.remove(selected); selected=Math.min(selected, ranges.size()-1); sequenceChanged(ranges); }); for(int offset:new int[]{-1,1}){activity.action(body, offset<0?"Move clip earlier":"Move clip later", false, () -> { List<long[]> ranges=Sequence.ranges(project); int target=selected+offset; if(target>=0&&target<ranges.size()){Collections.swap(ranges,selected,target);selected=target;sequenceChanged(ranges);}}); } activity.action(body, "Trim selected clip", false, () -> { long[] clip=Sequence.ranges(project).get(selected); EditText start=new EditText(activity), end=new EditText(activity); start.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); end.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); start.setText(String.valueOf(clip[0]/1000.0)); end.setText(String.valueOf(clip[1]/1000.0)); LinearLayout fields=activity.col(); fields.addView(activity.text("Start / end in source seconds", 14, 0xFFADBBB1)); fields.addView(start); fields.addView(end); new AlertDialog.Builder(activity).setTitle("Trim clip").setView(fields).setPositiveButton("Apply",(d,w)->{try{long s=Math.round(Double.parseDouble(start.getText().toString())*1000),e=Math.round(Double.parseDouble(end.getText().toString())*1000);if(s<0||e>project.duration||e-s<500)throw new Exception();List<long[]> ranges=Sequence.ranges(project);ranges.set(selected,new long[]{s,e});sequenceChanged(ranges);}catch(Exception exception){activity.toast("Use a valid range of at least 0.5 seconds");}}).setNegativeButton("Cancel",null).show();}); activity.toggle(body,"Snap seeking to 30 fps grid",snap,value->snap=value); }
    /**
     * Shows quality, format and output duration, including endings, from project.outputDuration();
     * Export only starts the activity's "export" job.
     */
    void exportOptions() { LinearLayout body=activity.col(); body.setPadding(activity.dp(20),activity.dp(12),activity.dp(20),activity.dp(12)); body.addView(activity.heading("Export your edit",22)); body.addView(activity.text(project.quality + "p · MP4 / H.264 · hardware codec with fallback\n" + ClipLogic.clock(project.outputDuration()) + " including endings", 14, 0xFFADBBB1)); body.addView(activity.text("720p / 1080p supported. 4K and forced 60 FPS are not enabled without codec validation. Output is configured for 30 FPS.", 12, 0xFFADBBB1)); new AlertDialog.Builder(activity).setView(body).setPositiveButton("Export", (d,w)->activity.job("export")).setNegativeButton("Cancel",null).show(); }
}
