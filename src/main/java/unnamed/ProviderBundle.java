/*
 * Plain holder of public mutable fields; the class sets none of them, so each stays null until
 * assigned.
 */
package unnamed;

/**
 * The providers that ContextProvider.buildComponent hands on together.
 */
public final class ProviderBundle {
    public ContextProvider contextProvider;
    public CachedProvider pairProvider;
    public CachedProvider firstLinkedProvider;
    public TripleDependencyProvider tripleProvider;
    public CachedProvider baseProvider;
    public CachedProvider secondLinkedProvider;
    public CachedProvider thirdLinkedProvider;
}
