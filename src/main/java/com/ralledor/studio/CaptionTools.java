/*
 * Builds the caption section of the editor inside a given container and wires every control
 * straight into the activity's shared Project. show() draws the shared header and then picks one
 * of looks(), transcript() or tune() from activity.captionPanel. Most edits finish by calling
 * activity.change() and activity.redrawPosition(). The transcript panel pages through project.cues
 * and opens the edit(), words() and replace() dialogs, which check typed input before they swap in
 * new Cue objects. preserveWords() carries word timings into rewritten cues by scaling them in
 * proportion.
 */
package com.ralledor.studio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Caption workspace: looks, transcript and fine-tuning panels. */
final class CaptionTools {

    final MainActivity activity;
    final LinearLayout container;
    /**
     * Copied once from activity.project at construction, so this instance keeps editing the same
     * Project object even if the activity later assigns a different one.
     */
    final Project project;

    CaptionTools(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
        this.project = activity.project;
    }

    void show() {
        // When a mobile workspace exists, the three tools share one row of compact buttons;
        // otherwise each tool gets its own full-width action row.
        if (activity.mobileWorkspace != null) {
            LinearLayout row = activity.row();
            String[] labels = {"Position", "Word timing", "Model"};
            // Parallel to labels, so labels[i] opens actions[i]; both arrays must keep the same
            // length and order.
            Runnable[] actions = {
                    () -> TouchEditor.open(activity),
                    () -> WordTimeline.open(activity),
                    () -> ModelManager.show(activity)
            };
            for (int i = 0; i < labels.length; i++) {
                Button button = activity.mobileWorkspace.compact(labels[i], false, actions[i]);
                // A width of 0 with weight 1 splits the row evenly among the three buttons.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(40), 1);
                lp.setMargins(0, 0, activity.dp(6), activity.dp(12));
                row.addView(button, lp);
            }
            container.addView(row);
        } else {
            activity.action(container, "Position captions", false,
                    () -> TouchEditor.open(activity));
            activity.action(container, "Word timing", false,
                    () -> WordTimeline.open(activity));

            activity.action(container, "Speech model · " + project.speechModel, false,
                    () -> ModelManager.show(activity));
        }
        container.addView(activity.text("CAPTION STUDIO  /  " + project.captionPreset
                .toUpperCase(Locale.ROOT), 11, activity.faint));
        activity.toggle(container, "Captions on · preview & export", project.captions,
                value -> project.captions = value);
        // The local generate action is offered only while there are no cues; once cues exist, only
        // a count is shown.
        if (project.cues.isEmpty()) {
            activity.action(container, "Generate captions locally", true,
                    () -> activity.job("transcribe"));
        } else {
            container.addView(activity.text(project.cues.size() + " segments · open Transcript to correct words", 12, activity.muted));
        }
        // The callback stores the chosen tab index in activity.captionPanel, which the dispatch
        // below reads.
        activity.choices(container, "", new String[]{"Looks", "Transcript", "Fine tune"},
                activity.captionPanel, value -> activity.captionPanel = value);
        // Only 0 and 1 are matched explicitly, so any other panel value falls through to tune().
        if (activity.captionPanel == 0) looks();
        else if (activity.captionPanel == 1) transcript();
        else tune();
    }

