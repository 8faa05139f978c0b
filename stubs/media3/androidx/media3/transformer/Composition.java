// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.List;

/** What to export: sequences played together, the first one giving the video. */
public final class Composition {
    public static final int HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 2;

    public final List<EditedMediaItemSequence> sequences;

    private Composition(List<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;

        public Builder(List<EditedMediaItemSequence> sequences) {
            this.sequences = new ArrayList<>(sequences);
        }

        /** Kept for the callers; the stand-in writes no audio. */
        public Builder experimentalSetForceAudioTrack(boolean force) {
            return this;
        }

        /** Kept for the callers; the stand-in decodes no video. */
        public Builder setHdrMode(int mode) {
            return this;
        }

        public Composition build() {
            return new Composition(sequences);
        }
    }
}
