/*
 * Forwards touch-exploration state changes to a hide-on-scroll behaviour and its view. Mode 0
 * calls HideBottomViewOnScrollBehavior.a, and any other mode calls HideViewOnScrollBehavior.a. The
 * behaviour must match the class its mode expects, or the cast throws ClassCastException.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.HideViewOnScrollBehavior;

public final class TouchExplorationForwarder implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final int mode;
    public final CoordinatorLayout.Behavior behavior;
    public final View view;

    public TouchExplorationForwarder(CoordinatorLayout.Behavior behavior, View view, int n) {
        this.mode = n;
        this.behavior = behavior;
        this.view = view;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean bl) {
        switch (this.mode) {
            default: {
                HideViewOnScrollBehavior.a((HideViewOnScrollBehavior)this.behavior, this.view, bl);
                return;
            }
            case 0: 
        }
        HideBottomViewOnScrollBehavior.a((HideBottomViewOnScrollBehavior)this.behavior, this.view, bl);
    }
}
