/*
 * Tests MainActivity's screens and jobs the way a user reaches them. Each test seeds preferences,
 * saved projects or the export queue, starts the activity, taps views by text or content
 * description, and checks what was saved, launched or shown. The service's work is never run:
 * tests read the service intents the activity starts, and play a job's end by writing
 * StudioService's public static fields, then idling the main looper so the screen reacts. Access
 * is scripted by replacing the auth client's transport, videos are a bundled MP4 whose duration
 * the metadata retriever shadow reports, and pickers are answered with `receiveResult`.
 */
package com.ralledor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs that run through MainActivity, reached the way a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by `start()` and null until then. `access`, `video`, `screen` and the picker helpers all
     * use it, so start must come first.
     */
    MainActivity activity;

    /**
     * `busy` is static and outlives the test, so it is cleared after each one to keep a job begun
     * here from refusing jobs in the next test.
     */
    @After public void jobsEnd() { StudioService.busy = false; }

    /**
     * The application exists before any activity, so `saved` and preference seeding can run before
     * `start()`.
     */
    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

    MainActivity start() { return activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Test-only billing answer: the stand-in server answers unpaid, so paid access exists only here. */
    void access(boolean allowed) {
        // The same reply answers every action and path: plan Pro or Free, an access object with
        // the allowed flag and a refusal message, and one INR 99 monthly plan. Each call replaces
        // the transport, so a test can switch access midway.
        AuthClient.get(activity).transport = (path, payload, token) -> new JSONObject().put("ok", true).put("plan", allowed ? "Pro" : "Free")
                .put("access", new JSONObject().put("allowed", allowed).put("message", allowed ? "" : "Free allowance used today"))
                .put("plans", new JSONArray().put(new JSONObject().put("id", "m1").put("name", "Monthly").put("currency", "INR").put("price", "99")));
    }

    /** A short MP4 (test data) under the given name: the host cannot decode media, so the retriever shadow (the README's stand-in) gives its duration. */
    Uri video(String name, long ms) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        // REPLACE_EXISTING lets a test reuse a file name. The bytes are always the same clip; only
        // the duration registered below differs.
        try (InputStream clip = getClass().getResourceAsStream("/clip.mp4")) { Files.copy(clip, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        Uri uri = Uri.fromFile(file);
        // Registers the duration for this exact data source, so the retriever reports `ms`. For
        // example, `video("talk.mp4", 95_000)` yields a 95 s import.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        return uri;
    }

    Project saved(String name, long duration, String... cues) throws Exception {
        Project p = new Project();
        // `end` is capped at 30 s: a 60_000 ms project ends at 30_000, a 2_000 ms one at 2_000.
        p.name = name; p.uri = "file:///clip.mp4"; p.duration = duration; p.end = Math.min(30_000, duration);
        // Cue i spans i*5000 to i*5000+4000, so with three cues the third covers 10_000–14_000
        // with 1 s gaps.
        for (int i = 0; i < cues.length; i++) p.cues.add(new ClipLogic.Cue(i * 5000L, i * 5000L + 4000, cues[i]));
        p.save(app());
        return p;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep. Unlike a mid-loop timeout, the check is
        // made once more at the end and asserted, so a late success still passes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the main looper's clock by 600 ms, so callbacks posted with a delay also run, not
     * only those already due.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        // Pre-order walk: a view is added before its children, so index 0 is the first match in
        // layout order.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    static View find(View root, String text) {
        for (View v : views(root, View.class, new ArrayList<>()))
            if ((v instanceof TextView && ((TextView) v).getText().toString().equals(text)) || text.equals(v.getContentDescription())) return v;
        return null;
    }

    View screen() { return activity.getWindow().getDecorView(); }
    /**
     * Only valid while the editor is open and its sheet dialog exists; otherwise `mobileWorkspace`
     * or `sheet` is null.
     */
    View sheet() { return activity.mobileWorkspace.sheet.getWindow().getDecorView(); }
    boolean shows(View root, String text) { return find(root, text) != null; }

    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) fail("No view " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowActivity.IntentForResult picker() throws InterruptedException {
        // Peek first, without consuming, so the request is removed only once it has surely
        // arrived.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void answer(ShadowActivity.IntentForResult request, Uri uri) {
        // Delivers RESULT_OK with `uri` as the data, as if the user chose that file in the picker
        // opened by `request`.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    Intent service(String action) throws InterruptedException {
        // Peeks only at the next started service. If an unconsumed service with another action
        // sits ahead, this waits until `until` fails, so tests consume services in order.
        until(() -> { Intent i = shadowOf(activity.getApplication()).peekNextStartedService(); return i != null && action.equals(i.getAction()); });
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    void jobEnds(String action, String result, String message) {
        // Writes the fields the activity reads to learn a job ended: `runs` must grow so the end
        // counts as new, and `busy` must drop. The 600 ms idle then lets the screen react.
        StudioService.finished = action; StudioService.result = result; StudioService.message = message;
        StudioService.runs++; StudioService.busy = false;
        idle();
    }

    @Test public void startOpensHomeRestoresTheLastProjectAndCleansUp() throws Exception {
        Project last = saved("Beach talk", 60_000);
        // Records the project as last opened under the activity's preference key, so start should
        // restore it.
        app().getSharedPreferences("MainActivity", 0).edit().putString("project", last.id).commit();
        // A leftover export file in the cache that startup must delete.
        File stale = new File(app().getCacheDir(), "export-1.mp4");
        assertTrue(stale.createNewFile());
        start();
        assertEquals(last.id, activity.project.id);
        assertFalse(stale.exists());
        for (String text : new String[]{"Create a video", "Continue creating", "Beach talk", "Home", "Projects", "Tools", "Account"}) assertTrue(text, shows(screen(), text));
    }

    @Test public void projectsTabRunsAndClearsTheExportQueueAndRetriesTheLastJob() throws Exception {
        Project p = saved("Queued", 60_000);
        // Two entries for one project, so clearing completed entries later leaves exactly one
        // behind.
        ExportQueue.add(app(), p); ExportQueue.add(app(), p);
        // Without a recorded start, "Resume / retry" would have no job to repeat.
        Recovery.record(app(), new Intent().setAction("export").putExtra("project", p.id)); // as the service records its start
        start();
        tap(screen(), "Projects");
        tap(screen(), "Export queue");
        // Confirming the queue dialog starts the "queue" job.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        service("queue");
        // Plays the service's part: takes the next entry as running, then marks it finished with
        // an output address while the dialog is open.
        String running = ExportQueue.next(activity).getString("id");
        tap(screen(), "Export queue"); // opened while the clip runs
        ExportQueue.finish(activity, running, "content://media/1", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Clear completed
        idle();
        // Only the finished entry is cleared; the other stays "queued".
        assertEquals("queued", ExportQueue.read(activity).getJSONObject(0).getString("state"));
        assertEquals(1, ExportQueue.read(activity).length());
        tap(screen(), "Export queue");
        // Clearing the whole queue asks again, and only the confirm empties it.
        tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Clear entire queue");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, ExportQueue.read(activity).length());
        tap(screen(), "Resume / retry");
        Intent retry = service("export");
        assertEquals(p.id, retry.getStringExtra("project"));
        // The retry repeats the recorded export for the same project with `resume` set.
        assertTrue(retry.getBooleanExtra("resume", false));
    }

    @Test public void projectsTabDeletesAProjectAndTheFolderItsLinkImportMade() throws Exception {
        Project p = saved("Downloaded", 60_000);
        File folder = new File(app().getFilesDir(), "imports/one");
        // Stands for a link import's download folder holding the downloaded file.
        assertTrue(new File(folder, "video.mp4").getParentFile().mkdirs() && new File(folder, "video.mp4").createNewFile());
        p.importFolder = folder.getAbsolutePath(); p.save(app());
        start();
        tap(screen(), "Projects");
        assertTrue(shows(screen(), "Export queue") && shows(screen(), "ALL PROJECTS · 1"));
        tap(screen(), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(p.file(activity).exists());
        // Deleting the project also removes its import folder and clears the open project.
        assertFalse(folder.exists());
        assertNull(activity.project);
        assertTrue(shows(screen(), "ALL PROJECTS · 0"));
    }

    @Test public void aToolWithNoProjectImportsAVideoThenOpensThatTool() throws Exception {
        start(); access(true);
        tap(screen(), "Tools");
        tap(screen(), "Speech models");
        // "Speech models" opens its dialog even with no project.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tap(screen(), "Trim & arrange");
        // With no project, "Trim & arrange" offers to import first; the positive button does that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Import video
        ShadowActivity.IntentForResult request = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("video/*", request.intent.getType());
        answer(request, video("talk.mp4", 95_000));
        until(() -> activity.mobileWorkspace != null);
        Project p = Project.load(activity, activity.project.id);
        assertEquals("talk.mp4", p.name);
        assertEquals(95_000, p.duration);
        // A 95 s import is capped to a 30 s selection, and afterwards the tool that asked for the
        // import opens.
        assertEquals(30_000, p.end);
        assertEquals("Edit", activity.mobileWorkspace.sheetTool);
    }

    @Test public void aToolImportThatIsRefusedOrCancelledOpensNoToolLater() throws Exception {
        start(); access(false);
        tap(screen(), "Tools");
        tap(screen(), "Trim & arrange");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without access, the import is refused before any picker opens, and the tool waiting for
        // it is dropped.
        until(() -> "Activate your plan".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertNull(activity.pendingHubTool);
        access(true);
        tap(screen(), "Find moments");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A cancelled picker must also drop the waiting tool, so a later import from Home opens no
        // tool sheet.
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        tap(screen(), "Home");
        tap(screen(), "Create a video");
        answer(picker(), video("later.mp4", 50_000));
        until(() -> activity.mobileWorkspace != null);
        // An empty `sheetTool` means no tool sheet was opened.
        assertEquals("", activity.mobileWorkspace.sheetTool);
    }

    @Test public void createAVideoIsRefusedWithoutAccessAndAnUnreadableOrTooShortFileEndsInAToast() throws Exception {
        start(); access(false);
        tap(screen(), "Create a video");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activate your plan", shadowOf(limit).getTitle().toString());
        // No picker may open while access is refused.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Paid meanwhile: the plan list, opened from Home, refreshes access and says what it found.
        access(true);
        // The refusal dialog's positive button opens the plan list, which can recheck access.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != limit);
        tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Refresh access after payment");
        // After the recheck, a toast reports access as allowed.
        until(() -> ShadowToast.showedToast("Access: allowed. Imports and exports are open."));
        tap(screen(), "Create a video");
        File junk = new File(activity.getFilesDir(), "notes.txt");
        // Plain text saved under a file address, which the import must find unreadable.
        Files.write(junk.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        answer(picker(), Uri.fromFile(junk));
        until(() -> !activity.importing);
        assertTrue(ShadowToast.showedToast("This video can't be read. Choose an MP4 or another common video file."));
        tap(screen(), "Create a video");
        // A 300 ms clip must be refused as too short.
        answer(picker(), video("blink.mp4", 300));
        until(() -> !activity.importing);
        assertTrue(ShadowToast.showedToast("Video is too short"));
        assertNull(activity.project);
        // Neither failed import may leave a project in memory or on disk.
        assertTrue(Project.list(activity).isEmpty());
    }

    @Test public void accountTabShowsThePlanAndAccessAsLastChecked() throws Exception {
        start(); access(false);
        tap(screen(), "Account");
        // The Account tab shows plan and access from the last check, including the refusal
        // message.
        until(() -> shows(screen(), "Plan: Free"));
        assertTrue(shows(screen(), "Access: refused. Free allowance used today"));
        assertTrue(shows(screen(), "My Account") && shows(screen(), "Plans & access") && shows(screen(), "Check for updates"));
        access(true);
        // A check with a null callback only refreshes the tab: the plan text updates and no dialog
        // opens.
        activity.checkAccess(null);
        until(() -> shows(screen(), "Plan: Pro"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void finishedVideosOpenAndShare() throws Exception {
        start();
        // Finished exports are read from a JSON list in the "studio" preferences, each with a name
        // and a content address.
        activity.getSharedPreferences("studio", 0).edit().putString("exports", new JSONArray()
                .put(new JSONObject().put("name", "NOVA-1.mp4").put("uri", "content://media/video/7")).toString()).commit();
        tap(screen(), "Projects");
        tap(screen(), "Finished videos & share");
        assertTrue(shows(screen(), "NOVA-1.mp4"));
        tap(screen(), "Open");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://media/video/7", open.getDataString());
        tap(screen(), "Share");
        // Share goes through a chooser, so the actual send intent is the chooser's EXTRA_INTENT,
        // with the video as its stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://media/video/7"), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void autoClipImportsALinkInTheServiceShowsItAndOpensPicks() throws Exception {
        start(); access(true);
        tap(screen(), "AutoClip");
        EditText link = views(screen(), EditText.class, new ArrayList<>()).get(0);
        // An empty link, then an http link, must each be refused with a toast before any service
        // starts.
        tap(screen(), "Import link");
        assertTrue(ShadowToast.showedToast("Paste an HTTPS YouTube or direct video link."));
        link.setText("http://example.com/a.mp4");
        tap(screen(), "Import link");
        assertTrue(ShadowToast.showedToast("Use an HTTPS YouTube or direct video link, without a username/password in the URL."));
        link.setText("https://example.com/a.mp4");
        tap(screen(), "Import link");
        Intent start = service("link");
        assertEquals("https://example.com/a.mp4", start.getStringExtra("url"));
        // A valid link starts the "link" job with the address and `find` set, so the import goes
        // on to look for picks.
        assertTrue(start.getBooleanExtra("find", false));
        // The service runs the job: the screen follows it and can cancel it.
        StudioService.busy = true; StudioService.label = "Downloading · 3 MB"; StudioService.percent = 40;
        idle();
        assertTrue(shows(screen(), "Downloading · 3 MB · 40%"));
        // Cancel sends a "cancel" intent to the service rather than stopping anything itself.
        tap(screen(), "Cancel");
        service("cancel");
        // The project the job would have made, saved so the ending can open it by id.
        Project made = saved("a.mp4", 60_000, "one", "two");
        jobEnds("link", made.id, "Imported a.mp4");
        // When a link job ends, the editor opens on the returned project with the Picks sheet and
        // the job's message as a toast.
        assertEquals("editor", activity.screen);
        assertEquals(made.id, activity.project.id);
        assertEquals("Picks", activity.mobileWorkspace.sheetTool);
        assertTrue(ShadowToast.showedToast("Imported a.mp4"));
    }

    @Test public void autoClipBrowseRunsTheTranscriptThenOpensPicks() throws Exception {
        start(); access(true);
        tap(screen(), "AutoClip");
        tap(screen(), "Browse a video");
        answer(picker(), video("interview.mp4", 120_000));
        Intent job = service("transcribe");
        // Browsing a file imports it, then starts transcription for the new project.
        assertEquals(activity.project.id, job.getStringExtra("project"));
        StudioService.busy = true;
        idle();
        Project p = Project.load(activity, activity.project.id);
        // Plays the service writing captions into the saved project while it runs.
        p.cues.add(new ClipLogic.Cue(0, 4000, "hello there")); p.save(activity);
        jobEnds("transcribe", p.id, "Captions ready · 1 lines");
        // The ending reloads the project from disk, so the cue written meanwhile is seen.
        assertEquals(1, activity.project.cues.size());
        assertEquals("Picks", activity.mobileWorkspace.sheetTool);
    }

    @Test public void channelStudioImportsTheWholeVideoPreviewsAndExports() throws Exception {
        start(); access(true);
        tap(screen(), "Channel Studio");
        tap(screen(), "Browse a video");
        answer(picker(), video("vlog.mp4", 42_000));
        until(() -> shows(screen(), "Export channel video"));
        assertTrue(activity.project.channelMode);
        // Channel mode keeps the whole video, so `end` equals the full 42 s, not a 30 s cap.
        assertEquals(42_000, activity.project.end);
        assertEquals("vlog.mp4 · Channel", activity.project.name);
        assertNotNull(activity.player);
        tap(screen(), "Export channel video");
        // Export is started for the current channel project.
        assertEquals(activity.project.id, service("export").getStringExtra("project"));
    }

    void openEditor(Project p) {
        start();
        // The saved project is listed on Home by its name, and tapping it opens the editor.
        tap(screen(), p.name);
        assertEquals("editor", activity.screen);
    }

    @Test public void editorSplitsUndoesRedoesAndRefusesBadEdits() throws Exception {
        Project p = saved("Split me", 60_000);
        openEditor(p);
        tap(screen(), "Edit");
        activity.player.seekTo(10_000);
        tap(sheet(), "Split at playhead");
        // Splitting at 10 s turns one range into two.
        assertEquals(2, Sequence.ranges(activity.project).size());
        tap(screen(), "Undo");
        // Undo and redo are checked on the saved file, so each step is persisted, not just shown.
        assertEquals(1, Sequence.ranges(Project.load(activity, p.id)).size());
        tap(screen(), "Redo");
        assertEquals(10_000, Sequence.ranges(Project.load(activity, p.id)).get(1)[0]);
        // The clip selected by seeking stays selected across the redraw after each edit, and so does snap.
        activity.mobileWorkspace.seek(15_000);
        tap(screen(), "Edit");
        tap(sheet(), "Duplicate selected clip");
        tap(screen(), "Edit");
        tap(sheet(), "Move clip earlier");
        // After the duplicate there are three clips; moving the selected copy earlier puts a clip
        // starting at 10 s first.
        assertEquals(10_000, Sequence.ranges(Project.load(activity, p.id)).get(0)[0]);
        tap(screen(), "Edit");
        tap(sheet(), "Snap seeking to 30 fps grid");
        tap(sheet(), "Done");
        // Snap begins on here; the sheet's toggle turns it off.
        assertFalse(activity.mobileWorkspace.snap);
        // Three clips: two deletes leave one, and the third must be refused with a toast.
        for (int i = 0; i < 3; i++) { tap(screen(), "Edit"); tap(sheet(), "Delete selected clip"); }
        assertTrue(ShadowToast.showedToast("Keep at least one clip"));
        tap(screen(), "Edit");
        tap(sheet(), "Trim selected clip");
        AlertDialog trim = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = views(trim.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Start 0 s, end 0.2 s: a 0.2 s range, under the 0.5 s minimum, so it is refused and the
        // clip count stays 1.
        fields.get(0).setText("0"); fields.get(1).setText("0.2");
        trim.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowToast.showedToast("Use a valid range of at least 0.5 seconds"));
        assertEquals(1, Sequence.ranges(activity.project).size());
    }

    @Test public void editorPanelsSetMusicHookLogoPresetsAndEndings() throws Exception {
        Project p = saved("Panels", 60_000);
        openEditor(p);
        tap(screen(), "Audio");
        tap(sheet(), "Choose");
        answer(picker(), Uri.parse("content://music/1"));
        // The chosen music address is saved to the project at once.
        assertEquals("content://music/1", Project.load(activity, p.id).music);
        tap(screen(), "Text");
        views(sheet(), EditText.class, new ArrayList<>()).get(0).setText("Wait for it");
        // The hook is saved as it is typed, with no confirm step.
        assertEquals("Wait for it", Project.load(activity, p.id).hook);
        tap(screen(), "Overlay");
        tap(sheet(), "Creator presets");
        assertEquals("Your creator presets", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap(screen(), "Endings");
        tap(sheet(), "Choose");
        answer(picker(), video("intro.mp4", 2_000));
        // Waits until the intro's measured length (2 s from the registered duration) reaches the
        // project.
        until(() -> activity.project.introSourceMs == 2_000);
        // A 2 s intro plays 2 s, as export clamps it: the 3 s default follows.
        assertEquals(2_000, Project.load(activity, p.id).introMs);
        tap(sheet(), "End card");
        assertTrue(Project.load(activity, p.id).endCard);
    }

    @Test public void captionsImportEditAndExportSrt() throws Exception {
        Project p = saved("Words", 60_000, "hello world");
        openEditor(p);
        tap(screen(), "Captions");
        // The captions sheet holds exactly one live preview.
        assertEquals(1, views(sheet(), CaptionPreview.class, new ArrayList<>()).size());
        views(sheet(), ScrollView.class, new ArrayList<>()).get(0).scrollTo(0, 200);
        tap(sheet(), "Transcript");
        // After 200 px of scroll, switching to Transcript rebuilds the sheet at the same scroll
        // position.
        assertEquals(200, views(sheet(), ScrollView.class, new ArrayList<>()).get(0).getScrollY()); // the rebuilt sheet keeps its place
        tap(sheet(), "Import SRT");
        File bad = new File(activity.getFilesDir(), "bad.srt");
        // A cue whose end (5 s) comes before its start (1 s) must make the whole import fail.
        Files.write(bad.toPath(), "1\n00:00:05,000 --> 00:00:01,000\nbackwards\n".getBytes(StandardCharsets.UTF_8));
        answer(picker(), Uri.fromFile(bad));
        assertTrue(ShadowToast.showedToast("SRT not imported: Caption end must follow its start"));
        // A failed import leaves the existing captions untouched.
        assertEquals("hello world", Project.load(activity, p.id).cues.get(0).text);
        tap(sheet(), "Edit / paste full SRT");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        views(edit.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("1\n00:00:01,000 --> 00:00:02,000\nnew words\n");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The pasted SRT replaces the cues once confirmed.
        assertEquals("new words", Project.load(activity, p.id).cues.get(0).text);
        tap(sheet(), "Export edit SRT");
        ShadowActivity.IntentForResult save = picker();
        // Exporting opens a save picker with request code 201.
        assertEquals(201, save.requestCode);
        File out = new File(activity.getFilesDir(), "out.srt");
        answer(save, Uri.fromFile(out));
        // Each written cue is its index, its time line, its text and then a blank line.
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nnew words\n\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void positionAndWordTimingOpenFromTheCaptionsSheet() throws Exception {
        Project p = saved("Placed", 60_000, "hello world");
        openEditor(p);
        tap(screen(), "Captions");
        tap(sheet(), "Position");
        assertTrue(activity.workspaceDialog.isShowing());
        // Locks the caption position, then saves and closes the dialog.
        tap(activity.workspaceDialog.getWindow().getDecorView(), "Lock");
        tap(activity.workspaceDialog.getWindow().getDecorView(), "Save & close");
        assertNull(activity.workspaceDialog);
        assertEquals("editor", activity.screen);
        // Saving Position is one undo step: one undo clears the lock.
        tap(screen(), "Undo"); // what Position saved is one step of the editor's history
        assertFalse(Project.load(activity, p.id).captionLocked);
        tap(screen(), "Captions");
        tap(sheet(), "Word timing");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void findMomentsUsesAMomentTrimsItAndQueuesItBehindAccess() throws Exception {
        String[] lines = new String[12];
        // Twelve question lines at 5 s spacing give the pick finder enough material for several
        // picks.
        for (int i = 0; i < 12; i++) lines[i] = "this is line number " + i + " of the talk?";
        Project p = saved("Talk", 60_000, lines);
        start(); access(true);
        tap(screen(), "Tools");
        tap(screen(), "Find moments");
        // Chooses the first listed project, which opens the editor on the Picks sheet.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Picks", activity.mobileWorkspace.sheetTool);
        // The same call with the same 30 s limit yields the picks the sheet shows, so their order
        // and bounds can be compared.
        List<ClipLogic.Pick> picks = ClipLogic.picks(p.cues, p.duration, 30_000);
        List<View> use = new ArrayList<>();
        for (View v : views(sheet(), TextView.class, new ArrayList<>())) if ("Use as selection".contentEquals(((TextView) v).getText())) use.add(v);
        // The second "Use as selection" button must set the selection start to the second pick's
        // start.
        use.get(1).performClick();
        idle();
        assertEquals(picks.get(1).start, Project.load(activity, p.id).start);
        tap(screen(), "AI Tools");
        RangeBar bar = views(sheet(), RangeBar.class, new ArrayList<>()).get(0);
        // Laid out 1000 px wide, so `bar.x` maps times to real positions.
        bar.layout(0, 0, 1000, 100);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Pressing at the current end's position grabs that handle; move and release at the 40
            // s position drag it there. The y of 50 is the bar's vertical middle.
            MotionEvent e = MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? bar.x(picks.get(1).end) : bar.x(40_000), 50, 0);
            bar.dispatchTouchEvent(e); e.recycle();
        }
        // The drag sets the end within 100 ms of 40 s, allowing for pixel rounding.
        assertEquals(40_000, Project.load(activity, p.id).end, 100);
        tap(sheet(), "Add to export queue");
        until(() -> ExportQueue.read(activity).length() == 1);
        access(false);
        tap(sheet(), "Add to export queue");
        until(() -> "Activate your plan".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // With access withdrawn, a second add must be refused and the queue must keep its single
        // entry.
        assertEquals(1, ExportQueue.read(activity).length());
    }

    @Test public void rulesTheJobsRestOn() throws Exception {
        start();
        // A job is refused while another runs; an export waits for the access check.
        Project q = saved("Busy", 60_000);
        activity.project = q;
        StudioService.busy = true;
        // While `busy` is set, any job is refused with a toast.
        activity.job("export");
        assertTrue(ShadowToast.showedToast("Wait for the current job"));
        StudioService.busy = false;
        access(false);
        activity.job("export");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With access refused, an export shows the refusal dialog and starts no service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
