/*
 * Parses and rebuilds a talteza:Response that carries print data and an ActSeqCounter value along
 * with the common response attributes. Each attribute or child is read only when present and
 * written only when its field is non-null. ActSeqCounter is the text of a child element rather
 * than an attribute, unlike the other numeric values, but it follows the same rule that empty
 * means 0.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class PrintResponse extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private PrintData printData = null;
    private Long actSeqCounter = null;

    public PrintResponse( XmlElement e ) {
        if ( hasAttribute( e, "FunctionGroup" ) ) {
            functionGroup = getAttribute( e, "FunctionGroup" );
        }
        if ( hasAttribute( e, "Function" ) ) {
            function = getAttribute( e, "Function" );
        }
        if ( hasAttribute( e, "SequenceNumber" ) ) {
            sequenceNumber = getAttribute( e, "SequenceNumber" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "SequenceNumber" ) );
        }
        if ( hasAttribute( e, "ResultCode" ) ) {
            // ResultCode="0" and ResultCode="" both end up as 0L and are both written back as "0",
            // so the two inputs cannot be told apart after parsing.
            resultCode = getAttribute( e, "ResultCode" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "ResultCode" ) );
        }
        if ( hasAttribute( e, "TimeStamp" ) ) {
            timeStamp = new TerminalInfo( "yyyyMMdd'T'HHmmssZ", getAttribute( e, "TimeStamp" ) );
        }
        if ( hasChildElement( e, "talteza:PrintData" ) ) {
            printData = new PrintData( getChildElement( e, "talteza:PrintData" ) );
        }
        if ( hasChildElement( e, "talteza:ActSeqCounter" ) ) {
            // Empty text gives 0. Any other text must be a plain decimal long, or Long.parseLong
            // throws NumberFormatException.
            actSeqCounter = getChildElement( e, "talteza:ActSeqCounter" ).getText().isEmpty() ? 0 : Long.parseLong( getChildElement( e, "talteza:ActSeqCounter" ).getText() );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:Response" );
        // Declares the talteza prefix on the root element. The child element names carry that prefix
        // and rely on this declaration.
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
        if ( printData != null ) {
            addChildModel( e, "talteza:PrintData", printData );
        }
        if ( actSeqCounter != null ) {
            // The counter is written back as a child element holding its decimal text, matching
            // how it was read.
            setChildText( e, "talteza:ActSeqCounter", actSeqCounter.toString() );
        }
        return e;
    }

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
     * Returns null, not 0, when the ActSeqCounter element was absent. A value of 0 means the
     * element was present and either empty or zero.
     */
    public Long getActSeqCounter() {
        return actSeqCounter;
    }

    public PrintData getPrintData() {
        return printData;
    }
}
