/*
 * Maps a talteza:Response element that carries amounts, card data and print data into nullable
 * fields, and writes them back out under the same names. The constructor reads each attribute or
 * child only when it is present, so anything absent stays null. toXml then emits only non-null
 * fields, so an item missing on input is also missing on output. Numeric attributes go through
 * Long.parseLong, with an empty value stored as 0, and the timestamp is read and written with the
 * same pattern string. Nested children are handed to their own model classes and later passed back
 * to addChildModel with the same element name.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class AmountResponse extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private Amount amount = null;
    private DccAmount amountDcc = null;
    private DueAmount amountDue = null;
    private TransactionInformation transactionInformation = null;
    private String dccDisclaimer = null;
    private String disclaimer = null;
    private CardData cardData = null;
    private PrintData printData = null;

    public AmountResponse( XmlElement e ) {
        if ( hasAttribute( e, "FunctionGroup" ) ) {
            functionGroup = getAttribute( e, "FunctionGroup" );
        }
        if ( hasAttribute( e, "Function" ) ) {
            function = getAttribute( e, "Function" );
        }
        if ( hasAttribute( e, "SequenceNumber" ) ) {
            // An empty SequenceNumber is stored as 0, so a later toXml writes SequenceNumber="0"
            // rather than an empty attribute. Non-numeric text makes Long.parseLong throw
            // NumberFormatException, and the whole constructor fails.
            sequenceNumber = getAttribute( e, "SequenceNumber" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "SequenceNumber" ) );
        }
        if ( hasAttribute( e, "ResultCode" ) ) {
            resultCode = getAttribute( e, "ResultCode" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "ResultCode" ) );
        }
        if ( hasAttribute( e, "TimeStamp" ) ) {
            // toXml passes the same pattern string to format. If one copy changes without the
            // other, the timestamp is written in a different shape than it was read.
            timeStamp = new TerminalInfo( "yyyyMMdd'T'HHmmssZ", getAttribute( e, "TimeStamp" ) );
        }
        if ( hasChildElement( e, "talteza:Amount" ) ) {
            amount = new Amount( getChildElement( e, "talteza:Amount" ) );
        }
        if ( hasChildElement( e, "talteza:AmountDcc" ) ) {
            amountDcc = new DccAmount( getChildElement( e, "talteza:AmountDcc" ) );
        }
        if ( hasChildElement( e, "talteza:AmountDue" ) ) {
            amountDue = new DueAmount( getChildElement( e, "talteza:AmountDue" ) );
        }
        if ( hasChildElement( e, "talteza:TransactionInformation" ) ) {
            transactionInformation = new TransactionInformation( getChildElement( e, "talteza:TransactionInformation" ) );
        }
        if ( hasChildElement( e, "talteza:DccDisclaimer" ) ) {
            // Both disclaimers are kept as plain text rather than as models, and toXml writes them
            // back with setChildText.
            dccDisclaimer = getChildElement( e, "talteza:DccDisclaimer" ).getText();
        }
        if ( hasChildElement( e, "talteza:Disclaimer" ) ) {
            disclaimer = getChildElement( e, "talteza:Disclaimer" ).getText();
        }
        if ( hasChildElement( e, "talteza:CardData" ) ) {
            cardData = new CardData( getChildElement( e, "talteza:CardData" ) );
        }
        if ( hasChildElement( e, "talteza:PrintData" ) ) {
            printData = new PrintData( getChildElement( e, "talteza:PrintData" ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:Response" );
        // The talteza prefix is declared only on this root element, and the children written below
        // rely on it.
        setAttribute( e, "xmlns:talteza", "http://www.six-payment-services.com/" );
        if ( functionGroup != null ) {
            setAttribute( e, "FunctionGroup", functionGroup );
        }
        if ( function != null ) {
            setAttribute( e, "Function", function );
        }
        if ( sequenceNumber != null ) {
            setAttribute( e, "SequenceNumber", sequenceNumber.toString() );
        }
        if ( resultCode != null ) {
            setAttribute( e, "ResultCode", resultCode.toString() );
        }
        if ( timeStamp != null ) {
            setAttribute( e, "TimeStamp", timeStamp.format( "yyyyMMdd'T'HHmmssZ" ) );
        }
        if ( amount != null ) {
            // The child calls below run in a fixed order, Amount through PrintData, no matter what
            // order the children had in the parsed input.
            addChildModel( e, "talteza:Amount", amount );
        }
        if ( amountDcc != null ) {
            addChildModel( e, "talteza:AmountDcc", amountDcc );
        }
        if ( amountDue != null ) {
            addChildModel( e, "talteza:AmountDue", amountDue );
        }
        if ( transactionInformation != null ) {
            addChildModel( e, "talteza:TransactionInformation", transactionInformation );
        }
        if ( dccDisclaimer != null ) {
            setChildText( e, "talteza:DccDisclaimer", dccDisclaimer );
        }
        if ( disclaimer != null ) {
            setChildText( e, "talteza:Disclaimer", disclaimer );
        }
        if ( cardData != null ) {
            addChildModel( e, "talteza:CardData", cardData );
        }
        if ( printData != null ) {
            addChildModel( e, "talteza:PrintData", printData );
        }
        return e;
    }

    /**
     * These three getters implement accessors declared by TransactionRequest2, so code that only
     * knows the base type reads function, group and sequence number through them. Each returns
     * null when its attribute was absent.
     */
    @ Override
    public String getFunction() {
        return function;
    }

    @ Override
    public String getFunctionGroup() {
        return functionGroup;
    }

    @ Override
    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Each of these getters returns the held instance, not a copy, or null when the element was
     * absent from the input.
     */
    public Amount getAmount() {
        return amount;
    }

    public DccAmount getAmountDcc() {
        return amountDcc;
    }

    public DueAmount getAmountDue() {
        return amountDue;
    }

    public CardData getCardData() {
        return cardData;
    }

    public String getDccDisclaimer() {
        return dccDisclaimer;
    }

    public PrintData getPrintData() {
        return printData;
    }

    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }
}