    void looks() {
        container.addView(activity.text("NOVA website collection first, followed by classic looks. "
                + "Styles use your transcript in both preview and export.", 13, activity.muted));
        // Walks the presets two at a time; the Math.min bound lets an odd count finish with a
        // single button, e.g. five presets give rows of 2, 2 and 1.
        for (int i = 0; i < CaptionPainter.VISIBLE_PRESETS.length; i += 2) {
            LinearLayout row = activity.row();
            container.addView(row);
            for (int j = i; j < Math.min(i + 2, CaptionPainter.VISIBLE_PRESETS.length); j++) {
                String preset = CaptionPainter.VISIBLE_PRESETS[j];
                // The preset equal to project.captionPreset is drawn as selected; clicking applies
                // the preset to the project, marks a change and redraws.
                Button button = activity.button(preset, preset.equals(project.captionPreset), () -> {
                    CaptionPainter.preset(project, preset);
                    activity.change();
                    activity.redrawPosition();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(62), 1);
                lp.setMargins(0, activity.dp(4), activity.dp(6), activity.dp(4));
                button.setTextSize(12);
                row.addView(button, lp);
            }
        }
        activity.gap(container, 10);
        // indexOf gives -1 when captionAnimation is not one of the four keys; the callback maps
        // the index back through an array in the same order as the labels.
        activity.choices(container, "ANIMATION", new String[]{"None", "Pop", "Bounce", "Fade"},
                Arrays.asList("none", "pop", "bounce", "fade").indexOf(project.captionAnimation),
                value -> project.captionAnimation = new String[]{"none", "pop", "bounce", "fade"}[value]);
        activity.toggle(container, "Highlight the spoken word", project.wordHighlight,
                value -> project.wordHighlight = value);
        activity.slider(container, "Active word scale", 1f, 1.5f, project.wordScale,
                value -> project.wordScale = value);
        // wordsPerLine is used directly as the choice index, so 0 means Auto and 1 to 6 match
        // their labels.
        activity.choices(container, "WORDS PER GROUP", new String[]{"Auto", "1", "2", "3", "4", "5", "6"},
                project.wordsPerLine, value -> project.wordsPerLine = value);
        activity.field(container, "HIGHLIGHT KEYWORDS · comma separated", project.keywords, 200,
                value -> project.keywords = value);
        swatches("TEXT COLOUR", project.captionColor, color -> project.captionColor = color);
        swatches("HIGHLIGHT COLOUR", project.highlightColor,
                color -> project.highlightColor = color);
        activity.toggle(container, "Cycle highlight colours", project.multiColor,
                value -> project.multiColor = value);
        activity.toggle(container, "Keyword emoji accents", project.autoEmoji,
                value -> project.autoEmoji = value);
    }

    /**
     * Draws six fixed colour buttons plus a custom-colour action; the swatch equal to current,
     * ignoring case, shows a check mark, and every path reports the new value through update.
     */
    void swatches(String label, String current, Consumer<String> update) {
        activity.label(container, label);
        LinearLayout row = activity.row();
        container.addView(row);
        String[] colors = {"#FFFFFF", "#FFE14D", "#5BE8FF", "#FF4DE0", "#C8FF6B", "#FF7A3D"};
        for (String color : colors) {
            // current is read when the panel is built, so the check mark and the custom label
            // change only after a redraw.
            Button button = activity.button(color.equalsIgnoreCase(current) ? "✓" : "", false, () -> {
                update.accept(color);
                activity.change();
                activity.redrawPosition();
            });
            // The tint comes from the hex string itself, so each button shows the colour it
            // applies.
            button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
            button.setTextColor(0xFF111111);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(48), 1);
            lp.setMargins(0, 0, activity.dp(4), 0);
            row.addView(button, lp);
        }
        activity.action(container, "Custom colour · " + current, false, () -> {
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setText(current);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(label).setMessage("Enter a colour such as #C8FF6B").setView(input)
                    .setPositiveButton("Apply", null).setNegativeButton("Cancel", null).create();
            // The Apply listener is replaced after the dialog is shown so that invalid input keeps
            // the dialog open; the builder's default positive handling would dismiss it.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(clicked -> {
                        try {
                            String value = input.getText().toString().trim();
                            // Only # followed by exactly six hex digits passes, e.g. "#c8ff6b" is
                            // accepted while "#FFF" or "C8FF6B" throw and fall to the toast.
                            if (!value.matches("#[0-9a-fA-F]{6}")) throw new Exception();
                            Color.parseColor(value);
                            update.accept(value);
                            activity.change();
                            // The dialog closes only after the value is stored and a change is
                            // marked.
                            dialog.dismiss();
                            activity.redrawPosition();
                        } catch (Exception error) {
                            activity.toast("Use # followed by six hexadecimal digits");
                        }
                    }));
            dialog.show();
        });
    }

    void tune() {
        // The labels and the font keys are parallel arrays; a captionFont outside the five keys
        // yields index -1.
        activity.choices(container, "FONT FAMILY", new String[]{"Bold sans", "Sans", "Condensed",
                        "Serif", "Mono"},
                Arrays.asList("sans-serif-black", "sans-serif",
                        "sans-serif-condensed", "serif", "monospace").indexOf(project.captionFont),
                value -> project.captionFont = new String[]{"sans-serif-black", "sans-serif",
                        "sans-serif-condensed", "serif", "monospace"}[value]);
        // The slider gives a float, which is rounded to a whole font size.
        activity.slider(container, "Font size", 18f, 80f, project.captionSize,
                value -> project.captionSize = Math.round(value));
        activity.slider(container, "Caption width", .5f, .96f, project.captionWidth,
                value -> project.captionWidth = value);
        // Placement shows a bucket derived from captionY: below .3 is Top, below .6 is Middle,
        // otherwise Low, so .5 shows Middle. Picking one sets captionY to .15, .45 or .75.
        activity.choices(container, "PLACEMENT", new String[]{"Top", "Middle", "Low"},
                project.captionY < .3 ? 0 : project.captionY < .6 ? 1 : 2,
                value -> project.captionY = new float[]{.15f, .45f, .75f}[value]);
        // Sets the same captionY as the placement choice, with finer control inside .05 to .85.
        activity.slider(container, "Vertical position", .05f, .85f, project.captionY,
                value -> project.captionY = value);
        activity.slider(container, "Horizontal position", .2f, .8f, project.captionX,
                value -> project.captionX = value);
        activity.toggle(container, "UPPERCASE", project.captionUpper, value -> project.captionUpper = value);
        activity.toggle(container, "Dark background pill", project.captionBox, value -> project.captionBox = value);
        activity.toggle(container, "Drop shadow", project.captionShadow, value -> project.captionShadow = value);
        activity.slider(container, "Outline", 0f, 6f, project.captionOutline, value -> project.captionOutline = value);
        activity.slider(container, "Glow strength", 0f, 18f, project.captionGlow, value -> project.captionGlow = value);
        swatches("GLOW COLOUR", project.glowColor, color -> project.glowColor = color);
        activity.action(container, "Save as my default caption style", false, () -> {
            try {
                // Stores the text form of CaptionPainter.style(project) under "caption-default" in
                // the private "studio" preferences; any exception's message is shown as a toast.
                activity.getSharedPreferences("studio", Context.MODE_PRIVATE).edit()
                        .putString("caption-default", CaptionPainter.style(project).toString()).apply();
                activity.toast("New projects will use this caption style");
            } catch (Exception e) { activity.toast(e.getMessage()); }
        });
    }

    void transcript() {
        // Labels and language codes are parallel; the callback maps the chosen index back to its
        // code.
        activity.choices(container, "SPEECH LANGUAGE", new String[]{"Auto", "English", "Hindi", "Spanish"},
                Arrays.asList("auto", "en", "hi", "es").indexOf(project.language),
                value -> project.language = new String[]{"auto", "en", "hi", "es"}[value]);
        container.addView(activity.text("Speech and word timing run on this phone. Review the "
                + "transcript; imported SRT or rewritten phrases use estimated word timing until you edit it.", 13, activity.muted));
        // With existing cues, the transcribe job is started only after the user confirms
        // replacement; with none, it starts at once.
        activity.action(container, project.cues.isEmpty() ? "Generate captions locally" : "Regenerate transcript", true,
                () -> {
                    if (project.cues.isEmpty()) activity.job("transcribe");
                    else new AlertDialog.Builder(activity)
                            .setTitle("Replace the current transcript?")
                            .setMessage("Existing corrections are replaced only after a successful run.")
                            .setPositiveButton("Regenerate", (d, w) -> activity.job("transcribe"))
                            .setNegativeButton("Keep", null).show();
                });
        // An index of -1 tells edit() to build a new caption rather than correct an existing one.
        activity.action(container, "＋ Add a caption", false, () -> edit(-1));
        activity.action(container, "Find & replace", false, this::replace);
        activity.action(container, "Import SRT", false, () -> activity.pick("srt", "*/*"));
        activity.action(container, "Edit / paste full SRT", false, activity::editSrt);
        activity.action(container, "Export edit SRT", false, () -> {
            // Map each cue into output time, after the intro, removed ranges and playback speed.
            List<ClipLogic.Cue> corrected = new ArrayList<>();
            // The intro offset applies only when project.intro is non-empty; output counts the
            // source length of all earlier kept ranges.
            long intro = project.intro.isEmpty() ? 0 : project.introMs, output = 0;
            for (long[] range : Sequence.ranges(project)) {
                for (ClipLogic.Cue cue : project.cues) {
                    // Skips cues that do not overlap this range; a cue touching the range only at
                    // an edge is skipped.
                    if (cue.end <= range[0] || cue.start >= range[1]) continue;
                    // Clips the cue to the range, adds the earlier ranges' length and divides by
                    // speed. Example: range 10000–20000 ms, output 5000, speed 2, cue 12000–15000
                    // gives a = 3500 and b = 5000, which becomes 4500–6000 with a 1000 ms intro.
                    long a = Math.round((Math.max(range[0], cue.start) - range[0] + output) / project.speed);
                    long b = Math.round((Math.min(range[1], cue.end) - range[0] + output) / project.speed);
                    corrected.add(new ClipLogic.Cue(intro + a, intro + b, cue.text));
                }
                // Accumulates source length, not sped length, because the division by speed above
                // is applied to the whole running position.
                output += range[1] - range[0];
            }
            // The SRT text is staged in activity.writeText before the document request with code
            // 201 is made.
            activity.writeText = ClipLogic.srt(corrected, 0, project.outputDuration());
            activity.createDocument("application/x-subrip", "NOVA-captions.srt", 201);
        });
        // Changing the filter resets to the first page, because the old page number may not exist
        // in the new list.
        activity.toggle(container, "Only show selected clip captions", activity.onlyClipCaptions,
                value -> { activity.onlyClipCaptions = value; activity.captionPage = 0; activity.redrawPosition(); });
        // Holds indices into project.cues, not copies; with the filter on, it keeps only cues
        // overlapping project.start to project.end.
        List<Integer> visible = new ArrayList<>();
        for (int i = 0; i < project.cues.size(); i++) if (!activity.onlyClipCaptions
                || (project.cues.get(i).end > project.start && project.cues.get(i).start < project.end)) visible.add(i);
        // Ceiling of size / 12 with a minimum of one page, e.g. 25 segments give 3 pages and 0
        // segments give 1.
        int pageCount = Math.max(1, (visible.size() + 11) / 12);
        // Clamps the stored page when cues were removed or the filter narrowed the list.
        activity.captionPage = Math.min(activity.captionPage, pageCount - 1);
        activity.label(container, visible.size() + " SEGMENTS · PAGE " + (activity.captionPage + 1) + " / " + pageCount);
        // Page p shows visible positions p * 12 through p * 12 + 11, cut short on the last page.
        for (int i = activity.captionPage * 12; i < Math.min(visible.size(),
                (activity.captionPage + 1) * 12); i++) {
            int index = visible.get(i);
            ClipLogic.Cue cue = project.cues.get(index);
            LinearLayout card = activity.card(container);
            card.addView(activity.text(ClipLogic.clock(cue.start) + " → "
                    + ClipLogic.clock(cue.end), 12, activity.faint));
            card.addView(activity.text(cue.text, 16, Color.WHITE));
            activity.action(card, "▶ Hear this caption", false, () -> {
                // Plays only cues that start inside the selected clip, since the player's position
                // is measured from project.start.
                if (activity.player == null || cue.start < project.start || cue.start >= project.end) {
                    activity.toast("This caption is outside the selected clip");
                    return;
                }
                // Converts the source time to a position relative to the clip start.
                activity.player.seekTo(cue.start - project.start);
                activity.player.play();
                if (activity.scroll != null) activity.scroll.smoothScrollTo(0, 0);
            });
            activity.action(card, "Edit text & segment time", false, () -> edit(index));
            activity.action(card, "Edit word timing", false, () -> words(index));
        }
        // Previous and Next appear only when that page exists; each changes the page and redraws.
        if (activity.captionPage > 0) activity.action(container, "Previous page", false,
                () -> { activity.captionPage--; activity.redrawPosition(); });
        if (activity.captionPage + 1 < pageCount) activity.action(container, "Next page", false,
                () -> { activity.captionPage++; activity.redrawPosition(); });
    }

    /**
     * Adds a label and a white text field to root and returns the field; numeric fields accept
     * decimal numbers.
     */
    EditText input(LinearLayout root, String label, String value, boolean numeric) {
        activity.label(root, label);
        EditText field = new EditText(activity);
        field.setTextColor(Color.WHITE); field.setText(value); field.setTextSize(16);
        if (numeric) field.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        root.addView(field);
        return field;
    }

    /** Dialog to add (index < 0) or correct a caption segment. */
    void edit(int index) {
        // A new caption defaults to two seconds from project.start, cut off at project.end.
        ClipLogic.Cue original = index < 0 ? new ClipLogic.Cue(project.start,
                Math.min(project.end, project.start + 2000), "") : project.cues.get(index);
        LinearLayout root = activity.col();
        root.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        EditText text = input(root, "CAPTION", original.text, false);
        // Times are shown in seconds with three decimals using Locale.US, so the decimal point
        // parses back with Double.parseDouble.
        EditText start = input(root, "START · source seconds", String.format(Locale.US,
                "%.3f", original.start / 1000.0), true);
        EditText end = input(root, "END · source seconds", String.format(Locale.US,
                "%.3f", original.end / 1000.0), true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(index < 0 ? "New caption" : "Correct this caption")
                .setView(root).setPositiveButton("Save", null).setNegativeButton("Cancel", null);
        // Delete removes the cue at once, without the validation that Save performs.
        if (index >= 0) builder.setNeutralButton("Delete", (d, w) -> {
            project.cues.remove(index); activity.change(); activity.redrawPosition();
        });
        AlertDialog dialog = builder.create();
        // As in swatches(), the Save listener is replaced after showing so that a failed check
        // leaves the dialog open and shows the message.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                // Seconds are converted to milliseconds and rounded; text that does not parse
                // throws, and its message is toasted.
                long a = Math.round(Double.parseDouble(start.getText().toString()) * 1000);
                long b = Math.round(Double.parseDouble(end.getText().toString()) * 1000);
                String words = text.getText().toString().trim();
                // Requires 0 <= start < end <= project.duration and trimmed text of 1 to 600
                // characters.
                if (a < 0 || b > project.duration || b <= a || words.isEmpty() || words.length() > 600) {
                    throw new Exception("Enter text and valid source times");
                }
                // Overlap uses half-open ranges, so cues may touch: an existing 1000–2000 cue
                // allows a new 2000–3000 one. The cue being edited is excluded.
                for (int i = 0; i < project.cues.size(); i++) if (i != index
                        && a < project.cues.get(i).end && b > project.cues.get(i).start) {
                    throw new Exception("This caption overlaps another segment");
                }
                ClipLogic.Cue replacement = new ClipLogic.Cue(a, b, words);
                // Carries word timings over before the new cue is stored.
                preserveWords(original, replacement);
                if (index < 0) project.cues.add(replacement); else project.cues.set(index, replacement);
                // Re-sorting by start keeps cues in time order after an insert or a time change,
                // so the indices held by the page can shift and the panel is redrawn.
                project.cues.sort(Comparator.comparingLong(cue -> cue.start));
                activity.change(); dialog.dismiss(); activity.redrawPosition();
            } catch (Exception error) { activity.toast(error.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Rebuilds word timings only when the new text has as many words as the original; otherwise
     * replacement.words is left as it was. Each word keeps its relative position, scaled to the
     * new length.
     */
    static void preserveWords(ClipLogic.Cue original, ClipLogic.Cue replacement) {
        String[] parts = replacement.text.split("\\s+");
        List<ClipLogic.Word> old = ClipLogic.words(original);
        if (parts.length != old.size()) return;
        // Math.max(1.0, ...) avoids dividing by zero for a zero-length original cue.
        double ratio = (replacement.end - replacement.start) / Math.max(1.0, original.end - original.start);
        for (int i = 0; i < parts.length; i++) {
            ClipLogic.Word word = old.get(i);
            // Example: original 1000–3000 with a word at 1500–2000, replacement 2000–3000: the
            // ratio is 0.5, so the word becomes 2250–2500.
            replacement.words.add(new ClipLogic.Word(replacement.start + Math.round((word.start - original.start) * ratio),
                    replacement.start + Math.round((word.end - original.start) * ratio), parts[i]));
        }
    }

    /**
     * Opens one start and end field pair per word from ClipLogic.words(cue); saving replaces the
     * whole word list only if every pair passes.
     */
    void words(int index) {
        ClipLogic.Cue cue = project.cues.get(index);
        List<ClipLogic.Word> source = ClipLogic.words(cue);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = activity.col();
        root.setPadding(activity.dp(18), 0, activity.dp(18), 0);
        scroll.addView(root);
        List<EditText[]> fields = new ArrayList<>();
        for (ClipLogic.Word word : source) {
            root.addView(activity.heading(word.text, 18));
            EditText start = input(root, "Start · source seconds", String.format(Locale.US,
                    "%.3f", word.start / 1000.0), true);
            EditText end = input(root, "End · source seconds", String.format(Locale.US,
                    "%.3f", word.end / 1000.0), true);
            fields.add(new EditText[]{start, end});
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Word timing").setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                List<ClipLogic.Word> replacement = new ArrayList<>();
                // Each word must start at or after the previous word's end, end after its own
                // start and not pass cue.end. The first word is checked against cue.start.
                long previous = cue.start;
                for (int i = 0; i < source.size(); i++) {
                    long a = Math.round(Double.parseDouble(fields.get(i)[0].getText().toString()) * 1000);
                    long b = Math.round(Double.parseDouble(fields.get(i)[1].getText().toString()) * 1000);
                    // Example: for a cue 1000–3000, words 1.0–1.5 and 1.5–2.2 pass, but a second
                    // word starting at 1.4 fails.
                    if (a < previous || b <= a || b > cue.end) {
                        throw new Exception("Use ordered, non-overlapping times within this caption");
                    }
                    replacement.add(new ClipLogic.Word(a, b, source.get(i).text));
                    previous = b;
                }
                // The list is swapped in only after the loop finishes, so a failure leaves
                // cue.words untouched.
                cue.words = replacement; activity.change(); dialog.dismiss();
            } catch (Exception error) { activity.toast(error.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Does a literal, case-sensitive replacement across all cue texts and reports how many cues
     * changed.
     */
    void replace() {
        LinearLayout root = activity.col();
        root.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        EditText find = input(root, "FIND · case sensitive", "", false);
        EditText with = input(root, "REPLACE WITH", "", false);
        new AlertDialog.Builder(activity).setTitle("Find & replace transcript").setView(root)
                .setPositiveButton("Replace", (d, w) -> {
                    // An empty search does nothing; the dialog still closes.
                    String search = find.getText().toString(); if (search.isEmpty()) return;
                    int count = 0;
                    for (int i = 0; i < project.cues.size(); i++) {
                        ClipLogic.Cue cue = project.cues.get(i);
                        String updated = cue.text.replace(search, with.getText().toString()).trim();
                        // A cue changes only if the result differs, is non-empty after trimming
                        // and is at most 600 characters; other cues keep their text.
                        if (!cue.text.equals(updated) && !updated.isEmpty() && updated.length() <= 600) {
                            ClipLogic.Cue replacement = new ClipLogic.Cue(cue.start, cue.end, updated);
                            // The new cue keeps the old times, and word timing survives when the
                            // word count is unchanged.
                            preserveWords(cue, replacement); project.cues.set(i, replacement); count++;
                        }
                    }
                    // A change is marked even when no segment matched.
                    activity.change(); activity.toast("Updated " + count + " segments");
                    activity.redrawPosition();
                }).setNegativeButton("Cancel", null).show();
    }
}
