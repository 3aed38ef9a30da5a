/*
 * Parses and rebuilds a talteza:Response whose only child payload is a BrandList, along with the
 * FunctionGroup, Function, SequenceNumber, ResultCode and TimeStamp attributes. Each value is read
 * only if present and written only if non-null, so absent input stays absent on output. A numeric
 * attribute with an empty value becomes 0; any other value goes through Long.parseLong, which
 * throws on non-numeric text.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class BrandListResponse extends TransactionRequest2 {

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;
    private Long resultCode = null;
    private TerminalInfo timeStamp = null;
    private BrandList brandList = null;

    public BrandListResponse( XmlElement e ) {
        if ( hasAttribute( e, "FunctionGroup" ) ) {
            functionGroup = getAttribute( e, "FunctionGroup" );
        }
        if ( hasAttribute( e, "Function" ) ) {
            function = getAttribute( e, "Function" );
        }
        if ( hasAttribute( e, "SequenceNumber" ) ) {
            // For example, SequenceNumber="42" is stored as 42L and written back as "42", while
            // SequenceNumber="" becomes 0 and is written back as "0".
            sequenceNumber = getAttribute( e, "SequenceNumber" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "SequenceNumber" ) );
        }
        if ( hasAttribute( e, "ResultCode" ) ) {
            resultCode = getAttribute( e, "ResultCode" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "ResultCode" ) );
        }
        if ( hasAttribute( e, "TimeStamp" ) ) {
            // This is read with the same pattern that toXml later formats with. The two strings
            // must stay identical for the value to keep its shape.
            timeStamp = new TerminalInfo( "yyyyMMdd'T'HHmmssZ", getAttribute( e, "TimeStamp" ) );
        }
        if ( hasChildElement( e, "talteza:BrandList" ) ) {
            // The BrandList child is parsed by its own model. A response without that child leaves
            // brandList null, and getBrandList then returns null.
            brandList = new BrandList( getChildElement( e, "talteza:BrandList" ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:Response" );
        // Declares the talteza prefix on the root element. The prefixed BrandList child written
        // below relies on this declaration.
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
        if ( brandList != null ) {
            addChildModel( e, "talteza:BrandList", brandList );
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

    public BrandList getBrandList() {
        return brandList;
    }
}
