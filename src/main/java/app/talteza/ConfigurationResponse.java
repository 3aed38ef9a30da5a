/*
 * Reads the FunctionGroup, Function, SequenceNumber, ResultCode and TimeStamp attributes of a
 * response element, plus optional talteza:ConfigData and talteza:NetworkInformation children. It
 * writes the same shape back under a talteza:Response root that declares the talteza namespace.
 * Both numeric attributes follow one rule: empty text becomes 0, and any other text must parse as
 * a long. The overridden getters expose the function group, function and sequence number through
 * the TransactionRequest2 supertype. ResultCode and TimeStamp reach the outside only through
 * toElement.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Response parsed from a talteza:Response element. Each field stays null when its attribute or child
 * element is absent.
 */
public class ConfigurationResponse extends TransactionRequest2 {
    private String functionGroup;
    private String function;
    private Long sequenceNumber;
    private Long resultCode;
    private TerminalInfo timeStamp;
    private ConfigData configData;
    private NetworkInfo networkInformation;

    public ConfigurationResponse(XmlElement xmlElement) {
        super();
        this.functionGroup = null;
        this.function = null;
        this.sequenceNumber = null;
        this.resultCode = null;
        this.timeStamp = null;
        this.configData = null;
        this.networkInformation = null;
        if (hasAttribute(xmlElement, "FunctionGroup")) {
            this.functionGroup = getAttribute(xmlElement, "FunctionGroup");
        }
        if (hasAttribute(xmlElement, "Function")) {
            this.function = getAttribute(xmlElement, "Function");
        }
        if (hasAttribute(xmlElement, "SequenceNumber")) {
            // SequenceNumber="" gives 0 and SequenceNumber="7" gives 7. Non-digits, or a value too
            // large for a long, throw NumberFormatException out of the constructor.
            this.sequenceNumber = getAttribute(xmlElement, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "SequenceNumber"));
        }
        if (hasAttribute(xmlElement, "ResultCode")) {
            this.resultCode = getAttribute(xmlElement, "ResultCode").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "ResultCode"));
        }
        if (hasAttribute(xmlElement, "TimeStamp")) {
            // The TimeStamp text is handed to TerminalInfo with the same pattern that toElement
            // later formats with.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlElement, "TimeStamp"));
        }
        if (hasElement(xmlElement, "talteza:ConfigData")) {
            this.configData = new ConfigData(getElement(xmlElement, "talteza:ConfigData"));
        }
        if (hasElement(xmlElement, "talteza:NetworkInformation")) {
            this.networkInformation = new NetworkInfo(getElement(xmlElement, "talteza:NetworkInformation"));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement parent = new XmlElement("talteza:Response");
        // Binds the talteza prefix on the root, so the prefixed element names in the output belong
        // to a declared namespace.
        setAttribute(parent, "xmlns:talteza", "http://www.six-payment-services.com/");
        if (this.functionGroup != null) {
            setAttribute(parent, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(parent, "Function", this.function);
        }
        if (this.sequenceNumber != null) {
            setAttribute(parent, "SequenceNumber", this.sequenceNumber.toString());
        }
        // A ResultCode read from an empty attribute is written back as "0", not omitted.
        if (this.resultCode != null) {
            setAttribute(parent, "ResultCode", this.resultCode.toString());
        }
        if (this.timeStamp != null) {
            setAttribute(parent, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        // Children follow the attributes, ConfigData before NetworkInformation, and each is
        // written only when it was present on input.
        if (this.configData != null) {
            addElement(parent, "talteza:ConfigData", this.configData);
        }
        if (this.networkInformation != null) {
            addElement(parent, "talteza:NetworkInformation", this.networkInformation);
        }
        return parent;
    }

    public ConfigData getConfigData() {
        return this.configData;
    }

    /**
     * Lets code that holds a TransactionRequest2 read the Function value of a parsed response.
     */
    @Override
    public String getFunction() {
        return this.function;
    }

    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }

    public NetworkInfo getNetworkInformation() {
        return this.networkInformation;
    }

    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }
}
