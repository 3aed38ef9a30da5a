/*
 * Parses a notification element: FunctionGroup and Function attributes plus an optional
 * VasCheckoutInformation child, which its own class parses. toElement rebuilds the element as
 * talteza:Notification. Unlike the response classes, it reads no sequence number, result code or
 * timestamp.
 */
package app.talteza;

public class VasNotification extends app.xml.TransactionRequest2
{
  private String functionGroup;
  private String function;
  private VasCheckoutInformation vasCheckoutInformation;

  public VasNotification(app.xml.XmlElement xmlElement)
  {
    this.functionGroup = null;
    this.function = null;
    this.vasCheckoutInformation = null;

    if (hasAttribute(xmlElement, "FunctionGroup"))
    {
      this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
    }
    if (hasAttribute(xmlElement, "Function"))
    {
      this.function = getAttribute(xmlElement, "Function");
    }
    // When the child is absent the field stays null, getVasCheckoutInformation returns null, and
    // toElement writes no child.
    if (hasChild(xmlElement, "talteza:VasCheckoutInformation"))
    {
      this.vasCheckoutInformation = new VasCheckoutInformation(getChild(xmlElement, "talteza:VasCheckoutInformation"));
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

  public VasCheckoutInformation getVasCheckoutInformation()
  {
    return this.vasCheckoutInformation;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:Notification");
    // The talteza namespace declaration is written every time, before the optional attributes,
    // even when every field is null.
    setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
    {
      setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
    }
    if (this.function != null)
    {
      setAttribute(xmlElement, "Function", this.function);
    }
    if (this.vasCheckoutInformation != null)
    {
      addChild(xmlElement, "talteza:VasCheckoutInformation", this.vasCheckoutInformation);
    }
    return xmlElement;
  }
}
