package app.metadata;

/** Kept by the session factory; it holds nothing yet. */
public class NetworkEvaluator {
}
