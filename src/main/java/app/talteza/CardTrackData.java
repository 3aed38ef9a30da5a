/*
 * Holds one track's text and an optional TrackNum attribute. The element text is copied as-is and
 * written back through setText.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlModel;

public class CardTrackData extends XmlModel {

    private String value = "";
    private Long trackNum = null;

    public CardTrackData( XmlElement e ) {
        value = e.getText();
        if ( hasAttribute( e, "TrackNum" ) ) {
            // An empty TrackNum is stored as 0 and written back as "0". Non-numeric text throws
            // NumberFormatException.
            trackNum = getAttribute( e, "TrackNum" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "TrackNum" ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:CardTrackData" );
        e.setText( value );
        if ( trackNum != null ) {
            setAttribute( e, "TrackNum", trackNum.toString() );
        }
        return e;
    }

    public Long getTrackNum() {
        return trackNum;
    }

    public String getValue() {
        return value;
    }
}
