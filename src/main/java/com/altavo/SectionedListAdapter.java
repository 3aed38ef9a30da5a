/*
 * Adapts a list of SectionItem rows for PinnedSectionListView, where rows of type 1 are pinned
 * section headers and other rows are entries. Every row uses the mtc_list_section layout. Headers
 * get the app colour and their header value, while entries get optional detail text. Taps on a
 * row's main text pass that row's SectionItem to the ItemClickListener, and the section array
 * supplies fast-scroll positions through SectionIndexer.
 */
package com.altavo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

public class SectionedListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {
	Context context;
	/**
	 * When true, entry rows hide their detail line; header rows always show their header value.
	 */
	boolean hideSecondaryText = false;
	/**
	 * Raw list whose elements must all be SectionItem, since getItemViewType and getView cast
	 * them.
	 */
	ArrayList items;
    private LayoutInflater inflater;
    private SectionItem[] sections;
	
	public SectionedListAdapter(Context ctx, ArrayList SectionItems, SectionItem[] sects){
		context = ctx;
		items = SectionItems;
		sections = sects;
	}
	
	 // view type 1 is a pinned section header
	 @Override
	 public boolean isItemViewTypePinned(int viewType) {
	    return (viewType == 1);
	 }

	@Override
	public SectionItem[] getSections() {
        return sections;
	}
	
	ItemClickListener listener;
	public void setItemClickListener(ItemClickListener listenerIn){
		listener = listenerIn;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	  @Override
	  public long getItemId(int position) {
		    return position;
	  }
	  
	  @Override 
	  public int getViewTypeCount() {
	      // Types 0 and 1. getItemViewType returns SectionItem.type unchanged, so items must carry
	      // one of these values.
	      return 2;
	  }
	  @Override
	  public int getItemViewType(int position) {
		  return ((SectionItem)items.get(position)).type;
	  }

	@Override
	public int getPositionForSection(int section) {
		// Section indexes past the end clamp to the last section; for example, 7 with 5 sections
		// reads sections[4]. An empty array throws.
		return sections[ section >= sections.length ? sections.length-1 : section ].listPosition; 
	}
	@Override
	public int getSectionForPosition(int position) {
		// Positions past the end clamp to the last item. An empty list throws.
		return ((SectionItem)items.get(position >= getCount() ? getCount()-1 : position)).sectionPosition; 
	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if ( inflater == null ) {
            // Created on the first getView call and reused afterwards.
            inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if ( convertView == null ) {
            convertView = inflater.inflate(R.layout.mtc_list_section, null);
        }
        
        TextView textView = (TextView) convertView.findViewById(R.id.MtcTextSectionTextLabel);
        TextView subtextView = (TextView) convertView.findViewById(R.id.MtcTextSectionTextLabel2);
        textView.setTextColor(Color.BLACK);
        // The tag stores the row position as a string.
        textView.setTag(""+position);
        final SectionItem section = (SectionItem) items.get(position);
        textView.setText(section.text);
        if ( section.type == 1 ) {
        	convertView.setBackgroundColor(context.getResources().getColor(R.color.mtc_color));
            // Headers are made non-clickable and disabled, so only entry rows respond to taps.
            textView.setClickable(false);
            textView.setEnabled(false);
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            subtextView.setTextColor(Color.parseColor("#FFFFFF"));
            subtextView.setText(""+section.headerValue);
            subtextView.setVisibility(View.VISIBLE);
        } else {
            textView.setClickable(true);
            textView.setEnabled(true);
        	if(!hideSecondaryText) {
        		subtextView.setVisibility(View.VISIBLE);
        		subtextView.setText(section.getDetailText());
        	} else {
        		subtextView.setVisibility(View.GONE);
        	}
        }
        // A new listener is attached on each bind so it captures this row's item. The listener
        // field is read at tap time, so setItemClickListener can be called later.
        textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onItemClicked(section);
				}
			}
		});
        return convertView;
    }
    public interface ItemClickListener {
        void onItemClicked(SectionItem item);
    }
}
