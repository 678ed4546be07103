package app.playback;

import app.verify.VerifierState;

/**
 * verifierState holds the value passed in and is never reassigned.
 */
public class SessionInfo {

	public final String version;
	public final VerifierState verifierState;

	public SessionInfo(String version, VerifierState verifierState, String vendor) {
		this.version = version;
		this.verifierState = verifierState;
	}
}
