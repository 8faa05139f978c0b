/*
 * Downloads a video from an HTTPS link into a new per-import folder under the app's files
 * directory and turns it into a saved Project. fetch validates the link, then either runs the
 * bundled yt-dlp extractor for YouTube hosts (installed and SHA-256-checked by
 * installBundledExtractor) or streams the file itself through direct, which follows redirects by
 * hand. Both paths poll the caller's cancellation supplier and keep RESERVE bytes of storage free;
 * cancel stops the extractor run tagged with PROCESS. After downloading, the file must report a
 * video track and a duration before the project is saved. Any failure deletes the import folder.
 */
package com.ralledor.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AtomicFile;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

public final class LinkImport {
    public static final String PROCESS = "nova-link-import";
    /**
     * LIMIT is 3 << 30 bytes (3 GiB), the cap for direct downloads. RESERVE is 400 MiB of free
     * space that every download must leave on the volume.
     */
    static final long LIMIT = 3L << 30;
    static final long RESERVE = 400L << 20;

    public interface Progress { void set(String label, int percent); }

    public static URL validate(String raw) throws Exception {
        URL url = new URL(raw.trim());
        if (!url.getProtocol().equals("https") || url.getHost().isEmpty() || url.getUserInfo() != null)
            throw new IOException("Use an HTTPS YouTube or direct video link, without a username/password in the URL.");
        return url;
    }

    /**
     * The host is compared case-insensitively. "m.youtube.com" matches by suffix, but
     * "notyoutube.com" does not, because the suffix includes the leading dot.
     */
    static boolean youtube(URL url) {
        String h = url.getHost().toLowerCase(Locale.ROOT);
        return h.equals("youtu.be") || h.equals("youtube.com") || h.endsWith(".youtube.com");
    }

    /**
     * Any exception from the library is ignored, so callers can invoke this unconditionally.
     */
    public static void cancel() {
        try { YoutubeDL.getInstance().destroyProcessById(PROCESS); } catch (Exception ignored) {}
    }

