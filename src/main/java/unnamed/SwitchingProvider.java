/*
 * A two-slot pair: get resolves first, then second, into a two-element array.
 */
package unnamed;

/**
 * Provides the values of its two dependencies, first then second.
 */
public final class SwitchingProvider implements ComponentProvider {
    public final ComponentProvider first;
    public final ComponentProvider second;
    public final int type;

    public SwitchingProvider(ComponentProvider first, ComponentProvider second, int type) {
        this.first = first;
        this.second = second;
        this.type = type;
    }

    @Override
    public Object get() {
        // Neither slot is cached here, so each call asks both providers again.
        return ComponentProvider.valuesOf(first, second);
    }
}
