package unnamed;

import android.view.WindowInsetsController;

/**
 * The second argument of setSystemBarsAppearance is a mask. Only bits set in it change, so (0, 16)
 * clears one flag and leaves the others as they are. 8 is the light status bars flag, 16 the light
 * navigation bars flag.
 */
public abstract class SystemBarsAppearance {
    public SystemBarsAppearance() {
    }

    public static void resetSystemBarsAppearance(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 0);
    }

    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        // Equal value and mask set that bit without touching the rest.
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }

    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }
}
