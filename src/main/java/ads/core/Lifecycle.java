package ads.core;

/** Marks an object that owns an overlay's life (AdLayout). */
public interface Lifecycle {
}
