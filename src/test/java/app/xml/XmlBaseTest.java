/*
 * Tests two XML helpers: XmlParser must reject an unclosed message, and TerminalInfo must parse
 * and format dates by a pattern, counting months from zero.
 */
package app.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XmlBaseTest {

    @Test
    public void aTruncatedMessageDoesNotParse() {
        // The Response and PrintData elements are never closed, so the parser fails with a
        // SAXException.
        assertThrows(SAXException.class, () -> new XmlParser().parse(
                "<talteza:Response FunctionGroup=\"Admin\" Function=\"Balance\"><talteza:PrintData>"));
    }

    @Test
    public void datesReadAndWriteWithTheirPattern() {
        TerminalInfo production = new TerminalInfo("yyyyMMdd", "20240315");
        assertEquals(2024, production.getYear());
        assertEquals(2, production.getMonth()); // March: months count from 0, as in app.config.Timestamp
        assertEquals(15, production.getDay());
        assertEquals("20240315", production.format("yyyyMMdd"));

        assertEquals("20240315T143005", new TerminalInfo(2024, 2, 15, 14, 30, 5).format("yyyyMMdd'T'HHmmss"));
        // A value that does not match the pattern is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TerminalInfo("yyyyMMdd", "2024-03"));
    }
}
