// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Items played one after another. */
public final class EditedMediaItemSequence {
    public final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> items) {
        this.editedMediaItems = items;
    }

    public static final class Builder {
        private final List<EditedMediaItem> items;

        public Builder(List<EditedMediaItem> items) {
            this.items = new ArrayList<>(items);
        }

        public Builder(EditedMediaItem... items) {
            this(Arrays.asList(items));
        }

        /** Kept for the callers; the stand-in writes no audio. */
        public Builder setIsLooping(boolean isLooping) {
            return this;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(items);
        }
    }
}
