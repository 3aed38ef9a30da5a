/*
 * Checks the financial-transaction message classes against exact XML text. A PurchaseRequest built
 * from setters is written with XmlWriter, a PurchaseResponse is parsed with XmlParser and written
 * back, and a DCC amount is passed through ModelConverter. Comparing whole strings means attribute
 * order, the namespace prefix and escaping all have to match.
 */
package app.talteza;

import static org.junit.Assert.assertEquals;

import app.config.RatedMoney;
import app.connection.ModelConverter;
import app.xml.XmlParser;
import app.xml.XmlWriter;
import org.junit.Test;

public class FinTransactionMessagesTest {

    @Test
    public void purchaseRequestEncodesAmountAndTransactionData() {
        Amount amount = new Amount();
        amount.setValue(1250L);
        amount.setCurrency("CHF");
        amount.setExponent(2L);
        TransactionData data = new TransactionData();
        // The reference holds &, < and >, which must come out as &amp;, &lt; and &gt; inside the
        // attribute value.
        data.setTrmTransRef("R&D <1>");
        // The boolean is expected to be written as the attribute value 1, not as true.
        data.setTipAllowed(true);
        PurchaseRequest purchase = new PurchaseRequest();
        purchase.setSequenceNumber(8L);
        purchase.setUsrId(42L);
        purchase.setAmount(amount);
        purchase.setTransactionData(data);

        // With the first writer flag true the expected text begins with the XML declaration; the
        // round-trip test below passes false and expects none.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<talteza:Request xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"FinTransaction\""
                + " Function=\"Purchase\" SequenceNumber=\"8\"><talteza:UsrId>42</talteza:UsrId>"
                + "<talteza:Amount Currency=\"CHF\" Exponent=\"2\">1250</talteza:Amount>"
                + "<talteza:TransactionData TrmTransRef=\"R&amp;D &lt;1&gt;\" TipAllowed=\"1\"/></talteza:Request>",
                new XmlWriter(true, true).write(purchase.toXml()));
    }

    @Test
    public void purchaseResponseParsesAndWritesBackTheSameXml() throws Exception {
        String xml = "<talteza:Response xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"FinTransaction\""
                + " Function=\"Purchase\" SequenceNumber=\"8\" ResultCode=\"0\">"
                + "<talteza:Amount Currency=\"CHF\" Exponent=\"2\">1250</talteza:Amount>"
                + "<talteza:TransactionInformation PosEntryMode=\"5\" Cvm=\"OnlinePin\" AuthCode=\"A1B2\" TransRef=\"123\" TransSeq=\"17\" AcqId=\"1\" TrmTransRef=\"R&amp;D\"/>"
                + "<talteza:Disclaimer>Thank you &amp; goodbye</talteza:Disclaimer>"
                + "<talteza:CardData Aid=\"A0000000031010\" CardNumberPrintable=\"XXXX XXXX XXXX 0119\" BrandName=\"VISA\"/>"
                + "<talteza:PrintData><talteza:Receipt Recipient=\"Cardholder\">PURCHASE CHF 12.50</talteza:Receipt></talteza:PrintData>"
                + "</talteza:Response>";

        // Parsing unescapes &amp;, so getTrmTransRef gives R&D, and writing must escape it again
        // for the round trip to match.
        PurchaseResponse purchase = new PurchaseResponse(new XmlParser().parse(xml));

        assertEquals(Long.valueOf(1250), purchase.getAmount().getValue());
        assertEquals("CHF", purchase.getAmount().getCurrency());
        TransactionInformation info = purchase.getTransactionInformation();
        assertEquals("A1B2", info.getAuthCode());
        assertEquals(Integer.valueOf(5), info.getPosEntryMode());
        assertEquals(Long.valueOf(123), info.getTransRef());
        assertEquals("R&D", info.getTrmTransRef());
        assertEquals("VISA", purchase.getCardData().getBrandName());
        assertEquals("PURCHASE CHF 12.50", ((Receipt) purchase.getPrintData().getReceipts().get(0)).getValue());
        // Equality with the input shows each parsed attribute and child element is kept and
        // written back in the order received.
        assertEquals(xml, new XmlWriter(false, true).write(purchase.toElement()));
    }

    @Test
    public void dccAmountKeepsTheExponentTheTerminalSent() throws Exception {
        PurchaseResponse purchase = new PurchaseResponse(new XmlParser().parse(
                "<talteza:Response xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"FinTransaction\""
                + " Function=\"Purchase\" SequenceNumber=\"8\" ResultCode=\"0\">"
                + "<talteza:AmountDcc Currency=\"EUR\" Exponent=\"3\" Rate=\"10512\" RateExponent=\"4\">13150</talteza:AmountDcc>"
                + "</talteza:Response>"));

        // The amount 13150 keeps the exponent 3 that the message carries, rather than one taken
        // from the currency code.
        RatedMoney dcc = ModelConverter.toDccAmount(purchase.getAmountDcc());

        assertEquals(13150, dcc.getAmount());
        assertEquals(3, dcc.getExponent());
    }
}
