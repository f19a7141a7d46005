/*
 * Builds a graph of providers rooted in one Context, and each instance is also a provider itself.
 * For types other than 0, get returns the stored value. For type 0, it derives a new object from
 * the Context held by another ContextProvider. buildComponent must be called on an instance whose
 * value is a Context. It wraps that Context in a type-2 provider and wires every derived provider
 * from it, reusing single instances across the graph.
 */
package unnamed;

import android.content.Context;

public final class ContextProvider implements ComponentProvider {
    public final int type;
    /**
     * Holds a Context for buildComponent, or another ContextProvider when type is 0. It is mutable
     * so an instance made with the no-argument constructor can receive its Context later.
     */
    public Object value;

    public ComponentBuilder buildComponent() {
        Context context = (Context) this.value;
        // Fails early when no Context was set, for example on a no-argument instance that was
        // never given a value.
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        ComponentBuilder componentBuilder = new ComponentBuilder();
        componentBuilder.baseProvider = CachedProviders.wrap(DefaultProvider.INSTANCE);
        ContextProvider contextProvider = new ContextProvider(context, 2);
        componentBuilder.contextProvider = contextProvider;
        // This type-0 provider wraps the type-2 one, so its get reaches the Context through one
        // level of indirection.
        ContextProvider factoryProvider = new ContextProvider(contextProvider, 0);
        componentBuilder.contextPairProvider = CachedProviders.wrap(new SwitchingProvider(contextProvider, factoryProvider, 1));
        componentBuilder.contextBoundProvider = new ContextBoundProvider(contextProvider, 1);
        CachedProvider contextValueProvider = CachedProviders.wrap(new ContextBoundProvider(contextProvider, 0));
        // linkedProvider is a single object reused in three bundle slots and passed twice to both
        // CompositeProvider and QuadDependencyProvider, so all of them share one instance.
        CachedProvider linkedProvider = CachedProviders.wrap(new SwitchingProvider(componentBuilder.contextBoundProvider, contextValueProvider, 2));
        componentBuilder.linkedProvider = linkedProvider;
        TripleDependencyProvider tripleDependencyProvider = new TripleDependencyProvider(contextProvider, linkedProvider, new SwitchFactory(3), 3);
        CachedProvider baseProvider = componentBuilder.baseProvider;
        CachedProvider contextPairProvider = componentBuilder.contextPairProvider;
        CompositeProvider compositeProvider = new CompositeProvider(baseProvider, contextPairProvider, tripleDependencyProvider, linkedProvider, linkedProvider);
        ProviderBundle providerBundle = new ProviderBundle();
        providerBundle.contextProvider = contextProvider;
        providerBundle.pairProvider = contextPairProvider;
        providerBundle.firstLinkedProvider = linkedProvider;
        providerBundle.tripleProvider = tripleDependencyProvider;
        providerBundle.baseProvider = baseProvider;
        providerBundle.secondLinkedProvider = linkedProvider;
        providerBundle.thirdLinkedProvider = linkedProvider;
        QuadDependencyProvider quadDependencyProvider = new QuadDependencyProvider(baseProvider, linkedProvider, tripleDependencyProvider, linkedProvider);
        componentBuilder.rootProvider = CachedProviders.wrap(new TripleDependencyProvider(compositeProvider, providerBundle, quadDependencyProvider, 5));
        return componentBuilder;
    }

    public ContextProvider(Object value, int type) {
        this.type = type;
        this.value = value;
    }

    @Override
    public Object get() {
        switch (this.type) {
            case 0:
                Context context = (Context) ((ContextProvider) this.value).value;
                return new TripleDependencyProvider(context, new SwitchFactory(5), new SwitchFactory(4), 1);
            default:
                return this.value;
        }
    }

    public ContextProvider() {
        this.type = 1;
    }
}
