// Stand-in for the media3 library (media3-effect), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/** Plays the frames at a speed factor; the stand-in renders no video and keeps nothing. */
public final class SpeedChangeEffect implements Effect {
    public SpeedChangeEffect(float speed) {}
}
