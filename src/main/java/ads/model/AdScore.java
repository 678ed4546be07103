package ads.model;

/**
 * Class containing an Ad's computed score.
 */
public class AdScore {
    public final CcId ccId;

    public final int score;

    /**
     * Creates an Ad's computed score.
     *
     * @param ccId {@link CcId} for this ad.
     * @param score the score for this ad.
     */
    public AdScore(CcId ccId, int score) {
        this.ccId = ccId;
        this.score = score;
    }

    @Override
    public String toString() {
        // Example output: AdScore{ccId=CcId{campaignId=1, campaignVersion=2, creativeId=3},
        // score=10}.
        StringBuilder sb = new StringBuilder();
        sb.append("AdScore{");
        sb.append("ccId=");
        sb.append(ccId);
        sb.append(", score=");
        sb.append(score);
        sb.append("}");
        return sb.toString();
    }
}
