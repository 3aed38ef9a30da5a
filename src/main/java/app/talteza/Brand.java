/*
 * Maps one brand element to typed fields and back. The constructor reads five attributes, then the
 * talteza:Application children into ApplicationInfo objects, then an optional
 * talteza:CurrencyList. toElement writes the attributes first, then the applications in list
 * order, then the currency list when present. Each nested value is passed to addElement under the
 * same element name it was read from.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.XmlElement;
import app.xml.XmlObject;
import java.util.ArrayList;
import java.util.List;

/**
 * One brand with its attributes, its talteza:Application children and an optional currency list.
 * Absent attributes leave their fields null.
 */
public class Brand extends XmlObject {
    private String brandName;
    private Boolean dccAvailable;
    private String paymentProtocol;
    private Long acqId;
    /**
     * Read and written with the same pattern, yyyyMMdd'T'HHmmssZ, so input and output share one
     * text layout.
     */
    private TerminalInfo lastInitDate;
    /**
     * A raw list that the constructor fills only with ApplicationInfo; toElement casts its
     * elements back to ApplicationInfo.
     */
    private final List applications;
    private CurrencyList currencyList;

    public Brand(XmlElement xmlElement) {
        super();
        this.brandName = null;
        this.dccAvailable = null;
        this.paymentProtocol = null;
        this.acqId = null;
        this.lastInitDate = null;
        this.applications = new ArrayList();
        this.currencyList = null;
        if (hasAttribute(xmlElement, "BrandName")) {
            this.brandName = getAttribute(xmlElement, "BrandName");
        }
        if (hasAttribute(xmlElement, "DccAvailable")) {
            // DccAvailable is true only for the exact text "1". Any other value, including "true",
            // becomes false and is written back as "0".
            this.dccAvailable = getAttribute(xmlElement, "DccAvailable").equals("1");
        }
        if (hasAttribute(xmlElement, "PaymentProtocol")) {
            this.paymentProtocol = getAttribute(xmlElement, "PaymentProtocol");
        }
        if (hasAttribute(xmlElement, "AcqId")) {
            // An empty AcqId is stored as 0, which toElement then writes as "0" instead of leaving
            // the attribute out. Non-numeric text throws from Long.parseLong.
            this.acqId = getAttribute(xmlElement, "AcqId").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "AcqId"));
        }
        if (hasAttribute(xmlElement, "LastInitDate")) {
            this.lastInitDate = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "LastInitDate"));
        }
        // Applications keep document order. With no talteza:Application children the list stays
        // empty and no such children are written.
        for (XmlElement next : getElements(xmlElement, "talteza:Application")) {
            this.applications.add(new ApplicationInfo(next));
        }
        // Only this presence check guards the child; the CurrencyList constructor does the parsing
        // of its content.
        if (hasElement(xmlElement, "talteza:CurrencyList")) {
            this.currencyList = new CurrencyList(getElement(xmlElement, "talteza:CurrencyList"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:Brand");
        if (this.brandName != null) {
            setAttribute(xmlElement, "BrandName", this.brandName);
        }
        if (this.dccAvailable != null) {
            setAttribute(xmlElement, "DccAvailable", this.dccAvailable ? "1" : "0");
        }
        if (this.paymentProtocol != null) {
            setAttribute(xmlElement, "PaymentProtocol", this.paymentProtocol);
        }
        if (this.acqId != null) {
            setAttribute(xmlElement, "AcqId", this.acqId.toString());
        }
        if (this.lastInitDate != null) {
            setAttribute(xmlElement, "LastInitDate", this.lastInitDate.format("yyyyMMdd'T'HHmmssZ"));
        }
        for (ApplicationInfo next : (List<ApplicationInfo>) this.applications) {
            addElement(xmlElement, "talteza:Application", next);
        }
        if (this.currencyList != null) {
            addElement(xmlElement, "talteza:CurrencyList", this.currencyList);
        }
        return xmlElement;
    }

    public Long getAcqId() {
        return this.acqId;
    }

    /**
     * Returns the live list, so changes made through it show up in toElement output.
     */
    public List getApplications() {
        return this.applications;
    }

    public String getBrandName() {
        return this.brandName;
    }

    public CurrencyList getCurrencyList() {
        return this.currencyList;
    }

    public Boolean getDccAvailable() {
        return this.dccAvailable;
    }

    public TerminalInfo getLastInitDate() {
        return this.lastInitDate;
    }

    public String getPaymentProtocol() {
        return this.paymentProtocol;
    }
}
