/*
 * Checks the Admin function group messages in both directions. A LoginRequest built with setters
 * is written by XmlWriter into the exact request XML. A Balance response text is parsed by
 * XmlParser into a CountersResponse2, whose print data and counters are read back through typed
 * getters.
 */
package app.talteza;

import static org.junit.Assert.assertEquals;

import app.xml.XmlParser;
import app.xml.XmlWriter;
import org.junit.Test;

public class AdminMessagesTest {

    @Test
    public void loginRequestEncodesToTheWireXml() {
        LoginRequest login = new LoginRequest();
        login.setSequenceNumber(7L);
        login.setPosId("POS 1");
        login.setManufacturerFlags(3L);

        // The sequence number becomes the SequenceNumber attribute, and the fields become child
        // elements in the talteza namespace, written without whitespace between them.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<talteza:Request xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"Admin\""
                + " Function=\"Login\" SequenceNumber=\"7\"><talteza:PosId>POS 1</talteza:PosId>"
                + "<talteza:ManufacturerFlags>3</talteza:ManufacturerFlags></talteza:Request>",
                new XmlWriter(true, true).write(login.toXml()));
        // The request id is the sequence number as text, 7.
        assertEquals("7", login.getRequestId());
    }

    @Test
    public void balanceResponseParsesCountersAndReceipts() throws Exception {
        CountersResponse2 balance = new CountersResponse2(new XmlParser().parse(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<talteza:Response xmlns:talteza=\"http://www.six-payment-services.com/\" FunctionGroup=\"Admin\" Function=\"Balance\" SequenceNumber=\"7\" ResultCode=\"0\">\n"
                + "  <talteza:PrintData>\n"
                + "    <talteza:Receipt Recipient=\"Merchant\">BALANCE\nVISA 2 x 12.50</talteza:Receipt>\n"
                + "  </talteza:PrintData>\n"
                + "  <talteza:Counters CounterType=\"Balance\" ActSeqCounter=\"12\" PeriodSeqCounter=\"\">\n"
                + "    <talteza:Counter BrandName=\"VISA\" Count=\"2\">\n"
                + "      <talteza:Total Currency=\"CHF\" Count=\"2\"/>\n"
                + "    </talteza:Counter>\n"
                + "  </talteza:Counters>\n"
                + "</talteza:Response>"));

        assertEquals("Admin", balance.getFunctionGroup());
        assertEquals("Balance", balance.getFunction());
        assertEquals("7", balance.getRequestId());
        // Receipts and counters come back as untyped lists, so each entry is cast.
        Receipt receipt = (Receipt) balance.getPrintData().getReceipts().get(0);
        assertEquals("Merchant", receipt.getRecipient());
        assertEquals("BALANCE\nVISA 2 x 12.50", receipt.getValue());
        Counters counters = balance.getCounters();
        assertEquals("Balance", counters.getCounterType());
        assertEquals(Long.valueOf(12), counters.getActSeqCounter());
        // The empty PeriodSeqCounter attribute is read as 0, not null.
        assertEquals(Long.valueOf(0), counters.getPeriodSeqCounter());
        // The nested Counter and Total elements become typed objects inside the counters' list.
        Counter visa = (Counter) counters.getCounters().get(0);
        assertEquals("VISA", visa.getBrandName());
        assertEquals(Long.valueOf(2), visa.getCount());
        assertEquals("CHF", ((Total) visa.getTotals().get(0)).getCurrency());
    }
}
