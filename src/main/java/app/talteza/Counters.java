/*
 * Maps a talteza:Counters element, a few counter attributes plus a list of talteza:Counter
 * children, to an object and back. Parsing builds one Counter per child, which in turn parses its
 * own Total children. toElement writes the non-null attributes and then each Counter again in list
 * order.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class Counters extends XmlObject {

    private String counterType = null;
    private Long actSeqCounter = null;
    private Long periodSeqCounter = null;
    /**
     * getCounters returns this list itself, not a copy, so callers that modify it change what
     * toElement emits.
     */
    private final List counters = new ArrayList();

    public Counters(XmlElement ele) {

        if (this.hasAttribute(ele, "CounterType")) this.counterType = this.getAttribute(ele, "CounterType");
        // Empty ActSeqCounter or PeriodSeqCounter text becomes 0, and an absent attribute stays
        // null. "7" parses to 7, and non-digits throw NumberFormatException.
        if (this.hasAttribute(ele, "ActSeqCounter")) this.actSeqCounter = (!this.getAttribute(ele, "ActSeqCounter").isEmpty() ? Long.parseLong(this.getAttribute(ele, "ActSeqCounter")) : 0L);
        if (this.hasAttribute(ele, "PeriodSeqCounter")) this.periodSeqCounter = (!this.getAttribute(ele, "PeriodSeqCounter").isEmpty() ? Long.parseLong(this.getAttribute(ele, "PeriodSeqCounter")) : 0L);

        // Each talteza:Counter child becomes a Counter in the order getChildren yields. With no
        // children the list is empty.
        Iterator it = this.getChildren(ele, "talteza:Counter").iterator();

        while (it.hasNext()) {
            this.counters.add(new Counter((XmlElement) it.next()));
        }

    }

    public Long getActSeqCounter() {
        return this.actSeqCounter;
    }

    public List<Counter> getCounters() {
        return this.counters;
    }

    public String getCounterType() {
        return this.counterType;
    }

    public Long getPeriodSeqCounter() {
        return this.periodSeqCounter;
    }

    @Override
    public XmlElement toElement() {
        XmlElement ele = new XmlElement("talteza:Counters");

        if (this.counterType != null) setAttribute(ele, "CounterType", this.counterType);
        if (this.actSeqCounter != null) setAttribute(ele, "ActSeqCounter", this.actSeqCounter.toString());
        if (this.periodSeqCounter != null) setAttribute(ele, "PeriodSeqCounter", this.periodSeqCounter.toString());

        Iterator it = this.counters.iterator();

        while (it.hasNext()) {
            // Entries are cast to XmlObject, which holds for the Counter objects the constructor
            // adds.
            addChild(ele, "talteza:Counter", (XmlObject) it.next());
        }

        return ele;
    }

}
