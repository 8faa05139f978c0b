/*
 * Pure timing and caption helpers, with every time in milliseconds. whisper turns tab-separated S
 * and W rows into cues, and parseSrt turns SRT text into sorted, non-overlapping cues. words
 * spreads word times across a cue when the cue has no word times of its own. srt writes cues back
 * out relative to a clip window, and at finds the caption shown at a given time. picks scores a
 * candidate window starting at each cue and keeps up to eight of the best windows that do not
 * overlap. at uses a binary search, so it needs captions sorted by start and not overlapping, as
 * parseSrt returns them.
 */
package com.ralledor.studio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ClipLogic {
    public static final class Cue {
        public final long start, end;
        public final String text;
        /**
         * Empty by default. whisper fills it from W rows, and words returns this same list
         * whenever it is non-empty.
         */
        public List<Word> words = new ArrayList<>();
        public Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text.trim();
        }
    }

    public static final class Word {
        public final long start, end;
        public final String text;
        public Word(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    public static final class Pick {
        public long start, end;
        public String title;
        public double score;
        Pick(long start, long end, String title, double score) {
            this.start = start;
            this.end = end;
            this.title = title;
            this.score = score;
        }
    }

    /**
     * Without stored words, each whitespace token gets an equal slice of the cue. For a cue from
     * 1000 to 2000 with "a b c d", the second token spans 1250 to 1500, and the last token always
     * ends exactly at cue.end. If the text is empty, the split yields one empty token that spans
     * the whole cue.
     */
    public static List<Word> words(Cue cue) {
        if (!cue.words.isEmpty()) return cue.words;
        List<Word> out = new ArrayList<>();
        String[] tokens = cue.text.trim().split("\\s+");
        long duration = cue.end - cue.start;
        for (int i = 0; i < tokens.length; i++) {
            out.add(new Word(cue.start + duration * i / tokens.length,
                    cue.start + duration * (i + 1) / tokens.length, tokens[i]));
        }
        return out;
    }

    /**
     * Row times are relative to clipStart and are shifted to absolute times, clamped to 0 at the
     * start and to clipEnd at the end. For example, clipStart 60000 and the row "S\t500\t2500\tHi"
     * give a cue from 60500 to 62500. The split limit of 4 keeps any tabs inside the text column.
     * A row that does not split into four columns is skipped, while a non-numeric time throws
     * NumberFormatException.
     */
    public static List<Cue> whisper(String output, long clipStart, long clipEnd) {
        List<Cue> parsed = new ArrayList<>();
        Cue current = null;
        for (String row : output.split("\n")) {
            String[] col = row.split("\t", 4);
            if (col.length != 4) continue;
            long start = Math.max(0, clipStart + Long.parseLong(col[1]));
            long end = Math.min(clipEnd, clipStart + Long.parseLong(col[2]));
            // Drops rows that are empty or lie wholly past clipEnd after clamping.
            if (end <= start || col[3].trim().isEmpty()) continue;
            if (col[0].equals("S")) {
                current = new Cue(start, end, col[3]);
                parsed.add(current);
            } else if (col[0].equals("W") && current != null) {
                long wordStart = Math.max(current.start, start);
                long wordEnd = Math.min(current.end, end);
                if (wordEnd > wordStart)
                    current.words.add(new Word(wordStart, wordEnd, col[3].trim()));
            }
        }
        return parsed;
    }

    /**
     * If least is greater than max, least is returned.
     */
    public static long clamp(long value, long least, long max) {
        return Math.max(least, Math.min(max, value));
    }

    /**
     * Minutes are not wrapped at 60, so 3725000 ms gives "62:05".
     */
    public static String clock(long ms) {
        ms = Math.max(0, ms);
        return String.format(Locale.US, "%02d:%02d", ms / 1000 / 60, ms / 1000 % 60);
    }

    /**
     * Gives the SRT timestamp form, so 3723004 ms gives "01:02:03,004".
     */
    public static String stamp(long ms) {
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60,
                ms / 1000 % 60, ms % 1000);
    }

    /**
     * Needs exactly three colon-separated fields and accepts either a comma or a dot before the
     * milliseconds. Fields are not range-checked, so "00:75:00,000" gives 4500000. Non-numeric
     * fields throw NumberFormatException, and NaN or Infinity are caught by the finite check.
     */
    static long parseTime(String value) {
        String[] parts = value.trim().replace(',', '.').split(":");
        if (parts.length != 3)
            throw new IllegalArgumentException("Use SRT timestamps: 00:00:01,000");
        double seconds = Double.parseDouble(parts[0]) * 3600
                + Double.parseDouble(parts[1]) * 60
                + Double.parseDouble(parts[2]);
        if (!Double.isFinite(seconds) || seconds < 0)
            throw new IllegalArgumentException("Invalid caption time");
        return Math.round(seconds * 1000);
    }

    public static List<Cue> parseSrt(String text) {
        List<Cue> cues = new ArrayList<>();
        // Strips carriage returns and the byte order mark, then splits into blocks at lines that
        // are blank or whitespace-only. Empty input yields one blank block, so the result is an
        // empty list.
        for (String block : text.replace("\r", "").replace("\uFEFF", "").trim()
                .split("\n\\s*\n")) {
            if (block.isBlank()) continue;
            String[] lines = block.split("\n");
            // The index line is optional: if the first line already holds "-->", it is taken as
            // the timeline. At least one text line must follow the timeline.
            int timeline = lines[0].contains("-->") ? 0 : 1;
            if (lines.length <= timeline + 1 || !lines[timeline].contains("-->"))
                throw new IllegalArgumentException("Each caption needs start --> end and text");
            String[] times = lines[timeline].split("-->");
            long start = parseTime(times[0]);
            long end = parseTime(times[1]);
            if (end <= start) throw new IllegalArgumentException("Caption end must follow its start");
            String content = String.join(" ", Arrays.copyOfRange(lines, timeline + 1,
                    lines.length)).trim();
            if (content.length() > 600)
                throw new IllegalArgumentException("Caption too long (maximum 600 characters)");
            cues.add(new Cue(start, end, content));
        }
        // The overlap check compares neighbours only, so it needs this sort first. A cue that
        // starts exactly where the previous one ends is allowed.
        cues.sort(Comparator.comparingLong(cue -> cue.start));
        for (int i = 1; i < cues.size(); i++)
            if (cues.get(i).start < cues.get(i - 1).end)
                throw new IllegalArgumentException("Captions overlap; adjust their times");
        return cues;
    }

    /**
     * Numbers cues from 1, skips cues that lie wholly outside the window, and clips the rest to
     * it. With a clip from 10000 to 20000, a cue from 8000 to 12000 becomes 00:00:00,000 -->
     * 00:00:02,000.
     */
    public static String srt(List<Cue> captions, long clipStart, long clipEnd) {
        StringBuilder out = new StringBuilder();
        int number = 1;
        for (Cue caption : captions) {
            if (caption.end <= clipStart || caption.start >= clipEnd) continue;
            out.append(number++).append('\n')
                    .append(stamp(Math.max(0, caption.start - clipStart))).append(" --> ")
                    .append(stamp(Math.min(clipEnd, caption.end) - clipStart)).append('\n')
                    .append(caption.text).append("\n\n");
        }
        return out.toString();
    }

    /**
     * Searches for the cue whose half-open range [start, end) contains time, and returns "" when
     * time falls in a gap.
     */
    public static String at(List<Cue> captions, long time) {
        int low = 0, high = captions.size() - 1;
        while (low <= high) {
            int index = (low + high) >>> 1;
            Cue caption = captions.get(index);
            if (time < caption.start) high = index - 1;
            else if (time < caption.end) return caption.text;
            else low = index + 1;
        }
        return "";
    }

    /**
     * Each window runs from a cue's start to min(duration, start + target). Words are counted over
     * every cue that starts inside the window, while speech time is clipped to the window end. The
     * score is the speech fraction, plus min(1, words/100), plus 0.15 when the first cue contains
     * ? or !. For example, 24000 ms of speech in a 30000 ms window with 60 words scores 0.8 + 0.6
     * = 1.4.
     */
    public static List<Pick> picks(List<Cue> captions, long duration, long target) {
        List<Pick> candidates = new ArrayList<>(), selected = new ArrayList<>();
        for (int i = 0; i < captions.size(); i++) {
            Cue first = captions.get(i);
            long end = Math.min(duration, first.start + target);
            long spoken = 0;
            int words = 0, j = i;
            while (j < captions.size() && captions.get(j).start < end) {
                Cue caption = captions.get(j);
                words += caption.text.split("\\s+").length;
                spoken += Math.max(0, Math.min(end, caption.end) - caption.start);
                j++;
            }
            // Drops windows shorter than min(10 s, target/2). With a target of 30000 the minimum
            // is 10000, which mostly removes windows cut short by duration.
            if (end - first.start < Math.min(10_000, target / 2)) continue;
            // Titles longer than 80 characters are cut to 77 characters plus an ellipsis.
            String title = first.text.length() > 80 ? first.text.substring(0, 77) + "…" : first.text;
            double score = spoken / (double) (end - first.start) + Math.min(1.0, words / 100.0)
                    + (first.text.matches(".*[?!].*") ? 0.15 : 0.0);
            candidates.add(new Pick(first.start, end, title, score));
        }
        // Ranks windows by descending score. The sort is stable, so on equal scores the window
        // that starts earlier comes first.
        candidates.sort((a, b) -> Double.compare(b.score, a.score));
        for (Pick candidate : candidates) {
            boolean overlapping = false;
            // The ranges are half-open, so windows that only touch count as not overlapping.
            for (Pick chosen : selected)
                if (candidate.start < chosen.end && candidate.end > chosen.start)
                    overlapping = true;
            if (!overlapping) selected.add(candidate);
            if (selected.size() == 8) break;
        }
        // The greedy pick works in score order, but callers receive the picks in time order.
        selected.sort(Comparator.comparingLong(pick -> pick.start));
        return selected;
    }
}
