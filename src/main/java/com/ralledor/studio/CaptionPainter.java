/*
 * Renders the Project's current cue onto a Canvas as paged, word-by-word captions, and manages the
 * caption style fields. style() and defaults() use reflection to copy the public Project fields
 * named in STYLE, either into JSON or from a default saved in shared preferences. preset()
 * overwrites those fields for a named preset. draw() rotates the canvas around the caption anchor
 * and calls drawFlat. drawFlat finds the cue by binary search, picks the page of words holding the
 * active word, then wraps, animates and colors it, or hands "Gold Word Stack" to drawGold. A
 * passed bounds rect gathers the drawn area, which is then mapped through the same rotation.
 */
package com.ralledor.studio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class CaptionPainter {
    /**
     * Names of the public Project fields treated as caption style; only these are copied by
     * style() and defaults(), and captionRotation and keywords count as style too.
     */
    static final Set<String> STYLE = new HashSet<>(Arrays.asList("captionRotation", "captionPreset", "captionFont", "captionColor", "highlightColor", "glowColor", "captionAnimation", "keywords", "wordsPerLine", "captionSize", "captionWidth", "captionX", "captionY", "captionOutline", "captionGlow", "wordScale", "wordHighlight", "captionUpper", "captionBox", "captionShadow", "multiColor", "autoEmoji"));
    /**
     * Order matters: preset() treats indexes 0 to 5 as word-focused presets and 6 to 10 as glow
     * presets, so reordering entries changes which settings each name gets.
     */
    public static final String[] PRESETS = {"Neon Punch", "Gold Word Stack", "Aqua Edge", "Clean Compact", "Flame Bold", "Lime Serif", "Halo", "Solar", "Vapor", "Bloom", "Prism", "Surge", "Spotlight", "Ember", "Frost", "Aurora", "Midnight", "Luxe", "Headline", "Clean", "Quiet"};
    public static final String[] VISIBLE_PRESETS = {"Neon Punch", "Gold Word Stack", "Aqua Edge", "Clean Compact", "Flame Bold", "Lime Serif", "Halo", "Prism", "Spotlight", "Midnight", "Headline", "Quiet"};
    /**
     * ARGB colors chosen by word index modulo 4 when multiColor is on, and by the cue's start
     * second for the Prism glow.
     */
    static final int[] CYCLE = {0xFFFFFFFF, 0xFFFFD84D, 0xFF5BE8FF, 0xFFFF4DE0};

    static JSONObject style(Project p) throws Exception {
        JSONObject out = new JSONObject();
        // getFields returns public fields only, so a style name with no matching public field is
        // silently skipped.
        for (Field f : Project.class.getFields()) if (STYLE.contains(f.getName())) out.put(f.getName(), f.get(p));
        return out;
    }

    static void defaults(Context c, Project p) {
        try {
            String raw = c.getSharedPreferences("studio", Context.MODE_PRIVATE).getString("caption-default", "");
            // An empty string means no default was saved, and p is left untouched.
            if (raw.isEmpty()) return;
            Project d = Project.from(new JSONObject(raw));
            // Fields are copied one at a time, so an exception partway through is swallowed and
            // leaves p with whatever was copied before it.
            for (Field f : Project.class.getFields()) if (STYLE.contains(f.getName())) f.set(p, f.get(d));
        } catch (Exception ignored) {}
    }

    public static void preset(Project p, String v) {
        // Base values are reset first so nothing from an earlier preset survives; captionX,
        // captionY, captionSize, captionWidth, captionRotation, keywords, multiColor and autoEmoji
        // keep their old values unless a branch below sets them.
        p.captionPreset = v; p.captionFont = "sans-serif-black"; p.captionColor = "#FFFFFF"; p.highlightColor = "#FFFFFF"; p.glowColor = "#FFFFFF"; p.captionGlow = 0; p.wordScale = 1.3f; p.captionBox = false; p.captionUpper = false; p.wordHighlight = true; p.wordsPerLine = 4; p.captionAnimation = "none"; p.captionOutline = 2; p.captionShadow = true;
        // Unknown names give -1, which matches neither range, so they get only the base values
        // plus any switch case.
        int idx = Arrays.asList(PRESETS).indexOf(v);
        // Glow presets (Halo .. Prism)
        if (idx >= 6 && idx < 11) {
            p.captionUpper = true; p.captionGlow = 14; p.wordScale = 1; p.wordsPerLine = 3; p.captionY = .45f; p.captionOutline = 0f; p.captionFont = "sans-serif";
            // Indexed from Halo, so Halo takes the first entry and Prism the fifth.
            p.glowColor = new String[]{"#FFFFFF", "#FFD84D", "#5BE8FF", "#FF4DE0", "#FFFFFF"}[idx - 6];
        }
        // Word-focused presets (Neon Punch .. Lime Serif)
        if (idx >= 0 && idx < 6) {
            p.wordsPerLine = 3; p.captionY = .65f; p.wordScale = 1.12f; p.captionOutline = 1f;
            p.keywords = "";
            p.multiColor = false; p.autoEmoji = false;
            // Indexed directly by idx, with one entry for each of the six word-focused presets.
            p.highlightColor = new String[]{"#A8FF60", "#FFC85B", "#42DAFA", "#FFFFFF", "#FF883E", "#A8FF60"}[idx];
            if (idx == 2) { p.captionGlow = 10; p.glowColor = "#42DAFA"; }
            if (idx == 3) p.captionFont = "sans-serif";
            if (idx == 4) { p.captionFont = "sans-serif-condensed"; p.captionUpper = true; }
            if (idx == 5) p.captionFont = "serif";
        }
        // Runs after the range branches, so a case here overrides them; names outside both ranges,
        // such as Midnight or Quiet, are shaped only by this switch. Quiet's wordsPerLine of 0
        // makes drawFlat show up to 8 words per page.
        switch (v) {
            case "Midnight": p.highlightColor = "#9BE8C8"; p.captionBox = true; p.wordScale = 1; p.captionAnimation = "fade"; break;
            case "Headline": p.captionFont = "sans-serif-condensed"; p.highlightColor = "#FF3D81"; p.captionUpper = true; p.wordScale = 1.38f; p.wordsPerLine = 3; p.captionAnimation = "bounce"; break;
            case "Luxe": p.captionFont = "serif"; p.captionColor = "#F5EEE2"; p.highlightColor = "#D8B26A"; p.wordScale = 1.18f; p.wordsPerLine = 5; p.captionAnimation = "fade"; break;
            case "Clean": p.wordScale = 1.2f; break;
            case "Ember": p.captionColor = "#FFF3E6"; p.highlightColor = "#FF7A3D"; p.captionUpper = true; p.wordsPerLine = 3; break;
            case "Frost": p.captionColor = "#E9F6FF"; p.highlightColor = "#45D8FF"; break;
            case "Quiet": p.wordHighlight = false; p.wordScale = 1; p.wordsPerLine = 0; p.captionFont = "sans-serif"; break;
            case "Surge": p.highlightColor = "#FFE14D"; break;
            case "Spotlight": p.captionColor = "#7C8497"; break;
            case "Aurora": p.highlightColor = "#C8FF6B"; break;
        }
    }

    /**
     * Falls back to d on any parse failure, including a null or malformed string.
     */
    static int color(String s, int d) { try { return Color.parseColor(s); } catch (Exception e) { return d; } }

    // Binary search over cues sorted by start time
    public static ClipLogic.Cue cue(List<ClipLogic.Cue> cues, long nowMs) {
        // Returns the cue with start <= nowMs < end, so cues must be sorted and non-overlapping.
        // It returns null in gaps and on an empty list. Example: cues [0,1000) and [1500,3000)
        // with nowMs 1200: mid 0 is passed, so lo becomes 1; mid 1 starts later, so hi becomes 0;
        // the loop ends with null.
        int lo = 0, hi = cues.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            ClipLogic.Cue cue = cues.get(mid);
            if (nowMs < cue.start) hi = mid - 1;
            else if (nowMs < cue.end) return cue;
            else lo = mid + 1;
        }
        return null;
    }

    public static void draw(Canvas canvas, Project project, long nowMs) { draw(canvas, project, nowMs, null); }

    public static void draw(Canvas canvas, Project project, long nowMs, RectF bounds) {
        // Cleared first so a caller never sees a stale area when no cue is showing.
        if (bounds != null) bounds.setEmpty();
        canvas.save();
        // Pivot is the caption anchor, with captionX and captionY as fractions of the canvas size.
        canvas.rotate(project.captionRotation, canvas.getWidth() * project.captionX, canvas.getHeight() * project.captionY);
        drawFlat(canvas, project, nowMs, bounds);
        canvas.restore();
        if (bounds != null && !bounds.isEmpty()) {
            // drawFlat gathered bounds in unrotated coordinates; mapRect turns them into the
            // axis-aligned box that encloses the rotated rect.
            Matrix transform = new Matrix();
            transform.setRotate(project.captionRotation, canvas.getWidth() * project.captionX, canvas.getHeight() * project.captionY);
            transform.mapRect(bounds);
        }
    }

    private static void drawFlat(Canvas canvas, Project project, long nowMs, RectF bounds) {
        ClipLogic.Cue cue = cue(project.cues, nowMs);
        if (cue == null) return;
        List<ClipLogic.Word> wc = ClipLogic.words(cue);
        if (wc.isEmpty()) return;
        int active = 0;
        // The active word is the last one that has started; before any has started it stays at
        // word 0.
        for (int w = 0; w < wc.size(); w++) if (nowMs >= wc.get(w).start) active = w;
        // Zero means up to 8 words per page; negative values clamp to 1.
        int per = project.wordsPerLine == 0 ? Math.min(8, wc.size()) : Math.max(1, project.wordsPerLine);
        // Words are paged in fixed blocks: with per 3 and active 4, the page is words 3 to 5, cut
        // short at the list's end.
        int lineStart = (active / per) * per, lineEnd = Math.min(wc.size(), lineStart + per);
        // Sizes are authored for a 720-pixel-wide frame and scaled to the canvas width.
        float scale = canvas.getWidth() / 720f;
        float textSize = project.captionSize * scale, maxWidth = canvas.getWidth() * project.captionWidth;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(Typeface.create(project.captionFont, Typeface.BOLD));
        paint.setTextSize(textSize);
        // The gold style has its own paint and layout and returns before the shrink-to-fit below.
        if (project.captionPreset.equals("Gold Word Stack")) { drawGold(canvas, project, wc, lineStart, active, textSize, maxWidth, bounds); return; }
        // Uses the widest single word, enlarged by wordScale but never shrunk by it, so the
        // focused word still fits when scaled. Example: maxWidth 600, need 750 and textSize 60
        // give 48.
        float need = 0; for (int w = lineStart; w < lineEnd; w++) need = Math.max(need, paint.measureText(project.captionUpper ? wc.get(w).text.toUpperCase(Locale.ROOT) : wc.get(w).text) * Math.max(1f, project.wordScale));
        if (need > maxWidth) { textSize = maxWidth / need * textSize; paint.setTextSize(textSize); }
        List<List<Integer>> lines = new ArrayList<>();
        List<Integer> row = new ArrayList<>();
        float width = 0, space = paint.measureText(" ") * 1.1f;
        // Sized for every word of the cue but filled only for the current page, and indexed by
        // word index.
        String[] labels = new String[wc.size()]; float[] drawn = new float[wc.size()];
        for (int w = lineStart; w < lineEnd; w++) {
            String label = wc.get(w).text; if (project.captionUpper) label = label.toUpperCase(Locale.ROOT);
            labels[w] = label; drawn[w] = paint.measureText(label) * Math.max(1f, project.wordScale);
            // Greedy wrap: a row always takes at least one word, so an over-wide word gets a row
            // of its own; width already includes the spaces before the word.
            if (width + drawn[w] > maxWidth && !row.isEmpty()) { lines.add(row); row = new ArrayList<>(); width = 0; }
            row.add(w); width += drawn[w] + space;
        }
        if (!row.isEmpty()) lines.add(row);
        // The block's top is clamped so it keeps a margin at both edges; if the block is taller
        // than the space left, the top margin wins.
        float lineStep = textSize * 1.65f, blockH = lines.size() * lineStep, margin = 16 * scale, y = Math.max(margin, Math.min(canvas.getHeight() - blockH - margin, project.captionY * canvas.getHeight()));
        // Age is counted in 180 ms units from the page's first word. At 90 ms entry is 0.5: pop
        // scales to 0.91, fade gives alpha 127, and bounce reaches its full lift of 0.35 textSize.
        float age = Math.max(0, nowMs - wc.get(lineStart).start) / 180f, entry = Math.min(1f, age); float dy = 0, sc = 1f; int alpha = 255;
        switch (project.captionAnimation) { case "pop": sc = .82f + .18f * entry; break; case "fade": alpha = (int) (255 * entry); break; case "bounce": dy = (float) (-Math.sin(entry * Math.PI) * textSize * .35); break; }
        // Paired with the restore at the end of drawFlat; pop scales around the anchor x and the
        // block's vertical center.
        canvas.save(); canvas.translate(0, dy); canvas.scale(sc, sc, canvas.getWidth() * project.captionX, y + blockH / 2);
        Set<String> keywords = new HashSet<>(Arrays.asList(project.keywords.toLowerCase(Locale.ROOT).split("[,\\s]+")));
        // A leading separator makes split yield an empty token, which would otherwise be kept as a
        // keyword.
        keywords.remove("");
        for (List<Integer> ids : lines) {
            float rowWidth = -space; for (int w : ids) rowWidth += drawn[w] + space;
            // The row is centered on captionX and clamped to stay 12 scaled pixels inside both
            // edges.
            float x = Math.max(12 * scale, Math.min(canvas.getWidth() - rowWidth - 12 * scale, project.captionX * canvas.getWidth() - rowWidth / 2));
            if (bounds != null) bounds.union(x - 10 * scale, y - 6 * scale, x + rowWidth + 10 * scale, y + lineStep);
            // setAlpha comes after setColor, which resets alpha; the box gets 85 percent of the
            // animation alpha.
            if (project.captionBox) { paint.setColor(0xDD111722); paint.setAlpha(Math.round(alpha * .85f)); canvas.drawRoundRect(x - 10 * scale, y - 6 * scale, x + rowWidth + 10 * scale, y + lineStep, 12 * scale, 12 * scale, paint); }
            for (int w : ids) {
                // Words are lowercased and stripped of anything but letters and digits before
                // lookup, so "Money!" matches the keyword "money".
                boolean focus = project.wordHighlight && w == active, keyword = keywords.contains(wc.get(w).text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""));
                int base = focus || keyword ? color(project.highlightColor, 0xFFC8FF6B) : color(project.captionColor, 0xFFFFFFFF);
                int finalColor = project.multiColor && (focus || keyword) ? CYCLE[w % CYCLE.length] : base;
                // The focused word is scaled around its own center and baseline; the Max(1,
                // wordScale) widths reserved earlier leave room for it.
                float word = focus ? project.wordScale : 1, centerX = x + drawn[w] / 2; float baseline = y + textSize;
                canvas.save(); canvas.scale(word, word, centerX, baseline);
                paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(textSize); paint.setColor(finalColor); paint.setAlpha(alpha);
                // Aqua Edge glows only the focused word. Prism's glow color changes with the cue's
                // start second, so it is the same for every word of a cue. In the glow path, words
                // after the active one fade to a quarter alpha when highlighting is on.
                if (project.captionGlow > 0 && (!project.captionPreset.equals("Aqua Edge") || focus)) { int glow = project.captionPreset.equals("Prism") ? CYCLE[(int) (cue.start / 1000) % CYCLE.length] : color(project.glowColor, 0xFFFFFFFF); paint.setShadowLayer(project.captionGlow * scale, 0, 0, glow); if (project.wordHighlight && w > active) paint.setAlpha(alpha / 4); }
                else if (project.captionShadow) paint.setShadowLayer(3 * scale, 0, 2 * scale, 0xFF000000);
                // A black stroke pass is drawn under the fill with the same alpha. Half of a
                // stroke lies outside the glyph, hence the doubled width. Style and color are then
                // restored for the fill pass.
                if (project.captionOutline > 0) { int a = paint.getAlpha(); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(project.captionOutline * scale * 2); paint.setColor(0xFF000000); paint.setAlpha(a); canvas.drawText(labels[w], centerX, baseline, paint); paint.setStyle(Paint.Style.FILL); paint.setColor(finalColor); paint.setAlpha(a); }
                // The shadow is cleared so the next word or box does not inherit this word's glow.
                canvas.drawText(labels[w], centerX, baseline, paint); paint.clearShadowLayer(); canvas.restore(); x += drawn[w] + space;
            }
            y += lineStep;
        }
        // The first keyword found, in this fixed order, picks the emoji. Substring matching means
        // "window" also triggers the "win" entry. The emoji sits under the last row, kept 15
        // scaled pixels above the bottom.
        if (project.autoEmoji) { String q = cue.text.toLowerCase(Locale.ROOT); String em = q.contains("money") ? "\uD83D\uDCB0" : q.contains("love") ? "❤️" : q.contains("fire") ? "\uD83D\uDD25" : q.contains("win") ? "\uD83C\uDFC6" : q.contains("idea") ? "\uD83D\uDCA1" : q.contains("goal") ? "\uD83C\uDFAF" : ""; paint.setTextSize(textSize * 1.3f); paint.setColor(0xFFFFFFFF); paint.setAlpha(alpha); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(em, canvas.getWidth() * project.captionX, Math.min(canvas.getHeight() - 15 * scale, y + textSize), paint); }
        canvas.restore();
    }

    /**
     * The sans line holds the page words before the active word, and the active word is drawn
     * alone in large italic serif below.
     */
    private static void drawGold(Canvas canvas, Project project, List<ClipLogic.Word> wc, int lineStart, int active, float textSize, float maxWidth, RectF bounds) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(3, 0, 2, 0xFF000000);
        StringBuilder top = new StringBuilder();
        // Holds the page's words before the active one, unconverted to upper case; it is empty
        // when the active word starts the page.
        for (int w = lineStart; w < active; w++) { if (top.length() > 0) top.append(" "); top.append(wc.get(w).text); }
        String script = wc.get(active).text;
        float x = canvas.getWidth() * project.captionX, y = canvas.getHeight() * project.captionY;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(textSize);
        float topWidth = paint.measureText(top.toString());
        paint.setTypeface(Typeface.create("serif", Typeface.ITALIC)); paint.setTextSize(textSize * 1.35f);
        float scriptWidth = paint.measureText(script);
        // One factor fits the wider line into maxWidth and never enlarges. The max with 1 keeps an
        // empty line from dividing by zero. Example: maxWidth 500 and scriptWidth 625 give 0.8.
        float scale = Math.min(1, maxWidth / Math.max(1, Math.max(topWidth, scriptWidth)));
        textSize *= scale;
        float wordWidth = Math.max(topWidth, scriptWidth) * scale;
        x = Math.max(wordWidth / 2 + 4, Math.min(canvas.getWidth() - wordWidth / 2 - 4, x));
        // Keeps the top baseline low enough to show text and high enough to leave room for the
        // script line beneath it.
        y = Math.max(textSize, Math.min(canvas.getHeight() - textSize * 1.6f, y));
        if (top.length() > 0) {
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(textSize);
            paint.setColor(color(project.captionColor, 0xFFFFFFFF));
            canvas.drawText(top.toString(), x, y, paint);
            y += textSize * 1.45f;
        }
        paint.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        paint.setTextSize(textSize * 1.35f);
        paint.setColor(color(project.highlightColor, 0xFFFFC85B));
        canvas.drawText(script, x, y, paint);
        // Set, not unioned, from textSize multiples; the box is taller when the top line is drawn.
        if (bounds != null) bounds.set(x - wordWidth / 2, y - textSize * (top.length() > 0 ? 2.5f : 1.4f), x + wordWidth / 2, y + textSize * .3f);
    }
}
