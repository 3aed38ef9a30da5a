/*
 * Builds an outgoing talteza:Request for the FinTransaction group and FinalizePurchase function,
 * filled through setters and rendered by toElement. The constructor presets the group and
 * function. The caller sets the sequence number and any of the transaction data, amount, basket
 * and additional-info parts. toElement writes the namespace entry, the three header values, then
 * the parts in that order, skipping any that are null.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class FinalizePurchaseRequest extends TransactionRequest2
{
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private TransactionData transactionData = null;
   private Amount amount = null;
   private Basket basket = null;
   private AdditionalInfoList additionalInfoList = null;

  /**
   * The presets go through the public setters, so a caller can still replace them. sequenceNumber
   * stays null until setSequenceNumber is called, and until then SequenceNumber is missing from
   * the output.
   */
  public FinalizePurchaseRequest() {
    super();
    setFunctionGroup("FinTransaction");
    setFunction("FinalizePurchase");
  }

  public void setAdditionalInfoList(AdditionalInfoList value) {
    this.additionalInfoList = value;
  }

  public void setAmount(Amount value) {
    this.amount = value;
  }

  public void setBasket(Basket value) {
    this.basket = value;
  }

  public void setFunction(String value) {
    this.function = value;
  }

  public void setFunctionGroup(String value) {
    this.functionGroup = value;
  }

  public void setSequenceNumber(Long value) {
    this.sequenceNumber = value;
  }

  /**
   * Each setter replaces any earlier value. Passing null drops that part from the next toElement
   * output.
   */
  public void setTransactionData(TransactionData pValue) {
    this.transactionData = pValue;
  }

  @Override
  public XmlElement toElement()
  {
    XmlElement aElement = new XmlElement("talteza:Request");
    addText(aElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
      addText(aElement, "FunctionGroup", this.functionGroup);
    if (this.function != null)
      addText(aElement, "Function", this.function);
    if (this.sequenceNumber != null)
      addText(aElement, "SequenceNumber", this.sequenceNumber.toString());
    if (this.transactionData != null)
      addChild(aElement, "talteza:TransactionData", this.transactionData);
    if (this.amount != null)
      addChild(aElement, "talteza:Amount", this.amount);
    if (this.basket != null)
      addChild(aElement, "talteza:Basket", this.basket);
    if (this.additionalInfoList != null)
      addChild(aElement, "talteza:AdditionalInfoList", this.additionalInfoList);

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
}
