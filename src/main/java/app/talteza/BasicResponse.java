/*
 * Parses the header attributes of a response element into fields and can rebuild a
 * talteza:Response element from them. The constructor reads FunctionGroup, Function,
 * SequenceNumber, ResultCode and TimeStamp. toElement writes back only those that were present,
 * after first adding the talteza namespace declaration, which is written every time.
 */
package app.talteza;

public class BasicResponse extends app.xml.TransactionRequest2
{
  private String functionGroup;
  private String function;
  private Long sequenceNumber;
  private Long resultCode;
  private app.xml.TerminalInfo timeStamp;

  public BasicResponse(app.xml.XmlElement xmlElement)
  {
    this.functionGroup = null;
    this.function = null;
    this.sequenceNumber = null;
    this.resultCode = null;
    this.timeStamp = null;

    if (hasAttribute(xmlElement, "FunctionGroup"))
    {
      this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
    }
    if (hasAttribute(xmlElement, "Function"))
    {
      this.function = getAttribute(xmlElement, "Function");
    }
    // An absent attribute stays null and is dropped on output, but an empty one becomes 0.
    // SequenceNumber="" reads as 0 and is written back as "0", while "17" reads as 17. Non-numeric
    // text makes Long.parseLong throw NumberFormatException. ResultCode below follows the same
    // rule.
    if (hasAttribute(xmlElement, "SequenceNumber"))
    {
      this.sequenceNumber = getAttribute(xmlElement, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "SequenceNumber"));
    }
    if (hasAttribute(xmlElement, "ResultCode"))
    {
      this.resultCode = getAttribute(xmlElement, "ResultCode").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "ResultCode"));
    }
    // The same pattern string is passed to TerminalInfo here and to its format call in toElement,
    // so the two must change together.
    if (hasAttribute(xmlElement, "TimeStamp"))
    {
      this.timeStamp = new app.xml.TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "TimeStamp"));
    }
  }

  @Override
  public String getFunctionGroup()
  {
    return this.functionGroup;
  }

  @Override
  public String getFunction()
  {
    return this.function;
  }

  @Override
  public Long getSequenceNumber()
  {
    return this.sequenceNumber;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:Response");
    setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
    {
      setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
    }
    if (this.function != null)
    {
      setAttribute(xmlElement, "Function", this.function);
    }
    if (this.sequenceNumber != null)
    {
      setAttribute(xmlElement, "SequenceNumber", this.sequenceNumber.toString());
    }
    if (this.resultCode != null)
    {
      setAttribute(xmlElement, "ResultCode", this.resultCode.toString());
    }
    if (this.timeStamp != null)
    {
      setAttribute(xmlElement, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
    }
    return xmlElement;
  }
}
