/*
 * Adds nothing to ListView's behaviour; it defines the adapter interface whose
 * isItemViewTypePinned answers per view type, not per position, so every row of a pinned type is
 * treated alike.
 */
package com.altavo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose adapter tells which of its view types are section headers that stay pinned.
 */
public class PinnedSectionListView extends ListView {

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }
}
