/*
 * Checks a release feed for a newer build of this app and offers to open its download address.
 * check fetches the feed on host.io and hands the text to parse for validation. It then compares
 * versionCode with the installed one and posts a toast or a dialog to the main thread. Any failure
 * on the way ends in a toast.
 */
package com.ralledor.studio;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateCenter {
    static final String FEED = "https://releases.example/api/android-release.php";

    /**
     * Rejects a feed whose package differs or whose versionCode is below 1. It also rejects an
     * apkUrl that is not https on one of two allowed hosts or that carries user info, and a sha256
     * that is not 64 hex characters. The checksum's format is the only thing checked.
     */
    static JSONObject parse(String raw) throws Exception {
        JSONObject release = new JSONObject(raw);
        if (!release.getString("package").equals("com.ralledor.studio") || release.getInt("versionCode") < 1)
            throw new IOException("This update is for a different app");
        URI url = new URI(release.getString("apkUrl"));
        if (!"https".equals(url.getScheme()) || (!"mirror.example".equals(url.getHost())
                && !"releases.example".equals(url.getHost())) || url.getUserInfo() != null)
            throw new IOException("Invalid update download address");
        if (!release.getString("sha256").matches("[a-fA-F0-9]{64}"))
            throw new IOException("Update checksum is missing");
        return release;
    }

    static void check(MainActivity host) {
        host.toast("Checking for a published NOVA Studio update…");
        host.io.execute(() -> {
            try {
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(FEED).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are not followed, so a redirect status fails the HTTP_OK check.
                connection.setInstanceFollowRedirects(false);
                String raw;
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new IOException("No update feed is published yet. Your installed app is unchanged.");
                    try (InputStream input = connection.getInputStream()) {
                        // Reads the body through readLimited with a 65536-byte limit and decodes
                        // it as UTF-8.
                        raw = new String(MainActivity.readLimited(input, 65536),
                                StandardCharsets.UTF_8);
                    }
                } finally {
                    connection.disconnect();
                }
                JSONObject release = parse(raw);
                long current = host.getPackageManager()
                        .getPackageInfo(host.getPackageName(), 0).getLongVersionCode();
                host.handler.post(() -> {
                    // parse already required a versionCode of at least 1; an equal or lower code
                    // means the install is current.
                    if (release.optLong("versionCode") <= current) {
                        host.toast("You have the latest published Studio version");
                        return;
                    }
                    new AlertDialog.Builder(host)
                            .setTitle("NOVA " + release.optString("versionName"))
                            .setMessage(release.optString("notes") + "\n\nDownload the signed APK, then open it to update. Your projects are kept. Android verifies the app signing certificate.")
                            .setPositiveButton("Download", (d, w) ->
                                    host.openWebsite(Uri.parse(release.optString("apkUrl"))))
                            .setNegativeButton("Later", null).show();
                });
            } catch (Exception error) {
                // Exceptions without a message get a generic retry-when-online hint.
                host.handler.post(() -> host.toast(error.getMessage() == null
                        ? "Could not check updates. Retry when online." : error.getMessage()));
            }
        });
    }
}
