/*
 * Serializes its list of MerchantOption entries as children of one talteza:MerchantOptionList
 * element, in list order; an empty list gives an element with no children.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlEntity;

public class MerchantOptionList extends XmlEntity {
   private final List merchantOptions = new ArrayList();

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:MerchantOptionList");
      Iterator iterator = this.merchantOptions.iterator();

      while(iterator.hasNext()) {
         // Each entry is cast to MerchantOption, so the raw list must hold only that type.
         MerchantOption merchantOption = (MerchantOption)iterator.next();
         this.addChildElement(rootElement, "talteza:MerchantOption", merchantOption);
      }

      return rootElement;
   }
}
