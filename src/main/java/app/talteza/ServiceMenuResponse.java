/*
 * Reads a talteza response element for the service menu into header values and optional nested
 * parts, and serializes it again as talteza:Response. Header values come from the FunctionGroup,
 * Function, SequenceNumber, ResultCode and TimeStamp attributes. The Amount, AmountSaldo,
 * PrintData, TransactionInformation and CardData children each go to their own class's
 * constructor, while Disclaimer is kept as plain text. The parsing and writing rules are the same
 * as in FunctionResponse, line for line.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ServiceMenuResponse extends TransactionRequest2 {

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
     * The parameter is the response root element. A field stays null when its attribute or child
     * is missing, and the getters report that null unchanged.
     */
    public ServiceMenuResponse(XmlElement xmlFunctionResponse) {

        if (hasAttribute(xmlFunctionResponse, "FunctionGroup")) {
            functionGroup = getAttribute(xmlFunctionResponse, "FunctionGroup");
        }

        if (hasAttribute(xmlFunctionResponse, "Function")) {
            function = getAttribute(xmlFunctionResponse, "Function");
        }

        if (hasAttribute(xmlFunctionResponse, "SequenceNumber")) {
            // SequenceNumber and ResultCode share one rule: empty text becomes 0, a number such as
            // "17" becomes 17, and non-numeric text throws NumberFormatException, so no object is
            // built.
            sequenceNumber = getAttribute(xmlFunctionResponse, "SequenceNumber").isEmpty() ? 0 : Long.parseLong(getAttribute(xmlFunctionResponse, "SequenceNumber"));
        }

        if (hasAttribute(xmlFunctionResponse, "ResultCode")) {
            resultCode = getAttribute(xmlFunctionResponse, "ResultCode").isEmpty() ? 0 : Long.parseLong(getAttribute(xmlFunctionResponse, "ResultCode"));
        }

        if (hasAttribute(xmlFunctionResponse, "TimeStamp")) {
            // TerminalInfo receives the pattern and the raw text; toXml passes the identical
            // pattern to format.
            timeStamp= new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlFunctionResponse, "TimeStamp"));
        }

        if (hasElement(xmlFunctionResponse, "talteza:Amount")) {
            // Nested parts are built here, at construction. No exception is caught, so one thrown
            // by a nested constructor aborts this one too.
            this.amount = new Amount(getElement(xmlFunctionResponse, "talteza:Amount"));
        }

        if (hasElement(xmlFunctionResponse, "talteza:AmountSaldo")) {
            this.amountSaldo = new AmountSaldo(getElement(xmlFunctionResponse, "talteza:AmountSaldo"));
        }

        if (hasElement(xmlFunctionResponse, "talteza:Disclaimer")) {
            // Only the disclaimer's text is kept, so any attributes on that element are lost on
            // write-back.
            this.disclaimer = getElement(xmlFunctionResponse, "talteza:Disclaimer").getText();
        }

        if (hasElement(xmlFunctionResponse, "talteza:PrintData")) {
            this.printData = new PrintData(getElement(xmlFunctionResponse, "talteza:PrintData"));
        }

        if (hasElement(xmlFunctionResponse, "talteza:TransactionInformation")) {
            this.transactionInformation = new TransactionInformation(getElement(xmlFunctionResponse, "talteza:TransactionInformation"));
        }

        if (hasElement(xmlFunctionResponse, "talteza:CardData")) {
            this.cardData = new CardData(getElement(xmlFunctionResponse, "talteza:CardData"));
        }

    }

    @Override
    public XmlElement toXml(){

        // The root is talteza:Response with the namespace declared. Children follow this fixed order
        // whatever their order in the input was, and empty numeric attributes come back as "0".
        XmlElement xml = new XmlElement("talteza:Response");
        setAttribute(xml, "xmlns:talteza", "http://www.six-payment-services.com/");

        if(functionGroup!=null){
            setAttribute(xml,"FunctionGroup",functionGroup);
        }
        if(function!=null){
            setAttribute(xml,"Function",function);
        }
        if(sequenceNumber!=null){
            setAttribute(xml,"SequenceNumber",sequenceNumber.toString());
        }
        if(resultCode!=null){
            setAttribute(xml,"ResultCode",resultCode.toString());
        }
        if(timeStamp!=null){
            // TimeStamp is written through TerminalInfo.format with the parsing pattern; the
            // original string is not copied.
            setAttribute(xml,"TimeStamp",timeStamp.format("yyyyMMdd'T'HHmmssZ"));
        }
        if(amount!=null){
            addElement(xml,"talteza:Amount",amount);
        }
        if(amountSaldo!=null){
            addElement(xml,"talteza:AmountSaldo",amountSaldo);
        }
        if(disclaimer!=null){
            addTextElement(xml,"talteza:Disclaimer",disclaimer);
        }

        if(printData!=null){
            addElement(xml,"talteza:PrintData",printData);
        }
        if(transactionInformation!=null){
            addElement(xml,"talteza:TransactionInformation",transactionInformation);
        }
        if(cardData!=null){
            addElement(xml,"talteza:CardData",cardData);
        }


        return xml;
    }

    /**
     * These three override the base type's accessors and expose the parsed header. ResultCode,
     * TimeStamp and the disclaimer have no getters here and reach callers only through toXml.
     */
    @Override
    public String getFunction() {
        return function;
    }

    @Override
    public String getFunctionGroup() {
        return functionGroup;
    }

    @Override
    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Each nested getter returns the object built in the constructor, or null when that child was
     * absent.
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
