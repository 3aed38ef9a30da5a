/*
 * Collects the talteza:KernelVersion children of an element into a list of KernelVersion objects.
 * toXml writes them back under a new talteza:KernelVersionList element. The constructor parses
 * each child once, and toXml serializes each entry through addElement in list order.
 * getKernelVersions returns the field itself, so changes made through it show up in later toXml
 * output.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.ReadyState;
import app.xml.XmlElement;

public class KernelVersionList extends ReadyState {
    private final List kernelVersions = new ArrayList<>();
    
    /**
     * Entries keep the order of the talteza:KernelVersion children. An input without such children
     * gives an empty list, and toXml then writes an empty element.
     */
    public KernelVersionList(XmlElement kernelVersionList) {
        XmlElement item;
        List<XmlElement> items = getElements(kernelVersionList, "talteza:KernelVersion");
        
        for (Iterator<XmlElement> it = items.iterator(); it.hasNext();) {
            item = it.next();
            kernelVersions.add(new KernelVersion(item));
        }
    }

    @Override
    public XmlElement toXml() {
        final XmlElement kernelVersionList = new XmlElement("talteza:KernelVersionList");
        KernelVersion kernelVersion;
        
        for (Iterator it = kernelVersions.iterator(); it.hasNext();) {
            // Entries added through getKernelVersions must be KernelVersion objects; any other
            // type fails this cast with ClassCastException.
            kernelVersion = (KernelVersion) it.next();
            // Each entry is written under the same tag name the constructor reads.
            addElement(kernelVersionList, "talteza:KernelVersion", kernelVersion);
        }
        return kernelVersionList;
    }

    public List getKernelVersions() {
        return kernelVersions;
    }
}
