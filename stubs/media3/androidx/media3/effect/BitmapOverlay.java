// Stand-in for the media3 library (media3-effect), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.effect;

import android.graphics.Bitmap;

import androidx.media3.common.VideoFrameProcessingException;

/** A picture laid over the video frames; the pipeline releases it when it is done with it. */
public abstract class BitmapOverlay {
    public abstract Bitmap getBitmap(long presentationTimeUs) throws VideoFrameProcessingException;

    public void release() throws VideoFrameProcessingException {}
}
