/*
 * Binds a list of ObjectSample entries to rows showing each sample's image and name, and reads
 * touches on a row as a tap, a list scroll or a drag of that sample. getView recycles rows through
 * a ShapeViewHolder kept in each row's tag, and setShape records the sample that the row's touch
 * listener drags. A drag floats the sample's bitmap in a window overlay that follows the finger.
 * On release, OnShapeDropListener receives the sample and the overlay's screen position.
 */
package mk.g6.sdiagram.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.DocumentControlListener;
import mk.g6.sdiagram.R;
import mk.g6.sdiagram.model.ObjectSample;
import mk.g6.sdiagram.model.Shape;

public class ShapesListAdapter extends BaseAdapter{

	/**
	 * Starts empty so getCount returns 0 before fillData; fillData replaces this reference without
	 * copying the caller's list.
	 */
	private List<ObjectSample> listShape = new ArrayList<ObjectSample>();
	private LayoutInflater mInflater;
	private OnShapeDropListener shapeDrop; 
	private DocumentControlListener controlListener;
	
	public ShapesListAdapter(Context context, OnShapeDropListener shapeDrop, DocumentControlListener controlListener){
		mInflater = LayoutInflater.from(context);
        this.shapeDrop = shapeDrop;
        this.controlListener = controlListener;
	}
	
	public void fillData(List<ObjectSample> listShapes){
        this.listShape = listShapes;
        notifyDataSetChanged();
	}
	
	public int getCount(){
        return listShape.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh row is inflated and given a holder; a recycled row reuses the holder
            // from its tag, and setShape rebinds it to this position's sample.
            final ShapeViewHolder holder;
            if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.shape_list_row, null);
                    holder = new ShapeViewHolder(convertView);
                    convertView.setTag(holder);
            } else {
                    holder = (ShapeViewHolder) convertView.getTag();
            }
            
            holder.setShape(listShape.get(position));
            return convertView;
    }

    public class ShapeViewHolder{
        ImageView imgShape;
        TextView txtName;
        LinearLayout layShape;
        ObjectSample shape;

        public ShapeViewHolder(View convertView) {
            imgShape = (ImageView) convertView.findViewById(R.id.imgShape);
            txtName = (TextView) convertView.findViewById(R.id.txtName);
            layShape = (LinearLayout) convertView.findViewById(R.id.layShape);
            convertView.setOnTouchListener(new View.OnTouchListener() {
            	
            	private boolean isDraging = false, isScrolling = false;
            	private WindowManager wm;
            	private ImageView view;
            	private WindowManager.LayoutParams params;
            	private int[] offset;
            	private float startX, startY; 
            	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						shapeDrop.onShapeListTouch();
						startX = event.getX();
						startY = event.getY();
						isScrolling = false;
						isDraging = false;
					}else if(event.getAction() == MotionEvent.ACTION_MOVE){
						// Touch points are relative to the row, so offset turns them into the
						// overlay's screen position. For example, an image at screen (100, 300)
						// grabbed at row point (40, 20) gives offset (60, 280), and a move to (50,
						// 25) places the overlay at (110, 305). The parent is then told not to
						// intercept, so the list cannot take the gesture mid-drag.
						if(isDraging){
							controlListener.hideShapesAnimation(.6f, true);
		                    params.x = (int) event.getX() + offset[0];
		                    params.y = (int) event.getY() +  offset[1];
		                    wm.updateViewLayout(view, params);
		                    v.getParent().requestDisallowInterceptTouchEvent(true);
						}else if(!isScrolling){
							// Until the finger is more than 10 pixels from the down point, the
							// gesture stays undecided and is consumed.
							float EUCLEAD_DIST = 10f;
							float diffX = event.getX() - startX;
							float diffY = event.getY() - startY;
							double dist = Math.sqrt(diffX*diffX + diffY*diffY);
							
							if(dist > EUCLEAD_DIST){
								final float VAL = 1.2f;
								// Mostly horizontal movement starts a drag; otherwise the list
								// scrolls. With dx 8 and dy 9 the distance is about 12 and 9.6 >
								// 9, so it drags; with dx 5 and dy 10, 6 < 10, so it scrolls.
								if(VAL*Math.abs(diffX) > Math.abs(diffY)){
									offset = new int[2];
									imgShape.getLocationOnScreen(offset);
									
									Context context = mInflater.getContext();
									Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), shape.getImageId());
									
									view = new ImageView(context);
						            view.setImageBitmap(bmp);
		 
						            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		 
						            params = new WindowManager.LayoutParams(
						                            bmp.getWidth(),
						                            bmp.getHeight(),
						                            WindowManager.LayoutParams.TYPE_APPLICATION,
						                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						                            PixelFormat.TRANSLUCENT);
		 
						            // Top-left gravity makes x and y absolute offsets from the
						            // screen's top-left, matching getLocationOnScreen.
						            params.gravity = Gravity.TOP | Gravity.LEFT;
						             
						            params.x = offset[0];
						            params.y = offset[1];
						            
						            wm.addView(view, params);
						            offset[0] -= event.getX();
						            offset[1] -= event.getY();
		 
						            isDraging = true;
								}else{
									isScrolling = true;
									return false;
								}
							}
						}else{
							return false;
						}
					}else{
						// Any action other than down or move ends the gesture. A drag removes the
						// overlay and reports the drop at the overlay's top-left, a gesture that
						// never passed the threshold reports a null shape, and a scroll reports
						// nothing.
						if(isDraging){
							 wm.removeView(view);
							 shapeDrop.onShapeDrop((Shape)shape, event.getX() + offset[0], event.getY() + offset[1]);
						}else if(!isScrolling){
							shapeDrop.onShapeDrop(null, 0, 0);
						}
					}
					
					return true;
				}
			});
        }

        public void setShape(ObjectSample shape) {
            this.shape = shape;
            imgShape.setImageResource(shape.getImageId());
            txtName.setText(shape.getName());
        }
    }    
}
