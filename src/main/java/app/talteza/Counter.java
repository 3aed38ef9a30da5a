/*
 * Maps one talteza:Counter element to an object and back. The constructor reads the BrandName,
 * PaymentProtocol and AcqId attributes and three count attributes, then turns each talteza:Total
 * child into a Total kept in a list. toElement writes the non-null attributes and re-adds every
 * Total as a child in list order.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class Counter extends XmlObject {

    private String brandName = null;
    private String paymentProtocol = null;
    private Long acqId = null;
    private Long count = null;
    private Long countDcc = null;
    private Long countForeign = null;
    /**
     * This raw list is filled only with Total instances by the constructor. getTotals hands out
     * this same list, so changes made through it show up in toElement.
     */
    private final List totals = new ArrayList();

    public Counter(XmlElement ele) {

        if (this.hasAttribute(ele, "BrandName")) this.brandName = this.getAttribute(ele, "BrandName");
        if (this.hasAttribute(ele, "PaymentProtocol")) this.paymentProtocol = this.getAttribute(ele, "PaymentProtocol");
        // For AcqId and each count, empty text gives 0 and a missing attribute leaves null. For
        // example, Count="12" gives 12, while text like "12a" makes Long.parseLong throw
        // NumberFormatException.
        if (this.hasAttribute(ele, "AcqId")) this.acqId = (!this.getAttribute(ele, "AcqId").isEmpty() ? Long.parseLong(this.getAttribute(ele, "AcqId")) : 0L);
        if (this.hasAttribute(ele, "Count")) this.count = (!this.getAttribute(ele, "Count").isEmpty() ? Long.parseLong(this.getAttribute(ele, "Count")) : 0L);
        if (this.hasAttribute(ele, "CountDcc")) this.countDcc = (!this.getAttribute(ele, "CountDcc").isEmpty() ? Long.parseLong(this.getAttribute(ele, "CountDcc")) : 0L);
        if (this.hasAttribute(ele, "CountForeign")) this.countForeign = (!this.getAttribute(ele, "CountForeign").isEmpty() ? Long.parseLong(this.getAttribute(ele, "CountForeign")) : 0L);

        // Every talteza:Total child becomes a Total, kept in the order getChildren returns them.
        // With no children the list is empty, never null.
        Iterator it = this.getChildren(ele, "talteza:Total").iterator();

        while (it.hasNext()) {
            this.totals.add(new Total((XmlElement) it.next()));
        }

    }

    public Long getAcqId() {
        return this.acqId;
    }

    public String getBrandName() {
        return this.brandName;
    }

    public Long getCount() {
        return this.count;
    }

    public Long getCountDcc() {
        return this.countDcc;
    }

    public Long getCountForeign() {
        return this.countForeign;
    }

    public List<Total> getTotals() {
        return this.totals;
    }

    @Override
    public XmlElement toElement() {
        XmlElement ele = new XmlElement("talteza:Counter");

        if (this.brandName != null) setAttribute(ele, "BrandName", this.brandName);
        if (this.paymentProtocol != null) setAttribute(ele, "PaymentProtocol", this.paymentProtocol);
        if (this.acqId != null) setAttribute(ele, "AcqId", this.acqId.toString());
        if (this.count != null) setAttribute(ele, "Count", this.count.toString());
        if (this.countDcc != null) setAttribute(ele, "CountDcc", this.countDcc.toString());
        if (this.countForeign != null) setAttribute(ele, "CountForeign", this.countForeign.toString());
        
        // Totals are written after the attributes, one child per list entry. An empty list adds no
        // Total children.
        Iterator it = this.totals.iterator();

        while (it.hasNext()) {
            // Each list element is cast to XmlObject, so anything else added through getTotals
            // fails here with ClassCastException.
            addChild(ele, "talteza:Total", (XmlObject) it.next());
        }

        return ele;
    }

}
