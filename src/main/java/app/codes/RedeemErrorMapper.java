/*
 * Converts in both directions between redeem-error labels and LoyaltyRedemptionError constants,
 * using a constant-to-label table and the label-to-constant table inverted from it once at class
 * initialization.
 */
package app.codes;

import app.model.LoyaltyRedemptionError;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps between the redeem-error label and its LoyaltyRedemptionError.
 */
public abstract class RedeemErrorMapper {

    private static final Map<LoyaltyRedemptionError, String> labelByError = new HashMap<>();
    private static final Map<String, LoyaltyRedemptionError> errorByLabel = new HashMap<>();

    static {
        labelByError.put(LoyaltyRedemptionError.ALREADY_REDEEMED, "AlreadyRedeemed");
        labelByError.put(LoyaltyRedemptionError.ARTICLE_DELISTED, "ArticleDelisted");
        labelByError.put(LoyaltyRedemptionError.CAMPAIGN_EXPIRED, "CampaignExpired");
        labelByError.put(LoyaltyRedemptionError.CAMPAIGN_CANCELLED, "CampaignCancelled");
        labelByError.put(LoyaltyRedemptionError.OTHER, "Other");
        for (Map.Entry<LoyaltyRedemptionError, String> e : labelByError.entrySet()) {
            errorByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * A label missing from the table, including null, fails the containsKey check and returns
     * null; "Other" maps to OTHER.
     */
    public static LoyaltyRedemptionError fromLabel(String label) {
        // Unknown redeem-error label does not throw
        return errorByLabel.containsKey(label) ? errorByLabel.get(label) : null;
    }

    /**
     * Reverse of fromLabel; for example CAMPAIGN_EXPIRED gives "CampaignExpired", and null gives
     * null.
     */
    public static String labelOf(LoyaltyRedemptionError error) {
        return labelByError.get(error);
    }

}
