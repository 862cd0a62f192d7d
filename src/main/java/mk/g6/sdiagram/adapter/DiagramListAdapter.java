/*
 * Binds document files to list rows showing the name, a sync icon, a thumbnail and a lock overlay.
 * Each thumbnail is decoded from its file once per document path and cached in thumbMap;
 * updateThumb refreshes an entry. On each bind, DiagramViewHolder attaches a touch listener that
 * reports either a tap or a half-second long press to the OnDocumentLongClick callback. The holder
 * uses the adapter's typeface, context and callback.
 */
package mk.g6.sdiagram.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mk.g6.sdiagram.R;
import mk.g6.sdiagram.model.DocumentFile;

import org.json.JSONException;

public class DiagramListAdapter extends BaseAdapter {	
	
	private List<DocumentFile> listDiagram = new ArrayList<DocumentFile>();
	private LayoutInflater mInflater;
	/**
	 * Keyed by document path; the shown code adds or replaces entries but never removes them.
	 */
	private HashMap<String, Bitmap> thumbMap = new HashMap<String, Bitmap>();
	private OnDocumentLongClick documentClickListener;
	private Context context;
	private Typeface typeface;

	public DiagramListAdapter(Context context, OnDocumentLongClick onClick){ 
        mInflater = LayoutInflater.from(context); 
	    // Loaded once per adapter; the icon strings set on txtSync and filterTxtLock are drawn
	    // with this font.
	    typeface = Typeface.createFromAsset(mInflater.getContext().getAssets(),"fontawesome.ttf");

		this.context = context;
		this.documentClickListener = onClick;
	}

	public void fillData(List<DocumentFile> listDiagram){
		this.listDiagram = listDiagram;
		notifyDataSetChanged();
	}
	
	/**
	 * Empties the list in place, which is the same list passed to fillData, and does not notify
	 * the view itself.
	 */
	public void clearData() {
        if (this.listDiagram != null) {
            this.listDiagram.clear();
        }
    }

	  /**
	   * Decodes the file again and overwrites the cached bitmap so later binds show the new image;
	   * if there is no thumbnail file, the old entry stays.
	   */
	  public void updateThumb(DocumentFile diagram) {
	        File thumb = diagram.getThumbFile();
	        if (thumb.exists() && thumbMap != null) {
	            Bitmap bmp = BitmapFactory.decodeFile(thumb.getAbsolutePath());
	            thumbMap.put(diagram.getPath(), bmp);
	        }
	    }

	
	public int getCount() {
		return listDiagram.size();
	}

