/*
 * Builds the request element for a reconfiguration. The constructor presets FunctionGroup to Admin
 * and Function to Reconfig. The caller supplies the sequence number, and toElement then turns the
 * three header values into attributes of a talteza:Request element.
 */
package app.talteza;

public class ReconfigRequest extends app.xml.TransactionRequest2
{
  private String functionGroup;
  private String function;
  private Long sequenceNumber;

  public ReconfigRequest()
  {
    this.functionGroup = null;
    this.function = null;
    this.sequenceNumber = null;

    // These presets run after the null assignments, so every new instance starts with these
    // values; the setters may still overwrite them.
    setFunctionGroup("Admin");
    setFunction("Reconfig");
  }

  public void setFunctionGroup(String functionGroup)
  {
    this.functionGroup = functionGroup;
  }

  @Override
  public String getFunctionGroup()
  {
    return this.functionGroup;
  }

  public void setFunction(String function)
  {
    this.function = function;
  }

  @Override
  public String getFunction()
  {
    return this.function;
  }

  public void setSequenceNumber(Long sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }

  @Override
  public Long getSequenceNumber()
  {
    return this.sequenceNumber;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:Request");
    setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
    {
      setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
    }
    if (this.function != null)
    {
      setAttribute(xmlElement, "Function", this.function);
    }
    // A sequence number that was never set stays null, and no SequenceNumber attribute is written.
    if (this.sequenceNumber != null)
    {
      setAttribute(xmlElement, "SequenceNumber", this.sequenceNumber.toString());
    }
    return xmlElement;
  }
}
