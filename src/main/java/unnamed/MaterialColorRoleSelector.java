/*
 * Wraps one of thirty static MaterialDynamicColors lookups that take only a DynamicScheme as a
 * java.util.function.Function, with the type code fixed at construction choosing which lookup
 * apply runs. No MaterialDynamicColors instance is held, unlike DynamicColorSchemeFunction.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

/**
 * Raw Function: apply accepts any Object, and an input that is not a DynamicScheme throws
 * ClassCastException at the cast before any lookup runs.
 */
public final class MaterialColorRoleSelector implements Function {
    /**
     * Final and the only input to the selection, so an instance always runs the same lookup.
     */
    public final int type;

    public MaterialColorRoleSelector(int type) {
        this.type = type;
    }

    @Override
    public final Object apply(Object obj) {
        // The result is returned as a plain Object, so callers cast it to whatever type the chosen
        // lookup yields.
        DynamicScheme dynamicScheme = (DynamicScheme) obj;
        // Codes 0 to 28 map one-to-one to lookups, and every other value, negative or large, takes
        // the default; for example, codes 29 and -1 both return the default lookup's result.
        switch (this.type) {
            case 0:
                return MaterialDynamicColors.x1(dynamicScheme);
            case 1:
                return MaterialDynamicColors.R0(dynamicScheme);
            case 2:
                return MaterialDynamicColors.E0(dynamicScheme);
            case 3:
                return MaterialDynamicColors.h1(dynamicScheme);
            case 4:
                return MaterialDynamicColors.p(dynamicScheme);
            case 5:
                return MaterialDynamicColors.y(dynamicScheme);
            case 6:
                return MaterialDynamicColors.M1(dynamicScheme);
            case 7:
                return MaterialDynamicColors.n1(dynamicScheme);
            case 8:
                return MaterialDynamicColors.k1(dynamicScheme);
            case 9:
                return MaterialDynamicColors.N0(dynamicScheme);
            case 10:
                return MaterialDynamicColors.i1(dynamicScheme);
            case 11:
                return MaterialDynamicColors.j1(dynamicScheme);
            case 12:
                return MaterialDynamicColors.z(dynamicScheme);
            case 13:
                return MaterialDynamicColors.J0(dynamicScheme);
            case 14:
                return MaterialDynamicColors.O0(dynamicScheme);
            case 15:
                return MaterialDynamicColors.U0(dynamicScheme);
            case 16:
                return MaterialDynamicColors.T(dynamicScheme);
            case 17:
                return MaterialDynamicColors.U1(dynamicScheme);
            case 18:
                return MaterialDynamicColors.W(dynamicScheme);
            case 19:
                return MaterialDynamicColors.q(dynamicScheme);
            case 20:
                return MaterialDynamicColors.C1(dynamicScheme);
            case 21:
                return MaterialDynamicColors.e0(dynamicScheme);
            case 22:
                return MaterialDynamicColors.l0(dynamicScheme);
            case 23:
                return MaterialDynamicColors.v0(dynamicScheme);
            case 24:
                return MaterialDynamicColors.N(dynamicScheme);
            case 25:
                return MaterialDynamicColors.y0(dynamicScheme);
            case 26:
                return MaterialDynamicColors.r0(dynamicScheme);
            case 27:
                return MaterialDynamicColors.b1(dynamicScheme);
            case 28:
                return MaterialDynamicColors.K0(dynamicScheme);
            default:
                return MaterialDynamicColors.D(dynamicScheme);
        }
    }
}
