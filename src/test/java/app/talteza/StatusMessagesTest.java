/*
 * Checks Status messages. A StatusFeatureRequest is written to the exact request XML. A
 * FeatureRequest response is parsed into TerminalInfoResponse with its features and terminal id. A
 * TerminalStatus notification is parsed into Notification2, whose group and function match the
 * FunctionGroup and MessageType constants.
 */
package app.talteza;

import static org.junit.Assert.assertEquals;

import app.codes.FunctionGroup;
import app.codes.MessageType;
import app.codes.TerminalFeature;
import app.xml.XmlParser;
import app.xml.XmlWriter;
import org.junit.Test;

public class StatusMessagesTest {

    @Test
    public void featureRequestEncodesToTheWireXml() {
        StatusFeatureRequest features = new StatusFeatureRequest();
        features.setSequenceNumber(1L);

        // A request with only a sequence number is written as an empty, self-closed Request
        // element.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<talteza:Request xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"Status\""
                + " Function=\"FeatureRequest\" SequenceNumber=\"1\"/>",
                new XmlWriter(true, true).write(features.toXml()));
    }

    @Test
    public void featureResponseAndStatusNotificationParse() throws Exception {
        XmlParser parser = new XmlParser();
        // FeatureType is built from TerminalFeature's code, so the XML and the assertion use the
        // same constant rather than a literal.
        TerminalInfoResponse response = new TerminalInfoResponse(parser.parse(
                "<talteza:Response xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"Status\""
                + " Function=\"FeatureRequest\" SequenceNumber=\"1\" ResultCode=\"0\"><talteza:Features>"
                + "<talteza:Feature FeatureType=\"" + TerminalFeature.TALTEZA_PROTOCOL_LEVEL.code + "\">3</talteza:Feature>"
                + "</talteza:Features><talteza:TerminalId>12345678</talteza:TerminalId></talteza:Response>"));

        assertEquals("12345678", response.getTerminalId());
        Feature level = (Feature) response.getFeatures().getFeatures().get(0);
        assertEquals(TerminalFeature.TALTEZA_PROTOCOL_LEVEL.code, level.getFeatureType());
        // The feature value stays text: the string 3, not a number.
        assertEquals("3", level.getValue());

        Notification2 notification = new Notification2(parser.parse(
                "<talteza:Notification xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"Status\""
                + " Function=\"TerminalStatus\"><talteza:TerminalStatus DisplayContent=\"Ready\"/></talteza:Notification>"));
        // The attribute texts Status and TerminalStatus are expected to equal
        // FunctionGroup.STATUS.label and MessageType.TERMINAL_STATUS.wireName.
        assertEquals(FunctionGroup.STATUS.label, notification.getFunctionGroup());
        assertEquals(MessageType.TERMINAL_STATUS.wireName, notification.getFunction());
    }
}
