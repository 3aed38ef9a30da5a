/*
 * Parses a response element that carries resource information. It reads the header attributes
 * FunctionGroup, Function, SequenceNumber, ResultCode and TimeStamp, plus an optional
 * ResourceInformation child, which its own class parses. toElement rebuilds a talteza:Response
 * element from whatever was found, adding the talteza namespace declaration first and the child
 * last.
 */
package app.talteza;

public class ResourceResponse extends app.xml.TransactionRequest2
{
  private String functionGroup;
  private String function;
  private Long sequenceNumber;
  private Long resultCode;
  private app.xml.TerminalInfo timeStamp;
  private ResourceInformation resourceInformation;

  public ResourceResponse(app.xml.XmlElement xmlElement)
  {
    this.functionGroup = null;
    this.function = null;
    this.sequenceNumber = null;
    this.resultCode = null;
    this.timeStamp = null;
    this.resourceInformation = null;

    if (hasAttribute(xmlElement, "FunctionGroup"))
    {
      this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
    }
    if (hasAttribute(xmlElement, "Function"))
    {
      this.function = getAttribute(xmlElement, "Function");
    }
    // An absent number stays null and is omitted on output, but an empty one becomes 0.
    // SequenceNumber="" reads as 0 and is written back as "0". Non-numeric text makes
    // Long.parseLong throw NumberFormatException. ResultCode below follows the same rule.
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
    // When the child is absent the field stays null: getResourceInformation then returns null and
    // toElement writes no child.
    if (hasChild(xmlElement, "talteza:ResourceInformation"))
    {
      this.resourceInformation = new ResourceInformation(getChild(xmlElement, "talteza:ResourceInformation"));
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

  public ResourceInformation getResourceInformation()
  {
    return this.resourceInformation;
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
    if (this.resourceInformation != null)
    {
      addChild(xmlElement, "talteza:ResourceInformation", this.resourceInformation);
    }
    return xmlElement;
  }
}
