/*
 * Wraps one of twenty-nine static MaterialDynamicColors lookups as a java.util.function.Function
 * over DynamicScheme. These lookups need only the scheme, so the object carries nothing but an
 * index. The index is fixed when the object is built and read on every apply call, so one instance
 * always makes the same choice.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

/**
 * The only field is a final int, so an instance never changes after construction and can be reused
 * across any number of apply calls.
 */
public final class DynamicColorSelector implements Function {
    public final int index;

    /**
     * The constructor does no range check: 0 to 27 select a named lookup, and every other value
     * selects the default branch.
     */
    public DynamicColorSelector(int i) {
        this.index = i;
    }

    @Override
    public final Object apply(Object obj) {
        // A non-scheme argument throws ClassCastException before any lookup runs.
        DynamicScheme dynamicScheme = (DynamicScheme) obj;
        switch (this.index) {
            case 0:
                return MaterialDynamicColors.o1(dynamicScheme);
            case 1:
                return MaterialDynamicColors.c(dynamicScheme);
            case 2:
                return MaterialDynamicColors.P0(dynamicScheme);
            case 3:
                return MaterialDynamicColors.k0(dynamicScheme);
            case 4:
                return MaterialDynamicColors.H1(dynamicScheme);
            case 5:
                return MaterialDynamicColors.R1(dynamicScheme);
            case 6:
                return MaterialDynamicColors.b(dynamicScheme);
            case 7:
                return MaterialDynamicColors.m0(dynamicScheme);
            case 8:
                return MaterialDynamicColors.Y0(dynamicScheme);
            case 9:
                return MaterialDynamicColors.E(dynamicScheme);
            case 10:
                return MaterialDynamicColors.T0(dynamicScheme);
            case 11:
                return MaterialDynamicColors.v1(dynamicScheme);
            case 12:
                return MaterialDynamicColors.Q0(dynamicScheme);
            case 13:
                return MaterialDynamicColors.X(dynamicScheme);
            case 14:
                return MaterialDynamicColors.B1(dynamicScheme);
            case 15:
                return MaterialDynamicColors.R(dynamicScheme);
            case 16:
                return MaterialDynamicColors.u0(dynamicScheme);
            case 17:
                return MaterialDynamicColors.w0(dynamicScheme);
            case 18:
                return MaterialDynamicColors.K(dynamicScheme);
            case 19:
                return MaterialDynamicColors.Y1(dynamicScheme);
            case 20:
                return MaterialDynamicColors.O(dynamicScheme);
            case 21:
                return MaterialDynamicColors.d(dynamicScheme);
            case 22:
                return MaterialDynamicColors.J(dynamicScheme);
            case 23:
                return MaterialDynamicColors.S0(dynamicScheme);
            case 24:
                return MaterialDynamicColors.X0(dynamicScheme);
            case 25:
                return MaterialDynamicColors.q0(dynamicScheme);
            case 26:
                return MaterialDynamicColors.i0(dynamicScheme);
            case 27:
                return MaterialDynamicColors.W1(dynamicScheme);
            // Index 28 and index -5 both end here and return the P1 lookup for the scheme, as does
            // any other value outside 0 to 27.
            default:
                return MaterialDynamicColors.P1(dynamicScheme);
        }
    }
}
