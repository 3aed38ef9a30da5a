/*
 * Mirrors a talteza TransactionInformation element. The constructor reads its attributes and an
 * optional SignatureInformation child into typed fields, getters expose them, and toXml rebuilds
 * the element from whatever is non-null. Numeric attributes are parsed to Integer or Long, and the
 * timestamp goes through TerminalInfo with the same pattern used when writing it. The NGV flag
 * becomes a Boolean. The constructor and toXml handle the attributes and the signature child in
 * one shared order.
 */
package app.talteza;

import app.xml.TerminalInfo;

public class TransactionInformation extends app.xml.XmlObject {

    /**
     * Position entry mode is an Integer, unlike the other numeric fields, which are Long; a value
     * beyond the int range makes Integer.parseInt fail.
     */
    private Integer posEntryMode=null;
    private String cvm=null;
    private String merchantAction=null;
    private String authCode=null;
    private app.xml.TerminalInfo timeStamp=null;
    private Long transRef=null;
    private Long transSeq=null;
    private Long acqId=null;
    private String trmTransRef=null;
    private String acqTransRef=null;
    private Long ecrSeqCounter=null;
    private SignatureInformation signatureInformation=null;
    private String cardholderName=null;
    private String clientIdentifier=null;
    private String accountNumber=null;
    private Long personOid=null;
    private String cardId=null;
    private Boolean ngvUsedFlag=null;

    /**
     * Every attribute is optional. A missing one leaves its field null, and the field is then also
     * left out of toXml.
     */
    public TransactionInformation(app.xml.XmlElement xmlTransactionInformation) {

        // Empty text becomes 0 rather than null, "5" becomes 5, and non-numeric text throws
        // NumberFormatException from the constructor. TransRef, TransSeq, AcqId, EcrSeqCounter and
        // PersonOid follow the same rule.
        if(hasAttribute(xmlTransactionInformation,"PosEntryMode")){
            posEntryMode=getAttribute(xmlTransactionInformation,"PosEntryMode").isEmpty()?0:Integer.parseInt(getAttribute(xmlTransactionInformation,"PosEntryMode"));
        }

        if(hasAttribute(xmlTransactionInformation,"Cvm")){
            cvm=getAttribute(xmlTransactionInformation,"Cvm");
        }

        if(hasAttribute(xmlTransactionInformation,"MerchantAction")){
            merchantAction=getAttribute(xmlTransactionInformation,"MerchantAction");
        }

        // Code and reference values such as AuthCode, TrmTransRef and AcqTransRef are kept as
        // strings, so leading zeros and letters survive the round trip unchanged.
        if(hasAttribute(xmlTransactionInformation,"AuthCode")){
            authCode=getAttribute(xmlTransactionInformation,"AuthCode");
        }

        if(hasAttribute(xmlTransactionInformation,"TimeStamp")){
            timeStamp=new TerminalInfo("yyyyMMdd'T'HHmmssZ",getAttribute(xmlTransactionInformation,"TimeStamp"));
        }

        if(hasAttribute(xmlTransactionInformation,"TransRef")){
            transRef=getAttribute(xmlTransactionInformation,"TransRef").isEmpty()?0:Long.parseLong(getAttribute(xmlTransactionInformation,"TransRef"));
        }

        if(hasAttribute(xmlTransactionInformation,"TransSeq")){
            transSeq=getAttribute(xmlTransactionInformation,"TransSeq").isEmpty()?0:Long.parseLong(getAttribute(xmlTransactionInformation,"TransSeq"));
        }

        if(hasAttribute(xmlTransactionInformation,"AcqId")){
            acqId=getAttribute(xmlTransactionInformation,"AcqId").isEmpty()?0:Long.parseLong(getAttribute(xmlTransactionInformation,"AcqId"));
        }

        if(hasAttribute(xmlTransactionInformation,"TrmTransRef")){
            trmTransRef=getAttribute(xmlTransactionInformation,"TrmTransRef");
        }

        if(hasAttribute(xmlTransactionInformation,"AcqTransRef")){
            acqTransRef=getAttribute(xmlTransactionInformation,"AcqTransRef");
        }

        if(hasAttribute(xmlTransactionInformation,"EcrSeqCounter")){
            ecrSeqCounter=getAttribute(xmlTransactionInformation,"EcrSeqCounter").isEmpty()?0:Long.parseLong(getAttribute(xmlTransactionInformation,"EcrSeqCounter"));
        }

        // The signature part is a child element, not an attribute, and is parsed by
        // SignatureInformation's own constructor; any exception that constructor throws is not
        // caught here.
        if(hasElement(xmlTransactionInformation,"talteza:SignatureInformation")){
            signatureInformation=new SignatureInformation(getElement(xmlTransactionInformation,"talteza:SignatureInformation"));
        }

        if(hasAttribute(xmlTransactionInformation,"CardholderName")){
            cardholderName=getAttribute(xmlTransactionInformation,"CardholderName");
        }

        if(hasAttribute(xmlTransactionInformation,"ClientIdentifier")){
            clientIdentifier=getAttribute(xmlTransactionInformation,"ClientIdentifier");
        }

        if(hasAttribute(xmlTransactionInformation,"AccountNumber")){
            accountNumber=getAttribute(xmlTransactionInformation,"AccountNumber");
        }

        if(hasAttribute(xmlTransactionInformation,"PersonOid")){
            personOid=getAttribute(xmlTransactionInformation,"PersonOid").isEmpty()?0:Long.parseLong(getAttribute(xmlTransactionInformation,"PersonOid"));
        }

        if(hasAttribute(xmlTransactionInformation,"CardId")){
            cardId=getAttribute(xmlTransactionInformation,"CardId");
        }

        // Only the exact text "1" counts as true. "0", "true", "yes" or an empty value all give
        // false, and a missing attribute leaves null.
        if(hasAttribute(xmlTransactionInformation,"NGVUsedFlag")){
            ngvUsedFlag=getAttribute(xmlTransactionInformation,"NGVUsedFlag").equals("1");
        }
    }

