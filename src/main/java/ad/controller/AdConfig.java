package ad.controller;

/**
 * The public ad object handed to the listeners' callbacks.
 */
public interface AdConfig {
}
