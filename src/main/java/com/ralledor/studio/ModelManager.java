/*
 * Manages the three Whisper speech models. Tiny is obtained through Speech.model; base and small
 * are downloaded from Hugging Face into the app's files directory as ggml-<name>.bin. NAMES, BYTES
 * and HASH are parallel arrays indexed through index(). A download streams to a .part file, must
 * match the exact byte count and SHA-256, and is then renamed into place, which lets available()
 * treat an exact size as installed. show() lists the models, assigns an installed one to the open
 * project, or starts StudioService with action "model" to fetch it.
 */
package com.ralledor.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

final class ModelManager {
    static final String[] NAMES = {"tiny", "base", "small"};
    /**
     * Exact model sizes in bytes, also used for the free-space check, the overrun abort and the
     * progress percent.
     */
    static final long[] BYTES = {77691713, 147951465, 487601967};
    static final String[] HASH = {
            "be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21",
            "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe",
            "1be3a9b2063867b937e64e2ec7483364a79917e157fa98c5d94b5c1fffea987b"};

    /**
     * Unknown names throw IllegalArgumentException, so file, available and download reject
     * anything outside NAMES.
     */
    static int index(String model) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(model)) return i;
        throw new IllegalArgumentException("Unknown speech model");
    }

    /**
     * index is called only to validate the name before building the path.
     */
    static File file(Context c, String model) {
        index(model);
        return new File(c.getFilesDir(), "ggml-" + model + ".bin");
    }

    static boolean available(Context c, String model) {
        int i = index(model);
        // Tiny (index 0) counts as available without a file check. For the others, a missing file
        // has length 0 and fails the exact-size test.
        return i == 0 || file(c, model).length() == BYTES[i];
    }

    static void download(Context c, String model, BooleanSupplier cancelled,
                         BiConsumer<String, Integer> progress) throws Exception {
        int i = index(model);
        if (i == 0) { Speech.model(c); return; }
        // Requires the model size plus 300 MiB free. For base, 147,951,465 + 314,572,800 =
        // 462,524,265, so the message reads "Free at least 462 MB".
        if (c.getFilesDir().getUsableSpace() < BYTES[i] + (300L << 20))
            throw new IOException("Free at least " + ((BYTES[i] + (300L << 20)) / 1_000_000)
                    + " MB for this model");
        File out = file(c, model), temp = new File(out + ".part");
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-"
                    + model + ".bin");
            // Allows up to seven requests. A non-3xx response must be 200, and each redirect
            // target must be https. Exhausting the loop leaves conn null, which fails the check
            // after the loop.
            for (int r = 0; r < 7; r++) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.setInstanceFollowRedirects(false);
                int code = conn.getResponseCode();
                if (code < 300 || code >= 400) {
                    if (code != 200) throw new IOException("Model server returned HTTP " + code);
                    break;
                }
                url = new URL(url, conn.getHeaderField("Location"));
                if (!"https".equals(url.getProtocol())) throw new IOException("Unsafe model redirect");
                conn.disconnect();
                conn = null;
            }
            if (conn == null || conn.getResponseCode() != 200) throw new IOException("Too many download redirects");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0, lastUi = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream stream = new FileOutputStream(temp)) {
                byte[] buffer = new byte[1 << 16];
                for (int n; (n = in.read(buffer)) != -1;) {
                    if (cancelled.getAsBoolean()) throw new CancellationException();
                    total += n;
                    // Aborts as soon as the stream exceeds the expected size, rather than after
                    // reading everything.
                    if (total > BYTES[i]) throw new IOException("Unexpected model size");
                    stream.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    // Reports progress after each further 1 MiB of data, as a percent of the
                    // expected size.
                    if (total - lastUi > (1 << 20)) {
                        progress.accept("Downloading Whisper " + model + " · " + (total / 1_000_000) + " MB",
                                (int) (total * 100 / BYTES[i]));
                        lastUi = total;
                    }
                }
            }
            StringBuilder actual = new StringBuilder();
            // b & 255 makes the value non-negative, giving two lowercase hex digits per byte.
            for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b & 255));
            // Both the byte count and the hash must match before the file replaces the model path.
            if (total != BYTES[i] || !actual.toString().equals(HASH[i]))
                throw new IOException("Model checksum mismatch; download discarded");
            if (!temp.renameTo(out)) throw new IOException("Could not save model");
        } finally {
            if (conn != null) conn.disconnect();
            // Always runs. After a successful rename the .part file no longer exists, and after
            // any failure this removes the partial download.
            temp.delete();
        }
    }

    /**
     * The item order matches NAMES, so `which` indexes directly into NAMES and BYTES.
     */
    static void show(MainActivity a) {
        String[] items = {
                "Tiny · bundled · fastest",
                "Base · 148 MB · improved accuracy",
                "Small · 488 MB · slower, more memory"};
        new AlertDialog.Builder(a).setTitle("Local speech models")
                .setItems(items, (d, which) -> {
                    String model = NAMES[which];
                    // An installed model is assigned to the open project and change() is called.
                    // With no project open, only a hint is shown.
                    if (available(a, model)) {
                        if (a.project != null) {
                            a.project.speechModel = model;
                            a.change();
                            a.toast("Selected Whisper " + model);
                        } else a.toast(model + " is installed. Select it in a project's Caption Studio.");
                        return;
                    }
                    new AlertDialog.Builder(a).setTitle("Download Whisper " + model + "?")
                            .setMessage("Downloads " + (BYTES[which] / 1_000_000)
                                    + " MB from Hugging Face. Speech stays on your phone. "
                                    + "Larger models take longer; start with Base on 6 GB devices.")
                            .setPositiveButton("Download", (confirm, button) -> {
                                // While StudioService.busy is set, a second download is refused.
                                // Otherwise the service is started and the activity is redrawn
                                // after 250 ms.
                                if (StudioService.busy) { a.toast("Wait for the current job"); return; }
                                a.startForegroundService(new Intent(a, StudioService.class)
                                        .setAction("model").putExtra("model", model));
                                a.handler.postDelayed(a::draw, 250);
                            }).setNegativeButton("Cancel", null).show();
                })
                .setNegativeButton("Close", null).show();
    }
}
