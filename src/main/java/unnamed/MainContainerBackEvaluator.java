/*
 * Animator evaluator that gets the value at fraction f between start v0 and end v1 from a static
 * back-helper method.
 */
package unnamed;

import android.animation.TypeEvaluator;

import com.google.android.material.motion.MaterialMainContainerBackHelper;

public final class MainContainerBackEvaluator implements TypeEvaluator {
    @Override
    public final Object evaluate(float f, Object v0, Object v1) {
        return MaterialMainContainerBackHelper.a(f, v0, v1);
    }
}
