/*
 * Routes each frame update of a ValueAnimator to one of four static handlers, chosen by the kind
 * tag fixed at construction. The target and argument objects are stored untyped and cast only
 * inside the chosen branch. The pair passed to the constructor must match what that kind expects,
 * or the first frame throws ClassCastException.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.internal.ExpandCollapseAnimationHelper;
import com.google.android.material.progressindicator.BaseProgressIndicatorSpec;
import com.google.android.material.progressindicator.DeterminateDrawable;
import com.google.android.material.shape.MaterialShapeDrawable;

public final class AnimatorUpdateDispatcher implements ValueAnimator.AnimatorUpdateListener {
    /**
     * 0, 1 and 2 select the app bar, determinate drawable and expand/collapse branches. Any other
     * value falls through to the view property animator branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 1: {
                DeterminateDrawable.a((DeterminateDrawable)this.target, (BaseProgressIndicatorSpec)this.argument, valueAnimator);
                return;
            }
            case 0: {
                AppBarLayout.a((AppBarLayout)this.target, (MaterialShapeDrawable)this.argument, valueAnimator);
                return;
            }
            case 2: {
                ExpandCollapseAnimationHelper.a((ExpandCollapseAnimationHelper)this.target, (Rect)this.argument, valueAnimator);
                return;
            }
        }
        // Reached for every kind other than 0, 1 and 2, so an unexpected kind is not rejected but
        // handled as this case.
        ViewPropertyAnimatorCompat.a((ViewPropertyAnimatorUpdateListener)this.target, (View)this.argument, valueAnimator);
    }

    public AnimatorUpdateDispatcher(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
