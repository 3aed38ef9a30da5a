/*
 * Immutable set of eighteen transaction details fixed by one constructor: entry mode, cvm,
 * merchant action, authCode, time, several references, signature information, cardholder and
 * account identifiers and ngvUsedFlag. Only sixTrxRefNum, transRef and transSeq have getters; the
 * rest are visible only through toString.
 */
package app.config;

import app.model.CvmMethod;
import app.model.PosEntryMode;
import app.model.SignatureRequirement;

/**
 * information of a transaction
 */
public class TransactionInformation {
    private final PosEntryMode posEntryMode;
    private final CvmMethod cvm;
    private final SignatureRequirement merchantAction;
    private final String authCode;
    private final Timestamp timeStamp;
    private final Long transRef;
    private final Long transSeq;
    /**
     * A primitive int here, while TransactionData keeps acqId as a Long that may be null; unboxing
     * a null Long into this parameter throws NullPointerException.
     */
    private final int acqId;
    private final RefSpecModel signatureInformation;
    private final String trmTransRef;
    private final String acqTransRef;
    /**
     * This is the value that getSixTrxRefNum returns and that TransactionData.setSixTrxRefNum
     * takes when a later request names this transaction.
     */
    private final String sixTrxRefNum;
    private final String cardholderName;
    private final String clientIdentifier;
    private final String accountNumber;
    private final Long personOid;
    private final String cardId;
    private final Boolean ngvUsedFlag;

    public TransactionInformation(PosEntryMode posEntryMode, CvmMethod cvm, SignatureRequirement merchantAction, String authCode, Timestamp timeStamp, Long transRef, Long transSeq, int acqId, RefSpecModel signatureInformation, String trmTransRef, String acqTransRef, String sixTrxRefNum, String cardholderName, String clientIdentifier, String accountNumber, Long personOid, String cardId, Boolean ngvUsedFlag)
    {
        this.posEntryMode = posEntryMode;
        this.cvm = cvm;
        this.merchantAction = merchantAction;
        this.authCode = authCode;
        this.timeStamp = timeStamp;
        this.transRef = transRef;
        this.transSeq = transSeq;
        this.acqId = acqId;
        this.signatureInformation = signatureInformation;
        this.trmTransRef = trmTransRef;
        this.acqTransRef = acqTransRef;
        this.sixTrxRefNum = sixTrxRefNum;
        this.cardholderName = cardholderName;
        this.clientIdentifier = clientIdentifier;
        this.accountNumber = accountNumber;
        this.personOid = personOid;
        this.cardId = cardId;
        this.ngvUsedFlag = ngvUsedFlag;
    }

    /**
     * getSixTrxRefNum
     */
    public String getSixTrxRefNum() {
        return sixTrxRefNum;
    }

    /**
     * transaction reference
     */
    public Long getTransRef() {
        return transRef;
    }

    /**
     * transaction seq
     */
    public Long getTransSeq() {
        return transSeq;
    }

    @Override
    public String toString()
    {
        // All eighteen fields print as stored, with none masked. timeStamp prints through
        // Timestamp.toString, and signatureInformation prints through its own toString.
        return getClass().getCanonicalName()+"("+
                "posEntryMode="+posEntryMode+" "+
                "cvm="+cvm+" "+
                "merchantAction="+merchantAction+" "+
                "authCode="+authCode+" "+
                "timeStamp="+timeStamp+" "+
                "transRef="+transRef+" "+
                "transSeq="+transSeq+" "+
                "acqId="+acqId+" "+
                "signatureInformation="+signatureInformation+" "+
                "trmTransRef="+trmTransRef+" "+
                "acqTransRef="+acqTransRef+" "+
                "sixTrxRefNum="+sixTrxRefNum+" "+
                "cardholderName="+cardholderName+" "+
                "clientIdentifier="+clientIdentifier+" "+
                "accountNumber="+accountNumber+" "+
                "personOid="+personOid+" "+
                "cardId="+cardId+" "+
                "ngvUsedFlag="+ngvUsedFlag+")";
    }
}
