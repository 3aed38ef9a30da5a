/*
 * Builds an outgoing talteza:Request that carries only header values, preset by the constructor to
 * the NonFinTransaction group and the FinishCheckout function. toElement writes the namespace
 * entry and then each header value that is non-null. There is no parsing constructor.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class FinishCheckoutRequest extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;

  /**
   * Call setSequenceNumber before toElement if the request needs a SequenceNumber. It starts null,
   * and null values are left out.
   */
  public FinishCheckoutRequest() {
    super();
    setFunctionGroup("NonFinTransaction");
    setFunction("FinishCheckout");
  }

  @Override
  public XmlElement toElement() {
    XmlElement aElement = new XmlElement("talteza:Request");
    addText(aElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
      addText(aElement, "FunctionGroup", this.functionGroup);
    if (this.function != null)
      addText(aElement, "Function", this.function);
    if (this.sequenceNumber != null)
      addText(aElement, "SequenceNumber", this.sequenceNumber.toString());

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

  public void setFunction(String value) {
    this.function = value;
  }

  public void setFunctionGroup(String value) {
    this.functionGroup = value;
  }

  public void setSequenceNumber(Long value) {
    this.sequenceNumber = value;
  }
}
