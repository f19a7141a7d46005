package unnamed;

/**
 * The graph that ContextProvider.buildComponent builds; rootProvider gives its whole value.
 */
public final class ComponentBuilder {
    public CachedProvider baseProvider;
    public ContextProvider contextProvider;
    public CachedProvider contextPairProvider;
    public ContextBoundProvider contextBoundProvider;
    public CachedProvider linkedProvider;
    public CachedProvider rootProvider;
}
