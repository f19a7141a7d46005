package unnamed;

/**
 * One slot of the graph that ContextProvider.buildComponent wires: get returns its value.
 */
public interface ComponentProvider {
    Object get();

    /**
     * The values of dependencies, in order: a provider gives its value, any other object stands as
     * it is.
     */
    static Object[] valuesOf(Object... dependencies) {
        Object[] values = new Object[dependencies.length];
        for (int i = 0; i < values.length; i++) {
            Object dependency = dependencies[i];
            values[i] = dependency instanceof ComponentProvider ? ((ComponentProvider) dependency).get() : dependency;
        }
        return values;
    }
}
