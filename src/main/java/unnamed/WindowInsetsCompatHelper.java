/*
 * Static bridges to platform window inset APIs: building an inset animation, setting insets or
 * visibility on a WindowInsets.Builder for a type mask, and turning on light status bars.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class WindowInsetsCompatHelper {
    public static WindowInsetsAnimation newWindowInsetsAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
    }

    public static void applyInsets(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    public static void applyVisible(WindowInsets.Builder builder, int i, boolean visible) {
        builder.setVisible(i, visible);
    }

    /**
     * Passing 8 as both value and mask changes only that flag and leaves the other system bar
     * appearance flags as they were.
     */
    public static void setLightStatusBarsAppearance(WindowInsetsController windowInsetsController) {
        // 8 is APPEARANCE_LIGHT_STATUS_BARS
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    /**
     * The platform throws IllegalArgumentException if this mask includes the IME type, since IME
     * insets are not kept apart from their visibility.
     */
    public static void applyInsetsIgnoringVisibility(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsetsIgnoringVisibility(i, insets);
    }
}
