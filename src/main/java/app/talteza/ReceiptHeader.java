/*
 * Holds one receipt header line's text and an optional LineNum. The element text is copied
 * unchanged and written back the same way.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlModel;

public class ReceiptHeader extends XmlModel {

    private String value = "";
    private Long lineNum = null;

    public ReceiptHeader( XmlElement e ) {
        value = e.getText();
        if ( hasAttribute( e, "LineNum" ) ) {
            // An empty LineNum turns into 0, so the output carries LineNum="0" instead of an empty
            // value.
            lineNum = getAttribute( e, "LineNum" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "LineNum" ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:ReceiptHeader" );
        e.setText( value );
        if ( lineNum != null ) {
            setAttribute( e, "LineNum", lineNum.toString() );
        }
        return e;
    }

    public Long getLineNum() {
        return lineNum;
    }

    public String getValue() {
        return value;
    }
}
