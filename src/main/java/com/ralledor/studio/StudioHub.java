/*
 * Builds the hub's shared chrome and its home, projects and tools screens by adding views to
 * MainActivity's root and body layouts. Navigation happens by writing activity.screen (and, for a
 * project, activity.project and a saved preference) and then calling activity.draw(). Tiles and
 * nav tabs attach click lambdas that call back into go, openTool or open. If no project exists
 * yet, openTool stores the requested tool in activity.pendingHubTool and starts a video pick. The
 * inner Glyph view draws the small icons, picked by an integer kind.
 */
package com.ralledor.studio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Holds no state of its own; every screen value, project and layout it touches lives on the
 * activity it was built with.
 */
final class StudioHub {
    final MainActivity activity;

    StudioHub(MainActivity activity) { this.activity = activity; }

    /**
     * The screen is assigned before draw() so that draw sees the new value; every nav tab and
     * several tiles route through here.
     */
    void go(String screen) {
        activity.screen = screen;
        activity.draw();
    }

    /**
     * Lays out logo, title block and badge in one row and appends it to activity.root, not body,
     * so it sits outside the per-screen content.
     */
    void header() {
        LinearLayout h = activity.row();
        h.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(10));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.nova_logo);
        logo.setContentDescription("NOVA Clippers logo");
        h.addView(logo, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        LinearLayout titles = activity.col();
        titles.setPadding(activity.dp(10), 0, 0, 0);
        titles.addView(activity.heading("NOVA", 21));
        titles.addView(activity.text("YOUR MOBILE STUDIO", 9, 0xFFADBBB1));
        // Zero width with weight 1 lets titles fill the space between logo and badge.
        h.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView badge = activity.text("ON DEVICE", 10, 0xFFA8FF60);
        badge.setPadding(activity.dp(10), activity.dp(7), activity.dp(10), activity.dp(7));
        badge.setBackground(activity.bg(0xFF19301F, 12));
        h.addView(badge);
        activity.root.addView(h);
    }

    /**
     * Builds four equal tabs whose keys are screen names; the key and the label can differ, as
     * "device" shows the label "Account".
     */
    void nav() {
        LinearLayout n = activity.row();
        n.setPadding(activity.dp(8), activity.dp(5), activity.dp(8), activity.dp(5));
        n.setBackgroundColor(0xFF111713);
        String[] keys = {"home", "projects", "tools", "device"};
        String[] labels = {"Home", "Projects", "Tools", "Account"};
        for (int i = 0; i < keys.length; i++) {
            // A tab is highlighted when the screen equals its key, and also for two sub-screens:
            // screen "exports" highlights Projects and screen "import" highlights Home, so those
            // tabs stay lit while a child screen is shown.
            boolean selected = activity.screen.equals(keys[i]) || (keys[i].equals("projects") && activity.screen.equals("exports")) || (keys[i].equals("home") && activity.screen.equals("import"));
            // Copied into a final local because the click lambda must capture a value that does
            // not change with i.
            final String key = keys[i];
            LinearLayout tab = activity.col();
            tab.setGravity(Gravity.CENTER);
            tab.setBackground(activity.bg(selected ? 0xFF213821 : 0xFF111713, 14));
            int color = selected ? 0xFFA8FF60 : 0xFFADBBB1;
            // The tab index doubles as the Glyph kind, so tab 0 draws the house, tab 1 the rounded
            // box, tab 2 the spark lines and tab 3 the head-and-shoulders figure.
            Glyph glyph = new Glyph(i, color);
            tab.addView(glyph, new LinearLayout.LayoutParams(activity.dp(23), activity.dp(23)));
            TextView label = activity.text(labels[i], 11, color);
            label.setGravity(Gravity.CENTER);
            tab.addView(label);
            tab.setContentDescription(labels[i]);
            tab.setFocusable(true);
            tab.setOnClickListener(v -> go(key));
            // Zero width with weight 1 makes the four tabs share the row width equally at a fixed
            // 60dp height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(60), 1);
            lp.setMargins(activity.dp(3), 0, activity.dp(3), 0);
            n.addView(tab, lp);
        }
        activity.root.addView(n);
    }

    /**
     * Builds one tappable card row: icon is a Glyph kind, primary swaps both the fill and the 1dp
     * stroke colour, and r runs on click; title and subtitle are joined into the content
     * description so a screen reader announces both.
     */
    void tile(LinearLayout p, String title, String subtitle, int icon, boolean primary, Runnable r) {
        LinearLayout row = activity.row();
        row.setPadding(activity.dp(15), activity.dp(16), activity.dp(15), activity.dp(16));
        GradientDrawable shape = activity.bg(primary ? 0xFF233C20 : 0xFF151E18, 16);
        shape.setStroke(activity.dp(1), primary ? 0xFF55763A : 0xFF28332C);
        row.setBackground(shape);
        row.addView(new Glyph(icon, 0xFFA8FF60), new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
        LinearLayout text = activity.col();
        text.setPadding(activity.dp(14), 0, activity.dp(8), 0);
        text.addView(activity.heading(title, 17));
        text.addView(activity.text(subtitle, 12, 0xFFADBBB1));
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(activity.text("›", 24, 0xFFA8FF60));
        row.setOnClickListener(v -> r.run());
        row.setFocusable(true);
        row.setContentDescription(title + ". " + subtitle);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, activity.dp(5), 0, activity.dp(5));
        p.addView(row, lp);
    }

    void home() {
        activity.body.addView(activity.text("CREATE SOMETHING WORTH SHARING", 10, 0xFFA8FF60));
        activity.body.addView(activity.heading("Your ideas.\nReady for the feed.", 31));
        activity.body.addView(activity.text("Import, edit and caption your videos — right here on your phone.", 15, 0xFFADBBB1));
        activity.gap(activity.body, 15);
        // Unlike the other tiles, this one does not change screen; it starts a video pick through
        // activity.pick with the "source" key.
        tile(activity.body, "Create a video", "Choose a video and open the touch editor", 4, true, () -> activity.pick("source", "video/*"));
        tile(activity.body, "Channel Studio", "Import → design → export your branded video", 1, false, () -> go("channel"));
        tile(activity.body, "AutoClip", "Transcribe speech, then choose short moments", 2, false, () -> go("import"));
        tile(activity.body, "Add captions", "Generate or edit words, colours and timing", 5, false, () -> openTool("Captions"));
        activity.gap(activity.body, 18);
        LinearLayout row = activity.row();
        row.addView(activity.heading("Continue creating", 20), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView all = activity.text("View all →", 12, 0xFFA8FF60);
        all.setMinHeight(activity.dp(48));
        all.setGravity(Gravity.CENTER_VERTICAL);
        all.setOnClickListener(v -> go("projects"));
        row.addView(all);
        activity.body.addView(row);
        // Only the first three projects are shown: for a list of 5, Math.min gives 3 and
        // subList(0, 3); for a list of 2, both are shown.
        List<Project> list = Project.list(activity);
        if (list.isEmpty()) {
            LinearLayout empty = activity.card(activity.body);
            empty.addView(activity.heading("Your first project starts above", 17));
            empty.addView(activity.text("Projects save automatically. Your original video stays untouched.", 13, 0xFFADBBB1));
        } else {
            for (Project project : list.subList(0, Math.min(3, list.size()))) {
                // Each lambda captures its own loop variable; the empty tool string makes open()
                // skip opening any tool.
                tile(activity.body, project.name, ClipLogic.clock(project.duration) + " · " + project.cues.size() + " caption lines", 1, false, () -> open(project, ""));
            }
        }
    }

    void projects() {
        activity.body.addView(activity.heading("Your projects", 29));
        activity.body.addView(activity.text("Pick up an edit or find a finished video.", 14, 0xFFADBBB1));
        activity.action(activity.body, "Finished videos & share", false, () -> go("exports"));
        activity.action(activity.body, "Export queue", false, () -> ExportQueue.show(activity));
        activity.projectLibrary();
        // Recovery.show runs after the library is added, so whatever it adds comes after the
        // project list.
        Recovery.show(activity);
    }

    void tools() {
        activity.body.addView(activity.heading("Make it yours", 29));
        activity.body.addView(activity.text("Choose a tool, then choose the project to edit.", 14, 0xFFADBBB1));
        tile(activity.body, "Auto captions", "Local speech recognition and word timing", 5, true, () -> openTool("Captions"));
        tile(activity.body, "Find moments", "Review short sections from the transcript", 2, false, () -> openTool("Picks"));
        tile(activity.body, "Trim & arrange", "Split, move and trim your clips", 4, false, () -> openTool("Edit"));
        tile(activity.body, "Format & crop", "Vertical, square, portrait or landscape", 1, false, () -> openTool("Crop"));
        tile(activity.body, "Music & audio", "Add music or adjust the source sound", 6, false, () -> openTool("Audio"));
        tile(activity.body, "Text & logo", "Add a headline and your own image", 5, false, () -> openTool("Text"));
        tile(activity.body, "Colour & effects", "Brightness, contrast and filters", 2, false, () -> openTool("Effects"));
        tile(activity.body, "Speech models", "Manage the recognition model on this phone", 3, false, () -> ModelManager.show(activity));
    }

    /**
     * With no projects, the chosen tool is written to activity.pendingHubTool before the video
     * picker starts; otherwise the user picks a project by name and open() receives that tool.
     */
    void openTool(String tool) {
        List<Project> projects = Project.list(activity);
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        if (projects.isEmpty()) {
            b.setTitle("Choose a video first").setMessage("This tool edits a video project. Import one to get started.").setPositiveButton("Import video", (d, w) -> { activity.pendingHubTool = tool; activity.pick("source", "video/*"); });
        } else {
            String[] names = new String[projects.size()];
            // The names are filled in list order, so the dialog's item index w maps straight back
            // to projects.get(w).
            for (int i = 0; i < names.length; i++) names[i] = projects.get(i).name;
            b.setTitle("Choose a project").setItems(names, (d, w) -> open(projects.get(w), tool));
        }
        // Cancel is added after either branch, so both dialog variants get it.
        b.setNegativeButton("Cancel", null).show();
    }

    /**
     * Projects flagged channelMode open in the channel screen, all others in the editor.
     */
    void open(Project project, String tool) {
        activity.project = project;
        activity.screen = project.channelMode ? "channel" : "editor";
        // The project id is stored in the activity's private preferences under "project" before
        // redrawing; apply() writes it asynchronously.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("project", project.id).apply();
        activity.draw();
        // The tool is opened only after draw(), and only when a tool name was given and
        // mobileWorkspace is non-null.
        if (!tool.isEmpty() && activity.mobileWorkspace != null) activity.mobileWorkspace.openTool(tool);
    }

    /** Small stroked icon drawn on a 24-unit grid. */
    final class Glyph extends View {
        /**
         * Picks the icon: 0 to 5 each have a shape, and any other value, such as 6 for "Music &
         * audio", falls to the final music-note branch.
         */
        final int kind;
        final int color;
        /**
         * One Paint per view, reused on every draw; all of its drawing settings are reset at the
         * start of each onDraw.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Glyph(int kind, int color) {
            super(activity);
            this.kind = kind;
            this.color = color;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // save/restore keeps the scale below from leaking into later drawing on the same
            // canvas.
            c.save();
            // Maps the 24-unit grid onto the view, so every coordinate and the stroke width scale
            // with it: a view 84px wide gives a factor of 3.5, making the 1.8 stroke about 6.3px.
            c.scale(getWidth() / 24f, getHeight() / 24f);
            p.setColor(color);
            p.setStrokeWidth(1.8f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            if (kind == 0) {
                path.moveTo(3,10); path.lineTo(12,3); path.lineTo(21,10);
                path.moveTo(5,9); path.lineTo(5,21); path.lineTo(19,21); path.lineTo(19,9);
                path.moveTo(10,21); path.lineTo(10,14); path.lineTo(14,14); path.lineTo(14,21);
                c.drawPath(path, p);
            } else if (kind == 1) {
                c.drawRoundRect(3, 6, 21, 21, 3, 3, p);
                c.drawLine(4, 3, 11, 3, p);
            } else if (kind == 2) {
                c.drawLine(5, 20, 18, 7, p);
                c.drawLine(6, 4, 6, 9, p); c.drawLine(3.5f, 6.5f, 8.5f, 6.5f, p);
                c.drawLine(19, 16, 19, 21, p); c.drawLine(16.5f, 18.5f, 21.5f, 18.5f, p);
            } else if (kind == 3) {
                c.drawCircle(12, 7, 4, p);
                // The oval runs from y 13 to 27, past the 24-unit grid, but only its upper half is
                // drawn (start 180, sweep 180), so the visible curve spans y 13 to 20.
                c.drawArc(4, 13, 20, 27, 180, 180, false, p);
            } else if (kind == 4) {
                c.drawLine(12, 4, 12, 20, p); c.drawLine(4, 12, 20, 12, p);
            } else if (kind == 5) {
                // Text is the one filled shape, so the style changes to FILL here; the size of 12
                // is in grid units and is scaled with the canvas.
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setTextSize(12);
                p.setStyle(Paint.Style.FILL);
                // The text baseline is at y 16, so the 12-unit letters sit roughly centred on the
                // grid.
                c.drawText("CC", 2, 16, p);
            } else {
                c.drawLine(9, 18, 9, 5, p); c.drawLine(9, 5, 19, 3, p); c.drawLine(19, 3, 19, 16, p);
                c.drawCircle(6, 18, 3, p); c.drawCircle(16, 16, 3, p);
            }
            c.restore();
        }
    }
}
