/*
 * Holds three dependencies as plain Objects, so any of them may be a provider or a fixed value.
 */
package unnamed;

/**
 * Provides the values of its three dependencies, in order.
 */
public final class TripleDependencyProvider implements ComponentProvider {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int type;

    public TripleDependencyProvider(Object first, Object second, Object third, int type) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.type = type;
    }

    @Override
    public Object get() {
        // valuesOf resolves providers and passes any other object through unchanged, always giving
        // three entries.
        return ComponentProvider.valuesOf(first, second, third);
    }
}
