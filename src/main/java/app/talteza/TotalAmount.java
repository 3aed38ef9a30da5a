/*
 * Holds a total amount as a whole number with optional Currency and Exponent attributes. An
 * instance is built either empty and filled through setters, or from an element whose text is the
 * amount. toElement writes it back as talteza:AmountTotal with the amount as element text.
 */
package app.talteza;

public class TotalAmount extends app.xml.TaltezaObject
{
  private Long amount;
  private String currency;
  private Long exponent;

  public TotalAmount()
  {
    // The no-argument form starts the amount at 0 rather than null, because toElement always
    // writes the amount as text.
    this.amount = 0L;
    this.currency = null;
    this.exponent = null;
  }

  public String getCurrency()
  {
    return this.currency;
  }

  public Long getExponent()
  {
    return this.exponent;
  }

  public Long getAmount()
  {
    return this.amount;
  }

  public void setCurrency(String currency)
  {
    this.currency = currency;
  }

  public void setExponent(Long exponent)
  {
    this.exponent = exponent;
  }

  public void setAmount(Long amount)
  {
    this.amount = amount;
  }

  public TotalAmount(app.xml.XmlElement xmlElement)
  {
    // Empty text gives 0, and other text goes through Long.parseLong, so "1999" becomes 1999 while
    // "19.99" throws NumberFormatException. Exponent below follows the same rule.
    this.amount = xmlElement.getText().isEmpty() ? 0L : Long.parseLong(xmlElement.getText());
    this.currency = null;
    this.exponent = null;
    if (hasAttribute(xmlElement, "Currency"))
    {
      this.currency = getAttribute(xmlElement, "Currency");
    }
    if (hasAttribute(xmlElement, "Exponent"))
    {
      this.exponent = getAttribute(xmlElement, "Exponent").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "Exponent"));
    }
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:AmountTotal");
    // The amount must be non-null here; after setAmount(null) this call throws
    // NullPointerException.
    xmlElement.setText(this.amount.toString());
    if (this.currency != null)
    {
      setAttribute(xmlElement, "Currency", this.currency);
    }
    if (this.exponent != null)
    {
      setAttribute(xmlElement, "Exponent", this.exponent.toString());
    }
    return xmlElement;
  }
}
