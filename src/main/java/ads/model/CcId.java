package ads.model;

/**
 * Object class to represent the Campaign ID, Campaign Version ID and Creative ID of an ad.
 */
public class CcId{
    public final int campaignId;

    public final int campaignVersion;

    public final int creativeId;

    /**
     * Campaign, campaign version and creative ID.
     *
     * @param campaignId ID of ad's campaign.
     * @param campaignVersion campaign version ID of ad.
     * @param creativeId ID of ad's creative
     */
    public CcId(int campaignId, int campaignVersion, int creativeId) {
        this.campaignId = campaignId;
        this.campaignVersion = campaignVersion;
        this.creativeId = creativeId;
    }


    /**
     * Joins the IDs with dashes, e.g. (12, 3, 450) gives "12-3-450". A negative ID adds another
     * dash: (1, -2, 3) gives "1--2-3".
     */
    public String toKey(){
        return campaignId + "-" + campaignVersion + "-" + creativeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, so an instance of a subclass never equals a CcId.
        if (o == null || CcId.class != o.getClass()) {
            return false;
        }
        CcId ccId = (CcId) o;
        return campaignId == ccId.campaignId
                && campaignVersion == ccId.campaignVersion
                && creativeId == ccId.creativeId;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal IDs hash alike. For example, (1, 2, 3) gives
        // (1*31+2)*31+3 = 1026.
        int result = campaignId;
        result = 31 * result + campaignVersion;
        result = 31 * result + creativeId;
        return result;
    }

    @Override
    public String toString() {
        return "CcId{"
                + "campaignId=" + campaignId
                + ", campaignVersion=" + campaignVersion
                + ", creativeId=" + creativeId
                + '}';
    }
}
