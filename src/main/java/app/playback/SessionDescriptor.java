/*
 * Wraps an ad response with an active flag that starts true, and SessionLimiter counts only active
 * descriptors.
 */
package app.playback;

import ads.model.AdResponse;

public class SessionDescriptor {
	public final AdResponse source;
	public boolean active;

	public SessionDescriptor(AdResponse source) {
		this.source = source;
		this.active = true;
	}
}
