// Stand-in for the media3 library (media3-effect), which no registry here serves. ExoPlayer's
// setVideoEffects (media3-exoplayer) looks this class up by name before it passes the effects on,
// so the stand-in only has to be found.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessor;

public final class SingleInputVideoGraph {
    private SingleInputVideoGraph() {}

    public static final class Factory {
        public Factory(VideoFrameProcessor.Factory videoFrameProcessorFactory) {}
    }
}
