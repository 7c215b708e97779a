/*
 * Adapts one of thirty static MaterialDynamicColors lookups to java.util.function.Function,
 * binding a MaterialDynamicColors instance at construction and taking the DynamicScheme as the
 * function's input. The type code picks the lookup, and apply passes both the bound instance and
 * the scheme to it.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

/**
 * Implemented as a raw Function, so apply accepts any Object; callers must pass a DynamicScheme,
 * or the cast at the top of apply throws ClassCastException.
 */
public final class DynamicColorSchemeFunction implements Function {
    /**
     * Fixed at construction, so an instance always performs the same lookup.
     */
    public final int type;
    public final MaterialDynamicColors colors;

    /**
     * Arguments arrive as colors then type code, the reverse of the field order.
     */
    public DynamicColorSchemeFunction(MaterialDynamicColors materialDynamicColors, int i) {
        this.type = i;
        this.colors = materialDynamicColors;
    }

    @Override
    public final Object apply(Object obj) {
        DynamicScheme dynamicScheme = (DynamicScheme) obj;
        // Codes 0 to 28 each select one lookup; every other value, including negatives and
        // anything above 28, selects the default lookup rather than failing. For example, type 29
        // and type 100 return the same result for the same scheme.
        switch (this.type) {
            case 0:
                return MaterialDynamicColors.Z1(this.colors, dynamicScheme);
            case 1:
                return MaterialDynamicColors.B(this.colors, dynamicScheme);
            case 2:
                return MaterialDynamicColors.z1(this.colors, dynamicScheme);
            case 3:
                return MaterialDynamicColors.Q1(this.colors, dynamicScheme);
            case 4:
                return MaterialDynamicColors.L1(this.colors, dynamicScheme);
            case 5:
                return MaterialDynamicColors.g1(this.colors, dynamicScheme);
            case 6:
                return MaterialDynamicColors.j0(this.colors, dynamicScheme);
            case 7:
                return MaterialDynamicColors.l(this.colors, dynamicScheme);
            case 8:
                return MaterialDynamicColors.K1(this.colors, dynamicScheme);
            case 9:
                return MaterialDynamicColors.C0(this.colors, dynamicScheme);
            case 10:
                return MaterialDynamicColors.V0(this.colors, dynamicScheme);
            case 11:
                return MaterialDynamicColors.C(this.colors, dynamicScheme);
            case 12:
                return MaterialDynamicColors.A(this.colors, dynamicScheme);
            case 13:
                return MaterialDynamicColors.p0(this.colors, dynamicScheme);
            case 14:
                return MaterialDynamicColors.X1(this.colors, dynamicScheme);
            case 15:
                return MaterialDynamicColors.l1(this.colors, dynamicScheme);
            case 16:
                return MaterialDynamicColors.I0(this.colors, dynamicScheme);
            case 17:
                return MaterialDynamicColors.x(this.colors, dynamicScheme);
            case 18:
                return MaterialDynamicColors.y1(this.colors, dynamicScheme);
            case 19:
                return MaterialDynamicColors.S(this.colors, dynamicScheme);
            case 20:
                return MaterialDynamicColors.n(this.colors, dynamicScheme);
            case 21:
                return MaterialDynamicColors.a0(this.colors, dynamicScheme);
            case 22:
                return MaterialDynamicColors.Z0(this.colors, dynamicScheme);
            case 23:
                return MaterialDynamicColors.D1(this.colors, dynamicScheme);
            case 24:
                return MaterialDynamicColors.P(this.colors, dynamicScheme);
            case 25:
                return MaterialDynamicColors.G1(this.colors, dynamicScheme);
            case 26:
                return MaterialDynamicColors.t(this.colors, dynamicScheme);
            case 27:
                return MaterialDynamicColors.S1(this.colors, dynamicScheme);
            case 28:
                return MaterialDynamicColors.g0(this.colors, dynamicScheme);
            default:
                return MaterialDynamicColors.w(this.colors, dynamicScheme);
        }
    }
}
