package app.verify;

import ad.controller.DebugLogger;
import ads.cache.CacheEntry;

/**
 * The measurement objects of one ad, held reflectively: the session, its events, the media events
 * of a movie (null otherwise), the verification entry they came from, and where problems go.
 */
public class VerifiedResource {
    public final Object session;
    public final Object events;
    /**
     * null unless the ad is a movie, so media-event callers must check it first.
     */
    public final Object mediaEvents;
    public final CacheEntry source;
    public final DebugLogger logger;
    public final Verifier verifier;

    /**
     * Stores the references as given; nothing is checked for null here.
     */
    public VerifiedResource(Object session, Object events, Object mediaEvents, CacheEntry source,
                            DebugLogger logger, Verifier verifier) {
        this.session = session;
        this.events = events;
        this.mediaEvents = mediaEvents;
        this.source = source;
        this.logger = logger;
        this.verifier = verifier;
    }
}
