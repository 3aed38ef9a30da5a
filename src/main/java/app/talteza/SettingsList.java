/*
 * Turns each talteza:Setting child into a Setting and writes them back as children of
 * talteza:SettingsList. A parent with no such children gives an empty list here and a bare element
 * on output.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of talteza:Setting children. Input order is kept when reading and when writing.
 */
public class SettingsList extends XmlObject {
    private final List settings;

    public SettingsList(XmlElement xmlElement) {
        super();
        this.settings = new ArrayList();
        Iterator<XmlElement> iterator = getElements(xmlElement, "talteza:Setting").iterator();
        while (iterator.hasNext()) {
            this.settings.add(new Setting(iterator.next()));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:SettingsList");
        for (Setting next : (List<Setting>) this.settings) {
            addElement(xmlElement, "talteza:Setting", next);
        }
        return xmlElement;
    }

    /**
     * Returns the live list. Setting objects added through it are written by toElement, and
     * elements of any other type make the cast in toElement fail.
     */
    public List getSettings() {
        return this.settings;
    }
}
