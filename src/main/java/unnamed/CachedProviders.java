/*
 * Static entry point that wraps any provider in a CachedProvider.
 */
package unnamed;

public final class CachedProviders {
    /**
     * A private constructor, so the class is never instantiated.
     */
    private CachedProviders() {
    }

    public static CachedProvider wrap(ComponentProvider provider) {
        return new CachedProvider(provider);
    }
}
