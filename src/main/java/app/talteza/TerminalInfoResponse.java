package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "TerminalInfoResponse" of the
 * namespace "talteza".
 *
 */
public class TerminalInfoResponse
        extends TransactionRequest2 {
    /**
     * Each field stays null until the constructor finds the matching attribute or child element.
     * toElement writes only the non-null fields, so an absent value is left out rather than
     * written empty.
     */
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private FeatureList features = null;
    private String terminalId = null;

    /**
     * Returns the "FunctionGroup" value of this element.
     *
     * @return the functionGroup
     */
    @Override
    public String getFunctionGroup() {
        return this.functionGroup;
    }

    /**
     * Returns the "Function" value of this element.
     *
     * @return the function
     */
    @Override
    public String getFunction() {
        return this.function;
    }

    /**
     * Returns the "SequenceNumber" value of this element.
     *
     * @return the sequenceNumber
     */
    @Override
    public Long getSequenceNumber() {
        return this.sequenceNumber;
    }

    /**
     * Return the features of this device
     *
     * @return Features
     */
    public FeatureList getFeatures() {
        // Returns null when the response had no talteza:Features child.
        return features;
    }

    /**
     * Return the terminal id
     *
     * @return Id
     */
    public String getTerminalId() {
        // Returns null when the response had no talteza:TerminalId child.
        return terminalId;
    }

    /**
     * @param element The element to unmarshal from
     */
    public TerminalInfoResponse(XmlElement element) {

        if (hasAttribute(element, "FunctionGroup")) {
            this.functionGroup = getAttribute(element, "FunctionGroup");
        }
        if (hasAttribute(element, "Function")) {
            this.function = getAttribute(element, "Function");
        }
        if (hasAttribute(element, "SequenceNumber")) {
            // A present but empty SequenceNumber becomes 0 rather than null, so toElement writes
            // it back as "0". A non-numeric value makes Long.parseLong throw NumberFormatException
            // out of the constructor.
            this.sequenceNumber = 0L;
            if (!getAttribute(element,
                    "SequenceNumber").isEmpty()) {
                this.sequenceNumber = Long.parseLong(getAttribute(element,
                        "SequenceNumber"));
            }
        }
        if (hasAttribute(element, "ResultCode")) {
            // Same rule as SequenceNumber: empty gives 0, and non-numeric text throws.
            this.resultCode = 0L;
            if (!getAttribute(element,
                    "ResultCode").isEmpty()) {
                this.resultCode = Long.parseLong(getAttribute(element,
                        "ResultCode"));
            }
        }
        if (hasAttribute(element, "TimeStamp")) {
            // This pattern must stay identical to the one in toElement, or a parsed timestamp
            // would be written back in another layout.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ",
                    getAttribute(element, "TimeStamp"));
        }
        if (hasElement(element, "talteza:Features")) {
            this.features = new FeatureList(getElement(element,
                    "talteza:Features"));
        }
        if (hasElement(element, "talteza:TerminalId")) {
            // Only the element's text is kept, and toElement writes it back as a plain text
            // element.
            this.terminalId = getElement(element,
                    "talteza:TerminalId").getText();
        }
    }


    /**
     * Marshalls a terminalinfo response
     *
     * @return structured xml terminalinforesonse
     */
    @Override
    public XmlElement toElement() {
        // Attributes go in a fixed order (namespace, FunctionGroup, Function, SequenceNumber,
        // ResultCode, TimeStamp), then Features before TerminalId.
        XmlElement result = new XmlElement("talteza:Response");
        setAttribute(result, "xmlns:talteza",
                "http://www.six-payment-services.com/");

        if (this.functionGroup != null) {
            setAttribute(result, "FunctionGroup", this.functionGroup);
        }
        if (this.function != null) {
            setAttribute(result, "Function", this.function);
        }
        if (this.sequenceNumber != null) {
            setAttribute(result, "SequenceNumber", this.sequenceNumber.toString());
        }
        if (this.resultCode != null) {
            setAttribute(result, "ResultCode", this.resultCode.toString());
        }
        if (this.timeStamp != null) {
            setAttribute(result, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if (this.features != null) {
            addElement(result, "talteza:Features",
                    this.features);
        }
        if (this.terminalId != null) {
            addTextElement(result, "talteza:TerminalId",
                    this.terminalId);
        }
        return result;
    }
}
