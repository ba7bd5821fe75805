/*
 * Adapts a list of string maps to list rows, one map per row, read through the KEY_ constants.
 * Each row shows a title, a subtitle that is hidden when blank, a chevron that is shown unless an
 * indicator key is present, and an optional icon given as a resource id string. Inflated rows are
 * recycled: each row's subviews are cached in a ViewHolder stored as the view's tag. The
 * two-argument constructor must be used, because getCount and getView read the list and the
 * inflater it sets.
 */
package com.sellevex.omnipost;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class BinderData extends BaseAdapter {
	/**
	 * The caller's list reference is kept as is, and getView reads it by position on every call.
	 */
	List<HashMap<String, String>> RowCollection;
	LayoutInflater inflater;
	
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_SUBTITLE = "KEY_SUBTITLE";
    public static final String KEY_INDICATOR = "KEY_INDICATOR";
    public static final String KEY_ICON = "KEY_ICON";
    public static final String KEY_VALUE = "KEY_VALUE";


    public BinderData() {}
    
    /**
     * This holder is reassigned on each getView call, so it only describes the row currently being
     * bound.
     */
    ViewHolder holder;
    ImageView thumb_image;
    public BinderData(Activity a, List<HashMap<String, String>> list) {
    	RowCollection=list;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public int getCount() {
		return RowCollection.size();
	}

	/**
	 * Both getItem and getItemId return placeholders for every position, so row data is only
	 * reachable through RowCollection.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View row, ViewGroup parent) {
		String s = null;
		// A new row is inflated once and its subviews are cached in the tag. A recycled row reuses
		// that tag and skips the findViewById calls.
		if (row==null) {
			row=inflater.inflate(R.layout.listviewitemlayout, null);
			holder=new ViewHolder();
			holder.titleLbl = (TextView) row.findViewById(R.id.ListViewTitleText);
            holder.subTitleLbl = (TextView) row.findViewById(R.id.ListViewSubTitleText);
            holder.icon = (ImageView) row.findViewById(R.id.list_image);
            row.setTag(holder);
            
		}
		else   holder=(ViewHolder)row.getTag();
		holder.titleLbl.setText(RowCollection.get(position).get(KEY_TITLE));
	    s=RowCollection.get(position).get(KEY_SUBTITLE);
        // A missing subtitle and an empty one are handled alike: the label is set to GONE so it
        // takes no space. A recycled row has it set back to VISIBLE when a subtitle exists.
        if ("".equals(s)) s=null;
        
        if (s==null) holder.subTitleLbl.setVisibility(View.GONE);
        else {
        	holder.subTitleLbl.setText(s);
        	holder.subTitleLbl.setVisibility(View.VISIBLE);
        }
        
        
       
        // The chevron view is not cached in the holder, so it is looked up on each bind.
        ImageView arrow = (ImageView)row.findViewById(R.id.IndicatorView);
        s=RowCollection.get(position).get(KEY_INDICATOR);
        // Any non-null indicator value, even "", hides the chevron and sets holder.indicator to 1.
        // A missing key shows it and sets 0.
        if ((s!= null)) {
        	holder.indicator=1;
        	arrow.setVisibility(View.GONE);
        }
        else {
        	holder.indicator=0;
        	arrow.setVisibility(View.VISIBLE);
        	Drawable chevronImage = row.getContext().getResources().getDrawable(R.drawable.indicator);
        	arrow.setImageDrawable(chevronImage);
        	
        }
        
        s=RowCollection.get(position).get(KEY_ICON);
        if ((s!= null)) {
        	// KEY_ICON holds a drawable resource id as a decimal string, such as
        	// String.valueOf(R.drawable.indicator). A missing key clears the image so a recycled
        	// row drops its previous icon.
        	int smallIconResId = Integer.parseInt(s);
        	Drawable smallIconDrawable = row.getContext().getResources().getDrawable(smallIconResId);
        	if (smallIconDrawable !=null)
        		holder.icon.setImageDrawable(smallIconDrawable);
        }
        else holder.icon.setImageDrawable(null);
        
        return row;
        

	}
	
	 static class ViewHolder {
	    TextView titleLbl;
	    TextView subTitleLbl;
	    int indicator;
	    ImageView icon;
	 }
	

}
