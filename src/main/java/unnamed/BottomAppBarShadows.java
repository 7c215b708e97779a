/*
 * Sets a bottom app bar's spot or ambient outline shadow color to the int 0, which in ARGB has
 * alpha 0 and so is fully transparent.
 */
package unnamed;

import com.google.android.material.bottomappbar.BottomAppBar;

public abstract class BottomAppBarShadows {

    public static void resetOutlineSpotShadowColor(BottomAppBar bottomAppBar) {
        bottomAppBar.setOutlineSpotShadowColor(0);
    }

    public static void resetOutlineAmbientShadowColor(BottomAppBar bottomAppBar) {
        bottomAppBar.setOutlineAmbientShadowColor(0);
    }
}
