/*
 * Builds every screen from code on one root column and chooses what to show through the screen
 * field and draw(), which first closes the editor workspace and the player. Long jobs run in
 * StudioService as a foreground service. A 500 ms poll on the main handler copies its busy, label
 * and percent fields into a job bar, and when its run counter changes, jobEnded loads the outcome.
 * Pickers start with request code 100 plus the kind's index in KINDS, and onActivityResult sends
 * each result to a video import, a caption load or a media field. Video imports, link imports and
 * exports first go through checkAccess, which asks AuthClient on a background thread. Editor edits
 * go through change(), which saves the project and records a JSON undo state.
 */
package com.ralledor.studio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The launcher: builds every screen in code and joins the studio's panels, pickers and jobs. */
public final class MainActivity extends Activity {
    /**
     * Setter callbacks for toggle, slider, field and choices; each is called from a view listener
     * on the main thread.
     */
    interface BoolSet { void set(boolean value); }
    interface FloatSet { void set(float value); }
    interface TextSet { void set(String value); }
    interface IntSet { void set(int value); }

    /** Picker kinds; kind i answers with request code 100 + i. Code 201 writes writeText. */
    static final String[] KINDS = {"source", "source_channel", "autoclip", "channel_background", "srt", "music", "logo", "intro", "outro"};
    static final int BG = 0xFF0B100D, LIME = 0xFFA8FF60;

