// Stand-in for the media3 library (media3-effect), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Sets the frame size, fitting the input into it by one of the LAYOUT_ rules (not kept here). */
public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT = 0;
    public static final int LAYOUT_SCALE_TO_FIT_WITH_CROP = 1;
    public static final int LAYOUT_STRETCH_TO_FIT = 2;

    /** The requested output size, which the stand-in Transformer reads. */
    public final int width, height;

    private Presentation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation(width, height);
    }
}
