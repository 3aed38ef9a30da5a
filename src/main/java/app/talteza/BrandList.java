package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Brands from the talteza:Brand children, in document order. If one Brand constructor fails, the
 * whole list fails.
 */
public class BrandList extends XmlObject {
    private final List brands;

    public BrandList(XmlElement xmlElement) {
        super();
        this.brands = new ArrayList();
        for (XmlElement next : getElements(xmlElement, "talteza:Brand")) {
            this.brands.add(new Brand(next));
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:BrandList");
        for (Brand next : (List<Brand>) this.brands) {
            addElement(xmlElement, "talteza:Brand", next);
        }
        return xmlElement;
    }

    public List getBrands() {
        return this.brands;
    }
}
