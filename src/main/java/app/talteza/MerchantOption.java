/*
 * Writes one merchant option as a talteza:MerchantOption element whose text is the value, empty by
 * default, with a MerchantOptionType attribute only when the type is non-null.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlEntity;

public class MerchantOption extends XmlEntity {
   private String value = "";
   private String merchantOptionType = null;

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:MerchantOption");
      rootElement.setText(this.value);
      if (this.merchantOptionType != null) {
         this.setAttribute(rootElement, "MerchantOptionType", this.merchantOptionType);
      }

      return rootElement;
   }
}
