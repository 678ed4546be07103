package app.playback;

import app.verify.VerifierState;

/**
 * sessionState holds the value passed in and is never reassigned.
 */
public class SessionInfo {

	public final String sessionId;
	public final VerifierState sessionState;

	public SessionInfo(String sessionId, VerifierState sessionState, String sdkVersion) {
		this.sessionId = sessionId;
		this.sessionState = sessionState;
	}
}
