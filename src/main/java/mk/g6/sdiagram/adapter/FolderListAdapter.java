/*
 * Lists folders as rows with an icon glyph and a name, with at most one folder marked selected
 * through setSelected. A folder flagged as create-new always shows the new-folder icon; any other
 * folder shows an open or closed folder depending on its selection. getView reuses recycled rows
 * and rebinds them through FolderViewHolder.
 */
package mk.g6.sdiagram.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.R;
import mk.g6.sdiagram.model.Folder;

public class FolderListAdapter extends BaseAdapter {
	
	private List<Folder> listFolder = new ArrayList<Folder>();
	private LayoutInflater mInflater;
	/**
	 * Holds the holder most recently bound by getView.
	 */
	public FolderViewHolder holder;
	private Typeface typeface;

	
	public FolderListAdapter(Context context){ 
        mInflater = LayoutInflater.from(context); 
	    typeface = Typeface.createFromAsset(mInflater.getContext().getAssets(),"fontawesome.ttf");

	}

	public void fillData(List<Folder> listFolder){
		this.listFolder = listFolder;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return listFolder.size();
	}

	public Folder getItem(int position) {
		return listFolder != null ? listFolder.get(position) : null;
	}
	
	/**
	 * Marks the folder at pos and clears every other one by identity, so choosing position 2 of 4
	 * leaves only that folder selected; invalidating makes the list rebuild all rows with the new
	 * icons.
	 */
	public void setSelected(int pos) {
		Folder folder = getItem(pos);
		folder.setSelected(true);
		for (Folder f : listFolder) {
			if (f != folder)
				f.setSelected(false);
		}
		
		this.notifyDataSetInvalidated();
	}
	
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
    	
    	if(convertView == null){
    		convertView = mInflater.inflate(R.layout.folder_list_row, null);
    		
    		holder = new FolderViewHolder(convertView);
    		convertView.setTag(holder);
    		
    	} else 
    		holder = (FolderViewHolder) convertView.getTag();

    	holder.setFolder(listFolder.get(position), position);

		return convertView;
	}
	
	public class FolderViewHolder {
		Folder folder;
		ImageView imgCover;
		TextView txtName;
		TextView txtFolder;
		LinearLayout layChild;
		
		public FolderViewHolder(View convertView){
			txtName  	= (TextView) convertView.findViewById(R.id.txtName);
        	txtFolder 	= (TextView) convertView.findViewById(R.id.txtFolder);
        	layChild  	= (LinearLayout) convertView.findViewById(R.id.layChild);
		}
		
		public void setFolder(Folder folder, int pos) {
			this.folder = folder;
	    	txtFolder.setTypeface(typeface);
	    	// Checked before selection, so the create-new entry never shows the open-folder icon.
	    	if (!folder.isCreateNew()) {
		    	if (folder.isSelected()) {
		    		txtFolder.setText(mInflater.getContext().getString(R.string.icon_folder_open));
		    	} else {
		    		txtFolder.setText(mInflater.getContext().getString(R.string.icon_folder));
		    	}
	    	} else {
	    		txtFolder.setText(mInflater.getContext().getString(R.string.icon_folder_new));
	    	}
		    txtName.setText(folder.getName());
		}
		
		public Folder getFolder() {
			return folder;
		}
	}
}
