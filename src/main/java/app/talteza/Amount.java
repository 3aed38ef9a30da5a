/*
 * Models a money amount as a whole number in the element text plus optional Currency and Exponent
 * attributes, parsed from and written back to a talteza:Amount element.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlEntity;

public class Amount extends XmlEntity {
   /**
    * Starts at 0 and must stay non-null, since toElement calls toString on it.
    */
   private Long value = 0L;
   private String currency = null;
   private Long exponent = null;

   public Amount() {
   }

   public Amount(XmlElement rootElement) {
      // Empty text gives 0; text such as "1250" parses to 1250 and is written back as "1250",
      // while non-numeric text throws NumberFormatException.
      this.value = !rootElement.getText().isEmpty() ? Long.parseLong(rootElement.getText()) : 0L;
      if (this.hasAttribute(rootElement, "Currency")) {
         this.currency = this.getAttribute(rootElement, "Currency");
      }

      if (this.hasAttribute(rootElement, "Exponent")) {
         // Absent leaves the exponent null, so it is omitted on output; present but empty becomes
         // 0 and is written back as "0".
         this.exponent = !this.getAttribute(rootElement, "Exponent").isEmpty() ? Long.parseLong(this.getAttribute(rootElement, "Exponent")) : 0L;
      }

   }

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:Amount");
      rootElement.setText(this.value.toString());
      if (this.currency != null) {
         this.setAttribute(rootElement, "Currency", this.currency);
      }

      if (this.exponent != null) {
         this.setAttribute(rootElement, "Exponent", this.exponent.toString());
      }

      return rootElement;
   }

   public String getCurrency() {
      return this.currency;
   }

   public Long getExponent() {
      return this.exponent;
   }

   public Long getValue() {
      return this.value;
   }

   public void setCurrency(String currency) {
      this.currency = currency;
   }

   public void setExponent(Long exponent) {
      this.exponent = exponent;
   }

   public void setValue(Long value) {
      this.value = value;
   }
}
