package ad.controller;

/** Marks the owner of one ad slot's state. */
public interface AdStateListener {
}
