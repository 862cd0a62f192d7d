/*
 * Shows ObjectSample entries as list rows, each with a grey-tinted icon and a name. fillData swaps
 * the backing list and refreshes the list view. getView inflates a row or reuses a recycled one
 * through its ViewHolder, then fills it from the entry at that position.
 */
package mk.g6.sdiagram.adapter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.R;
import mk.g6.sdiagram.model.ObjectSample;

public class ArrowsListAdapter extends BaseAdapter {

	private List<ObjectSample> listArrow = new ArrayList<ObjectSample>();
	private LayoutInflater mInflater;

	public ArrowsListAdapter(Context c){ //Constructor
		mInflater = LayoutInflater.from(c); //Inflater
	}
	
	/**
	 * The given list is stored as is, not copied, and must not be null because getCount calls size
	 * on it.
	 */
	public void fillData(List<ObjectSample> listArrows){
        this.listArrow = listArrows;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return listArrow.size();
	}

	/**
	 * Gives no item or id, so callers must look up entries by position in their own list.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView==null){		
			convertView = mInflater.inflate(R.layout.arrow_list_row, null);
			
			holder = new ViewHolder();
			holder.imgArrow = (ImageView)convertView.findViewById(R.id.imgArrow);
            holder.arrowName = (TextView)convertView.findViewById(R.id.arrowName);
			convertView.setTag(holder);
		}
		else 
			holder=(ViewHolder)convertView.getTag();
		
		ObjectSample arrow = listArrow.get(position);
	    Drawable myIcon = convertView.getContext().getResources().getDrawable( arrow.getImageId() );
	    // LightingColorFilter multiplies each channel by 0xAF/255 and then adds 0xAF, so black
	    // becomes mid grey 0xAFAFAF and light colours clamp to white.
	    int color = 0xAFAFAF;
	    ColorFilter filter =  new LightingColorFilter(color, color);
	    myIcon.setColorFilter(filter);
		holder.imgArrow.setImageDrawable(myIcon);

		holder.arrowName.setText(arrow.getName());
		return convertView;
	}
	
	
	
	class ViewHolder{
		ImageView imgArrow;
		TextView  arrowName;
	}

}
