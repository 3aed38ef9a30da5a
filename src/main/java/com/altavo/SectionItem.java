/*
 * A mutable record with public fields and no constructor; only detailText has a getter, which
 * returns the field as it is, null included.
 */
package com.altavo;

/**
 * One row of a SectionedListAdapter: type 0 is an item, type 1 a pinned section header.
 */
public class SectionItem {
    public int type;
    public String text;
    public String detailText;
    public Object headerValue;
    public int listPosition;
    public int sectionPosition;

    public String getDetailText() {
        return detailText;
    }
}
