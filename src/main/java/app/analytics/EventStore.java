package app.analytics;

/**
 * The platform's store of analytics events; every tracker must be given one.
 */
public final class EventStore {
}
