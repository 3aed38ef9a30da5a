/*
 * Parses a received talteza:Response carrying transaction results. It reads the header values,
 * result code and timestamp, plus optional TransactionInformation, Amount, AmountSaldo,
 * Disclaimer, CardData and PrintData parts. The constructor reads each element only if present.
 * toElement writes the namespace entry, the header and then the parts in the same order, leaving
 * out nulls. Getters return the header identifiers and the five object parts.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class TransactionResponse extends TransactionRequest2
{
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private Long resultCode = null;
   private TerminalInfo timeStamp = null;
   private TransactionInformation transactionInformation = null;
   private Amount amount = null;
   private AmountSaldo amountSaldo = null;
   /**
    * Disclaimer is kept as a plain string, not an object, and is read from and written to a
    * prefixed element of its own.
    */
   private String disclaimer = null;
   private CardData cardData = null;
   private PrintData printData = null;

  public TransactionResponse(XmlElement aChild) {
    super();
    if (hasChild(aChild, "FunctionGroup"))
      this.functionGroup = getChildText(aChild, "FunctionGroup");
    if (hasChild(aChild, "Function"))
      this.function = getChildText(aChild, "Function");
    if (hasChild(aChild, "SequenceNumber"))
    {
      String helper = getChildText(aChild, "SequenceNumber");
      // Empty SequenceNumber or ResultCode text becomes 0 and is written back as 0. Non-numeric
      // text makes Long.parseLong throw NumberFormatException, and the response is not built.
      this.sequenceNumber = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "SequenceNumber"));
    }
    if (hasChild(aChild, "ResultCode"))
    {
        String helper = getChildText(aChild, "ResultCode");
        this.resultCode = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "ResultCode"));
    }
    if (hasChild(aChild, "TimeStamp"))
      this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getChildText(aChild, "TimeStamp"));
    if (hasElement(aChild, "talteza:TransactionInformation"))
      this.transactionInformation = new TransactionInformation(getChild(aChild, "talteza:TransactionInformation"));
    if (hasElement(aChild, "talteza:Amount"))
      this.amount = new Amount(getChild(aChild, "talteza:Amount"));
    if (hasElement(aChild, "talteza:AmountSaldo"))
      this.amountSaldo = new AmountSaldo(getChild(aChild, "talteza:AmountSaldo"));
    // getText gives the element's text directly. An empty Disclaimer therefore stays a non-null
    // empty string and is still written back by toElement.
    if (hasElement(aChild, "talteza:Disclaimer"))
      this.disclaimer = getChild(aChild, "talteza:Disclaimer").getText();
    if (hasElement(aChild, "talteza:CardData"))
      this.cardData = new CardData(getChild(aChild, "talteza:CardData"));
    if (hasElement(aChild, "talteza:PrintData"))
      this.printData = new PrintData(getChild(aChild, "talteza:PrintData"));
  }

  /**
   * The parts follow the header in the order TransactionInformation, Amount, AmountSaldo,
   * Disclaimer, CardData, PrintData, matching the constructor's read order.
   */
  @Override
  public XmlElement toElement() {
    XmlElement aElement = new XmlElement("talteza:Response");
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
    if (this.transactionInformation != null)
      addChild(aElement, "talteza:TransactionInformation", this.transactionInformation);
    if (this.amount != null)
      addChild(aElement, "talteza:Amount", this.amount);
    if (this.amountSaldo != null)
      addChild(aElement, "talteza:AmountSaldo", this.amountSaldo);
    if (this.disclaimer != null)
      addTextChild(aElement, "talteza:Disclaimer", this.disclaimer);
    if (this.cardData != null)
      addChild(aElement, "talteza:CardData", this.cardData);
    if (this.printData != null)
      addChild(aElement, "talteza:PrintData", this.printData);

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

  /**
   * These getters return the parsed part objects themselves. Each is null when its element was
   * missing from the input.
   */
  public Amount getAmount() {
    return this.amount;
  }

  public AmountSaldo getAmountSaldo() {
    return this.amountSaldo;
  }

  public CardData getCardData() {
    return this.cardData;
  }

  public PrintData getPrintData() {
    return this.printData;
  }

  public TransactionInformation getTransactionInformation() {
    return this.transactionInformation;
  }
}
