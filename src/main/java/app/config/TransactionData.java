/*
 * Mutable bean of optional per-transaction data. Each field starts as null, false or zero, meaning
 * not set. Only the tip flag, saferpayAlias and sixTrxRefNum can be changed through setters here;
 * every other field has only a getter. toString writes every field but replaces cvc2 with
 * asterisks.
 */
package app.config;

import app.model.FallbackPolicy;

/**
 * additional data of a transaction
 */
public class TransactionData {
    /** DCC allowed */
    private Boolean dccAllowed = null;

    private Timestamp trxOriginalDate = null;
    private Long ecrSeqCounter = null;

    /**
     * Boolean rather than boolean, so null can mean not given, apart from an explicit false; the
     * same three-way reading holds for the other Boolean and Long fields.
     */
    private Boolean partialApprovalAllowed = null;

    private Long transRef = null;
    private Long transSeq = null;
    private String cardRef = null;
    private Long acqId = null;
    private String acqTransRef = null;
    private String trmTransRef = null;

    private Boolean tipAllowedFlag = null;

    private String phoneAuthCode = null;

    private String language = null;

    private String sixTrxRefNum = null;

    private String saferpayAlias = null;

    private Boolean multiCurrencyFlagValue = null;

    private FallbackPolicy ngvMode = null;
    /**
     * ngvClearingDelay and saferpayRecurringFlag are primitives, so they cannot be unset: they
     * start as 0 and false and print as such.
     */
    private int ngvClearingDelay = 0;

    /**
     * A Long that toString never prints: a present value shows only as ***, an absent one as null.
     */
    private Long cvc2 = null;
    private Timestamp appExpirationDate = null;
    private boolean saferpayRecurringFlag;

    public Long getAcqId() {
        return acqId;
    }

    public String getAcqTransRef() {
        return acqTransRef;
    }

    public Timestamp getAppExpirationDate() {
        return appExpirationDate;
    }

    public String getCardRef() {
        return cardRef;
    }

    public Long getCvc2() {
        return cvc2;
    }

    public Boolean getDccAllowed() {
        return dccAllowed;
    }

    public Long getEcrSeqCounter() {
        return ecrSeqCounter;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The getter name drops the Value suffix of multiCurrencyFlagValue, and toString uses the
     * label multiCurrencyFlag as well.
     */
    public Boolean getMultiCurrencyFlag() {
        return multiCurrencyFlagValue;
    }

    public int getNgvClearingDelay() {
        return ngvClearingDelay;
    }

    public FallbackPolicy getNgvMode() {
        return ngvMode;
    }

    public Boolean getPartialApprovalAllowed() {
        return partialApprovalAllowed;
    }

    public String getPhoneAuthCode() {
        return phoneAuthCode;
    }

    public String getSaferpayAlias() {
        return saferpayAlias;
    }

    /**
     * saferpayRecurringFlag has no setter in this class and starts as false.
     */
    public boolean isSaferpayRecurring() {
        return saferpayRecurringFlag;
    }

    public String getSixTrxRefNum() {
        return sixTrxRefNum;
    }

    public Boolean getTipAllowed() {
        return tipAllowedFlag;
    }

    public Long getTransRef() {
        return transRef;
    }

    public Long getTransSeq() {
        return transSeq;
    }

    public String getTrmTransRef() {
        return trmTransRef;
    }

    public Timestamp getTrxOriginalDate() {
        return trxOriginalDate;
    }

    /**
     * Null resets the flag to not set.
     */
    public void setTipAllowed(Boolean tipAllowed) {
        this.tipAllowedFlag = tipAllowed;
    }

    /**
     * The stored card that an online payment or credit charges. With the online route configured,
     * a transaction with an alias takes that route.
     */
    public void setSaferpayAlias(String saferpayAlias) {
        this.saferpayAlias = saferpayAlias;
    }

    /**
     * The reference of an earlier transaction, as its result's transaction information gives it,
     * that a capture, cancel, referenced payment or refund names.
     */
    public void setSixTrxRefNum(String sixTrxRefNum) {
        this.sixTrxRefNum = sixTrxRefNum;
    }

    @Override
    public String toString()
    {
        // Timestamp fields print through Timestamp.toString in ddMMyyyy HHmmss form, or as null
        // when unset; tipAllowedFlag and saferpayRecurringFlag appear under the labels tipAllowed
        // and saferpayRecurring.
        return getClass().getCanonicalName()+"("+
                "dccAllowed="+dccAllowed+" "+
                "trxOriginalDate="+trxOriginalDate+" "+
                "ecrSeqCounter="+ecrSeqCounter+" "+
                "partialApprovalAllowed="+partialApprovalAllowed+" "+
                "transRef="+transRef+" "+
                "transSeq="+transSeq+" "+
                "cardRef="+cardRef+" "+
                "acqId="+acqId+" "+
                "acqTransRef="+acqTransRef+" "+
                "trmTransRef="+trmTransRef+" "+
                "tipAllowed="+tipAllowedFlag+" "+
                "phoneAuthCode="+phoneAuthCode+" "+
                "language="+language+" "+
                "multiCurrencyFlag="+multiCurrencyFlagValue+" "+
                "ngvMode="+ngvMode+" "+
                "ngvClearingDelay="+ngvClearingDelay+" "+
                "sixTrxRefNum="+sixTrxRefNum+" "+
                "saferpayAlias="+saferpayAlias+" "+
                "saferpayRecurring="+saferpayRecurringFlag+" "+
                "cvc2="+(cvc2 != null ? "***" : null)+" "+
                "appExpirationDate="+appExpirationDate+")";
    }
}// end public class TransactionData
