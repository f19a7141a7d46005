package unnamed;

/**
 * The network state that a LogEvent may carry; LogEvent compares, hashes and prints it.
 */
public final class NetworkConnectionInfo {
}
