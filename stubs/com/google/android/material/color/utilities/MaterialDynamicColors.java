/*
 * Stand-in for Material's MaterialDynamicColors (the static members unnamed.DynamicColorFunction
 * calls, which no released Material has): each member answers the scheme's colour for its role.
 */
package com.google.android.material.color.utilities;

public final class MaterialDynamicColors {
    public static Integer Z1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("Z1");
    }

    public static Integer B(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("B");
    }

    public static Integer z1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("z1");
    }

    public static Integer Q1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("Q1");
    }

    public static Integer L1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("L1");
    }

    public static Integer g1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("g1");
    }

    public static Integer j0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("j0");
    }

    public static Integer l(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("l");
    }

    public static Integer K1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("K1");
    }

    public static Integer C0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("C0");
    }

    public static Integer V0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("V0");
    }

    public static Integer C(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("C");
    }

    public static Integer A(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("A");
    }

    public static Integer p0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("p0");
    }

    public static Integer X1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("X1");
    }

    public static Integer l1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("l1");
    }

    public static Integer I0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("I0");
    }

    public static Integer x(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("x");
    }

    public static Integer y1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("y1");
    }

    public static Integer S(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("S");
    }

    public static Integer n(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("n");
    }

    public static Integer a0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("a0");
    }

    public static Integer Z0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("Z0");
    }

    public static Integer D1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("D1");
    }

    public static Integer P(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("P");
    }

    public static Integer G1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("G1");
    }

    public static Integer t(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("t");
    }

    public static Integer S1(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("S1");
    }

    public static Integer g0(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("g0");
    }

    public static Integer w(MaterialDynamicColors colors, DynamicScheme scheme) {
        return scheme.colorOf("w");
    }
}
