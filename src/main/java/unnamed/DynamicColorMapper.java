/*
 * Wraps one of fourteen MaterialDynamicColors lookups as a java.util.function.Function that takes
 * a DynamicScheme. The index fixed at construction picks the lookup, and each lookup receives both
 * the stored MaterialDynamicColors instance and the scheme, so a single object can stand wherever
 * a scheme-to-color function is expected.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class DynamicColorMapper implements Function {
    public final MaterialDynamicColors colors;
    public final int index;

    /**
     * index is not range-checked: 0 to 12 select a static lookup, and any other value, negative
     * ones included, falls through to highestSurface.
     */
    public DynamicColorMapper(MaterialDynamicColors materialDynamicColors, int i) {
        this.index = i;
        this.colors = materialDynamicColors;
    }

    @Override
    public final Object apply(Object obj) {
        MaterialDynamicColors materialDynamicColors = this.colors;
        // The cast throws ClassCastException if apply receives anything other than a
        // DynamicScheme.
        DynamicScheme dynamicScheme = (DynamicScheme) obj;
        switch (this.index) {
            case 0:
                return MaterialDynamicColors.e1(materialDynamicColors, dynamicScheme);
            case 1:
                return MaterialDynamicColors.I(materialDynamicColors, dynamicScheme);
            case 2:
                return MaterialDynamicColors.p1(materialDynamicColors, dynamicScheme);
            case 3:
                return MaterialDynamicColors.u1(materialDynamicColors, dynamicScheme);
            case 4:
                return MaterialDynamicColors.h(materialDynamicColors, dynamicScheme);
            case 5:
                return MaterialDynamicColors.J1(materialDynamicColors, dynamicScheme);
            case 6:
                return MaterialDynamicColors.B0(materialDynamicColors, dynamicScheme);
            case 7:
                return MaterialDynamicColors.f1(materialDynamicColors, dynamicScheme);
            case 8:
                return MaterialDynamicColors.t0(materialDynamicColors, dynamicScheme);
            case 9:
                return MaterialDynamicColors.a(materialDynamicColors, dynamicScheme);
            case 10:
                return MaterialDynamicColors.f(materialDynamicColors, dynamicScheme);
            case 11:
                return MaterialDynamicColors.Q(materialDynamicColors, dynamicScheme);
            case 12:
                return MaterialDynamicColors.z0(materialDynamicColors, dynamicScheme);
            // Index 13 and index -1 both land here and return the instance's highestSurface result
            // for the scheme.
            default:
                return materialDynamicColors.highestSurface(dynamicScheme);
        }
    }
}
