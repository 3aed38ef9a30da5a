package app.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one protocol message into an {@link XmlElement} tree. Names keep their prefix
 * ("talteza:Response"), and namespace declarations stay plain attributes, as the message classes
 * expect.
 */
public class XmlParser {

    public XmlElement parse(String xml) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        TreeBuilder builder = new TreeBuilder();
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), builder);
        return builder.root;
    }

    private static class TreeBuilder extends DefaultHandler {
        private final Deque<XmlElement> open = new ArrayDeque<>();
        private final Deque<StringBuilder> texts = new ArrayDeque<>();
        private XmlElement root;

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            XmlElement element = new XmlElement(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                element.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
            }
            if (open.isEmpty()) {
                root = element;
            } else {
                open.peek().getChildren().add(element);
            }
            open.push(element);
            texts.push(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            texts.peek().append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            XmlElement element = open.pop();
            String text = texts.pop().toString();
            // the line breaks and indentation between child elements are no text
            element.setText(!element.getChildren().isEmpty() && text.trim().isEmpty() ? "" : text);
        }
    }
}
