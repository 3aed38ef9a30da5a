/*
 * Parses a received talteza:Notification that reports device state: display content, status texts
 * for the reader, transaction, connection, management and sleep mode, receipt and software-update
 * flags, card data, terminal id and a final amount. The constructor fills each field only when its
 * attribute or child element is present. It hands nested elements to their own types and keeps
 * plain status elements as raw text. toXml rebuilds a Notification with the namespace declared,
 * writing the non-null fields in a fixed order that does not depend on the order of the received
 * document. Getters expose the parsed values, and there are no setters.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Parsed from a received talteza:Notification. Each status element is optional and stays null when
 * absent, and toXml skips nulls.
 */
public class DeviceStatusNotification extends TransactionRequest2
{
    private String functionGroup = null;
    private String function = null;
    private DisplayContent displayContent = null;
    /**
     * Status values are kept as the element text exactly as received, and nothing here checks them
     * against a known set.
     */
    private String cardReaderStatus = null;
    private String transactionStatus = null;
    private String connectionStatus = null;
    private String managementStatus = null;
    private String sleepModeStatus = null;
    /**
     * The Boolean fields have three states: null means the element was absent, and otherwise they
     * hold true or false from its text.
     */
    private Boolean receiptInformation = null;
    private CardData cardData = null;
    private Boolean swUpdateAvailable = null;
    private String terminalId = null;
    private FinalAmount finalAmount = null;

    public DeviceStatusNotification(XmlElement item) {
        if (hasAttribute(item, "FunctionGroup")) functionGroup = getAttribute(item, "FunctionGroup");
        if (hasAttribute(item, "Function")) function = getAttribute(item, "Function");

        if (hasElement(item,"talteza:DisplayContent")) displayContent = new DisplayContent(getElement(item, "talteza:DisplayContent"));
        // A present element sets the field to whatever its text is, so only an absent element is
        // sure to leave the field null.
        if (hasElement(item,"talteza:CardReaderStatus")) cardReaderStatus = getElement(item,"talteza:CardReaderStatus").getText();
        if (hasElement(item,"talteza:TransactionStatus")) transactionStatus = getElement(item,"talteza:TransactionStatus").getText();
        if (hasElement(item,"talteza:ConnectionStatus")) connectionStatus = getElement(item,"talteza:ConnectionStatus").getText();
        if (hasElement(item,"talteza:ManagementStatus")) managementStatus = getElement(item,"talteza:ManagementStatus").getText();
        if (hasElement(item,"talteza:SleepModeStatus")) sleepModeStatus = getElement(item,"talteza:SleepModeStatus").getText();
        // Only the exact text "1" yields true. "0", "true", "yes" or an empty element all yield
        // false, and toXml writes the value back as "1" or "0", so a "true" read in comes out as
        // "0".
        if (hasElement(item,"talteza:ReceiptInformation")) receiptInformation = getElement(item,"talteza:ReceiptInformation").getText().equals("1");
        if (hasElement(item,"talteza:CardData")) cardData = new CardData(getElement(item, "talteza:CardData"));
        if (hasElement(item,"talteza:SwUpdateAvailable")) swUpdateAvailable = getElement(item,"talteza:SwUpdateAvailable").getText().equals("1");
        if (hasElement(item,"talteza:TerminalId")) terminalId = getElement(item,"talteza:TerminalId").getText();
        if (hasElement(item,"talteza:FinalAmount")) finalAmount = new FinalAmount(getElement(item, "talteza:FinalAmount"));
    }

    @Override
    public XmlElement toXml() {
        XmlElement doc = new XmlElement("talteza:Notification");
        setAttribute(doc, "xmlns:talteza", "http://www.six-payment-services.com/");

        if (functionGroup != null) setAttribute(doc, "FunctionGroup", functionGroup);
        if (function != null) setAttribute(doc, "Function", function);

        if (displayContent != null) addChildElement(doc, "talteza:DisplayContent", displayContent);
        if (cardReaderStatus != null) addTextElement(doc, "talteza:CardReaderStatus", cardReaderStatus);
        if (transactionStatus != null) addTextElement(doc, "talteza:TransactionStatus", transactionStatus);
        if (connectionStatus != null) addTextElement(doc, "talteza:ConnectionStatus", connectionStatus);
        if (managementStatus != null) addTextElement(doc, "talteza:ManagementStatus", managementStatus);
        if (sleepModeStatus != null) addTextElement(doc, "talteza:SleepModeStatus", sleepModeStatus);
        // Writes the flag as "1" or "0", the form the constructor reads, so a parsed and rewritten
        // notification gives the same flag when parsed again.
        if (receiptInformation != null) addTextElement(doc, "talteza:ReceiptInformation", (receiptInformation) ? "1" : "0");
        if (cardData != null) addChildElement(doc, "talteza:CardData", cardData);
        if (swUpdateAvailable != null) addTextElement(doc, "talteza:SwUpdateAvailable", (swUpdateAvailable) ? "1" : "0");
        if (terminalId != null) addTextElement(doc, "talteza:TerminalId", terminalId);
        if (finalAmount != null) addChildElement(doc, "talteza:FinalAmount", finalAmount);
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

    /**
     * Null unless the notification carried a talteza:CardData child.
     */
    public CardData getCardData() {
        return cardData;
    }
    public String getCardReaderStatus() {
        return cardReaderStatus;
    }
    public String getConnectionStatus() {
        return connectionStatus;
    }
    public DisplayContent getDisplayContent() {
        return displayContent;
    }
    public FinalAmount getFinalAmount() {
        return finalAmount;
    }
    public String getManagementStatus() {
        return managementStatus;
    }
    public Boolean getReceiptInformation() {
        return receiptInformation;
    }
    public String getSleepModeStatus() {
        return sleepModeStatus;
    }
    public Boolean getSwUpdateAvailable() {
        return swUpdateAvailable;
    }
    public String getTerminalId() {
        return terminalId;
    }
    public String getTransactionStatus() {
        return transactionStatus;
    }
}
