/*
 * Adapter from the platform ValueAnimator duration-scale listener to AnimationHandler's listener.
 * Each change of the system animator duration scale is passed on as the new float scale.
 */
package unnamed;

import android.animation.ValueAnimator;

import androidx.dynamicanimation.animation.AnimationHandler;

public final class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    public final AnimationHandler.DurationScaleChangeListener33 listener;

    @Override
    public final void onChanged(float f) {
        AnimationHandler.DurationScaleChangeListener33.a(this.listener, f);
    }

    public DurationScaleListener(AnimationHandler.DurationScaleChangeListener33 durationScaleChangeListener) {
        this.listener = durationScaleChangeListener;
    }
}
