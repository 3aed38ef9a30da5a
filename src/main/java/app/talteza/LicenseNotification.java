/*
 * Reads a license number from a received Notification and can rebuild the same element. The
 * namespace is declared on the root, and each value is written only when non-null.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Parsed from a received talteza:Notification. It carries only the function pair and a numeric
 * License.
 */
public class LicenseNotification extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private Long license = null;

    public LicenseNotification(XmlElement item) {
        if (hasAttribute(item, "FunctionGroup")) functionGroup = getAttribute(item, "FunctionGroup");
        if (hasAttribute(item, "Function")) function = getAttribute(item, "Function");

        // A License element with empty text gives 0, not null, so a null from getLicense means
        // only that the element was absent. Text such as "abc" makes Long.parseLong throw
        // NumberFormatException.
        if (hasElement(item, "talteza:License")) license = !getElement(item, "talteza:License").getText().isEmpty() ?  Long.parseLong(getElement(item, "talteza:License").getText()) : 0L;
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Notification");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);
        if (license != null) addTextElement(doc, "talteza:License", license.toString());
        return doc;
    }

    @Override
    public String getFunction() {
        return function;
    }

    @Override
    public String getFunctionGroup() {
        return functionGroup;
    }

    public Long getLicense() {
        return license;
    }
}
