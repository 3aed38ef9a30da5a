/*
 * Collects optional transaction parameters through setters and serializes them as attributes of a
 * single talteza:TransactionData element. There is no constructor that reads XML, so values only
 * flow from the caller into toXml. Each field starts null and is written only once set, so the
 * output holds just the attributes a caller chose. Booleans become "1" or "0" and numbers their
 * decimal text, while the two TerminalInfo fields are formatted with different patterns.
 */
package app.talteza;

public class TransactionData extends app.xml.XmlObject {


    /**
     * Wrapper types let null stand for an absent attribute, distinct from false or 0;
     * setDccAllowed(false) still writes DccAllowed "0".
     */
    private Long acqId=null;
    private Boolean dccAllowed=null;
    private Boolean partialApprovalAllowed=null;
    private app.xml.TerminalInfo trxOriginalDate=null;
    private Long ecrSeqCounter=null;
    private Long transRef=null;
    private Long transSeq=null;
    private Long forcePosEntryModes=null;
    private String cardRef=null;
    private String trmTransRef=null;
    private String acqTransRef=null;
    private Long cvc2=null;
    private app.xml.TerminalInfo appExpirationDate=null;
    private String phoneAuthCode=null;
    private Boolean multiCurrencyFlag=null;
    private Boolean tipAllowed=null;
    private String ngvMode=null;
    private Long ngvClearingDelay=null;


    @Override
    public app.xml.XmlElement toXml(){

        app.xml.XmlElement xml=new app.xml.XmlElement("talteza:TransactionData");

        if(acqId!=null){
            setAttribute(xml,"AcqId",acqId.toString());
        }
        // Boolean flags map true to "1" and false to "0". PartialApprovalAllowed,
        // MultiCurrencyFlag and TipAllowed use the same mapping.
        if(dccAllowed !=null){
            setAttribute(xml,"DccAllowed",dccAllowed ?"1":"0" );
        }

        if(partialApprovalAllowed !=null){
            setAttribute(xml,"PartialApprovalAllowed",partialApprovalAllowed ?"1":"0" );
        }

        if(trxOriginalDate!=null){
            // The original transaction date uses the full date-time pattern, the same one the
            // response classes use to parse TimeStamp.
            setAttribute(xml,"TrxOriginalDate",trxOriginalDate.format("yyyyMMdd'T'HHmmssZ"));
        }
        if(ecrSeqCounter!=null){
            setAttribute(xml,"EcrSeqCounter",ecrSeqCounter.toString());
        }
        if(transRef!=null){
            setAttribute(xml,"TransRef",transRef.toString());
        }
        if(transSeq!=null){
            setAttribute(xml,"TransSeq",transSeq.toString());
        }
        if(forcePosEntryModes!=null){
            setAttribute(xml,"ForcePosEntryModes",forcePosEntryModes.toString());
        }
        if(cardRef!=null){
            setAttribute(xml,"CardRef",cardRef);
        }
        if(trmTransRef!=null){
            setAttribute(xml,"TrmTransRef",trmTransRef);
        }

        if(acqTransRef!=null){
            setAttribute(xml,"AcqTransRef",acqTransRef);
        }

        if(cvc2!=null){
            // Cvc2 is held as a Long, so its text is the plain decimal form. Leading zeros are not
            // kept: a value set from "042" is written as "42".
            setAttribute(xml,"Cvc2",cvc2.toString());
        }
        if(appExpirationDate!=null){
            // The expiration date is written with the pattern MMyy, month then two-digit year.
            // This is a different pattern from TrxOriginalDate, so changing one does not affect
            // the other.
            setAttribute(xml,"AppExpirationDate",appExpirationDate.format("MMyy"));
        }
        if(phoneAuthCode!=null){
            setAttribute(xml,"PhoneAuthCode", phoneAuthCode);
        }
        if(multiCurrencyFlag !=null){
            setAttribute(xml,"MultiCurrencyFlag",multiCurrencyFlag ?"1":"0" );
        }
        if(tipAllowed!=null){
            setAttribute(xml,"TipAllowed",tipAllowed ?"1":"0" );
        }
        if(ngvMode!=null){
            setAttribute(xml,"NGVMode", ngvMode);
        }
        if(ngvClearingDelay!=null){
            setAttribute(xml,"NGVClearingDelay",ngvClearingDelay.toString());
        }

        return xml;
    }

    /**
     * Setters only store the value, and no range or format is checked. Passing null removes a
     * previously set attribute from later toXml output.
     */
    public void setAcqId(Long acqId) {
        this.acqId = acqId;
    }

    public void setAcqTransRef(String acqTransRef) {
        this.acqTransRef = acqTransRef;
    }

    public void setAppExpirationDate(app.xml.TerminalInfo appExpirationDate) {
        this.appExpirationDate = appExpirationDate;
    }

    public void setCardRef(String cardRef) {
        this.cardRef = cardRef;
    }

    public void setCvc2(Long cvc2) {
        this.cvc2 = cvc2;
    }

    public void setDccAllowed(Boolean dccAllowed) {
        this.dccAllowed = dccAllowed;
    }

    public void setEcrSeqCounter(Long ecrSeqCounter) {
        this.ecrSeqCounter = ecrSeqCounter;
    }

    public void setMultiCurrencyFlag(Boolean multiCurrencyFlag) {
        this.multiCurrencyFlag = multiCurrencyFlag;
    }

    public void setNgvClearingDelay(Long ngvClearingDelay) {
        this.ngvClearingDelay = ngvClearingDelay;
    }

    public void setNgvMode(String ngvMode) {
        this.ngvMode = ngvMode;
    }

    public void setPartialApprovalAllowed(Boolean partialApprovalAllowed) {
        this.partialApprovalAllowed = partialApprovalAllowed;
    }

    public void setPhoneAuthCode(String phoneAuthCode) {
        this.phoneAuthCode = phoneAuthCode;
    }

    public void setTipAllowed(Boolean tipAllowed) {
        this.tipAllowed = tipAllowed;
    }

    public void setTransRef(Long transRef) {
        this.transRef = transRef;
    }

    public void setTransSeq(Long transSeq) {
        this.transSeq = transSeq;
    }

    public void setTrmTransRef(String trmTransRef) {
        this.trmTransRef = trmTransRef;
    }

    public void setTrxOriginalDate(app.xml.TerminalInfo trxOriginalDate) {
        this.trxOriginalDate = trxOriginalDate;
    }

}