    public static Project fetch(Context c, String raw, BooleanSupplier cancelled, Progress progress) throws Exception {
        URL url = validate(raw);
        // A random UUID folder per import keeps repeated imports from sharing files; fetch owns
        // this folder and deletes it on failure.
        File folder = new File(new File(c.getFilesDir(), "imports"), UUID.randomUUID().toString());
        if (!folder.mkdirs()) throw new IOException("Cannot create import folder");
        try {
            File video;
            if (youtube(url)) {
                progress.set("Preparing YouTube importer", 0);
                // The extractor library is initialised first, then its binary is replaced by the
                // bundled one, and then FFmpeg is set up, which the merge to mp4 below relies on.
                YoutubeDL.getInstance().init(c);
                installBundledExtractor(c);
                FFmpeg.getInstance().init(c);
                // Checked once before the potentially long extractor run starts.
                if (cancelled.getAsBoolean()) throw new CancellationException();
                YoutubeDLRequest request = new YoutubeDLRequest(url.toString());
                // Restricts the run to a single video with no cache, bounded retries and a size
                // cap, and skips live streams through the match filter.
                request.addOption("--no-playlist").addOption("--no-mtime").addOption("--no-cache-dir")
                        .addOption("--socket-timeout", 20).addOption("--retries", 2)
                        .addOption("--fragment-retries", 2).addOption("--max-filesize", "3G")
                        .addOption("--match-filter", "!is_live");
                // Preference order: AVC video up to 720p plus m4a audio (merged), then a single
                // mp4 up to 720p, then any single mp4, then the best single file.
                request.addOption("-f", "bv*[height<=720][vcodec^=avc1]+ba[ext=m4a]/"
                        + "b[height<=720][ext=mp4]/b[ext=mp4]/b");
                request.addOption("--merge-output-format", "mp4");
                request.addOption("--restrict-filenames");
                // Output lands in the import folder as video.<ext>, so the folder scan below finds
                // it.
                request.addOption("-o", new File(folder, "video.%(ext)s").getAbsolutePath());
                // The progress callback is where the run is stopped: it calls cancel when the user
                // cancels or when free space in the folder drops below RESERVE.
                YoutubeDL.getInstance().execute(request, PROCESS, false, (p, eta, line) -> {
                    if (cancelled.getAsBoolean() || folder.getUsableSpace() < RESERVE) cancel();
                    progress.set("Downloading YouTube video · " + Math.round(p) + "%", Math.round(p));
                    return Unit.INSTANCE;
                });
                // Picks the largest finished file and skips .part and .ytdl leftovers, so any
                // intermediate stream files left beside the merged output are not chosen over a
                // bigger one.
                File best = null;
                File[] files = folder.listFiles();
                if (files != null) for (File f : files)
                    if (f.isFile() && !f.getName().endsWith(".part") && !f.getName().endsWith(".ytdl")
                            && (best == null || f.length() > best.length())) best = f;
                if (best == null) throw new IOException("No downloadable video was returned. Private, "
                        + "restricted or unavailable videos cannot be imported.");
                video = best;
            } else {
                video = new File(folder, "video.mp4");
                direct(url, video, cancelled, progress);
            }
            // One final cancellation check covers both download paths before any project state is
            // built.
            if (cancelled.getAsBoolean()) throw new CancellationException();
            Project project = new Project();
            project.uri = Uri.fromFile(video).toString();
            project.importFolder = folder.getAbsolutePath();
            project.name = youtube(url) ? "YouTube clip" : lastName(url);
            project.sourceLink = url.toString();
            // HAS_VIDEO must be "yes", which rejects pages or audio served from a link. A missing
            // duration makes parseLong throw, and the outer catch then removes the folder.
            try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
                r.setDataSource(video.getAbsolutePath());
                if (!"yes".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                    throw new IOException("The link did not return a supported video. Use a direct video file link, not a webpage.");
                project.duration = Long.parseLong(r.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION));
            }
            // Clips under 500 ms are rejected. The initial end is capped at 30 s: for example, a
            // 12,000 ms clip ends at 12,000 and a 90,000 ms clip ends at 30,000.
            if (project.duration < 500) throw new IOException("Video is too short");
            project.end = Math.min(30_000, project.duration);
            CaptionPainter.defaults(c, project);
            project.save(c);
            return project;
        } catch (Exception e) {
            deleteOwned(folder);
            throw e;
        }
    }

    // Copies the bundled yt-dlp binary into place once per version, verifying its SHA-256.
    static void installBundledExtractor(Context c) throws Exception {
        SharedPreferences prefs = c.getSharedPreferences("importer", Context.MODE_PRIVATE);
        // The marker is written only after a verified install, so a failed or mismatched copy is
        // retried on the next call.
        if ("2026.08.19".equals(prefs.getString("bundled", ""))) return;

        File root = new File(new File(c.getNoBackupFilesDir(), "youtubedl-android"), "yt-dlp");
        File binary = new File(root, "yt-dlp");
        // AtomicFile writes to a side file and replaces the binary only on finishWrite. On a
        // checksum mismatch or I/O error, failWrite discards the side file and leaves the previous
        // binary in place.
        AtomicFile temp = new AtomicFile(binary);
        FileOutputStream out = null;
        try (InputStream source = c.getResources().openRawResource(R.raw.ytdlp)) {
            out = temp.startWrite();
            byte[] buffer = new byte[1 << 16];
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int n; (n = source.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
            }
            StringBuilder actual = new StringBuilder();
            // Builds the lowercase hex digest, two characters per byte, for comparison with the
            // expected string.
            for (byte b : digest.digest()) actual.append(String.format("%02x", b));
            if (!actual.toString().equals("1fa6733c37ea6fb51c99ad8fe785e7b7e5f3246c9b980230329d4fb72ed8d4d6"))
                throw new IOException("Importer checksum mismatch");
            temp.finishWrite(out);
            prefs.edit().putString("bundled", "2026.08.19").apply();
        } catch (Exception e) {
            if (out != null) temp.failWrite(out);
            throw e;
        }
    }

    static String lastName(URL url) {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "Imported video" : name.substring(0, Math.min(80, name.length()));
    }

    /**
     * Allows up to six requests. A non-3xx response ends the loop with its connection still open.
     * If every attempt redirects, conn is null afterwards and "Too many redirects" is thrown.
     */
    static void direct(URL start, File file, BooleanSupplier cancelled, Progress progress) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = start;
            // Redirects are followed by hand so every hop is re-validated.
            for (int r = 0; r < 6; r++) {
                if (cancelled.getAsBoolean()) throw new CancellationException();
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("User-Agent", "NOVA-Studio/2.0 Android");
                int code = conn.getResponseCode();
                if (code < 300 || code >= 400) break;
                String next = conn.getHeaderField("Location");
                if (next == null) throw new IOException("Empty redirect");
                // A relative Location is resolved against the current hop, then checked with
                // validate, so a hop to http or to URL credentials throws.
                url = new URL(url, next);
                validate(url.toString());
                conn.disconnect();
                conn = null;
            }
            if (conn == null) throw new IOException("Too many redirects");
            int code = conn.getResponseCode();
            if (code != 200) throw new IOException("Video server returned HTTP " + code
                    + ". Check that the link is public and still valid.");
            String type = conn.getContentType();
            // HTML and JSON responses are rejected. A missing content type is allowed through.
            if (type != null && (type.contains("text/html") || type.contains("application/json")))
                throw new IOException("This is a webpage, not a video file. Paste a YouTube link or direct MP4 URL.");
            // The length is -1 when the server does not send it. Math.max(0, …) then reduces the
            // pre-check to RESERVE alone, and the per-chunk checks below enforce LIMIT and RESERVE
            // during the transfer.
            long expected = conn.getContentLengthLong();
            if (expected > LIMIT) throw new IOException("Link import limit is 3 GB. Download a smaller video or browse a local file.");
            if (file.getParentFile().getUsableSpace() < Math.max(0, expected) + RESERVE)
                throw new IOException("Not enough free storage for this download");
            long total = 0, lastUi = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                for (int n; (n = in.read(buffer)) != -1;) {
                    if (cancelled.getAsBoolean()) throw new CancellationException();
                    total += n;
                    if (total > LIMIT || file.getParentFile().getUsableSpace() < RESERVE)
                        throw new IOException("Download stopped: size or storage limit reached");
                    out.write(buffer, 0, n);
                    // Progress is throttled to about one update every 500 ms. The percent is 0
                    // when the length is unknown; for example, 50 MiB of 200 MiB reports 25.
                    if (System.currentTimeMillis() - lastUi > 500) {
                        progress.set("Downloading · " + (total >> 20) + " MB",
                                expected > 0 ? (int) (total * 100 / expected) : 0);
                        lastUi = System.currentTimeMillis();
                    }
                }
            }
            // Fails on a length mismatch against the declared size, or on zero bytes. The partial
            // file is left for fetch's cleanup.
            if ((expected > 0 && total != expected) || total == 0)
                throw new IOException(expected > 0 && total != expected
                        ? "Download was incomplete. Retry the link." : "Server returned an empty file");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Individual delete
     * results are ignored.
     */
    static void deleteOwned(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) { if (f.isDirectory()) deleteOwned(f); else f.delete(); }
        dir.delete();
    }
}
