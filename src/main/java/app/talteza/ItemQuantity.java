/*
 * Holds a quantity carried as the element's own text, with optional ItemQuantityType and Exponent
 * children. It is either parsed from a received element or built through setters, and toElement
 * writes the same shape back.
 */
package app.talteza;

import app.xml.TransactionRequest1;
import app.xml.XmlElement;

public class ItemQuantity  extends TransactionRequest1
{
  /**
   * Starts at 0, so a new ItemQuantity writes 0 even before setItemQuantity is called. It must be
   * non-null when toElement runs, because toString is called on it unconditionally.
   */
  private Long itemQuantity = 0L;
  private String itemQuantityType = null;
  private Long exponent = null;

  public ItemQuantity() {
    super();
  }

  public ItemQuantity(XmlElement aChild) {
    super();
    // Empty element text gives 0. Other non-numeric text makes Long.parseLong throw
    // NumberFormatException. Exponent below follows the same rule.
    this.itemQuantity = aChild.getText().isEmpty() ? 0 : Long.parseLong(aChild.getText());
    if (hasChild(aChild, "ItemQuantityType"))
      this.itemQuantityType = getChildText(aChild, "ItemQuantityType");
    if (hasChild(aChild, "Exponent"))
        {
            String helper = getChildText(aChild, "Exponent");
            this.exponent = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "Exponent"));
        }
  }

  @Override
  public XmlElement toElement()
  {
    XmlElement aElement =    new XmlElement("talteza:ItemQuantity");
    // The quantity is the element's text, written before the optional children.
    aElement.setText(this.itemQuantity.toString());
    if (this.itemQuantityType != null)
      addText(aElement, "ItemQuantityType", this.itemQuantityType);
    if (this.exponent != null)
      addText(aElement, "Exponent", this.exponent.toString());

    return aElement;
  }

  public Long getExponent() {
    return this.exponent;
  }

  public String getItemQuantityType() {
    return this.itemQuantityType;
  }

  public Long getItemQuantity() {
    return this.itemQuantity;
  }

  public void setExponent(Long value) {
    this.exponent = value;
  }

  public void setItemQuantityType(String value) {
    this.itemQuantityType = value;
  }

  public void setItemQuantity(Long value) {
   this.itemQuantity = value;
  }
}
