/*
 * Limits concurrently active session descriptors per network. acquire counts the active
 * descriptors whose source has the same network name and returns null once that count reaches the
 * response's frequency cap.
 */
package app.playback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ads.model.AdResponse;

import util.ListQueue;

public final class SessionLimiter {

	public ListQueue<SessionDescriptor> activeHandles = new ListQueue<>();

	public synchronized SessionDescriptor acquire(AdResponse descriptor) {
		int active = 0;

		ArrayList<SessionDescriptor> snapshot = activeHandles.snapshot();
		for (SessionDescriptor h : snapshot) {
			boolean isActive;
			synchronized (h) {
				isActive = h.active;
			}
			if (isActive && h.source.networkName.equals(descriptor.networkName)) {
				active++;
			}
		}

		// For example, with a cap of 2 and two active descriptors on the same network, this
		// returns null. A cap of 0 always refuses.
		if (active >= descriptor.frequencyCap) {
			return null;
		}

		SessionDescriptor handle = new SessionDescriptor(descriptor);
		// The new handle is only weakly referenced here, so the limiter alone does not keep it
		// alive.
		activeHandles.references.add(new WeakReference(handle));
		return handle;
	}
}
