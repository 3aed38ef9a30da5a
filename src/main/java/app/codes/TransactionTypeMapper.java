/*
 * Converts transaction-type labels into TransactionKind constants. The static block pairs each of
 * 22 kinds with one label, then inverts those pairs into the label-keyed table that fromLabel
 * queries. The class keeps no other state and needs no setup call, as both tables are ready once
 * the class initializes.
 */
package app.codes;

import app.model.TransactionKind;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the transaction-type label to its TransactionKind.
 */
public abstract class TransactionTypeMapper {

    private static final Map<TransactionKind, String> labelByType = new HashMap<>();
    /**
     * Holds the same 22 pairs as labelByType with key and value swapped; because it is filled from
     * labelByType, a label must appear there to be resolvable, and labels must stay unique or one
     * kind is lost.
     */
    private static final Map<String, TransactionKind> typeByLabel = new HashMap<>();

    static {
        labelByType.put(TransactionKind.PURCHASE, "Purchase");
        labelByType.put(TransactionKind.CREDIT, "Credit");
        labelByType.put(TransactionKind.REVERSAL, "Reversal");
        labelByType.put(TransactionKind.PRE_AUTHORIZATION, "PreAuthorization");
        labelByType.put(TransactionKind.FINALIZE_PURCHASE, "FinalizePurchase");
        labelByType.put(TransactionKind.CASH_ADVANCE, "CashAdvance");
        labelByType.put(TransactionKind.PURCHASE_FORCED_ACCEPTANCE, "PurchaseForcedAcceptance");
        labelByType.put(TransactionKind.PURCHASE_WITH_CASHBACK, "PurchaseWithCashback");
        labelByType.put(TransactionKind.PURCHASE_PHONE_AUTHORIZED, "PurchasePhoneAuthorized");
        labelByType.put(TransactionKind.PURCHASE_PHONE_ORDERED, "PurchasePhoneOrdered");
        labelByType.put(TransactionKind.PURCHASE_MAIL_ORDERED, "PurchaseMailOrdered");
        labelByType.put(TransactionKind.GIRO, "Giro");
        labelByType.put(TransactionKind.COMBINED, "Combined");
        labelByType.put(TransactionKind.AUTHORIZE_CREDIT, "AuthorizeCredit");
        labelByType.put(TransactionKind.AUTHORIZE_DEPOSIT, "AuthorizeDeposit");
        labelByType.put(TransactionKind.RESERVATION, "Reservation");
        labelByType.put(TransactionKind.ADJUST_RESERVATION, "AdjustReservation");
        labelByType.put(TransactionKind.CANCEL_RESERVATION, "CancelReservation");
        labelByType.put(TransactionKind.PURCHASE_RESERVATION, "PurchaseReservation");
        labelByType.put(TransactionKind.PURCHASE_RESERVATION_PHONE_AUTHORIZED, "PurchaseReservationPhoneAuthorized");
        labelByType.put(TransactionKind.LOAD_VOUCHER, "LoadVoucher");
        labelByType.put(TransactionKind.COLLECT_POINTS, "CollectPoints");
        for (Map.Entry<TransactionKind, String> e : labelByType.entrySet()) {
            typeByLabel.put(e.getValue(), e.getKey());
        }
    }

    /**
     * Exact match on the whole label: "PurchaseReservation" gives PURCHASE_RESERVATION, while
     * "Purchase" gives only PURCHASE; unknown text or null gives null.
     */
    public static TransactionKind fromLabel(String label) {
        return typeByLabel.get(label);
    }

}
