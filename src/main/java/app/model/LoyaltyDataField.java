/*
 * Three loyalty data field keys: customer ID, loyalty brand ID and further info.
 */
package app.model;

public enum LoyaltyDataField {
    CUSTOMER_ID,
    LOYALTY_BRAND_ID,
    FURTHER_INFO
}
