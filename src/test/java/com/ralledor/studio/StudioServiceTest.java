/*
 * Drives StudioService jobs under Robolectric and checks what each leaves behind: the static busy,
 * finished, message and result fields, the "studio" and "recovery" preferences, files in the cache
 * and files folders, and rows in a SQLite-backed provider registered for the "media" authority.
 * Each test saves a Project, starts the service with an action intent, then polls the main looper
 * until the job's own thread reports that it has finished. Shadows supply video frames, metadata
 * and face detection, and a local HTTPS server supplies downloads. setUp registers the provider
 * again and clears its static crash flag before each test.
 */
package com.ralledor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StudioServiceTest {
    /** Stand-in (tests only) for the device's media store, which Robolectric lacks: the "media" authority, rows in SQLite, file contents in the cache folder. */
    public static final class Media extends ContentProvider {
        /**
         * Static and volatile, so a value set on the test thread is seen on the job thread; while
         * it is true, every update throws, so a row inserted by an export is never changed
         * afterwards.
         */
        static volatile boolean crash;
        SQLiteDatabase db;
        @Override public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            // Only _id and is_pending have declared types; SQLite keeps whatever values the export
            // puts in the other columns.
            db.execSQL("create table v(_id integer primary key, _display_name, mime_type, relative_path, is_pending integer)");
            return true;
        }
        /**
         * The row id is the uri's last path segment: a uri ending in /7 gives {"7"} for the _id=?
         * placeholder, and query, update and delete ignore the caller's own selection.
         */
        static String[] id(Uri u) { return new String[]{u.getLastPathSegment()}; }
        /**
         * The projection passes straight through; a null projection returns all columns, which the
         * recovery test relies on when it only counts rows.
         */
        @Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) { return db.query("v", c, "_id=?", id(u), null, null, null); }
        /**
         * The new row's id is appended to the caller's uri, and that uri is what later calls pass
         * back in.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert("v", null, v)); }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            if (crash) throw new IllegalStateException("process died");
            return db.update("v", v, "_id=?", id(u));
        }
        @Override public int delete(Uri u, String s, String[] a) { return db.delete("v", "_id=?", id(u)); }
        @Override public String getType(Uri u) { return "video/mp4"; }
        /**
         * Contents live in the cache folder as media-<id>, for example media-7; parseMode turns a
         * mode string such as "w" into flags, and "w" creates the file that a later read opens.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media-" + u.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        // A fresh provider per test, so rows from an earlier test are gone.
        Robolectric.setupContentProvider(Media.class, "media");
        // The flag is static, so a true left by the crash test would otherwise break every later
        // export.
        Media.crash = false;
    }

    /**
     * Saves a two-second project trimmed to its first second, pointing at in.mp4 in the files
     * folder; that file is not written here, so frames and metadata come from the shadows.
     */
    Project project(String name) throws Exception {
        Project p = new Project();
        p.name = name;
        p.uri = Uri.fromFile(new File(app.getFilesDir(), "in.mp4")).toString();
        p.duration = 2000;
        p.end = 1000;
        p.save(app);
        return p;
    }

    /**
     * The action string picks the job: "export", "queue", "faces", "transcribe", "model", "link"
     * or "cancel".
     */
    Intent job(String action) { return new Intent(app, StudioService.class).setAction(action); }

    /**
     * Runs onCreate, then onStartCommand with flags 0 and start id 1; it returns while the job
     * still runs on its own thread, which lets a test look at the service mid-job.
     */
    ServiceController<StudioService> start(Intent intent) {
        return Robolectric.buildService(StudioService.class, intent).create().startCommand(0, 1);
    }

    void run(Intent intent) throws Exception {
        start(intent);
        await(intent.getAction());
    }

    /** The job runs on its own thread and ends on the main thread. */
    static void await(String action) throws Exception {
        // Each pass idles the main looper so that work the job posted there can run and clear
        // busy; the loop gives up after 3000 passes of at least 10 ms, about 30 s.
        for (int i = 0; i < 3000 && StudioService.busy; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertFalse(StudioService.busy);
        // finished must name this action, so both a timeout and a different job's end fail the
        // test.
        assertEquals(action, StudioService.finished);
    }

    /**
     * The job the service has recorded as in progress, JSON with an "action" field; "" when
     * nothing is recorded.
     */
    String recordedJob() { return app.getSharedPreferences("recovery", 0).getString("job", ""); }

    @Test public void exportPublishesToMoviesAndHistory() throws Exception {
        Project p = project("Clip A");
        ServiceController<StudioService> s = start(job("export").putExtra("project", p.id));
        // Checked before await: a foreground notification must be up while the job runs.
        assertNotNull(shadowOf(s.get()).getLastForegroundNotification());
        await("export");
        assertEquals("Saved to Movies/NOVA", StudioService.message);
        // Export history is a JSON array in the "studio" preferences; this test makes one export,
        // so it is entry 0.
        JSONObject entry = new JSONArray(app.getSharedPreferences("studio", 0).getString("exports", "")).getJSONObject(0);
        assertEquals("Clip A", entry.getString("name"));
        Uri uri = Uri.parse(entry.getString("uri"));
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"is_pending", "relative_path"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // is_pending 0 and relative_path Movies/NOVA show that the row was published after
            // writing.
            assertEquals(0, c.getInt(0));
            assertEquals("Movies/NOVA", c.getString(1));
        }
        // Reading 8 bytes shows that the provider's media-<id> file received content.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { assertTrue(in.read(new byte[8]) == 8); }
        // After a success, no recovery marker, no export- temp file in the cache and no recorded
        // job may remain.
        assertFalse(app.getSharedPreferences("recovery", 0).contains("pending-export"));
        assertEquals(0, app.getCacheDir().list((d, n) -> n.startsWith("export-")).length);
        assertEquals("", recordedJob());
        // The service must both leave the foreground and stop itself.
        assertTrue(shadowOf(s.get()).isForegroundStopped() && shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void queueExportsInOrderAndStopsAtAFailedClip() throws Exception {
        Project bad = project("Bad");
        // The logo points at a file that does not exist, so this clip's export fails; the queue
        // holds One, Two, Bad and Four at indexes 0 to 3.
        bad.logo = Uri.fromFile(new File(app.getFilesDir(), "gone.png")).toString();
        for (Project p : new Project[]{project("One"), project("Two"), bad, project("Four")}) ExportQueue.add(app, p);
        run(job("queue"));
        JSONArray q = ExportQueue.read(app);
        assertEquals("done", q.getJSONObject(1).getString("state"));
        // Only index 1 is checked for "done"; a history of 2 entries shows that One and Two were
        // both exported.
        assertEquals(2, new JSONArray(app.getSharedPreferences("studio", 0).getString("exports", "")).length());
        // The failed clip is marked interrupted with the service's final message as its error, and
        // the clip after it stays queued.
        assertEquals("interrupted", q.getJSONObject(2).getString("state"));
        assertEquals(StudioService.message, q.getJSONObject(2).getString("error"));
        assertEquals("queued", q.getJSONObject(3).getString("state"));
    }

    @Test public void exportCutShortBeforePublishingIsRemovedAtNextStart() throws Exception {
        Media.crash = true; // the process dies while the row is still pending
        // With update throwing, the inserted row is never updated, and its uri stays in "recovery"
        // under "pending-export".
        run(job("export").putExtra("project", project("Clip").id));
        Uri pending = Uri.parse(app.getSharedPreferences("recovery", 0).getString("pending-export", ""));
        try (Cursor c = app.getContentResolver().query(pending, null, null, null, null)) { assertEquals(1, c.getCount()); }
        // Cleanup at the next start deletes that row and removes the marker.
        Recovery.cleanup(app);
        try (Cursor c = app.getContentResolver().query(pending, null, null, null, null)) { assertEquals(0, c.getCount()); }
        assertFalse(app.getSharedPreferences("recovery", 0).contains("pending-export"));
    }

    @Test public void faceReframeOnFramesWithoutFacesEndsWithFaceFollowsMessage() throws Exception {
        Project p = project("Faces");
        Bitmap frame = Bitmap.createBitmap(384, 216, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff808080);
        // One frame each at 0 and 500 ms of the one-second trim, keyed in microseconds (t * 1000).
        for (long t = 0; t < 1000; t += 500)
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, Uri.parse(p.uri)), t * 1000, 384, 384, frame);
        run(job("faces").putExtra("project", p.id));
        assertEquals("No clear frontal face found. Use manual pan/zoom for this clip.", StudioService.message);
        // With no face found, faceFollow stays off.
        assertFalse(Project.load(app, p.id).faceFollow);
    }

    /** Android's face detector is native and finds nothing here: this one finds a face in each frame once the test lets it go on. */
    @Implements(FaceDetector.class)
    public static class OneFace {
        /**
         * running tells the test that detection has begun; go holds the job thread inside
         * fft_detect until the test has saved its edit.
         */
        static final CountDownLatch running = new CountDownLatch(1), go = new CountDownLatch(1);
        /**
         * The first call parks the job thread; after go is released, every frame reports one face.
         */
        @Implementation protected int fft_detect(Bitmap frame) throws InterruptedException { running.countDown(); go.await(); return 1; }
        @Implementation protected void fft_get_face(FaceDetector.Face face, int i) {
            // Reflection fills the Face's private fields: confidence 0.9, midpoint (250, 100),
            // eyes 40 apart.
            setField(face, "mConfidence", 0.9f); setField(face, "mMidPointX", 250f); setField(face, "mMidPointY", 100f); setField(face, "mEyesDist", 40f);
        }
    }

    @Test @Config(shadows = OneFace.class)
    public void faceReframeSavesTheTrackAndKeepsEditsMadeWhileItRuns() throws Exception {
        Project p = project("Faces");
        // fill starts false so that the later check shows the job turned it on.
        p.fill = false; p.save(app);
        Bitmap frame = Bitmap.createBitmap(384, 216, Bitmap.Config.ARGB_8888);
        for (long t = 0; t < 1000; t += 500)
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(app, Uri.parse(p.uri)), t * 1000, 384, 384, frame);
        start(job("faces").putExtra("project", p.id));
        // Edit only once the job is parked inside detection.
        assertTrue(OneFace.running.await(10, TimeUnit.SECONDS));
        Project edit = Project.load(app, p.id);
        edit.hook = "Wait for it";
        // Saved while detection is paused, so keeping the hook shows that the job merged its
        // result into this newer copy instead of writing over it.
        edit.save(app);
        OneFace.go.countDown();
        await("faces");
        assertEquals("Face framing ready", StudioService.message);
        Project saved = Project.load(app, p.id);
        assertEquals("Wait for it", saved.hook);
        assertTrue(saved.faceFollow && saved.fill);
        JSONArray points = new JSONObject(saved.faceTrack).getJSONArray("points");
        assertEquals(2, points.length());
        // Index 1 of point 1 is the midpoint x of 250 over the 384-px frame width, about 0.651.
        assertEquals(250 / 384.0, points.getJSONArray(1).getDouble(1), 1e-3);
    }

    @Test public void jobsStopAtWhatThisMachineLacksAndSaySoPlainly() throws Exception {
        // No model file exists and nova.invalid is a reserved name that never resolves, so each
        // job ends with a plain error.
        run(job("transcribe").putExtra("project", project("Talk").id));
        assertEquals("File not found: ggml-tiny.bin", StudioService.message);
        run(job("model").putExtra("model", "tiny"));
        assertEquals("File not found: ggml-tiny.bin", StudioService.message);
        // A failed model download stays recorded as the current job.
        assertEquals("model", new JSONObject(recordedJob()).getString("action"));
        run(job("link").putExtra("url", "https://nova.invalid/clip.mp4").putExtra("find", false));
        assertEquals("Could not reach nova.invalid. Check the internet connection.", StudioService.message);
    }

    /** Serves https://localhost:PORT/ with a key made here, trusted by HttpsURLConnection until close. */
    static AutoCloseable serve(HttpHandler handler, int[] port) throws Exception {
        // Only a unique path is needed: the empty temp file is deleted so keytool can create the
        // keystore there.
        File keys = File.createTempFile("tls", ".p12");
        keys.delete();
        // keytool from the running JDK makes an EC key pair with a self-signed certificate for CN
        // and SAN localhost; exit code 0 is asserted.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "local", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "password")
                .redirectErrorStream(true).start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, "password".toCharArray()); }
        // The key is now held in memory, so the file can go.
        keys.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(store, "password".toCharArray());
        // The key store doubles as the trust store, so the server's own self-signed certificate is
        // trusted.
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Port 0 on the loopback address lets the system pick a free port, which is read back into
        // port[0].
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        port[0] = server.getAddress().getPort();
        // The client side changes through the process-wide default socket factory; closing
        // restores the previous factory and stops the server at once.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return () -> { HttpsURLConnection.setDefaultSSLSocketFactory(before); server.stop(0); };
    }

    @Test public void directVideoLinkImportsAProject() throws Exception {
        int[] port = {0};
        try (AutoCloseable server = serve(x -> {
            // The retriever stand-in answers for the file that the import is writing.
            for (File d : new File(app.getFilesDir(), "imports").listFiles()) {
                // Metadata is registered when the request arrives, for video.mp4 in every folder
                // under imports, because the import's folder exists by then.
                String path = new File(d, "video.mp4").getAbsolutePath();
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "95000");
            }
            x.getResponseHeaders().add("Content-Type", "video/mp4");
            // Content length 4096 matches the body, which the saved file's size is checked
            // against.
            x.sendResponseHeaders(200, 4096);
            x.getResponseBody().write(new byte[4096]);
            x.close();
        }, port)) {
            run(job("link").putExtra("url", "https://localhost:" + port[0] + "/clip.mp4").putExtra("find", false));
        }
        assertEquals("Imported clip.mp4", StudioService.message);
        Project p = Project.load(app, StudioService.result);
        // With a 95 000 ms duration, the new project's end is 30 000 ms.
        assertEquals(30_000, p.end);
        assertEquals(4096, new File(Uri.parse(p.uri).getPath()).length());
        assertEquals("", recordedJob());
    }

    @Test public void cancelStopsARunningDownload() throws Exception {
        int[] port = {0};
        CountDownLatch sending = new CountDownLatch(1);
        try (AutoCloseable server = serve(x -> {
            // Declares 100 MiB (100 << 20) and sends 1600 chunks of 64 KiB at least 20 ms apart,
            // over 30 s, so the download is far from done when it is cancelled.
            x.sendResponseHeaders(200, 100 << 20);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 1600; i++) { out.write(new byte[1 << 16]); out.flush(); sending.countDown(); Thread.sleep(20); }
            } catch (Exception closed) { /* the client went away */ }
        }, port)) {
            start(job("link").putExtra("url", "https://localhost:" + port[0] + "/long.mp4"));
            // Cancel only once the first chunk is out, so the download is under way.
            assertTrue(sending.await(20, TimeUnit.SECONDS));
            // The cancel job is sent while the link job still runs; await then waits for the link
            // job to end.
            start(job("cancel"));
            await("link");
        }
        assertEquals("Cancelled", StudioService.message);
        // Cancelling removes the partial import folder but leaves the link job recorded.
        assertEquals(0, new File(app.getFilesDir(), "imports").list().length);
        assertEquals("link", new JSONObject(recordedJob()).getString("action"));
    }
}
