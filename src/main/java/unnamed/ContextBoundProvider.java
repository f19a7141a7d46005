/*
 * Forwards every get to the ContextProvider it was built with, so it yields whatever that provider
 * returns at call time.
 */
package unnamed;

/**
 * Provides the Context that its ContextProvider holds.
 */
public final class ContextBoundProvider implements ComponentProvider {
    public final ContextProvider contextProvider;
    public final int type;

    public ContextBoundProvider(ContextProvider contextProvider, int type) {
        this.contextProvider = contextProvider;
        this.type = type;
    }

    @Override
    public Object get() {
        return contextProvider.get();
    }
}
