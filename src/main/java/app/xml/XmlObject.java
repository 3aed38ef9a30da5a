package app.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every protocol message and element. A subclass reads itself from an {@link XmlElement} in
 * its constructor and writes itself back in {@link #toElement()} (or {@link #toXml()}, the same).
 * Plain names such as "FunctionGroup" are attributes; prefixed names such as "talteza:Amount" are
 * child elements. The helpers below stand under the several names that the message classes use.
 */
public abstract class XmlObject {

    /** Builds this object's element. A subclass overrides this or {@link #toXml()}. */
    public XmlElement toElement() {
        return toXml();
    }

    /** Builds this object's element. A subclass overrides this or {@link #toElement()}. */
    public XmlElement toXml() {
        return toElement();
    }

    // attributes

    protected void setAttribute(XmlElement element, String name, String value) {
        element.getAttributes().put(name, value);
    }

    protected void addField(XmlElement element, String name, String value) {
        setAttribute(element, name, value);
    }

    protected void addText(XmlElement element, String name, String value) {
        setAttribute(element, name, value);
    }

    protected boolean hasAttribute(XmlElement element, String name) {
        return element.getAttributes().containsKey(name);
    }

    protected String getAttribute(XmlElement element, String name) {
        return element.getAttributes().get(name);
    }

    protected String getChildText(XmlElement element, String name) {
        return getAttribute(element, name);
    }

    /** True if the element has an attribute or a child element of that name. */
    protected boolean hasChild(XmlElement element, String name) {
        return hasAttribute(element, name) || hasElement(element, name);
    }

    // child elements

    protected boolean hasElement(XmlElement element, String name) {
        return getElement(element, name) != null;
    }

    protected boolean hasChildElement(XmlElement element, String name) {
        return hasElement(element, name);
    }

    protected boolean hasTaltezaChild(XmlElement element, String name) {
        return hasElement(element, name);
    }

    /** The first child element of that name, or null. */
    protected XmlElement getElement(XmlElement element, String name) {
        for (XmlElement child : element.getChildren()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    protected XmlElement getChild(XmlElement element, String name) {
        return getElement(element, name);
    }

    protected XmlElement getChildElement(XmlElement element, String name) {
        return getElement(element, name);
    }

    /** All child elements of that name, in document order; empty if there is none. */
    protected List<XmlElement> getElements(XmlElement element, String name) {
        List<XmlElement> result = new ArrayList<>();
        for (XmlElement child : element.getChildren()) {
            if (child.getName().equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    protected List<XmlElement> getChildren(XmlElement element, String name) {
        return getElements(element, name);
    }

    protected List<XmlElement> getChildElements(XmlElement element, String name) {
        return getElements(element, name);
    }

    /** Appends the object's element under the given name. */
    protected void addElement(XmlElement element, String name, XmlObject value) {
        XmlElement child = value.toElement();
        child.setName(name);
        element.getChildren().add(child);
    }

    protected void addChild(XmlElement element, String name, XmlObject value) {
        addElement(element, name, value);
    }

    protected void addChildElement(XmlElement element, String name, XmlObject value) {
        addElement(element, name, value);
    }

    protected void addTaltezaChild(XmlElement element, String name, XmlObject value) {
        addElement(element, name, value);
    }

    protected void addChildModel(XmlElement element, String name, XmlObject value) {
        addElement(element, name, value);
    }

    /** Appends a child element holding only text. */
    protected void addTextElement(XmlElement element, String name, String text) {
        XmlElement child = new XmlElement(name);
        child.setText(text);
        element.getChildren().add(child);
    }

    protected void addTextChild(XmlElement element, String name, String text) {
        addTextElement(element, name, text);
    }

    protected void setChildText(XmlElement element, String name, String text) {
        addTextElement(element, name, text);
    }

    protected void addTaltezaField(XmlElement element, String name, String text) {
        addTextElement(element, name, text);
    }
}