    @Override
    public app.xml.XmlElement toXml(){

        app.xml.XmlElement xml=new app.xml.XmlElement("talteza:TransactionInformation");

        // Each numeric field is written with toString, so a value parsed from empty text comes
        // back as "0", and "007" comes back as "7".
        if(posEntryMode!=null){
            setAttribute(xml,"PosEntryMode",posEntryMode.toString());
        }

        if(cvm!=null){
           setAttribute(xml,"Cvm",cvm);
        }

        if(merchantAction!=null){
           setAttribute(xml,"MerchantAction",merchantAction);
        }

        if(authCode!=null){
           setAttribute(xml,"AuthCode",authCode);
        }

        if(timeStamp!=null){
           setAttribute(xml,"TimeStamp",timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }

        if(transRef!=null){
           setAttribute(xml,"TransRef",transRef.toString());
        }

        if(transSeq!=null){
           setAttribute(xml,"TransSeq",transSeq.toString());
        }

        if(acqId!=null){
           setAttribute(xml,"AcqId",acqId.toString());
        }

        if(trmTransRef!=null){
           setAttribute(xml,"TrmTransRef",trmTransRef);
        }

        if(acqTransRef!=null){
           setAttribute(xml,"AcqTransRef",acqTransRef);
        }

        if(ecrSeqCounter!=null){
           setAttribute(xml,"EcrSeqCounter",ecrSeqCounter.toString());
        }

        // The signature is the only child element written; everything else becomes an attribute.
        if(signatureInformation!=null){
            addElement(xml,"talteza:SignatureInformation",signatureInformation);
        }

        if(cardholderName!=null){
           setAttribute(xml,"CardholderName",cardholderName);
        }

        if(clientIdentifier!=null){
           setAttribute(xml,"ClientIdentifier",clientIdentifier);
        }

        if(accountNumber!=null){
           setAttribute(xml,"AccountNumber",accountNumber);
        }

        if(personOid!=null){
           setAttribute(xml,"PersonOid",personOid.toString());
        }

        if(cardId!=null){
           setAttribute(xml,"CardId",cardId);
        }

        // The NGV flag is written back as "1" or "0", so a parsed "yes" returns as "0".
        if(ngvUsedFlag!=null){
           setAttribute(xml,"NGVUsedFlag",ngvUsedFlag?"1":"0");
        }

        return xml;
    }

    /**
     * Getters return parsed values directly: null means the attribute was absent, while 0 from a
     * numeric getter can mean either an empty attribute or a real zero.
     */
    public String getAccountNumber() {
        return accountNumber;
    }

    public Long getAcqId() {
        return acqId;
    }

    public String getAcqTransRef() {
        return acqTransRef;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public String getCvm() {
        return cvm;
    }

    public String getMerchantAction() {
        return merchantAction;
    }

    /**
     * Has three states: null when NGVUsedFlag was absent, true only for "1", and false otherwise.
     */
    public Boolean getNgvUsedFlag() {
        return ngvUsedFlag;
    }

    public Long getPersonOid() {
        return personOid;
    }

    /**
     * Returns an Integer, not a Long like the other numeric getters.
     */
    public Integer getPosEntryMode() {
        return posEntryMode;
    }

    public SignatureInformation getSignatureInformation() {
        return signatureInformation;
    }

    /**
     * Returns the TerminalInfo built in the constructor, or null if TimeStamp was absent.
     */
    public TerminalInfo getTimeStamp() {
        return timeStamp;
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
}
