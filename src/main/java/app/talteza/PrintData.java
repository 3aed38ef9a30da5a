/*
 * Gathers every Receipt and ReceiptItems child of an element into two lists, parsing each child
 * with its own class, and writes them back under talteza:PrintData.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintData extends app.xml.TaltezaObject
{
  private final List receipts;
  private final List receiptItems;

  public PrintData(app.xml.XmlElement xmlElement)
  {
    this.receipts = new ArrayList();
    this.receiptItems = new ArrayList();

    Iterator iterator = getChildren(xmlElement, "talteza:Receipt").iterator();
    while (iterator.hasNext())
    {
      this.receipts.add(new Receipt((app.xml.XmlElement) iterator.next()));
    }
    iterator = getChildren(xmlElement, "talteza:ReceiptItems").iterator();
    while (iterator.hasNext())
    {
      this.receiptItems.add(new ReceiptItems((app.xml.XmlElement) iterator.next()));
    }
  }

  /**
   * Returns the internal list itself, so anything a caller adds or removes changes what toElement
   * writes.
   */
  public List<Receipt> getReceipts()
  {
    return this.receipts;
  }

  public List<ReceiptItems> getReceiptItems()
  {
    return this.receiptItems;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:PrintData");
    // All Receipt children are written before all ReceiptItems children, so input that interleaves
    // the two comes back regrouped in this order.
    Iterator iterator = this.receipts.iterator();
    while (iterator.hasNext())
    {
      addChild(xmlElement, "talteza:Receipt", (Receipt) iterator.next());
    }
    iterator = this.receiptItems.iterator();
    while (iterator.hasNext())
    {
      addChild(xmlElement, "talteza:ReceiptItems", (ReceiptItems) iterator.next());
    }
    return xmlElement;
  }
}
