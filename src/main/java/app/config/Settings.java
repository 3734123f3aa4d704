package app.config;

/**
 * Configuration the analytics platform hands to each tracker's dispatcher.
 */
public final class Settings {
}
