// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

/** Requested video encoder settings; the stand-in encodes no video and keeps nothing. */
public final class VideoEncoderSettings {
    private VideoEncoderSettings() {}

    public static final class Builder {
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings();
        }
    }
}
