package unnamed;

/**
 * Asks its delegate once and returns that same value on every later call.
 */
public final class CachedProvider implements ComponentProvider {
    private final ComponentProvider delegate;
    private boolean resolved;
    private Object value;

    CachedProvider(ComponentProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized Object get() {
        if (!resolved) {
            value = delegate.get();
            resolved = true;
        }
        return value;
    }
}
