/*
 * Keeps an ordered list of AdditionalInfoItem objects, filled by parsing every
 * talteza:AdditionalInfoItem child of an element and written back, in the same order, as children
 * of a new talteza:AdditionalInfoList element.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlEntity;

public class AdditionalInfoList extends XmlEntity {
   /**
    * Raw list: toElement casts each entry to AdditionalInfoItem, so any other type added through
    * getItems fails with ClassCastException when serialized.
    */
   private final List items = new ArrayList();

   public AdditionalInfoList() {
   }

   public AdditionalInfoList(XmlElement rootElement) {
      Iterator iterator = this.getChildElements(rootElement, "talteza:AdditionalInfoItem").iterator();

      while(iterator.hasNext()) {
         XmlElement itemElement = (XmlElement)iterator.next();
         this.items.add(new AdditionalInfoItem(itemElement));
      }

   }

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:AdditionalInfoList");
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         AdditionalInfoItem item = (AdditionalInfoItem)iterator.next();
         this.addChildElement(rootElement, "talteza:AdditionalInfoItem", item);
      }

      return rootElement;
   }

   /**
    * Returns the internal list itself, so changes made through it show up in the next toElement.
    */
   public List<AdditionalInfoItem> getItems() {
      return this.items;
   }
}