	public DocumentFile getItem(int position) {
		return listDiagram != null ? listDiagram.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
    	DiagramViewHolder holder;

    	if(convertView == null){
    		convertView = mInflater.inflate(R.layout.diagram_list_row, null);

    		holder = new DiagramViewHolder(convertView);
    		convertView.setTag(holder);
    		
    	} else 
    		holder = (DiagramViewHolder) convertView.getTag();
    	
    	DocumentFile diagram = listDiagram.get(position);
    	try {
    		// If reading the diagram's state throws, the recycled row keeps the earlier values for
    		// every field not yet set, but not the earlier diagram's touch handler.
    		holder.setDiagram(diagram, convertView);
		} catch (Exception e) {
			convertView.setOnTouchListener(null);
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public class DiagramViewHolder {
		DocumentFile diagram;
		/**
		 * Set by the delayed long-press task so the following ACTION_UP skips the tap; every
		 * ACTION_UP resets it.
		 */
		protected boolean longClick = false;
		ImageView imgCover;
		TextView txtName;
		TextView txtSync;
		LinearLayout layBorder;
		LinearLayout filterImgCover;
		TextView filterTxtLock;
		
		public DiagramViewHolder(View convertView){
        	imgCover   		   = (ImageView) convertView.findViewById(R.id.imgCover);
        	txtName 		   = (TextView) 	convertView.findViewById(R.id.txtName);
			txtSync		   = (TextView) 	convertView.findViewById(R.id.txtSync);
        	layBorder		   = (LinearLayout) convertView.findViewById(R.id.layBorder);
        	// for lock mode
        	filterImgCover	   = (LinearLayout) convertView.findViewById(R.id.filterImgCover);
        	filterTxtLock	   = (TextView) 	convertView.findViewById(R.id.filterTxtLock);
		}
		
		/**
		 * The checked exceptions come from reading the diagram's sync and lock state. The Handler
		 * is created on the binding thread, so both runnables run on that thread.
		 */
		public void setDiagram(final DocumentFile diagram, View convertView) throws FileNotFoundException, IOException, JSONException {
			this.diagram = diagram;
			final Handler handler = new Handler();
		    
	    	txtName.setText(diagram.getName());
	    	txtSync.setTypeface(typeface);
	    	filterTxtLock.setTypeface(typeface);
            // A sync in progress wins over isDropboxSync: amber upload icon, then a blue cloud,
            // otherwise a grey cloud.
            if (diagram.isSyncing()) {
                txtSync.setTextColor(0xFFBAAE2C);
                txtSync.setText(context.getString(R.string.icon_cloud_upload));
            } else if (diagram.isDropboxSync()) {
                txtSync.setTextColor(0xFF2098FF);
                txtSync.setText(context.getString(R.string.icon_cloud));
            } else {
                txtSync.setText(context.getString(R.string.icon_cloud));
                txtSync.setTextColor(Color.GRAY);
            }
            
            File thumb = diagram.getThumbFile();
            // Without a thumbnail file, imgCover is cleared, so a recycled row drops the
            // previous document's image.
            if (thumb.exists()) {
                // Decoded only on the first bind for a path; later binds reuse the cached bitmap.
                if (!thumbMap.containsKey(diagram.getPath())) {
                    Bitmap bmp = BitmapFactory.decodeFile(thumb.getAbsolutePath());
                    thumbMap.put(diagram.getPath(), bmp);
                }
                imgCover.setImageBitmap(thumbMap.get(diagram.getPath()));
            } else {
                imgCover.setImageBitmap(null);
            }
		    
		    // For lock mode
		    if (diagram.isLocked()) {
		    	layBorder.setBackgroundColor(Color.RED);
		    	filterImgCover.setBackgroundColor(0x90000000);
		    	filterTxtLock.setVisibility(View.VISIBLE);
		    } else {
		    	layBorder.setBackgroundColor(0xFFDADADA);
		    	filterImgCover.setBackgroundColor(Color.TRANSPARENT);
		    	if (filterTxtLock.getVisibility() == View.VISIBLE) {
		    		filterTxtLock.setVisibility(View.GONE);
		    	}
		    }
		    
		    // When touching a list of diagrams
		    final Runnable longRun = new Runnable(){
		        public void run() {
		        	longClick = true;
		        	documentClickListener.onDocLongClick(diagram);
		        }
		    };
			
			final Runnable clickRun = new Runnable(){
		        public void run() {
		        	documentClickListener.onDocClick(diagram);
		        }
		    };
		    
		    // Returns true for every event so the row receives the ACTION_UP that follows its
		    // ACTION_DOWN.
		    View.OnTouchListener touchListener =	new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	switch (event.getAction()){
		        	case MotionEvent.ACTION_DOWN:
		        		// The border is highlighted while the finger is down, and the long press
		        		// fires if no ACTION_UP or ACTION_CANCEL removes it within 500 ms.
		        		handler.postDelayed(longRun, 500); // half-second long click
		        		layBorder.setBackgroundColor(0xFFD1D80E);
		        		break;
		        	case MotionEvent.ACTION_UP:
		        		// A release before 500 ms cancels the long press and posts a tap; after a
		        		// long press, longClick is true, so no tap is sent.
		        		handler.removeCallbacks(longRun);
		        		if (!longClick)  {
		        			handler.post(clickRun);
		        		}
		        		longClick = false;
		        		// For lock mode
		        		try {
							if (diagram.isLocked()) {
								layBorder.setBackgroundColor(Color.RED);
							} else {
								layBorder.setBackgroundColor(0xFFDADADA);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		break;
		        	// A cancelled gesture drops both pending tasks, so neither callback runs.
		        	case MotionEvent.ACTION_CANCEL:
		        		handler.removeCallbacks(longRun);
		        		handler.removeCallbacks(clickRun);
		        		// For lock mode
		        		try {
							if (diagram.isLocked()) {
								layBorder.setBackgroundColor(Color.RED);
							} else {
								layBorder.setBackgroundColor(0xFFDADADA);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
		        		break;
		        	}
		            return true;
		        }
		    };
			
			// Replaced on every bind, so a recycled row reports the diagram it now shows.
			convertView.setOnTouchListener(touchListener);
		}
		
	}
}
