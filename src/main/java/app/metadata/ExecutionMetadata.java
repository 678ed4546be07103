package app.metadata;

/** Kept by an execution request; it holds nothing yet. */
public class ExecutionMetadata {
}
