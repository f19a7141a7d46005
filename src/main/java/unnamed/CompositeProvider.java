/*
 * Groups five providers into one slot whose value is an array of their values.
 */
package unnamed;

/**
 * Provides the values of its five dependencies, in order.
 */
public final class CompositeProvider implements ComponentProvider {
    private final ComponentProvider[] dependencies;

    public CompositeProvider(ComponentProvider first, ComponentProvider second, ComponentProvider third, ComponentProvider fourth, ComponentProvider fifth) {
        this.dependencies = new ComponentProvider[] {first, second, third, fourth, fifth};
    }

    @Override
    public Object get() {
        // Each get asks all five again; the cast passes the array itself as the varargs, giving
        // five entries.
        return ComponentProvider.valuesOf((Object[]) dependencies);
    }
}