    LinearLayout root, body;
    ScrollView scroll;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newCachedThreadPool();
    Project project;
    /**
     * screen picks what draw() builds: editor, projects, tools, device, exports, import or
     * channel, with anything else drawing home. pendingHubTool is a tool to open after an import,
     * and picksFor is the project whose transcription should end by opening Picks.
     */
    String screen = "home", pendingHubTool, writeText = "", picksFor, accessPlan, accessText;
    /**
     * importing is set while importVideo reads a picked file and blocks other jobs. linkFind holds
     * the findMoments value from when a link import began.
     */
    boolean importing, onlyClipCaptions, findMoments = true, linkFind, accessAsked;
    PlayerView playerView;
    ExoPlayer player, workspacePlayer;
    MobileWorkspace mobileWorkspace;
    Dialog workspaceDialog;
    /**
     * seenRuns is the StudioService.runs count already handled; poll compares the two to spot a
     * finished job.
     */
    int captionPanel, captionPage, seenRuns;
    /**
     * Target moment length in ms for the Picks panel, one of its four lengths.
     */
    long pickTarget = 30_000;
    final int faint = 0xFF7D8B82, muted = 0xFFADBBB1;
    TextView jobText;
    final StudioHub hub = new StudioHub(this);
    // Undo history of the project being edited: JSON states, kept across editor redraws.
    final ArrayDeque<String> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    /**
     * historyId is the project the undo history belongs to. current is the JSON of its latest
     * recorded state, the baseline that record() compares against.
     */
    String historyId, current;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = col();
        root.setBackgroundColor(BG);
        setContentView(root);
        // Starting at the current run count keeps a job that ended before this activity was
        // created from being reported.
        seenRuns = StudioService.runs;
        String id = getPreferences(MODE_PRIVATE).getString("project", "");
        // A failed load leaves no open project, and draw then falls back from the editor to home.
        if (!id.isEmpty()) try { project = Project.load(this, id); } catch (Exception ignored) {}
        Recovery.cleanup(this);
        draw();
    }

    /**
     * Removing the callback first keeps a single poll chain even if onResume runs again.
     */
    @Override protected void onResume() { super.onResume(); handler.removeCallbacks(poll); handler.post(poll); }
    /**
     * Polling stops while paused. A job that ends meanwhile is still reported on the next resume,
     * because the run counter has moved.
     */
    @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }

    @Override protected void onDestroy() {
        // A null token removes every pending callback and message, including poll and any updates
        // posted by background work.
        handler.removeCallbacksAndMessages(null);
        if (mobileWorkspace != null) mobileWorkspace.close();
        releasePlayerOnly();
        if (workspaceDialog != null) workspaceDialog.dismiss();
        if (workspacePlayer != null) workspacePlayer.release();
        super.onDestroy();
    }

    // ---------- Screens ----------
    void draw() {
        // draw can be reached from posted callbacks after destroy; no views are built then.
        if (isDestroyed()) return;
        // The old workspace is kept in a local so its selection and snap can pass to the new one
        // below.
        MobileWorkspace last = mobileWorkspace;
        if (mobileWorkspace != null) { mobileWorkspace.close(); mobileWorkspace = null; }
        releasePlayerOnly();
        playerView = null; jobText = null;
        root.removeAllViews();
        root.setBackgroundColor(BG);
        if (screen.equals("editor") && project == null) screen = "home";
        if (screen.equals("editor")) {
            scroll = null;
            mobileWorkspace = new MobileWorkspace(this);
            // The selected clip and the snap setting stay across the redraws that follow each edit.
            if (last != null && last.project.id.equals(project.id)) { mobileWorkspace.selected = Math.min(last.selected, Sequence.ranges(project).size() - 1); mobileWorkspace.snap = last.snap; }
            mobileWorkspace.mount();
            // The playhead goes to the selected clip, so the playing clip (which the editor follows) is the selected one.
            if (mobileWorkspace.player != null) mobileWorkspace.seek(Sequence.offset(project, mobileWorkspace.selected));
            // removeAllViews dropped the job bar, so it is added again, and jobBar sets jobText
            // anew.
            if (StudioService.busy) jobBar();
            return;
        }
        // The header comes first, then the scrolling body with weight 1 so it fills the space
        // left, then the nav bar.
        hub.header();
        scroll = new ScrollView(this);
        body = col();
        body.setPadding(dp(20), dp(6), dp(20), dp(24));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        switch (screen) {
            case "projects": hub.projects(); break;
            case "tools": hub.tools(); break;
            case "device": account(); break;
            case "exports": exports(); break;
            case "import": autoClip(); break;
            case "channel": new ChannelStudio(this).show(); break;
            default: hub.home();
        }
        hub.nav();
        if (StudioService.busy) jobBar();
    }

    /** Redraws keeping the scroll position; in the editor the open sheet is rebuilt at its scroll position. */
    void redrawPosition() {
        if (screen.equals("editor") && mobileWorkspace != null) {
            // The sheet's dialog window is searched for its first ScrollView to read the offset
            // before refreshSheet rebuilds it.
            ScrollView before = mobileWorkspace.sheet == null ? null : scrollIn(mobileWorkspace.sheet.getWindow().getDecorView());
            int sheetY = before == null ? 0 : before.getScrollY();
            mobileWorkspace.refreshSheet();
            ScrollView after = mobileWorkspace.sheet == null ? null : scrollIn(mobileWorkspace.sheet.getWindow().getDecorView());
            // Posted so the scroll runs after the rebuilt sheet is laid out; before layout the
            // content may have no height to scroll into.
            if (after != null) after.post(() -> after.scrollTo(0, sheetY));
            return;
        }
        int y = scroll == null ? 0 : scroll.getScrollY();
        draw();
        // Read after draw, because draw replaces scroll with a new ScrollView.
        ScrollView s = scroll;
        if (s != null) s.post(() -> s.scrollTo(0, y));
    }

    /**
     * Depth-first search that returns the first ScrollView in v's tree, v itself included, or null
     * when there is none.
     */
    static ScrollView scrollIn(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { ScrollView s = scrollIn(((ViewGroup) v).getChildAt(i)); if (s != null) return s; }
        return null;
    }

    void account() {
        body.addView(heading("Account", 29));
        body.addView(text("Your NOVA account, plan and app updates.", 14, muted));
        LinearLayout c = card(body);
        c.addView(heading("Plan & access", 19));
        c.addView(text("Plan: " + (accessPlan == null ? "not checked yet" : accessPlan), 14, 0xFFFFFFFF));
        c.addView(text(accessText == null ? "Checking access…" : accessText, 13, muted));
        action(body, "My Account", true, () -> AccountPanel.show(this));
        action(body, "Plans & access", false, () -> PlansPanel.show(this));
        action(body, "Check for updates", false, () -> UpdateCenter.check(this));
        // The access check runs only the first time this screen is built in this activity. Its
        // result redraws this screen through checkAccess.
        if (!accessAsked) { accessAsked = true; checkAccess(null); }
    }

    void exports() {
        body.addView(heading("Finished videos", 29));
        body.addView(text("Open or share what you exported.", 14, muted));
        JSONArray list;
        // The export history is a JSON array in the studio preferences, empty by default. Text
        // that cannot be parsed shows a message instead of a list.
        try { list = new JSONArray(getSharedPreferences("studio", MODE_PRIVATE).getString("exports", "[]")); }
        catch (Exception e) { body.addView(text("Could not read export history", 14, muted)); return; }
        if (list.length() == 0) body.addView(text("No finished videos yet. Export an edit and it appears here.", 14, muted));
        // Walked from the end, so later array entries are listed first.
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            Uri uri = Uri.parse(item.optString("uri"));
            LinearLayout c = card(body);
            c.addView(heading(item.optString("name", "Export"), 17));
            // The read grant lets the chosen viewer open the content URI.
            action(c, "Open", true, () -> launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
            action(c, "Share", false, () -> launch(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share video")));
        }
    }

    void autoClip() {
        body.addView(heading("AutoClip", 29));
        body.addView(text("Bring in a video, transcribe its speech on this phone, then choose short moments.", 14, muted));
        toggle(body, "Find moments after import", findMoments, value -> findMoments = value);
        action(body, "Browse a video", true, () -> pick("autoclip", "video/*"));
        label(body, "OR PASTE A LINK");
        EditText link = new EditText(this);
        link.setSingleLine(true); link.setHint("https://…"); link.setTextColor(0xFFFFFFFF); link.setHintTextColor(faint);
        body.addView(link, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        action(body, "Import link", false, () -> importLink(link.getText().toString()));
        body.addView(text("Direct video links download here. YouTube links use the bundled importer.", 12, muted));
    }

    void importLink(String raw) {
        // A malformed URL, or a failure with no message, shows the generic hint; any other
        // validation error shows its own message.
        try { LinkImport.validate(raw); } catch (Exception e) { toast(e instanceof MalformedURLException || e.getMessage() == null ? "Paste an HTTPS YouTube or direct video link." : e.getMessage()); return; }
        if (importing || StudioService.busy) { toast("Wait for the current job"); return; }
        checkAccess(() -> {
            // findMoments is copied so that jobEnded uses the choice in force when this import
            // started, even if the toggle changes meanwhile.
            linkFind = findMoments;
            startForegroundService(new Intent(this, StudioService.class).setAction("link").putExtra("url", raw.trim()).putExtra("find", findMoments));
        });
    }

    /** Every project, each to open or delete (with the folder a link import downloaded into). */
    void projectLibrary() {
        List<Project> list = Project.list(this);
        label(body, "ALL PROJECTS · " + list.size());
        if (list.isEmpty()) body.addView(text("No projects yet.", 13, muted));
        for (Project p : list) {
            LinearLayout c = card(body);
            c.addView(heading(p.name, 17));
            c.addView(text(ClipLogic.clock(p.duration) + " · " + p.cues.size() + " caption lines", 12, muted));
            LinearLayout r = row();
            c.addView(r);
            // Delete asks for confirmation before anything is removed.
            Button open = button("Open", true, () -> hub.open(p, "")), delete = button("Delete", false, () -> new AlertDialog.Builder(this)
                    .setTitle("Delete " + p.name + "?").setMessage("The project and its downloaded import are removed. Your original video and exports stay.")
                    .setPositiveButton("Delete", (d, w) -> deleteProject(p)).setNegativeButton("Cancel", null).show());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
            lp.setMargins(0, dp(6), dp(6), dp(6));
            r.addView(open, lp); r.addView(delete, lp);
        }
    }

    void deleteProject(Project p) {
        if (StudioService.busy) { toast("Wait for the current job"); return; }
        //noinspection ResultOfMethodCallIgnored
        p.file(this).delete();
        // An empty import folder skips the folder cleanup.
        if (!p.importFolder.isEmpty()) LinkImport.deleteOwned(new File(p.importFolder));
        // If the open project is the one deleted, the field and the remembered id are both
        // dropped, so onCreate does not try to reload it.
        if (project != null && project.id.equals(p.id)) { project = null; getPreferences(MODE_PRIVATE).edit().remove("project").apply(); }
        toast("Deleted " + p.name);
        redrawPosition();
    }

    // ---------- Jobs ----------
    void job(String action) {
        if (project == null) { toast("Open a project first"); return; }
        if (importing || StudioService.busy) { toast("Wait for the current job"); return; }
        // Saved first so the service reads the latest edits from storage; a failed save stops the
        // job.
        try { project.save(this); } catch (Exception e) { toast(e.getMessage()); return; }
        String id = project.id;
        Runnable start = () -> startForegroundService(new Intent(this, StudioService.class).setAction(action).putExtra("project", id));
        // Only export waits for the access check; other actions start at once.
        if (action.equals("export")) checkAccess(start); else start.run();
    }

    /** Watches StudioService: shows the running job and, when one ends, its outcome. */
    final Runnable poll = new Runnable() { @Override public void run() {
        if (StudioService.busy) {
            // The bar is created here when a job started on a screen drawn without one.
            if (jobText == null) jobBar();
            jobText.setText(jobStatus());
        } else if (StudioService.runs != seenRuns) {
            seenRuns = StudioService.runs;
            jobEnded();
        }
        // Reschedules itself every 500 ms until onPause or onDestroy removes it.
        handler.postDelayed(this, 500);
    }};

    /**
     * For example, label Export at 42 percent gives "Export · 42%"; a null or empty label shows
     * Working.
     */
    String jobStatus() { return (StudioService.label == null || StudioService.label.isEmpty() ? "Working" : StudioService.label) + " · " + StudioService.percent + "%"; }

    void jobBar() {
        LinearLayout bar = row();
        bar.setPadding(dp(16), dp(6), dp(10), dp(6));
        bar.setBackgroundColor(0xFF19301F);
        jobText = text(jobStatus(), 13, LIME);
        bar.addView(jobText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(button("Cancel", false, () -> startService(new Intent(this, StudioService.class).setAction("cancel"))), new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        // Inserted at index 1, right below the root's first child; on an empty root it goes first.
        root.addView(bar, Math.min(1, root.getChildCount()));
    }

    void jobEnded() {
        // The outcome fields are copied before draw and the toast use them.
        String finished = StudioService.finished, result = StudioService.result, message = StudioService.message;
        jobText = null;
        boolean picks = false;
        if ("link".equals(finished) && result != null) {
            try {
                project = Project.load(this, result);
                getPreferences(MODE_PRIVATE).edit().putString("project", project.id).apply();
                screen = "editor";
                // Picks opens when moments were asked for at import time, or when the imported
                // project already has captions.
                picks = linkFind || !project.cues.isEmpty();
            } catch (Exception e) { message = e.getMessage(); }
        } else if (project != null) {
            // Other jobs reload the open project so the editor shows what the service wrote, and
            // that result is recorded as an undo step.
            try { project = Project.load(this, project.id); record(); } catch (Exception ignored) {}
            // Picks opens only after a transcription of the project an AutoClip import marked, and
            // only while the editor shows; any finished transcription clears the mark.
            picks = "transcribe".equals(finished) && project.id.equals(picksFor) && screen.equals("editor");
            if ("transcribe".equals(finished)) picksFor = null;
        }
        draw();
        // Opened after draw, because draw builds the workspace that the tool opens in.
        if (picks && mobileWorkspace != null) mobileWorkspace.openTool("Picks");
        if (message != null && !message.isEmpty()) toast(message);
    }

    /** Asks the server whether imports and exports are open; next runs only when they are. */
    void checkAccess(Runnable next) {
        // The network call runs on the io pool, and results return to the main thread through
        // handler.
        io.execute(() -> {
            boolean allowed = false;
            String plan = null, message;
            try {
                JSONObject status = AuthClient.get(this).commerce("status", new JSONObject());
                JSONObject access = status.optJSONObject("access");
                // Access counts as allowed only with an access object whose allowed is true;
                // commerce has already thrown when ok was not true.
                allowed = access != null && access.optBoolean("allowed");
                plan = status.optString("plan", "");
                message = access == null ? "" : access.optString("message", "");
                if (message.isEmpty()) message = allowed ? "Imports and exports are open." : "Your plan does not include this. Activate a plan to continue.";
            } catch (Exception e) {
                // Any failure, offline included, counts as refused and shows the error text.
                message = e.getMessage() == null ? "Could not check your plan. Try again when online." : e.getMessage();
            }
            boolean ok = allowed;
            String p = plan, m = message;
            handler.post(() -> {
                if (isDestroyed()) return;
                // plan stays null after a failure, so the last known plan is kept; an empty plan
                // shows as Unknown.
                if (p != null) accessPlan = p.isEmpty() ? "Unknown" : p;
                accessText = ok ? "Access: allowed. " + m : "Access: refused. " + m;
                if (ok) { if (next != null) next.run(); }
                else if (next != null && !isFinishing()) { pendingHubTool = null; PlansPanel.limit(this, m); }
                // On the account screen the result redraws the card. Elsewhere, only a check with
                // no follow-up action is reported by toast.
                if (screen.equals("device")) redrawPosition();
                else if (next == null) toast(accessText);
            });
        });
    }

    void releasePlayerOnly() {
        if (player != null) { player.release(); player = null; }
        // The view is detached so it does not keep the released player.
        if (playerView != null) playerView.setPlayer(null);
    }

    /** Channel Studio preview: the channel design as video effects over the selected video. */
    void preview() {
        if (project == null || playerView == null || isDestroyed()) return;
        // Any earlier player is released first, so only one preview player exists.
        releasePlayerOnly();
        try {
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            player.setVideoEffects(RenderEngine.visual(this, project, true));
            player.setMediaItem(RenderEngine.main(this, project).mediaItem);
            // A muted project plays its preview silently.
            player.setVolume(project.mute ? 0f : 1f);
            player.prepare();
        } catch (Exception e) { toast("Preview: " + e.getMessage()); }
    }

    // ---------- History ----------
    void beginHistory() {
        if (project == null) return;
        // A redraw of the same project records what was saved outside change(), such as Position.
        if (project.id.equals(historyId)) { record(); return; }
        // Opening another project starts an empty history, with its current state as the baseline.
        historyId = project.id; undo.clear(); redo.clear();
        current = state(project);
    }

    /**
     * Returns null when serialising fails, and record then skips the step.
     */
    String state(Project p) { try { return p.json().toString(); } catch (Exception e) { return null; } }

    /** Saves the project and records an undo step. */
    void change() {
        if (project == null) return;
        // A failed save is reported, but the state is still recorded, so undo still sees the
        // change.
        try { project.save(this); } catch (Exception e) { toast("Could not save: " + e.getMessage()); }
        record();
    }

    void record() {
        // Only the project that beginHistory started the history for is recorded.
        if (project == null || !project.id.equals(historyId)) return;
        String now = state(project);
        // An unchanged state adds nothing, so redraws and repeated saves make no empty undo steps.
        if (now == null || now.equals(current)) return;
        if (current != null) undo.push(current);
        // push adds at the head and removeLast drops the tail, so only the newest 50 steps are
        // kept.
        if (undo.size() > 50) undo.removeLast();
        // A new change makes the redo states stale.
        redo.clear();
        current = now;
    }

    /**
     * Moves one step between the stacks. Undo peeks the previous JSON, saves it as the project,
     * then pops it and pushes current onto redo; redo does the reverse. The pop happens only after
     * a successful save, so a failure leaves both stacks unchanged.
     */
    void history(boolean forward) {
        ArrayDeque<String> from = forward ? redo : undo, to = forward ? undo : redo;
        if (from.isEmpty()) { toast(forward ? "Nothing to redo" : "Nothing to undo"); return; }
        try {
            Project restored = Project.from(new JSONObject(from.peek()));
            restored.save(this);
            from.pop(); to.push(current);
            // current is rebuilt from the restored project, so the next record compares against
            // its exact serialised form.
            current = state(restored);
            project = restored;
            draw();
        } catch (Exception e) { toast(e.getMessage()); }
    }

    // ---------- Pickers ----------
    void pick(String kind, String mime) {
        // For example, music has index 5, so its code is 105. An unknown kind gives indexOf -1 and
        // code 99, which onActivityResult ignores.
        int code = 100 + Arrays.asList(KINDS).indexOf(kind);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Only video imports (source, source_channel and autoclip) are blocked by a running job
        // and checked for access; media for the open project opens the picker directly.
        if (!kind.startsWith("source") && !kind.equals("autoclip")) { launchFor(intent, code); return; }
        if (importing || StudioService.busy) { toast("Wait for the current job"); return; }
        checkAccess(() -> launchFor(intent, code));
    }

    void createDocument(String mime, String name, int requestCode) {
        // The result arrives in onActivityResult under requestCode; code 201 writes writeText into
        // the new document.
        launchFor(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name), requestCode);
    }

    void launchFor(Intent intent, int code) {
        try { startActivityForResult(intent, code); } catch (ActivityNotFoundException e) { toast("No file picker is available"); }
    }

    void launch(Intent intent) {
        try { startActivity(intent); } catch (ActivityNotFoundException e) { toast("No app can open this"); }
    }

    void openWebsite(Uri uri) { launch(new Intent(Intent.ACTION_VIEW, uri)); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker ends the import that a tool waited for.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) { pendingHubTool = null; return; }
        Uri uri = data.getData();
        if (requestCode == 201) {
            // Mode "wt" truncates, so a shorter text fully replaces an existing file.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                out.write(writeText.getBytes(StandardCharsets.UTF_8));
                toast("Saved");
            } catch (Exception e) { toast("Could not save: " + e.getMessage()); }
            return;
        }
        // Codes outside 100 to 108 match no picker kind and are ignored.
        if (requestCode < 100 || requestCode >= 100 + KINDS.length) return;
        String kind = KINDS[requestCode - 100];
        // The persistable grant keeps the URI readable after a restart, since the project stores
        // it as text. If the grant fails, the URI is still used for now.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
        if (kind.startsWith("source") || kind.equals("autoclip")) { importVideo(uri, kind); return; }
        // Media picks need an open project; without one the result is dropped.
        if (project == null) return;
        switch (kind) {
            case "channel_background": project.channelPicture = uri.toString(); change(); draw(); break;
            case "srt":
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // SRT files are capped at 4 MiB (4<<20 = 4,194,304 bytes).
                    applySrt(new String(readLimited(in, 4 << 20), StandardCharsets.UTF_8));
                    toast(project.cues.size() + " captions imported");
                } catch (Exception e) { toast("SRT not imported: " + e.getMessage()); }
                break;
            case "intro": case "outro":
                // Reading the duration opens the file, so it runs on io, and the project update is
                // posted back to the main thread.
                io.execute(() -> {
                    try {
                        long length = duration(uri);
                        handler.post(() -> {
                            // The saved length is cut to the clip's real length; for example,
                            // introMs 5000 with a 3200 ms clip becomes 3200.
                            if (kind.equals("intro")) { project.intro = uri.toString(); project.introSourceMs = length; project.introMs = Math.min(project.introMs, length); }
                            else { project.outro = uri.toString(); project.outroSourceMs = length; project.outroMs = Math.min(project.outroMs, length); }
                            change(); redrawPosition();
                        });
                    } catch (Exception e) { handler.post(() -> toast("This clip can't be read. Choose another video.")); }
                });
                break;
            // Music and logo only store the URI text.
            default: setMedia(kind, uri.toString()); change(); redrawPosition();
        }
    }

    /** Replaces the cues with a parsed SRT; a bad text throws and leaves the old cues. */
    void applySrt(String text) {
        // parseSrt runs before anything is assigned, so a throw leaves project.cues as it was; the
        // parsed list is copied into a new ArrayList.
        List<ClipLogic.Cue> cues = ClipLogic.parseSrt(text);
        project.cues = new ArrayList<>(cues);
        change();
        redrawPosition();
    }

    void setMedia(String kind, String value) {
        switch (kind) {
            case "music": project.music = value; break;
            case "logo": project.logo = value; break;
            // Removing an intro or outro also resets its source length to zero.
            case "intro": project.intro = value; if (value.isEmpty()) project.introSourceMs = 0; break;
            case "outro": project.outro = value; if (value.isEmpty()) project.outroSourceMs = 0; break;
        }
    }

    void importVideo(Uri uri, String kind) {
        if (importing || StudioService.busy) { toast("Wait for the current job"); return; }
        // Set at once on the main thread, so a second pick is refused while this import runs.
        importing = true;
        boolean channel = kind.equals("source_channel");
        io.execute(() -> {
            try {
                Project p = new Project();
                p.uri = uri.toString();
                p.name = name(uri) + (channel ? " · Channel" : "");
                p.duration = duration(uri);
                // Videos under 500 ms are refused. Every exit path resets importing on the main
                // thread.
                if (p.duration < 500) { handler.post(() -> { importing = false; toast("Video is too short"); }); return; }
                // As LinkImport: the first 30 s are selected; the channel exports the whole video.
                p.end = channel ? p.duration : Math.min(30_000, p.duration);
                CaptionPainter.defaults(this, p);
                if (channel) ChannelStudio.configure(p);
                p.save(this);
                handler.post(() -> {
                    project = p;
                    screen = channel ? "channel" : "editor";
                    getPreferences(MODE_PRIVATE).edit().putString("project", p.id).apply();
                    importDone();
                    // importDone has already cleared importing, so job can start. picksFor marks
                    // this project so that the end of its transcription opens Picks.
                    if (kind.equals("autoclip") && findMoments) { picksFor = p.id; job("transcribe"); }
                });
            } catch (Exception e) {
                handler.post(() -> { importing = false; toast("This video can't be read. Choose an MP4 or another common video file."); });
            }
        });
    }

    void importDone() {
        importing = false;
        String tool = pendingHubTool;
        pendingHubTool = null;
        // A waiting hub tool opens on the new project unless it is a channel project; otherwise
        // the screen the import chose is drawn.
        if (tool != null && !tool.isEmpty() && project != null && !project.channelMode) hub.open(project, tool);
        else draw();
    }

    /**
     * Returns the container duration in ms. Missing metadata throws, so callers treat the file as
     * unreadable.
     */
    long duration(Uri uri) throws Exception {
        try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
            r.setDataSource(this, uri);
            String value = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value == null) throw new IOException("No duration");
            return Long.parseLong(value);
        }
    }

    String name(Uri uri) {
        // The display name comes from the content provider; a failed or empty query falls back to
        // the URI's last path segment, then to Video.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last == null || last.isEmpty() ? "Video" : last;
    }

    /**
     * Reads in 16 KiB chunks and throws as soon as the total would pass max; a total of exactly
     * max is allowed. With max 20,000, a first read of 16,384 passes and a second read of 4,000
     * makes 20,384, which throws.
     */
    static byte[] readLimited(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 14];
        for (int n; (n = in.read(buffer)) != -1;) {
            if (out.size() + n > max) throw new IOException("File is too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The whole transcript as SRT text to edit or paste; Apply keeps the old cues on an error. */
    void editSrt() {
        if (project == null) return;
        EditText input = new EditText(this);
        // The range 0 to Long.MAX_VALUE includes every cue.
        input.setText(ClipLogic.srt(project.cues, 0, Long.MAX_VALUE));
        input.setTextSize(13); input.setTypeface(Typeface.MONOSPACE); input.setMinLines(8); input.setGravity(Gravity.TOP);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Edit / paste SRT").setView(input)
                .setPositiveButton("Apply", null).setNegativeButton("Cancel", null).create();
        // The Apply handler is replaced after show, because the default one would close the
        // dialog; this way an SRT error keeps the dialog and its text open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { applySrt(input.getText().toString()); dialog.dismiss(); }
            catch (Exception e) { toast(e.getMessage()); }
        }));
        dialog.show();
    }

    // ---------- Editor panels ----------
    void media(LinearLayout p, String label, String value, String kind, String mime) {
        label(p, label.toUpperCase(Locale.ROOT));
        // A chosen URI is shown by its display name, looked up through name().
        p.addView(text(value.isEmpty() ? "None chosen" : name(Uri.parse(value)), 14, value.isEmpty() ? muted : 0xFFFFFFFF));
        LinearLayout r = row();
        p.addView(r);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
        lp.setMargins(0, dp(4), dp(6), dp(4));
        r.addView(button("Choose", true, () -> pick(kind, mime)), lp);
        // Remove appears only after a file has been chosen.
        if (!value.isEmpty()) r.addView(button("Remove", false, () -> { setMedia(kind, ""); change(); redrawPosition(); }), lp);
    }

    void hook(LinearLayout p) {
        field(p, "HOOK TEXT · first seconds of the clip", project.hook, 120, value -> project.hook = value);
        // The UI shows seconds and the project stores ms; 2.5 s saves as 2500.
        slider(p, "Hook duration · seconds", 1f, 10f, project.hookMs / 1000f, value -> project.hookMs = Math.round(value * 1000));
        slider(p, "Hook size", 16f, 100f, project.hookSize, value -> project.hookSize = value);
    }

    void style(LinearLayout p) {
        media(p, "Logo", project.logo, "logo", "image/*");
        slider(p, "Logo size", .03f, .8f, project.logoSize, value -> project.logoSize = value);
        slider(p, "Logo opacity", 0f, 1f, project.logoOpacity, value -> project.logoOpacity = value);
        toggle(p, "Fill / crop · off fits the full video", project.fill, value -> project.fill = value);
        slider(p, "Zoom", 1f, 3f, project.zoom, value -> project.zoom = value);
        slider(p, "Horizontal position", -.8f, .8f, project.panX, value -> project.panX = value);
        slider(p, "Vertical position", -.8f, .8f, project.panY, value -> project.panY = value);
        action(p, "Creator presets", false, () -> CreatorPresets.show(this));
    }

    void captions(LinearLayout p) {
        p.addView(new CaptionPreview(this, project), new LinearLayout.LayoutParams(MATCH_PARENT, dp(150)));
        gap(p, 8);
        new CaptionTools(this, p).show();
    }

    void endings(LinearLayout p) {
        media(p, "Intro clip", project.intro, "intro", "video/*");
        // The slider runs from 0.5 s to the clip's length, capped at 15 s; a 9.3 s intro gives 0.5
        // to 9.3 s.
        if (!project.intro.isEmpty()) slider(p, "Intro length · seconds", .5f, Math.min(15f, project.introSourceMs / 1000f), project.introMs / 1000f, value -> project.introMs = Math.round(value * 1000));
        media(p, "Outro clip", project.outro, "outro", "video/*");
        if (!project.outro.isEmpty()) slider(p, "Outro length · seconds", .5f, Math.min(15f, project.outroSourceMs / 1000f), project.outroMs / 1000f, value -> project.outroMs = Math.round(value * 1000));
        toggle(p, "End card", project.endCard, value -> project.endCard = value);
        field(p, "END CARD TITLE", project.endTitle, 60, value -> project.endTitle = value);
        field(p, "SUBTITLE", project.endSub, 80, value -> project.endSub = value);
        field(p, "HANDLE", project.handle, 40, value -> project.handle = value);
        slider(p, "End card length · seconds", 1f, 15f, project.endMs / 1000f, value -> project.endMs = Math.round(value * 1000));
    }

    /** Suggested moments from the transcript, and the trim bar of the selection. */
    void picks(LinearLayout p) {
        Project pr = project;
        label(p, "SELECTION");
        TextView range = text(ClipLogic.clock(pr.start) + " – " + ClipLogic.clock(pr.end), 14, 0xFFFFFFFF);
        p.addView(range);
        // Each drag step updates the selected clip's range and the label. The save and undo step
        // come from the bar's click listener.
        RangeBar bar = new RangeBar(this, pr.duration, pr.start, pr.end, (s, e) -> { select(s, e); range.setText(ClipLogic.clock(s) + " – " + ClipLogic.clock(e)); });
        bar.setOnClickListener(v -> change());
        p.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        long[] targets = {15_000, 30_000, 45_000, 60_000};
        int chosen = -1;
        // chosen stays -1 when pickTarget matches none of the lengths, so no length button is
        // highlighted.
        for (int i = 0; i < targets.length; i++) if (targets[i] == pickTarget) chosen = i;
        choices(p, "MOMENT LENGTH", new String[]{"15 s", "30 s", "45 s", "60 s"}, chosen, i -> pickTarget = targets[i]);
        if (pr.cues.isEmpty()) { p.addView(text("No transcript yet. Generate captions first, then find moments here.", 14, LIME)); return; }
        List<ClipLogic.Pick> moments = ClipLogic.picks(pr.cues, pr.duration, pickTarget);
        if (moments.isEmpty()) p.addView(text("No moments of this length. Try a shorter length.", 14, muted));
        for (ClipLogic.Pick m : moments) {
            LinearLayout c = card(p);
            c.addView(heading(ClipLogic.clock(m.start) + " – " + ClipLogic.clock(m.end), 16));
            c.addView(text(m.title, 13, muted));
            // Clearing sequence makes the selection a single range from start to end.
            action(c, "Use as selection", true, () -> { pr.sequence = ""; pr.start = m.start; pr.end = m.end; change(); draw(); });
            // Queued clips also wait for the access check. Each is a snapshot with a new id, a
            // single range and the moment's start time in its name.
            action(c, "Add to export queue", false, () -> checkAccess(() -> {
                try {
                    Project clip = pr.snapshot();
                    clip.id = UUID.randomUUID().toString(); clip.sequence = ""; clip.start = m.start; clip.end = m.end;
                    clip.name = pr.name + " · " + ClipLogic.clock(m.start);
                    ExportQueue.add(this, clip);
                    toast("Added to the export queue");
                } catch (Exception e) { toast(e.getMessage()); }
            }));
        }
    }

    /** Sets the selected clip's range. */
    void select(long s, long e) {
        List<long[]> ranges = Sequence.ranges(project);
        // With no workspace the first range is edited, and the index is clamped to the last range.
        int i = mobileWorkspace == null ? 0 : Math.min(mobileWorkspace.selected, ranges.size() - 1);
        ranges.set(i, new long[]{s, e});
        Sequence.save(project, ranges, i);
    }

    // ---------- View helpers ----------
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }

    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    TextView text(String value, int size, int color) {
        TextView t = new TextView(this);
        t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setLineSpacing(0, 1.1f);
        t.setPadding(0, dp(2), 0, dp(2));
        return t;
    }

    TextView heading(String value, int size) { TextView t = text(value, size, 0xFFFFFFFF); t.setTypeface(Typeface.DEFAULT_BOLD); return t; }

    GradientDrawable bg(int color, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }

    Button button(String value, boolean primary, Runnable r) {
        Button b = new Button(this);
        b.setText(value); b.setAllCaps(false); b.setTextSize(15);
        b.setTextColor(primary ? BG : 0xFFFFFFFF);
        b.setBackground(bg(primary ? LIME : 0xFF1D2A21, 14));
        b.setOnClickListener(v -> r.run());
        return b;
    }

    void action(LinearLayout p, String value, boolean primary, Runnable r) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        lp.setMargins(0, dp(5), 0, dp(5));
        p.addView(button(value, primary, r), lp);
    }

    LinearLayout card(LinearLayout p) {
        LinearLayout c = col();
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable shape = bg(0xFF151E18, 16);
        shape.setStroke(dp(1), 0xFF28332C);
        c.setBackground(shape);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, dp(6), 0, dp(6));
        p.addView(c, lp);
        return c;
    }

    void gap(LinearLayout p, int height) { p.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

    void label(LinearLayout p, String value) { TextView t = text(value, 11, LIME); t.setPadding(0, dp(12), 0, dp(4)); p.addView(t); }

    void toast(String message) {
        // Off the main thread the toast is reposted to handler, so background work may call it
        // directly. A null message shows a generic text.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> toast(message)); return; }
        Toast.makeText(this, message == null ? "Something went wrong" : message, Toast.LENGTH_LONG).show();
    }

    void toggle(LinearLayout p, String value, boolean on, BoolSet set) {
        Switch s = new Switch(this);
        s.setText(value); s.setTextColor(0xFFFFFFFF); s.setTextSize(15); s.setChecked(on);
        s.setMinHeight(dp(48));
        // Each flip saves and records an undo step.
        s.setOnCheckedChangeListener((v, checked) -> { set.set(checked); change(); });
        p.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void field(LinearLayout p, String value, String current, int maxLength, TextSet set) {
        label(p, value);
        EditText input = new EditText(this);
        input.setSingleLine(true); input.setTextColor(0xFFFFFFFF); input.setText(current);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every text change saves and records a state, so typing adds one undo step per
            // change.
            @Override public void afterTextChanged(Editable s) { set.set(s.toString()); change(); }
        });
        p.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
    }

    /** A 0..1000 seek bar over min..max; the value is saved when the drag ends. */
    void slider(LinearLayout p, String value, float min, float max, float current, FloatSet set) {
        TextView title = text(value + " · " + String.format(Locale.US, "%.2f", current), 13, muted);
        p.addView(title);
        SeekBar bar = new SeekBar(this);
        bar.setMax(1000);
        // The current value maps onto 0 to 1000 and is clamped; with min 1, max 3 and current 2
        // the progress is 500.
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, (current - min) / (max - min))) * 1000));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean touching;
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                if (!user) return;
                // For example, progress 250 with min 1 and max 3 gives 1.5.
                float v = min + (max - min) * progress / 1000f;
                title.setText(value + " · " + String.format(Locale.US, "%.2f", v));
                set.set(v);
                // During a drag values are applied but not saved; a change made without touch,
                // such as from a key, saves at once.
                if (!touching) change();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { touching = true; }
            // Releasing saves once, so a whole drag adds a single undo step.
            @Override public void onStopTrackingTouch(SeekBar s) { touching = false; change(); }
        });
        p.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
    }

    void choices(LinearLayout p, String value, String[] labels, int selected, IntSet set) {
        if (!value.isEmpty()) label(p, value);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout r = row();
        strip.addView(r);
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            // Each tap applies the index, saves and redraws, so the highlight moves to the tapped
            // button.
            Button b = button(labels[i], i == selected, () -> { set.set(index); change(); redrawPosition(); });
            b.setTextSize(13);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
            lp.setMargins(0, dp(4), dp(6), dp(4));
            r.addView(b, lp);
        }
        p.addView(strip);
    }
}
