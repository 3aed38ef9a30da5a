/*
 * Holds the talteza:Hardware entries of a received HardwareList, one Hardware object per child,
 * and writes them back in the order they were read.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.List;
import app.xml.TransactionRequest1;
import app.xml.XmlElement;

public class HardwareList extends TransactionRequest1
{
   /**
    * A raw List that must hold only Hardware objects. toElement casts it to List<Hardware>, and
    * any other element type fails there with ClassCastException.
    */
   private final List Hardware = new ArrayList();

public HardwareList(XmlElement aChild) {
    super();
    // With no talteza:Hardware children the list stays empty, and toElement then writes an empty
    // HardwareList.
    for (XmlElement aElement : getChildren(aChild, "talteza:Hardware"))
    {
      this.Hardware.add(new Hardware(aElement));
    }
}

@Override
public XmlElement toElement() {
    XmlElement aElement = new XmlElement("talteza:HardwareList");
    for (Hardware aHardware : (List<Hardware>) this.Hardware)
    {
      addChild(aElement, "talteza:Hardware", aHardware);
    }

    return aElement;
}

/**
 * Returns the live list, not a copy, so changes made through it alter what toElement writes.
 */
public List getHardware() {
  return this.Hardware;
}

}
