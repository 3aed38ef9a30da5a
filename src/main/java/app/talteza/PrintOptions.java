/*
 * Holds four optional print attributes, Recipient, PrintFormat, PrintWidth and PrintFlags. The
 * object is built empty and filled through setters, and toElement serializes it, writing only the
 * values that are not null as attributes.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class PrintOptions extends XmlObject {
    private String recipient;
    private String printFormat;
    private Long printWidth;
    private Long printFlags;

    public PrintOptions() {
        super();
        this.recipient = null;
        this.printFormat = null;
        this.printWidth = null;
        this.printFlags = null;
    }

    /**
     * With nothing set, this produces a bare talteza:PrintOptions element with no attributes.
     */
    @Override
    public XmlElement toElement() {
        XmlElement parent = new XmlElement("talteza:PrintOptions");
        if (this.recipient != null) {
            setAttribute(parent, "Recipient", this.recipient);
        }
        if (this.printFormat != null) {
            setAttribute(parent, "PrintFormat", this.printFormat);
        }
        if (this.printWidth != null) {
            // Width and flags are written as plain decimal text through Long.toString, so 42
            // becomes "42" and -1 becomes "-1".
            setAttribute(parent, "PrintWidth", this.printWidth.toString());
        }
        if (this.printFlags != null) {
            setAttribute(parent, "PrintFlags", this.printFlags.toString());
        }
        return parent;
    }

    /**
     * Passing null removes PrintFlags from the next toElement output. The other three setters work
     * the same way for their attributes.
     */
    public void setPrintFlags(Long l) {
        this.printFlags = l;
    }

    public void setPrintFormat(String str) {
        this.printFormat = str;
    }

    public void setPrintWidth(Long l) {
        this.printWidth = l;
    }

    public void setRecipient(String str) {
        this.recipient = str;
    }
}
