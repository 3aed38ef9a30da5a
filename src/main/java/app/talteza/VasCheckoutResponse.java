/*
 * Converts a VAS checkout response between an XmlElement and fields. The constructor reads the
 * common root attributes and an optional VasCheckoutInformation child, and toElement writes them
 * back under a talteza:Response root. Fields left null by absent input are skipped on output. An
 * empty SequenceNumber or ResultCode becomes 0, and any other text is parsed as a long.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "VasCheckoutResponse" of the
 * namespace "talteza".
 *
 */
public class VasCheckoutResponse
        extends TransactionRequest2 {
    /**
     * These fields are set only by the constructor; null marks an item that was absent.
     */
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private VasCheckoutInformation vasCheckoutInformation = null;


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
     * @param element The element to unmarshal from
     */
    public VasCheckoutResponse(XmlElement element) {
        // Each attribute and the child element are checked independently, so a response with only
        // FunctionGroup still constructs.
        if (hasAttribute(element, "FunctionGroup")) {
            this.functionGroup = getAttribute(element, "FunctionGroup");
        }
        if (hasAttribute(element, "Function")) {
            this.function = getAttribute(element, "Function");
        }
        if (hasAttribute(element, "SequenceNumber")) {
            // An empty attribute gives 0, which toElement writes as "0". Text such as "15" gives
            // 15, and non-numeric text throws NumberFormatException from Long.parseLong.
            this.sequenceNumber = 0L;
            if (!getAttribute(element,
                    "SequenceNumber").isEmpty()) {
                this.sequenceNumber = Long.parseLong(getAttribute(element, "SequenceNumber"));
            }
        }
        if (hasAttribute(element, "ResultCode")) {
            this.resultCode = 0L;
            // ResultCode is handled by the same empty-to-0 rule.
            if (!getAttribute(element, "ResultCode").isEmpty()) {
                this.resultCode = Long.parseLong(getAttribute(element, "ResultCode"));
            }
        }
        if (hasAttribute(element, "TimeStamp")) {
            // The pattern must match the one used by format in toElement so the TimeStamp keeps
            // its shape on output.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ",
                    getAttribute(element, "TimeStamp"));
        }
        if (hasElement(element, "talteza:VasCheckoutInformation")) {
            // The nested element is parsed by VasCheckoutInformation's own constructor.
            this.vasCheckoutInformation = new
                    VasCheckoutInformation(
                    getElement(element, "talteza:VasCheckoutInformation"));
        }
    }


    /**
     * Marshalls Vas Checkout Response
     *
     * @return structured xml Response
     */
    @Override
    public XmlElement toElement() {
        // The root is always a Response and declares the talteza prefix used by the child name.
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
        // The only child element; it is added after all root attributes are set.
        if (this.vasCheckoutInformation != null) {
            addElement(result,
                    "talteza:VasCheckoutInformation",
                    this.vasCheckoutInformation);
        }

        return result;
    }

    /**
     * Returns null when the response had no talteza:VasCheckoutInformation child.
     */
    public VasCheckoutInformation getVasCheckoutInformation() {
        return vasCheckoutInformation;
    }
}
