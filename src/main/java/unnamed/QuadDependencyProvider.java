/*
 * Groups four providers into one slot whose value is an array of their values.
 */
package unnamed;

/**
 * Provides the values of its four dependencies, in order.
 */
public final class QuadDependencyProvider implements ComponentProvider {
    private final ComponentProvider[] dependencies;

    public QuadDependencyProvider(ComponentProvider first, ComponentProvider second, ComponentProvider third, ComponentProvider fourth) {
        this.dependencies = new ComponentProvider[] {first, second, third, fourth};
    }

    @Override
    public Object get() {
        // Resolves all four afresh on every call; the cast passes the array as the varargs, giving
        // four entries.
        return ComponentProvider.valuesOf((Object[]) dependencies);
    }
}
