/*
 * Holds the targeting settings for one ad request: three enum targeting values, a child-directed
 * switch, an app id fixed at construction and a flag state. Each getter substitutes its enum's
 * UNSPECIFIED constant when the field is null. copy, equals and hashCode all read through those
 * getters, so a field left unset and a field set to UNSPECIFIED behave the same in copies,
 * comparisons and hash codes.
 */
package ad.controller;

import c2.FlagState;
import java.util.EnumSet;

public class AdRequestOptions {
    public AgeRating2 ageRating;
    public GenderTarget genderTarget;
    public AgeRating contentRating;
    @Deprecated
    public EnumSet<AdFlag> flags;
    public boolean childDirected;
    public final String appId;
    public FlagState flagState;

    /**
     * Starts with an empty flag set, child-directed off and flagState UNSPECIFIED; the three
     * targeting fields stay null until a caller assigns them.
     */
    public AdRequestOptions(String appId) {
        this.flags = EnumSet.noneOf(AdFlag.class);
        this.childDirected = false;
        this.appId = appId;
        this.flagState = FlagState.UNSPECIFIED;
    }

    public FlagState getFlagState() {
        return this.flagState;
    }

    /**
     * The copy shares the appId and takes its targeting values from the getters, so a null field
     * in this instance arrives in the copy as UNSPECIFIED.
     */
    public AdRequestOptions copy() {
        AdRequestOptions adRequestOptions = new AdRequestOptions(this.appId);
        adRequestOptions.childDirected = this.childDirected;
        adRequestOptions.ageRating = getAgeRating();
        adRequestOptions.genderTarget = getGenderTarget();
        adRequestOptions.contentRating = getContentRating();
        adRequestOptions.flagState = this.flagState;
        return adRequestOptions;
    }

    public AgeRating getContentRating() {
        AgeRating contentRating = this.contentRating;
        return contentRating == null ? AgeRating.UNSPECIFIED : contentRating;
    }

    public GenderTarget getGenderTarget() {
        GenderTarget genderTarget = this.genderTarget;
        return genderTarget == null ? GenderTarget.UNSPECIFIED : genderTarget;
    }

    public AgeRating2 getAgeRating() {
        AgeRating2 ageRating = this.ageRating;
        return ageRating == null ? AgeRating2.UNSPECIFIED : ageRating;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AdRequestOptions adRequestOptions = (AdRequestOptions) obj;
        if (this.childDirected != adRequestOptions.childDirected) {
            return false;
        }
        String appId = this.appId;
        // appId may be null, and two null ids count as equal.
        if (appId != null ? !appId.equals(adRequestOptions.appId) : adRequestOptions.appId != null) {
            return false;
        }
        if (getAgeRating() != adRequestOptions.getAgeRating()) {
            return false;
        }
        if (getGenderTarget() != adRequestOptions.getGenderTarget()) {
            return false;
        }
        if (getContentRating() != adRequestOptions.getContentRating()) {
            return false;
        }
        return this.flagState == adRequestOptions.flagState;
    }

    @Override
    public int hashCode() {
        String appId = this.appId;
        // Uses the usual multiply-by-31 chain: start from the appId hash (0 when null), then add 1
        // or 0 for childDirected, each defaulted enum's value, the content rating's minAge and the
        // flag state's value, multiplying the running total by 31 before each addition.
        return ((((((((((appId != null ? appId.hashCode() : 0) * 31) + (this.childDirected ? 1 : 0)) * 31) + getAgeRating().value) * 31) + getGenderTarget().value) * 31) + getContentRating().minAge) * 31) + this.flagState.value;
    }
}
