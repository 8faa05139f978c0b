// Stand-in for the media3 library (media3-effect), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** A colour filter; the app uses only the grayscale one. */
public final class RgbFilter implements Effect {
    private RgbFilter() {}

    public static RgbFilter createGrayscaleFilter() {
        return new RgbFilter();
    }
}
