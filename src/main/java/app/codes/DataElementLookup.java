/*
 * Translates the textual element names used in transaction data into TransactionDataField
 * constants through a pair of static hash tables built once, when the class is first initialized.
 * One table maps each constant to its name and the other maps each name back to its constant, and
 * fromName reads only the name-to-constant table. The static initializer fills both tables before
 * any static method can run, so callers need no setup call. Lookups are exact, case-sensitive
 * string matches, and a name with no entry yields null rather than an error.
 */
package app.codes;

import app.model.TransactionDataField;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and all
 * access goes through the static lookup method.
 */
public abstract class DataElementLookup {
    /**
     * Constant-to-name table, keyed by TransactionDataField and holding the name string. It is
     * created inline, so it already exists when the static initializer below starts filling it.
     * The map is raw, so nothing checks entry types at compile time.
     */
    private static final Map elementNames = new HashMap();
    /**
     * Name-to-constant table that fromName reads. As a blank static final it must be assigned
     * exactly once, and the static initializer does that before filling it. Being final fixes only
     * the reference; the map itself stays mutable, but within this class it is written only inside
     * that initializer.
     */
    private static final Map elementsByName;

    static {
        // This block runs once, when the class is initialized, and the JVM completes it before any
        // thread can call fromName, so readers see fully built tables without locking. Each put
        // uses a distinct constant, so no entry overwrites another; a repeated key would silently
        // replace the earlier name.
        elementNames.put(TransactionDataField.ACT_ID, "ActId");
        elementNames.put(TransactionDataField.ACC_PER, "AccPer");
        elementNames.put(TransactionDataField.ACQ_ID, "AcqId");
        elementNames.put(TransactionDataField.AID, "Aid");
        elementNames.put(TransactionDataField.AMOUNT, "Amount");
        elementNames.put(TransactionDataField.AMOUNT_DCC, "AmountDcc");
        elementNames.put(TransactionDataField.AMOUNT_OTHER, "AmountOther");
        elementNames.put(TransactionDataField.AMOUNT_RESERVATION, "AmountReservation");
        elementNames.put(TransactionDataField.AMOUNT_SALDO, "AmountSaldo");
        elementNames.put(TransactionDataField.AMOUNT_TIP, "AmountTip");
        elementNames.put(TransactionDataField.AUTH_CODE, "AuthCode");
        elementNames.put(TransactionDataField.AUTH_RESLT, "AuthReslt");
        elementNames.put(TransactionDataField.AUTH_RESP_C, "AuthRespC");
        elementNames.put(TransactionDataField.AUTH_RESP_TEXT_C, "AuthRespTextC");
        elementNames.put(TransactionDataField.BRAND_NAME, "BrandName");
        elementNames.put(TransactionDataField.CURRENCY, "Currency");
        elementNames.put(TransactionDataField.CURRENCY_DCC, "CurrencyDcc");
        elementNames.put(TransactionDataField.DCC_DISCLAIMER, "DccDisclaimer");
        elementNames.put(TransactionDataField.DISCLAIMER, "Disclaimer");
        elementNames.put(TransactionDataField.EXPONENT, "Exponent");
        elementNames.put(TransactionDataField.EXPONENT_DCC, "ExponentDcc");
        elementNames.put(TransactionDataField.MARKUP_DCC, "MarkupDcc");
        elementNames.put(TransactionDataField.MARKUP_EXPONENT_DCC, "MarkupExponentDcc");
        elementNames.put(TransactionDataField.CARD_NUMBER_PRINTABLE_MERCHANT, "CardNumberPrintableMerchant");
        elementNames.put(TransactionDataField.CARD_NUMBER_PRINTABLE_CARDHOLDER, "CardNumberPrintableCardholder");
        elementNames.put(TransactionDataField.RATE_DCC, "RateDcc");
        elementNames.put(TransactionDataField.RATE_EXPONENT_DCC, "RateExponentDcc");
        elementNames.put(TransactionDataField.TIME_STAMP_DATE, "TimeStampDate");
        elementNames.put(TransactionDataField.TIME_STAMP_TIME, "TimeStampTime");
        elementNames.put(TransactionDataField.TRM_ID, "TrmId");
        elementNames.put(TransactionDataField.TRX_REF_NUM, "TrxRefNum");
        elementNames.put(TransactionDataField.TRX_SEQ_CNT, "TrxSeqCnt");
        elementNames.put(TransactionDataField.POS_ENTRY_MODE, "PosEntryMode");
        elementNames.put(TransactionDataField.CARD_EXPIRY_DATE, "CardExpiryDate");
        elementNames.put(TransactionDataField.CARD_NUMBER_ENC, "CardNumberEnc");
        elementNames.put(TransactionDataField.ECR_SEQ_COUNTER, "EcrSeqCounter");
        elementNames.put(TransactionDataField.PAN_RECEIPT_DOL, "PanReceiptDol");
        elementNames.put(TransactionDataField.PAN_RECEIPT_DOL_INDEX, "PanReceiptDolIndex");
        elementNames.put(TransactionDataField.PRE_AUTHORIZATION_EXP_DATE, "PreAuthorizationExpDate");
        elementNames.put(TransactionDataField.TENDER_NAME, "TenderName");
        elementNames.put(TransactionDataField.NUMBER_OF_INSTALLMENTS, "NumberOfInstallments");
        elementNames.put(TransactionDataField.INSTALLMENT_DISCLAIMER, "InstallmentDisclaimer");
        elementNames.put(TransactionDataField.ORIGINAL_AID, "OriginalAid");
        elementNames.put(TransactionDataField.ORIGINAL_CARD_NUMBER_PRINTABLE, "OriginalCardNumberPrintable");
        elementNames.put(TransactionDataField.ORIGINAL_BRAND_NAME, "OriginalBrandName");
        elementNames.put(TransactionDataField.ORIGINAL_CARD_COUNTRY_CODE, "OriginalCardCountryCode");
        elementNames.put(TransactionDataField.ORIGINAL_TENDER_NAME, "OriginalTenderName");
        elementNames.put(TransactionDataField.ORIGINAL_TRANS_REF, "OriginalTransRef");

        // The reverse table must mirror the one above entry for entry. A constant added only to
        // the first table can never be found by fromName, and a name spelled differently here than
        // above breaks the round trip between the two. Names are stored exactly as written, with
        // their mixed case, e.g. "CardNumberPrintableMerchant" maps to
        // CARD_NUMBER_PRINTABLE_MERCHANT.
        elementsByName = new HashMap();
        elementsByName.put("ActId", TransactionDataField.ACT_ID);
        elementsByName.put("AccPer", TransactionDataField.ACC_PER);
        elementsByName.put("AcqId", TransactionDataField.ACQ_ID);
        elementsByName.put("Aid", TransactionDataField.AID);
        elementsByName.put("Amount", TransactionDataField.AMOUNT);
        elementsByName.put("AmountDcc", TransactionDataField.AMOUNT_DCC);
        elementsByName.put("AmountOther", TransactionDataField.AMOUNT_OTHER);
        elementsByName.put("AmountReservation", TransactionDataField.AMOUNT_RESERVATION);
        elementsByName.put("AmountSaldo", TransactionDataField.AMOUNT_SALDO);
        elementsByName.put("AmountTip", TransactionDataField.AMOUNT_TIP);
        elementsByName.put("AuthCode", TransactionDataField.AUTH_CODE);
        elementsByName.put("AuthReslt", TransactionDataField.AUTH_RESLT);
        elementsByName.put("AuthRespC", TransactionDataField.AUTH_RESP_C);
        elementsByName.put("AuthRespTextC", TransactionDataField.AUTH_RESP_TEXT_C);
        elementsByName.put("BrandName", TransactionDataField.BRAND_NAME);
        elementsByName.put("Currency", TransactionDataField.CURRENCY);
        elementsByName.put("CurrencyDcc", TransactionDataField.CURRENCY_DCC);
        elementsByName.put("DccDisclaimer", TransactionDataField.DCC_DISCLAIMER);
        elementsByName.put("Disclaimer", TransactionDataField.DISCLAIMER);
        elementsByName.put("Exponent", TransactionDataField.EXPONENT);
        elementsByName.put("ExponentDcc", TransactionDataField.EXPONENT_DCC);
        elementsByName.put("MarkupDcc", TransactionDataField.MARKUP_DCC);
        elementsByName.put("MarkupExponentDcc", TransactionDataField.MARKUP_EXPONENT_DCC);
        elementsByName.put("CardNumberPrintableMerchant", TransactionDataField.CARD_NUMBER_PRINTABLE_MERCHANT);
        elementsByName.put("CardNumberPrintableCardholder", TransactionDataField.CARD_NUMBER_PRINTABLE_CARDHOLDER);
        elementsByName.put("RateDcc", TransactionDataField.RATE_DCC);
        elementsByName.put("RateExponentDcc", TransactionDataField.RATE_EXPONENT_DCC);
        elementsByName.put("TimeStampDate", TransactionDataField.TIME_STAMP_DATE);
        elementsByName.put("TimeStampTime", TransactionDataField.TIME_STAMP_TIME);
        elementsByName.put("TrmId", TransactionDataField.TRM_ID);
        elementsByName.put("TrxRefNum", TransactionDataField.TRX_REF_NUM);
        elementsByName.put("TrxSeqCnt", TransactionDataField.TRX_SEQ_CNT);
        elementsByName.put("PosEntryMode", TransactionDataField.POS_ENTRY_MODE);
        elementsByName.put("CardExpiryDate", TransactionDataField.CARD_EXPIRY_DATE);
        elementsByName.put("CardNumberEnc", TransactionDataField.CARD_NUMBER_ENC);
        elementsByName.put("EcrSeqCounter", TransactionDataField.ECR_SEQ_COUNTER);
        elementsByName.put("PanReceiptDol", TransactionDataField.PAN_RECEIPT_DOL);
        elementsByName.put("PanReceiptDolIndex", TransactionDataField.PAN_RECEIPT_DOL_INDEX);
        elementsByName.put("PreAuthorizationExpDate", TransactionDataField.PRE_AUTHORIZATION_EXP_DATE);
        elementsByName.put("TenderName", TransactionDataField.TENDER_NAME);
        elementsByName.put("NumberOfInstallments", TransactionDataField.NUMBER_OF_INSTALLMENTS);
        elementsByName.put("InstallmentDisclaimer", TransactionDataField.INSTALLMENT_DISCLAIMER);
        elementsByName.put("OriginalAid", TransactionDataField.ORIGINAL_AID);
        elementsByName.put("OriginalCardNumberPrintable", TransactionDataField.ORIGINAL_CARD_NUMBER_PRINTABLE);
        elementsByName.put("OriginalBrandName", TransactionDataField.ORIGINAL_BRAND_NAME);
        elementsByName.put("OriginalCardCountryCode", TransactionDataField.ORIGINAL_CARD_COUNTRY_CODE);
        elementsByName.put("OriginalTenderName", TransactionDataField.ORIGINAL_TENDER_NAME);
        elementsByName.put("OriginalTransRef", TransactionDataField.ORIGINAL_TRANS_REF);
    }

    /**
     * Resolves a name with a single hash lookup, so the cost does not grow with the number of
     * entries. Example: "TrxRefNum" returns TRX_REF_NUM, while "trxrefnum", or "TrxRefNum " with a
     * trailing space, returns null, since matching uses String.equals with no trimming or case
     * folding. A null name also returns null, because HashMap accepts a null key and none is
     * stored; callers must handle the null result themselves.
     */
    public static TransactionDataField fromName(String name) {
        // The cast is needed because the map is raw. It cannot fail, since only
        // TransactionDataField values are put into this table.
        return (TransactionDataField) elementsByName.get((name));
    }
}
