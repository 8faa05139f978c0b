// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

import java.util.Collections;

/** A media item with the effects applied to it on export. */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final Effects effects;

    private EditedMediaItem(MediaItem mediaItem, Effects effects) {
        this.mediaItem = mediaItem;
        this.effects = effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private Effects effects = new Effects(Collections.emptyList(), Collections.emptyList());

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        /** Kept for the callers; the stand-in writes no audio. */
        public Builder setRemoveAudio(boolean remove) {
            return this;
        }

        /** Kept for the callers; the stand-in decodes no video. */
        public Builder setRemoveVideo(boolean remove) {
            return this;
        }

        /** Kept for the callers; the stand-in writes one still. */
        public Builder setFrameRate(int frameRate) {
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(mediaItem, effects);
        }
    }
}
