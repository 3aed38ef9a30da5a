/*
 * Gives the text label for each LoyaltyDataField from a table filled once at class initialization;
 * the label-keyed reverse table is also built there.
 */
package app.codes;

import app.model.LoyaltyDataField;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a LoyaltyDataField to its label.
 */
public abstract class LoyaltyFieldMapper {

    private static final Map<LoyaltyDataField, String> labelByField = new HashMap<>();
    private static final Map<String, LoyaltyDataField> fieldByLabel = new HashMap<>();

    static {
        labelByField.put(LoyaltyDataField.CUSTOMER_ID, "CustomerId");
        labelByField.put(LoyaltyDataField.LOYALTY_BRAND_ID, "LoyaltyBrandId");
        labelByField.put(LoyaltyDataField.FURTHER_INFO, "FurtherInfo");
        for (Map.Entry<LoyaltyDataField, String> e : labelByField.entrySet()) {
            fieldByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * CUSTOMER_ID yields "CustomerId"; null or a field with no entry in the table yields null
     * instead of throwing.
     */
    public static String labelOf(LoyaltyDataField field) {
        return labelByField.get(field);
    }

}
