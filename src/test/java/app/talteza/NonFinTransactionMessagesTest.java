/*
 * Checks NonFinTransaction messages. A ReservationRequest is written to the exact request XML. A
 * FinishCheckout response is parsed into VasCheckoutResponse, whose loyalty entries turn hex text
 * into bytes and whose flag turns into a Boolean.
 */
package app.talteza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.xml.XmlParser;
import app.xml.XmlWriter;
import org.junit.Test;

public class NonFinTransactionMessagesTest {

    @Test
    public void reservationRequestEncodesToTheWireXml() {
        Amount amount = new Amount();
        amount.setValue(5000L);
        // No exponent is set, and none is written: the Amount element below carries only Currency.
        amount.setCurrency("EUR");
        ReservationRequest reservation = new ReservationRequest();
        reservation.setSequenceNumber(9L);
        reservation.setAmount(amount);

        // This request is written from toElement, while the other request tests in this package
        // write from toXml.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<talteza:Request xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"NonFinTransaction\""
                + " Function=\"Reservation\" SequenceNumber=\"9\"><talteza:Amount Currency=\"EUR\">5000</talteza:Amount></talteza:Request>",
                new XmlWriter(true, true).write(reservation.toElement()));
    }

    @Test
    public void finishCheckoutResponseParsesLoyaltyInformation() throws Exception {
        VasCheckoutResponse checkout = new VasCheckoutResponse(new XmlParser().parse(
                "<talteza:Response xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"NonFinTransaction\""
                + " Function=\"FinishCheckout\" SequenceNumber=\"10\" ResultCode=\"0\">"
                + "<talteza:VasCheckoutInformation><talteza:ProvideBasketFlag>1</talteza:ProvideBasketFlag>"
                + "<talteza:LoyaltyInformationList><talteza:LoyaltyInformation LoyaltyInfoType=\"Member\" LoyaltyNumber=\"0A1B\">CAFE</talteza:LoyaltyInformation>"
                + "</talteza:LoyaltyInformationList></talteza:VasCheckoutInformation></talteza:Response>"));

        assertEquals("FinishCheckout", checkout.getFunction());
        VasCheckoutInformation info = checkout.getVasCheckoutInformation();
        // The flag text 1 is read as Boolean.TRUE.
        assertEquals(Boolean.TRUE, info.getProvideBasketFlag());
        LoyaltyInformation loyalty = (LoyaltyInformation) info.getLoyaltyInformationList().getLoyaltyInformations().get(0);
        assertEquals("Member", loyalty.getInfoType());
        // The LoyaltyNumber attribute and the element text are read as hex: 0A1B gives 0x0A, 0x1B,
        // and CAFE gives 0xCA, 0xFE.
        assertArrayEquals(new byte[] {0x0A, 0x1B}, loyalty.getNumber());
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, loyalty.getData());
    }
}
