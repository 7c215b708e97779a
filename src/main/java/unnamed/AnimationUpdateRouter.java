/*
 * Routes each frame of a ValueAnimator to one of three static handlers chosen by the type code
 * fixed at construction, casting the stored target to the type that handler expects.
 */
package unnamed;

import android.animation.ValueAnimator;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.ClippableRoundedCornerLayout;
import com.google.android.material.motion.MaterialMainContainerBackHelper;
import com.google.android.material.navigation.DrawerLayoutUtils;
import com.google.android.material.progressindicator.DeterminateDrawable;

public final class AnimationUpdateRouter implements ValueAnimator.AnimatorUpdateListener {
    public final int type;
    public final Object target;

    public AnimationUpdateRouter(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int i = this.type;
        Object obj = this.target;
        // Type 0 needs a DeterminateDrawable target and type 1 a DrawerLayout. Any other value,
        // not only 2, goes to the ClippableRoundedCornerLayout handler, so a target that does not
        // match its code throws ClassCastException on the first frame.
        switch (i) {
            case 0:
                DeterminateDrawable.b((DeterminateDrawable) obj, animation);
                return;
            case 1:
                DrawerLayoutUtils.a((DrawerLayout) obj, animation);
                return;
            default:
                MaterialMainContainerBackHelper.b((ClippableRoundedCornerLayout) obj, animation);
                return;
        }
    }
}
