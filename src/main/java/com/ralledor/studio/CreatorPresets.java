/*
 * Saves and reapplies named presets of look settings: the keys in FIELDS plus
 * CaptionPainter.STYLE. The presets are stored as a JSON array string under "creator-presets" in
 * the "studio" shared preferences. capture copies those keys out of the project's JSON. apply
 * builds a whole Project from a preset through Project.from, then copies only the matching public
 * fields onto the target, leaving every other target field as it was. show drives the dialogs that
 * save a new preset, apply one, or delete one, and writes the whole array back after each save or
 * delete.
 */
package com.ralledor.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CreatorPresets {
    /**
     * Each name is used both as a key in project.json() and, in apply, as the name of a public
     * Project field.
     */
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList("logo", "logoX", "logoY",
            "logoSize", "logoRotation", "logoOpacity", "hook", "hookMs", "hookX", "hookY",
            "hookSize", "intro", "introMs", "introSourceMs", "outro", "outroMs", "outroSourceMs",
            "music", "musicVolume", "endCard", "endTitle", "endSub", "handle", "endMs", "format",
            "quality"));

    static JSONObject capture(Project project) throws Exception {
        JSONObject source = project.json(), out = new JSONObject();
        // JSONObject.get throws when a key is absent, so a project JSON lacking any listed key
        // makes saving fail with a toast.
        for (String key : FIELDS) out.put(key, source.get(key));
        for (String key : CaptionPainter.STYLE) out.put(key, source.get(key));
        return out;
    }

    static void apply(Project target, JSONObject settings) throws Exception {
        Project parsed = Project.from(settings);
        // getFields returns only public fields, so a listed name with no matching public field is
        // skipped without error.
        for (Field field : Project.class.getFields())
            if (FIELDS.contains(field.getName()) || CaptionPainter.STYLE.contains(field.getName()))
                field.set(target, field.get(parsed));
    }

    static void show(MainActivity activity) {
        try {
            // Defaults to an empty array when nothing is saved. Malformed stored text throws and
            // ends up in the toast at the bottom.
            JSONArray saved = new JSONArray(activity.getSharedPreferences("studio", Activity.MODE_PRIVATE)
                    .getString("creator-presets", "[]"));
            // Label 0 is the save action, so the preset at array index i appears at label i + 1.
            // The index computed below undoes this shift.
            String[] labels = new String[saved.length() + 1];
            labels[0] = "＋ Save current look as a preset";
            for (int i = 0; i < saved.length(); i++) labels[i + 1] = saved.getJSONObject(i).getString("name");
            new AlertDialog.Builder(activity).setTitle("Your creator presets").setItems(labels, (dialog, choice) -> {
                if (choice == 0) {
                    EditText input = new EditText(activity);
                    input.setSingleLine(true);
                    input.setHint("e.g. My podcast clips");
                    new AlertDialog.Builder(activity).setTitle("Name this preset")
                            .setMessage("Saves caption style, logo, hook, music, intro and ending settings. Source video and transcript stay separate.")
                            .setView(input).setPositiveButton("Save", (later, ignored) -> {
                                try {
                                    String name = input.getText().toString().trim();
                                    // The name must be 1 to 50 characters after trimming.
                                    // Duplicate names are accepted.
                                    if (name.isEmpty() || name.length() > 50)
                                        throw new Exception("Use a name between 1 and 50 characters");
                                    // The cap is checked only here, when saving.
                                    if (saved.length() >= 20)
                                        throw new Exception("Remove a preset first (maximum 20)");
                                    // The shared saved array is changed in place and then stored
                                    // whole.
                                    saved.put(new JSONObject().put("name", name)
                                            .put("settings", capture(activity.project)));
                                    activity.getSharedPreferences("studio", Activity.MODE_PRIVATE).edit()
                                            .putString("creator-presets", saved.toString()).apply();
                                    activity.toast("Creator preset saved");
                                } catch (Exception error) { activity.toast(error.getMessage()); }
                            }).setNegativeButton("Cancel", null).show();
                } else {
                    int index = choice - 1;
                    new AlertDialog.Builder(activity).setTitle(labels[choice])
                            .setItems(new String[]{"Apply to this clip", "Delete preset"}, (later, action) -> {
                                try {
                                    if (action == 0) {
                                        // The project fields are replaced first, and only then are
                                        // change and draw called on the activity.
                                        apply(activity.project, saved.getJSONObject(index).getJSONObject("settings"));
                                        activity.change();
                                        activity.draw();
                                    } else {
                                        // Removing an entry shifts every later entry down one
                                        // place. The array is persisted immediately after.
                                        saved.remove(index);
                                        activity.getSharedPreferences("studio", Activity.MODE_PRIVATE).edit()
                                                .putString("creator-presets", saved.toString()).apply();
                                    }
                                } catch (Exception error) { activity.toast(error.getMessage()); }
                            }).show();
                }
            }).setNegativeButton("Close", null).show();
        } catch (Exception error) {
            activity.toast(error.getMessage());
        }
    }
}
