// Stand-in for the media3 library (media3-effect), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.effect;

import androidx.media3.common.Effect;

import java.util.ArrayList;
import java.util.List;

/** Draws its overlays, in order, over each frame; the stand-in Transformer reads them. */
public final class OverlayEffect implements Effect {
    public final List<BitmapOverlay> overlays;

    public OverlayEffect(List<BitmapOverlay> overlays) {
        this.overlays = new ArrayList<>(overlays);
    }
}
