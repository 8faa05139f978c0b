/*
 * Keeps export jobs persistent as a JSON array in export-queue.json in the app files directory,
 * written through AtomicFile. Each entry holds an id, a state, and the project JSON; finish adds
 * result and error. add appends an entry, next claims the first entry not marked done by setting
 * it to running, and finish records the outcome. read, write, add, next and finish all synchronize
 * on the class, so their read-modify-write steps cannot interleave. show lists the jobs in a
 * dialog with start, clear-completed and clear-all actions, each guarded by StudioService.busy.
 */
package com.ralledor.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AtomicFile;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExportQueue {
    /**
     * A new AtomicFile is made on every call, so ordering between writers comes from the class
     * lock, not from this object.
     */
    static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "export-queue.json"));
    }

    /**
     * Any failure, whether a missing file, a read error or invalid JSON, yields an empty array.
     * The next write then replaces the file.
     */
    static synchronized JSONArray read(Context context) {
        try (InputStream input = file(context).openRead()) {
            return new JSONArray(new String(MainActivity.readLimited(input, 32 * 1024 * 1024),
                    StandardCharsets.UTF_8));
        } catch (Exception none) {
            return new JSONArray();
        }
    }

    /**
     * If the write fails after startWrite, failWrite discards the partial file before the error is
     * rethrown. If startWrite itself throws, there is nothing to discard.
     */
    static synchronized void write(Context context, JSONArray queue) throws Exception {
        AtomicFile atomic = file(context);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(queue.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    static synchronized void add(Context context, Project project) throws Exception {
        JSONArray queue = read(context);
        // Done entries count toward the limit of 30 until they are cleared.
        if (queue.length() >= 30) throw new IOException("Queue is full. Clear completed clips first (maximum 30).");
        project.validate();
        // The project JSON is serialized to the file right away, so the stored entry reflects the
        // settings at this moment.
        queue.put(new JSONObject().put("id", UUID.randomUUID().toString())
                .put("state", "queued").put("project", project.json()));
        write(context, queue);
    }

    /**
     * Picks the first entry whose state is anything but "done", including "running" and
     * "interrupted", so those entries are claimed again. It returns a reparsed copy, so changes
     * made by the caller do not reach the queue array. It returns null when the queue is empty or
     * every entry is done.
     */
    static synchronized JSONObject next(Context context) throws Exception {
        JSONArray queue = read(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (!item.optString("state").equals("done")) {
                item.put("state", "running").remove("error");
                write(context, queue);
                return new JSONObject(item.toString());
            }
        }
        return null;
    }

    /**
     * Empty output marks the entry "interrupted"; anything else marks it "done". An id that
     * matches nothing leaves the entries unchanged, but the file is still rewritten.
     */
    static synchronized void finish(Context context, String id, String output, String error)
            throws Exception {
        JSONArray queue = read(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.getJSONObject(i);
            if (item.getString("id").equals(id)) {
                item.put("state", output.isEmpty() ? "interrupted" : "done")
                        .put("result", output).put("error", error);
                break;
            }
        }
        write(context, queue);
    }

    static void show(MainActivity activity) {
        // The list shown is a snapshot taken when the dialog opens.
        JSONArray queue = read(activity);
        LinearLayout panel = activity.col();
        panel.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(16));
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(panel);
        if (queue.length() == 0)
            panel.addView(activity.text("Add the current selection, or add suggested moments from Picks. Each queued clip keeps its own saved settings.", 14, activity.muted));
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            JSONObject project = item.optJSONObject("project");
            panel.addView(activity.text((i + 1) + ". " + project.optString("name") + " · "
                    + item.optString("state")
                    + (item.optString("state").equals("running") && !StudioService.busy ? " (interrupted)" : ""),
                    15, Color.WHITE));
            if (!item.optString("error").isEmpty())
                panel.addView(activity.text(item.optString("error"), 12, activity.muted));
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Export queue · " + queue.length() + " clips")
                .setView(scroller)
                .setPositiveButton("Start / resume", (ignored, button) -> {
                    if (StudioService.busy) {
                        activity.toast("Wait for the current job");
                        return;
                    }
                    // Starts the service with the "queue" action, then redraws the activity 250 ms
                    // later.
                    activity.startForegroundService(new Intent(activity, StudioService.class)
                            .setAction("queue"));
                    activity.handler.postDelayed(activity::draw, 250);
                })
                .setNeutralButton("Clear completed", (ignored, button) -> {
                    // Does nothing while a job is running.
                    if (StudioService.busy) return;
                    try {
                        // Reads the queue again, as a job may have finished since the dialog opened.
                        synchronized (ExportQueue.class) {
                            // Locking ExportQueue.class takes the same monitor as the static
                            // synchronized methods, so next or finish cannot write between this
                            // read and this write.
                            JSONArray current = read(activity), kept = new JSONArray();
                            for (int i = 0; i < current.length(); i++)
                                if (!current.getJSONObject(i).optString("state").equals("done"))
                                    kept.put(current.getJSONObject(i));
                            write(activity, kept);
                        }
                    } catch (Exception error) {
                        activity.toast(error.getMessage());
                    }
                })
                .setNegativeButton("Close", null).create();
        dialog.show();
        // The button exists only after show, so show must come first. An empty queue has nothing
        // to start.
        if (queue.length() == 0) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // Adds the clear-all button inside the scrolling panel, below the job list.
        activity.action(panel, "Clear entire queue", false, () -> {
            if (StudioService.busy) {
                activity.toast("Cancel the active job first");
                return;
            }
            new AlertDialog.Builder(activity).setTitle("Clear queued clips?")
                    .setMessage("Original projects and exported videos remain.")
                    .setPositiveButton("Clear", (confirm, button) -> {
                        try {
                            // Wipes every entry whatever its state, then closes the dialog because
                            // its list is now stale.
                            write(activity, new JSONArray());
                            dialog.dismiss();
                        } catch (Exception error) {
                            activity.toast(error.getMessage());
                        }
                    }).setNegativeButton("Keep", null).show();
        });
    }
}
