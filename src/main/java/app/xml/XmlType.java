package app.xml;

/** Base of the talteza element classes that extend it: see {@link XmlObject}. */
public abstract class XmlType extends XmlObject {
}
