// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

import android.content.Context;

/** Chooses the encoders; the stand-in encodes nothing and keeps nothing. */
public final class DefaultEncoderFactory {
    private DefaultEncoderFactory() {}

    public static final class Builder {
        public Builder(Context context) {}

        public Builder setEnableFallback(boolean enableFallback) {
            return this;
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }
}
