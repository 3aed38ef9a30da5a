/*
 * Holds a terminal response that carries amount details, read from an XmlElement by the
 * constructor and written back by toElement. The constructor copies the root attributes into
 * String, Long and TerminalInfo fields and wraps each known talteza child element in its own type.
 * toElement emits the same attributes and children in a fixed order under a talteza:Response root.
 * A field stays null when its source is absent, and null fields are skipped on output, so absent
 * parts stay absent after a round trip. The class declares no setters, so the constructor is the
 * only writer of these fields.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "AmountInfoResponse" of the
 * namespace "talteza".
 *
 */
public class AmountInfoResponse
        extends TransactionRequest2 {
    /**
     * Each field stays null until the constructor finds the matching attribute or child element;
     * toElement treats null as the signal to leave that item out.
     */
    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private Amount amount = null;
    private AmountSaldo amountSaldo = null;
    private String disclaimer = null;
    private PrintData printData = null;
    private TransactionInformation transactionInformation = null;
    private CardData cardData = null;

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
    public AmountInfoResponse(XmlElement element) {
        // Every item is optional and checked on its own, so a missing attribute or child only
        // leaves its field null and does not affect the others.
        if (hasAttribute(element, "FunctionGroup")) {
            this.functionGroup = getAttribute(element, "FunctionGroup");
        }
        if (hasAttribute(element, "Function")) {
            this.function = getAttribute(element, "Function");
        }
        if (hasAttribute(element, "SequenceNumber")) {
            // A present but empty attribute yields 0 rather than null, so SequenceNumber="" is
            // written back as "0". "42" gives 42, while non-numeric text such as "abc" makes
            // Long.parseLong throw NumberFormatException out of the constructor.
            this.sequenceNumber = 0L;
            if (!getAttribute(element,
                    "SequenceNumber").isEmpty()) {
                this.sequenceNumber = Long.parseLong(
                        getAttribute(element, "SequenceNumber"));
            }
        }
        if (hasAttribute(element, "ResultCode")) {
            // ResultCode keeps the same rule: empty text becomes 0, digits are parsed, and
            // anything else throws.
            this.resultCode = 0L;
            if (!getAttribute(element, "ResultCode").isEmpty()) {
                this.resultCode = Long.parseLong(getAttribute(element, "ResultCode"));
            }
        }
        if (hasAttribute(element, "TimeStamp")) {
            // This pattern string must stay identical to the one toElement passes to format, or a
            // parsed TimeStamp would be written back in a different shape.
            this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ",
                    getAttribute(element, "TimeStamp"));
        }
        if (hasElement(element, "talteza:Amount")) {
            this.amount = new Amount(
                    getElement(element, "talteza:Amount"));
        }
        if (hasElement(element, "talteza:AmountSaldo")) {
            this.amountSaldo = new AmountSaldo(
                    getElement(element, "talteza:AmountSaldo"));
        }
        if (hasElement(element,
                "talteza:Disclaimer")) {
            // Disclaimer is kept as the child's plain text rather than wrapped in a type, and it
            // is written back with addTextElement.
            this.disclaimer = getElement(element,
                    "talteza:Disclaimer").getText();
        }
        if (hasElement(element, "talteza:PrintData")) {
            this.printData = new PrintData(getElement(element,
                    "talteza:PrintData"));
        }
        if (hasElement(element,
                "talteza:TransactionInformation")) {
            this.transactionInformation = new TransactionInformation(
                    getElement(element, "talteza:TransactionInformation"));
        }
        if (hasElement(element,
                "talteza:CardData")) {
            this.cardData = new CardData(getElement(element,
                    "talteza:CardData"));
        }
    }

    /**
     * Marshalls Amount info response
     *
     * @return structured xml amount Info Response
     */
    @Override
    public XmlElement toElement() {
        // The root is always talteza:Response whatever Function it carries, and it declares the
        // talteza prefix so the prefixed child names resolve.
        XmlElement result = new XmlElement("talteza:Response");
        setAttribute(result, "xmlns:talteza",
                "http://www.six-payment-services.com/");

        // All attributes are set before any child is added. Children then follow in the order
        // Amount, AmountSaldo, Disclaimer, PrintData, TransactionInformation, CardData, fixed by
        // this method rather than by the parsed input.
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
        if (this.amount != null) {
            addElement(result,
                    "talteza:Amount", this.amount);
        }
        if (this.amountSaldo != null) {
            addElement(result,
                    "talteza:AmountSaldo", this.amountSaldo);
        }
        if (this.disclaimer != null) {
            addTextElement(result, "talteza:Disclaimer",
                    this.disclaimer);
        }
        if (this.printData != null) {
            addElement(result,
                    "talteza:PrintData", this.printData);
        }
        if (this.transactionInformation != null) {
            addElement(result, "talteza:TransactionInformation",
                    this.transactionInformation);
        }
        if (this.cardData != null) {
            addElement(result, "talteza:CardData",
                    this.cardData);
        }

        return result;
    }

    /**
     * Returns null when the response had no talteza:Amount child; the other child getters below
     * behave the same way for their elements.
     */
    public Amount getAmount() {
        return amount;
    }

    public AmountSaldo getAmountSaldo() {
        return amountSaldo;
    }

    public CardData getCardData() {
        return cardData;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }
}
