/*
 * Exposes a scheme-only MaterialDynamicColors lookup as a java.util.function.Function: the
 * constructor fixes a type code, and apply casts its input to DynamicScheme and returns the lookup
 * that code selects. It holds no colors instance and has thirty possible lookups, one for each
 * code from 0 to 28 plus a default.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

/**
 * Declared with the raw Function type, so the compiler does not check the input; passing anything
 * but a DynamicScheme fails at run time with ClassCastException.
 */
public final class MaterialColorSchemeSelector implements Function {

    /**
     * Set once in the constructor, so the same instance always dispatches to the same lookup.
     */
    public final int type;

    public MaterialColorSchemeSelector(int i) {
        this.type = i;
    }

    @Override
    public final Object apply(Object obj) {
        DynamicScheme dynamicScheme = (DynamicScheme) obj;
        // Any code outside 0 to 28 reaches the default branch, so an out-of-range code yields the
        // I1 lookup's result without error; for example, code 30 behaves the same as code 29.
        switch (this.type) {
            case 0:
                return MaterialDynamicColors.m1(dynamicScheme);
            case 1:
                return MaterialDynamicColors.b2(dynamicScheme);
            case 2:
                return MaterialDynamicColors.M(dynamicScheme);
            case 3:
                return MaterialDynamicColors.k(dynamicScheme);
            case 4:
                return MaterialDynamicColors.m(dynamicScheme);
            case 5:
                return MaterialDynamicColors.o0(dynamicScheme);
            case 6:
                return MaterialDynamicColors.r(dynamicScheme);
            case 7:
                return MaterialDynamicColors.e(dynamicScheme);
            case 8:
                return MaterialDynamicColors.F(dynamicScheme);
            case 9:
                return MaterialDynamicColors.c0(dynamicScheme);
            case 10:
                return MaterialDynamicColors.f0(dynamicScheme);
            case 11:
                return MaterialDynamicColors.G0(dynamicScheme);
            case 12:
                return MaterialDynamicColors.i(dynamicScheme);
            case 13:
                return MaterialDynamicColors.F0(dynamicScheme);
            case 14:
                return MaterialDynamicColors.e2(dynamicScheme);
            case 15:
                return MaterialDynamicColors.D0(dynamicScheme);
            case 16:
                return MaterialDynamicColors.V(dynamicScheme);
            case 17:
                return MaterialDynamicColors.a2(dynamicScheme);
            case 18:
                return MaterialDynamicColors.s0(dynamicScheme);
            case 19:
                return MaterialDynamicColors.o(dynamicScheme);
            case 20:
                return MaterialDynamicColors.s1(dynamicScheme);
            case 21:
                return MaterialDynamicColors.T1(dynamicScheme);
            case 22:
                return MaterialDynamicColors.h0(dynamicScheme);
            case 23:
                return MaterialDynamicColors.A0(dynamicScheme);
            case 24:
                return MaterialDynamicColors.Y(dynamicScheme);
            case 25:
                return MaterialDynamicColors.W0(dynamicScheme);
            case 26:
                return MaterialDynamicColors.H(dynamicScheme);
            case 27:
                return MaterialDynamicColors.G(dynamicScheme);
            case 28:
                return MaterialDynamicColors.v(dynamicScheme);
            default:
                return MaterialDynamicColors.I1(dynamicScheme);
        }
    }
}
