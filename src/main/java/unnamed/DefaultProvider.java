package unnamed;

/**
 * The graph's base slot: it has no dependencies and provides itself.
 */
public final class DefaultProvider implements ComponentProvider {
    public static final DefaultProvider INSTANCE = new DefaultProvider();

    private DefaultProvider() {
    }

    @Override
    public Object get() {
        return this;
    }
}
