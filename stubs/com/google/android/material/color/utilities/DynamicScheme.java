/*
 * Stand-in for Material's dynamic colour scheme (internals no released Material has, not served
 * here): a scheme is the colour it gives each role, by the role's member name.
 */
package com.google.android.material.color.utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DynamicScheme {
    private final Map<String, Integer> roleColors;

    public DynamicScheme(Map<String, Integer> roleColors) {
        this.roleColors = Collections.unmodifiableMap(new HashMap<>(roleColors));
    }

    Integer colorOf(String role) {
        return roleColors.get(role);
    }
}
