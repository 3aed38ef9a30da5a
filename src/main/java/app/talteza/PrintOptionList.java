/*
 * Collects print options in a list that callers fill through getPrintOptions, then writes each one
 * as a talteza:PrintOptions child of talteza:PrintOptionList.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintOptionList extends app.xml.TaltezaObject
{
  private final List printOptions;

  public List getPrintOptions()
  {
    return this.printOptions;
  }

  public PrintOptionList()
  {
    this.printOptions = new ArrayList();
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:PrintOptionList");
    // Each list element is cast to PrintOptions, so adding any other type fails here with
    // ClassCastException. An empty list produces an element with no children.
    Iterator iterator = this.printOptions.iterator();
    while (iterator.hasNext())
    {
      addChild(xmlElement, "talteza:PrintOptions", (PrintOptions) iterator.next());
    }
    return xmlElement;
  }


}
