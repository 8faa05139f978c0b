// Stand-in for the media3 library (media3-effect), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.effect;

import android.graphics.Matrix;

import androidx.media3.common.Effect;

/** Moves each frame by a matrix in normalized coordinates (-1 to 1), given per timestamp. */
@FunctionalInterface
public interface MatrixTransformation extends Effect {
    Matrix getMatrix(long presentationTimeUs);
}
