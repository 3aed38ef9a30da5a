/*
 * Holds four terminal network settings read from attributes: address, mask, gateway and DNS. They
 * are kept as plain strings with no parsing or format checks, so any text, including an empty
 * string, passes through unchanged. The constructor copies each attribute that is present,
 * toElement writes back each non-null one, and four getters expose the values.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class NetworkInfo extends ReadyState {
    private String terminalIp;
    private String terminalIpDns;
    private String terminalIpGw;
    private String terminalIpMask;

    /**
     * The element's own tag is not checked here. Any element carrying these attributes is
     * accepted, and output always uses the tag chosen in toElement.
     */
    public NetworkInfo(XmlElement xmlElement) {
        this.terminalIp = null;
        this.terminalIpMask = null;
        this.terminalIpGw = null;
        this.terminalIpDns = null;
        // Each attribute is read independently, so a missing TerminalIp does not stop the other
        // three from being read.
        if (hasAttribute(xmlElement, "TerminalIp")) {
            this.terminalIp = getAttribute(xmlElement, "TerminalIp");
        }
        if (hasAttribute(xmlElement, "TerminalIpMask")) {
            this.terminalIpMask = getAttribute(xmlElement, "TerminalIpMask");
        }
        if (hasAttribute(xmlElement, "TerminalIpGw")) {
            this.terminalIpGw = getAttribute(xmlElement, "TerminalIpGw");
        }
        if (hasAttribute(xmlElement, "TerminalIpDns")) {
            this.terminalIpDns = getAttribute(xmlElement, "TerminalIpDns");
        }
    }

    @Override
    public XmlElement toElement() {
        // The tag written is talteza:NetworkInformation. No xmlns is declared, so it needs an
        // enclosing root that declares the prefix.
        XmlElement xmlElement = new XmlElement("talteza:NetworkInformation");
        if (this.terminalIp != null) {
            setAttribute(xmlElement, "TerminalIp", this.terminalIp);
        }
        if (this.terminalIpMask != null) {
            setAttribute(xmlElement, "TerminalIpMask", this.terminalIpMask);
        }
        if (this.terminalIpGw != null) {
            setAttribute(xmlElement, "TerminalIpGw", this.terminalIpGw);
        }
        if (this.terminalIpDns != null) {
            setAttribute(xmlElement, "TerminalIpDns", this.terminalIpDns);
        }
        return xmlElement;
    }

    public String getTerminalIp() {
        return this.terminalIp;
    }

    public String getTerminalIpDns() {
        return this.terminalIpDns;
    }

    public String getTerminalIpGw() {
        return this.terminalIpGw;
    }

    public String getTerminalIpMask() {
        return this.terminalIpMask;
    }
}
