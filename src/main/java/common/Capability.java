package common;

/**
 * A capability that a remote service can offer.
 */
public final class Capability {
}
