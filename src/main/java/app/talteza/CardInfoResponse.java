/*
 * Reads a received talteza:Response into its header values, result code, timestamp and an optional
 * CardData part, and writes them back through toElement. Each element is read only if present, and
 * a missing one leaves its field null, which toElement then skips. Output starts with the
 * namespace entry and follows the same order as the reads. Getters expose the three header
 * identifiers and the CardData.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class CardInfoResponse extends TransactionRequest2
{
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private Long resultCode = null;
   private TerminalInfo timeStamp = null;
   private CardData cardData = null;

  public CardInfoResponse(XmlElement aChild) {
    super();
    if (hasChild(aChild, "FunctionGroup"))
      this.functionGroup = getChildText(aChild, "FunctionGroup");
    if (hasChild(aChild, "Function"))
      this.function = getChildText(aChild, "Function");
    if (hasChild(aChild, "SequenceNumber"))
    {
        String helper = getChildText(aChild, "SequenceNumber");
        // Empty text gives 0 for SequenceNumber and ResultCode alike. Any other text that is not a
        // whole number throws NumberFormatException from Long.parseLong.
        this.sequenceNumber = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "SequenceNumber"));
    }
    if (hasChild(aChild, "ResultCode"))
    {
        String helper = getChildText(aChild, "ResultCode");
        this.resultCode = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "ResultCode"));
    }
    if (hasChild(aChild, "TimeStamp"))
      this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getChildText(aChild, "TimeStamp"));
    if (hasElement(aChild, "talteza:CardData"))
      this.cardData = new CardData(getChild(aChild, "talteza:CardData"));
  }

  @Override
  public XmlElement toElement() {
    XmlElement aElement = new XmlElement("talteza:Response");
    // The namespace entry comes first and is written even when every field is null.
    addText(aElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
      addText(aElement, "FunctionGroup", this.functionGroup);
    if (this.function != null)
      addText(aElement, "Function", this.function);
    if (this.sequenceNumber != null)
      addText(aElement, "SequenceNumber", this.sequenceNumber.toString());
    if (this.resultCode != null)
        addText(aElement, "ResultCode", this.resultCode.toString());
    if (this.timeStamp != null)
      addText(aElement, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
    if (this.cardData != null)
      addChild(aElement, "talteza:CardData", this.cardData);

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

  public CardData getCardData() {
    return this.cardData;
  }
}
