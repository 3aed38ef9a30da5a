package app.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a protocol message: its qualified name (e.g. "talteza:Request"), its attributes in
 * document order, its child elements and its text.
 */
public class XmlElement {

    private String name;
    private String text = "";
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XmlElement> children = new ArrayList<>();

    public XmlElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The text content, never null: an element without text gives "". */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The live attribute map, in document order. */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** The live list of child elements, in document order. */
    public List<XmlElement> getChildren() {
        return children;
    }
}
