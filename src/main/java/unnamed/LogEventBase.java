package unnamed;

/**
 * The type that LogEvent's equals accepts.
 */
public abstract class LogEventBase {
}
