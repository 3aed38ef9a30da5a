package app.xml;

/**
 * Writes an {@link XmlElement} tree as XML text, escaping text and attribute values.
 */
public class XmlWriter {

    private final boolean declaration;
    private final boolean compact;

    /**
     * @param declaration start with the XML declaration
     * @param compact     all on one line; else one element a line, indented
     */
    public XmlWriter(boolean declaration, boolean compact) {
        this.declaration = declaration;
        this.compact = compact;
    }

    public String write(XmlElement element) {
        StringBuilder out = new StringBuilder();
        if (declaration) {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (!compact) {
                out.append('\n');
            }
        }
        write(out, element, 0);
        return out.toString();
    }

    private void write(StringBuilder out, XmlElement element, int depth) {
        indent(out, depth);
        out.append('<').append(element.getName());
        for (java.util.Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"");
            escape(out, attribute.getValue(), true);
            out.append('"');
        }
        if (element.getChildren().isEmpty() && element.getText().isEmpty()) {
            out.append("/>");
        } else {
            out.append('>');
            escape(out, element.getText(), false);
            for (XmlElement child : element.getChildren()) {
                if (!compact) {
                    out.append('\n');
                }
                write(out, child, depth + 1);
            }
            if (!element.getChildren().isEmpty() && !compact) {
                out.append('\n');
                indent(out, depth);
            }
            out.append("</").append(element.getName()).append('>');
        }
    }

    private void indent(StringBuilder out, int depth) {
        if (!compact) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
        }
    }

    private static void escape(StringBuilder out, String value, boolean attribute) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append(attribute ? "&quot;" : "\""); break;
                default: out.append(c);
            }
        }
    }
}
