/*
 * Builds an outgoing talteza:Request for the FinTransaction group and Giro function. The
 * constructor presets group and function. The caller supplies the sequence number, amount,
 * language, transaction data and merchant options through setters, and toElement renders whatever
 * has been set. Language is the one plain string among the parts; the other three are objects
 * placed with addChild.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class GiroTransactionRequest extends TransactionRequest2
{
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private Amount amount = null;
   private String language = null;
   private TransactionData transactionData = null;
   private MerchantOptionList merchantOptionList = null;

  /**
   * Group and function are set through the public setters, so a later setFunction or
   * setFunctionGroup call replaces the preset values in the output. sequenceNumber is not preset.
   */
  public GiroTransactionRequest() {
    super();
    setFunctionGroup("FinTransaction");
    setFunction("Giro");
  }

  @Override
  public XmlElement toElement() {
    // Language is written through addTextChild as a prefixed talteza:Language element, unlike the
    // unprefixed header fields. The order is header, Amount, Language, TransactionData, then
    // MerchantOptionList, and null fields are skipped.
    XmlElement aElement = new XmlElement("talteza:Request");
    addText(aElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null) {
      addText(aElement, "FunctionGroup", this.functionGroup);
    }
    if (this.function != null) {
      addText(aElement, "Function", this.function);
    }
    if (this.sequenceNumber != null) {
      addText(aElement, "SequenceNumber", this.sequenceNumber.toString());
    }
    if (this.amount != null) {
      addChild(aElement, "talteza:Amount", this.amount);
    }
    if (this.language != null)
      addTextChild(aElement, "talteza:Language", this.language);
    if (this.transactionData != null) {
      addChild(aElement, "talteza:TransactionData", this.transactionData);
    }
    if (this.merchantOptionList != null) {
      addChild(aElement, "talteza:MerchantOptionList", this.merchantOptionList);
    }

    return aElement;
  }

  @Override
  public String getFunction() {
    return this.function;
  }

  @Override
  public String getFunctionGroup() {
    return this.functionGroup;
  }

  @Override
  public Long getSequenceNumber() {
    return this.sequenceNumber;
  }

  public void setAmount(Amount value) {
    this.amount = value;
  }

  public void setFunction(String value) {
    this.function = value;
  }

  public void setFunctionGroup(String value) {
    this.functionGroup = value;
  }

  /**
   * The language string is written as given, with no check of its form. Null leaves it out.
   */
  public void setLanguage(String value) {
    this.language = value;
  }

  public void setMerchantOptionList(MerchantOptionList value) {
    this.merchantOptionList = value;
  }

  public void setSequenceNumber(Long value) {
    this.sequenceNumber = value;
  }

  /**
   * Replaces any earlier transaction data. Null drops talteza:TransactionData from the output.
   */
  public void setTransactionData(TransactionData value) {
    this.transactionData = value;
  }
}
