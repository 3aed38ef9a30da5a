/*
 * Holds one talteza:KernelVersion element, using its text as the value plus an optional numeric
 * KernelType attribute. The constructor reads both, and toXml writes them back.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class KernelVersion extends ReadyState {
    private String value = "";
    private Integer kernelType = null;
    
    public KernelVersion(XmlElement kernelVersion) {
        value = kernelVersion.getText();
        // If KernelType is absent the field stays null and toXml omits it; if it is empty it
        // becomes 0. Non-numeric text makes Integer.parseInt throw NumberFormatException.
        if (hasAttribute(kernelVersion, "KernelType"))
            kernelType = !getAttribute(kernelVersion, "KernelType").isEmpty() ? Integer.parseInt(getAttribute(kernelVersion, "KernelType")) : 0;
    }

    @Override
    public XmlElement toXml() {
        final XmlElement kernelVersion = new XmlElement("talteza:KernelVersion");
        kernelVersion.setText(value);
        if (kernelType != null)
            setAttribute(kernelVersion, "KernelType", kernelType.toString());
        return kernelVersion;
    }

    public Integer getKernelType() {
        return kernelType;
    }

    public String getValue() {
        return value;
    }
}
