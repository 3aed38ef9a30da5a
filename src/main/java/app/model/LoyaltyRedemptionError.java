/*
 * Five redemption error reasons, with OTHER covering any reason not named here.
 */
package app.model;

public enum LoyaltyRedemptionError {
    ALREADY_REDEEMED,
    ARTICLE_DELISTED,
    CAMPAIGN_EXPIRED,
    CAMPAIGN_CANCELLED,
    OTHER,
}
