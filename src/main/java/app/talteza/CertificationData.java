/*
 * Holds one certification blob as bytes decoded from the element's hex text, plus an optional type
 * attribute, and re-encodes the bytes to hex on output.
 */
package app.talteza;

import app.config.HexUtil;
import app.xml.XmlElement;
import app.xml.XmlModel;

public class CertificationData extends XmlModel {

    private byte[] data = new byte[]{};
    private String certificationDataType = null;

    public CertificationData( XmlElement e ) {
        // Unlike the attribute, the text is decoded without a presence check. The empty default is
        // therefore replaced by whatever hexToBytes returns.
        data = HexUtil.hexToBytes( e.getText() );
        if ( hasAttribute( e, "CertificatonDataType" ) ) {
            certificationDataType = getAttribute( e, "CertificatonDataType" );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:CertificatonData" );
        e.setText( HexUtil.bytesToHex( data ) );
        if ( certificationDataType != null ) {
            setAttribute( e, "CertificatonDataType", certificationDataType );
        }
        return e;
    }
}
