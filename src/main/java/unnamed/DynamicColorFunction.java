/*
 * A single Function class whose integer type picks one of thirty MaterialDynamicColors static
 * accessors. apply takes a DynamicScheme and returns whatever the chosen accessor yields for the
 * colors instance held at construction. Because the choice is a field, many distinct functions
 * share one class and the same two fields, differing only in type.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class DynamicColorFunction implements Function {
    /**
     * Selects the branch in apply. Values 0 to 28 map to fixed accessors, and any other value,
     * negatives included, falls to the default.
     */
    public final int type;
    /**
     * Passed as the first argument to every accessor. It is stored as given and not checked for
     * null here.
     */
    public final MaterialDynamicColors colors;

    @Override // java.util.function.Function
    public final Object apply(Object scheme) {
        // For example, type 5 calls g1, while both type 29 and type -1 reach w.
        switch (this.type) {
            case 0:
                return MaterialDynamicColors.Z1(this.colors, (DynamicScheme) scheme);
            case 1:
                return MaterialDynamicColors.B(this.colors, (DynamicScheme) scheme);
            case 2:
                return MaterialDynamicColors.z1(this.colors, (DynamicScheme) scheme);
            case 3:
                return MaterialDynamicColors.Q1(this.colors, (DynamicScheme) scheme);
            case 4:
                return MaterialDynamicColors.L1(this.colors, (DynamicScheme) scheme);
            case 5:
                return MaterialDynamicColors.g1(this.colors, (DynamicScheme) scheme);
            case 6:
                return MaterialDynamicColors.j0(this.colors, (DynamicScheme) scheme);
            case 7:
                return MaterialDynamicColors.l(this.colors, (DynamicScheme) scheme);
            case 8:
                return MaterialDynamicColors.K1(this.colors, (DynamicScheme) scheme);
            case 9:
                return MaterialDynamicColors.C0(this.colors, (DynamicScheme) scheme);
            case 10:
                return MaterialDynamicColors.V0(this.colors, (DynamicScheme) scheme);
            case 11:
                return MaterialDynamicColors.C(this.colors, (DynamicScheme) scheme);
            case 12:
                return MaterialDynamicColors.A(this.colors, (DynamicScheme) scheme);
            case 13:
                return MaterialDynamicColors.p0(this.colors, (DynamicScheme) scheme);
            case 14:
                return MaterialDynamicColors.X1(this.colors, (DynamicScheme) scheme);
            case 15:
                return MaterialDynamicColors.l1(this.colors, (DynamicScheme) scheme);
            case 16:
                return MaterialDynamicColors.I0(this.colors, (DynamicScheme) scheme);
            case 17:
                return MaterialDynamicColors.x(this.colors, (DynamicScheme) scheme);
            case 18:
                return MaterialDynamicColors.y1(this.colors, (DynamicScheme) scheme);
            case 19:
                return MaterialDynamicColors.S(this.colors, (DynamicScheme) scheme);
            case 20:
                return MaterialDynamicColors.n(this.colors, (DynamicScheme) scheme);
            case 21:
                return MaterialDynamicColors.a0(this.colors, (DynamicScheme) scheme);
            case 22:
                return MaterialDynamicColors.Z0(this.colors, (DynamicScheme) scheme);
            case 23:
                return MaterialDynamicColors.D1(this.colors, (DynamicScheme) scheme);
            case 24:
                return MaterialDynamicColors.P(this.colors, (DynamicScheme) scheme);
            case 25:
                return MaterialDynamicColors.G1(this.colors, (DynamicScheme) scheme);
            case 26:
                return MaterialDynamicColors.t(this.colors, (DynamicScheme) scheme);
            case 27:
                return MaterialDynamicColors.S1(this.colors, (DynamicScheme) scheme);
            case 28:
                return MaterialDynamicColors.g0(this.colors, (DynamicScheme) scheme);
            default:
                return MaterialDynamicColors.w(this.colors, (DynamicScheme) scheme);
        }
    }

    /**
     * The arguments come as colors, then type, the reverse of the field order. type is not
     * range-checked, so a bad value only shows up as a call to the default accessor.
     */
    public DynamicColorFunction(MaterialDynamicColors colors, int type) {
        this.type = type;
        this.colors = colors;
    }
}
