/*
 * Holds one additional-info entry, a text value plus an optional numeric ItemTextcode attribute,
 * and converts it to and from a talteza:AdditionalInfoItem element through the XmlEntity helpers.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlEntity;

public class AdditionalInfoItem extends XmlEntity {
   private String value = "";
   /**
    * Null means the attribute was absent or never set, and toElement then leaves it out.
    */
   private Long textCode = null;

   public AdditionalInfoItem() {
   }

   public AdditionalInfoItem(XmlElement rootElement) {
      this.value = rootElement.getText();
      if (this.hasAttribute(rootElement, "ItemTextcode")) {
         // An empty attribute becomes 0, so ItemTextcode="" is written back as "0"; non-numeric
         // text makes Long.parseLong throw NumberFormatException out of the constructor.
         this.textCode = !this.getAttribute(rootElement, "ItemTextcode").isEmpty() ? Long.parseLong(this.getAttribute(rootElement, "ItemTextcode")) : 0L;
      }

   }

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:AdditionalInfoItem");
      rootElement.setText(this.value);
      if (this.textCode != null) {
         this.setAttribute(rootElement, "ItemTextcode", this.textCode.toString());
      }

      return rootElement;
   }

   public Long getTextCode() {
      return this.textCode;
   }

   public String getValue() {
      return this.value;
   }

   public void setTextCode(Long textCode) {
      this.textCode = textCode;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
