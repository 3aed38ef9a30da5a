/*
 * Resolves card service type names such as "PurchaseWithCashback" to CardServiceType constants.
 * Two static hash tables are filled once, when the class is initialized: one maps each constant to
 * its name, and the other maps each name back to its constant. The reverse table is the only one
 * fromName reads. Matching is exact and case-sensitive, and a name with no entry gives a null
 * result rather than an exception.
 */
package app.codes;

import app.model.CardServiceType;
import java.util.HashMap;
import java.util.Map;

public abstract class TransactionTypeLookup {

    /**
     * Constant-to-name table; its type is raw, so entry types are not checked at compile time.
     */
    private static final Map typeNames = new HashMap();
    /**
     * Blank static final assigned in the static initializer; only the reference is fixed, and the
     * map is filled right after it is assigned.
     */
    private static final Map typesByName;

    static {
        // Both tables list the same constants with the same spellings. A new service type needs an
        // entry in each, or fromName cannot find it even though the forward table names it.
        typeNames.put(CardServiceType.ACTIVATE_CARD, "ActivateCard");
        typeNames.put(CardServiceType.ADJUST_RESERVATION, "AdjustReservation");
        typeNames.put(CardServiceType.BALANCE_INQUIRY, "BalanceInquiry");
        typeNames.put(CardServiceType.CASH_ADVANCE, "CashAdvance");
        typeNames.put(CardServiceType.CANCEL_RESERVATION, "CancelReservation");
        typeNames.put(CardServiceType.CREDIT, "Credit");
        typeNames.put(CardServiceType.CONFIRM_RESERVATION, "ConfirmReservation");
        typeNames.put(CardServiceType.FINALIZE_PURCHASE, "FinalizePurchase");
        typeNames.put(CardServiceType.LOAD, "Load");
        typeNames.put(CardServiceType.PRE_AUTHORIZATION, "PreAuthorization");
        typeNames.put(CardServiceType.PURCHASE, "Purchase");
        typeNames.put(CardServiceType.PURCHASE_FORCED_ACCEPTANCE, "PurchaseForcedAcceptance");
        typeNames.put(CardServiceType.PURCHASE_MAIL_ORDERED, "PurchaseMailOrdered");
        typeNames.put(CardServiceType.PURCHASE_PHONE_AUTHORIZED, "PurchasePhoneAuthorized");
        typeNames.put(CardServiceType.PURCHASE_PHONE_ORDERED, "PurchasePhoneOrdered");
        typeNames.put(CardServiceType.PURCHASE_RESERVATION, "PurchaseReservation");
        typeNames.put(CardServiceType.PURCHASE_WITH_CASHBACK, "PurchaseWithCashback");
        typeNames.put(CardServiceType.RESERVATION, "Reservation");
        typeNames.put(CardServiceType.REVERSAL, "Reversal");

        typesByName = new HashMap();
        typesByName.put("ActivateCard", CardServiceType.ACTIVATE_CARD);
        typesByName.put("AdjustReservation", CardServiceType.ADJUST_RESERVATION);
        typesByName.put("BalanceInquiry", CardServiceType.BALANCE_INQUIRY);
        typesByName.put("CashAdvance", CardServiceType.CASH_ADVANCE);
        typesByName.put("CancelReservation", CardServiceType.CANCEL_RESERVATION);
        typesByName.put("Credit", CardServiceType.CREDIT);
        typesByName.put("ConfirmReservation", CardServiceType.CONFIRM_RESERVATION);
        typesByName.put("FinalizePurchase", CardServiceType.FINALIZE_PURCHASE);
        typesByName.put("Load", CardServiceType.LOAD);
        typesByName.put("PreAuthorization", CardServiceType.PRE_AUTHORIZATION);
        typesByName.put("Purchase", CardServiceType.PURCHASE);
        typesByName.put("PurchaseForcedAcceptance", CardServiceType.PURCHASE_FORCED_ACCEPTANCE);
        typesByName.put("PurchaseMailOrdered", CardServiceType.PURCHASE_MAIL_ORDERED);
        typesByName.put("PurchasePhoneAuthorized", CardServiceType.PURCHASE_PHONE_AUTHORIZED);
        typesByName.put("PurchasePhoneOrdered", CardServiceType.PURCHASE_PHONE_ORDERED);
        typesByName.put("PurchaseReservation", CardServiceType.PURCHASE_RESERVATION);
        typesByName.put("PurchaseWithCashback", CardServiceType.PURCHASE_WITH_CASHBACK);
        typesByName.put("Reservation", CardServiceType.RESERVATION);
        typesByName.put("Reversal", CardServiceType.REVERSAL);
    }

    /**
     * Single hash lookup: e.g. "Reversal" gives REVERSAL, while "REVERSAL" or null gives null,
     * which the caller must check before use.
     */
    public static CardServiceType fromName(String name) {
        return (CardServiceType) typesByName.get(name);
    }

}
