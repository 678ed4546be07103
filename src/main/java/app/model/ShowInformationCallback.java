package app.model;

import ads.core.ErrorInfo;

/** Receives the server's show decision, or the error that kept it from arriving. */
public interface ShowInformationCallback {
    void handleShowInformation(AdGroup adGroup);

    /**
     * Called in place of handleShowInformation when no decision arrives.
     */
    void onError(ErrorInfo errorInfo);
}
