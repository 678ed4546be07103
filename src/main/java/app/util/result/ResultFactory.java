package app.util.result;

/** Kept by the session factory; it holds nothing yet. */
public class ResultFactory {
}
