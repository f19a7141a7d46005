package unnamed;

/**
 * A factory handed to a provider as a dependency; type says which one it is.
 */
public final class SwitchFactory {
    public final int type;

    public SwitchFactory(int type) {
        this.type = type;
    }
}
