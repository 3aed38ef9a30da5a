/*
 * Maps a ConfigData XML element to a list of receipt headers and an optional language, and writes
 * them back in the same shape.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.List;

import app.xml.ReadyState;
import app.xml.XmlElement;

/**
 * Config Data
 */
public class ConfigData extends ReadyState {

    /**
     * Filled in document order from each ReceiptHeader child; stays empty when there are none.
     */
    private final List receiptHeaders = new ArrayList();
    private String language = null;


    /**
     * Instantiates a new config data.
     *
     * @param element the element
     */
    public ConfigData(final XmlElement element) {
        for (XmlElement receiptHeader : getElements(element, "talteza:ReceiptHeader")) {
            receiptHeaders.add(new ReceiptHeader(receiptHeader));
        }

        // Language stays null when its element is absent, and toElement then leaves it out.
        if (!hasElement(element, "talteza:Language")) {
            ;
        } else {
            language = getElement(element, "talteza:Language").getText();
        }
    }

    /**
     * Gets the language.
     *
     * @return the language
     */
    // Properties
    public String getLanguage() {
        return language;
    }

    /**
     * Gets the receipt headers.
     *
     * @return the receipt headers
     */
    public List getReceiptHeaders() {
        // Returns the live list, so changes made through it appear in the next toElement.
        return receiptHeaders;
    }

    @Override
    public XmlElement toElement() {
        XmlElement configData = new XmlElement("talteza:ConfigData");

        // Headers are always written before Language, whatever order the input had.
        for (ReceiptHeader receiptHeader : (List<ReceiptHeader>) receiptHeaders) {
            addElement(configData, "talteza:ReceiptHeader", receiptHeader);
        }

        if (language != null) {
            addTextElement(configData, "talteza:Language", language);
        }

        return configData;
    }
}
