/*
 * Abstract pen drawing surface that owns one note document and tracks which of its pages is on
 * screen. createDocument builds a one-page document, and prepareNoteDocument builds an empty one.
 * addPage, removePage and setPage then change the current page in spenPageDoc and pass it to
 * setPageDoc. Each page added by addPage is tagged with an integer id in its extra data, and
 * removePage returns that id. When a text box gains or loses focus, the matching subclass hook is
 * called. getRealPoint and getDocumentPoint turn screen positions into document positions using
 * the view's pan and zoom.
 */
package mk.g6.sdiagram;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.engine.SpenTextChangeListener;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingSelectionLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingTextLayout;

import java.io.IOException;

public abstract class SDocumentView extends SpenSurfaceView implements DocumentInterface {

    
    public static final int MODE_PEN = 1;
    protected SpenNoteDoc spenNoteDoc;    
	protected Rect documentRect;	
	/**
	 * Defaults to stylus input; the shown code never reassigns it, and getToolType only reads it.
	 */
	protected int toolType	  		   = 	MotionEvent.TOOL_TYPE_STYLUS;
    /**
     * Next id that addPage will hand out; it starts at 1 and grows by one per added page, and
     * removing a page does not give its id back.
     */
    private int pageId = 1;
	protected Context context;
	protected SpenSettingPenLayout mPenSettingView;
	protected SpenSettingTextLayout mTextSettingView;
	protected SpenSettingSelectionLayout mSelectionSettingView;
    /**
     * Page currently set on the view; createDocument, addPage, removePage and setPage replace it.
     */
    protected SpenPageDoc spenPageDoc;
	
	public SDocumentView(Context context) {
		super(context);	
		this.context	 	   = 	context;
		// Only focus changes are acted on; the other callbacks do nothing, and onSelectionChanged
		// returns false.
		setTextChangeListener(new SpenTextChangeListener() {
			
			@Override
			public boolean onSelectionChanged(int arg0, int arg1) {
				return false;
			}
			
			@Override
			public void onMoreButtonDown(SpenObjectTextBox arg0) {
				
			}
			
			@Override
			public void onFocusChanged(boolean isFocused) {
				// Losing focus ends the edit and gaining focus starts it, so subclasses get one
				// hook call per focus change.
				if (!isFocused) {
					onEditTextFinish();
                } else {
                	onEditTextStarted();
                }
			}
			
			@Override
			public void onChanged(SpenSettingTextInfo arg0, int arg1) {
				
			}
		});
	}
	
	abstract protected void onEditTextStarted();
	abstract protected void onEditTextFinish();
	
	/**
	 * Unlike createDocument, this appends no page and does not call setPageDoc, so a page must be
	 * added or set before anything is shown; a failure while closing the old document is swallowed
	 * so the new one is still created.
	 */
	public void prepareNoteDocument(int width, int height) throws IOException {
		try{
			if (spenNoteDoc != null) {
				spenNoteDoc.close();
			}
		}catch(Exception e){
			
		}
		documentRect = new Rect(0, 0, width, height);
		spenNoteDoc		   =  		new SpenNoteDoc(context, width, height);	
	}

	
	public void createDocument(Rect rect) throws IOException{			
		documentRect = rect;
		
		// Builds a document the size of rect with one white page and shows it at once. Any earlier
		// document is closed first.
		if (spenNoteDoc != null)
			spenNoteDoc.close();
		spenNoteDoc    = new SpenNoteDoc(context, rect.width(), rect.height());
        spenPageDoc     =       spenNoteDoc.appendPage();
        spenPageDoc.setBackgroundColor(Color.WHITE);
        setPageDoc(spenPageDoc, true);
        
	}
	
	/**
	 * Appends a page after the last one (the insert index is the page count), makes it current
	 * with empty undo history, and tags it with the next id; on a new view the first call tags and
	 * returns 1 and leaves pageId at 2.
	 */
	public int addPage(){
		spenPageDoc = spenNoteDoc.insertPage(spenNoteDoc.getPageCount());
		spenPageDoc.clearHistory();
		setPageDoc(spenPageDoc, 1, 0, 0);
		spenPageDoc.setExtraDataInt("id", pageId);
		return pageId++;
	}
	
	/**
	 * Returns the id of the page that was current before the call, which may differ from the page
	 * at index. The page that slides into index becomes current; if index was the last one, the
	 * new last page does, e.g. removing index 2 of 3 leaves 2 pages and shows index 1.
	 */
	public int removePage(int index){
		// Read before removal, while the current page is still open.
		int id = spenPageDoc.getExtraDataInt("id");
		spenNoteDoc.removePage(index);
		if (index < spenNoteDoc.getPageCount()) {
			spenPageDoc = spenNoteDoc.getPage(index);
		} else {
			spenPageDoc = spenNoteDoc.getPage(spenNoteDoc.getPageCount() - 1);
		}
		setPageDoc(spenPageDoc, 0, 0, 0);
		spenPageDoc.clearHistory();
		return id;
	}
		
	public int getToolType(){
		return toolType;
	}
	
	/**
	 * Takes effect once: later calls return early while a layout is stored. It sets a black pen of
	 * size 0 on the view and, if given, on the layout; with a null layout nothing is stored, so
	 * the next call runs again.
	 */
	public void setSpenSettings(SpenSettingPenLayout penLayout) {
		if (mPenSettingView != null) {
			return;
		}

		mPenSettingView = penLayout;
		SpenSettingPenInfo info = new SpenSettingPenInfo();		
		info.color = Color.BLACK;
		info.size = 0f;
		setPenSettingInfo(info);
		if (penLayout != null) {
			penLayout.setInfo(info);
		}
	}
	
	/**
	 * Copies the layout's current text settings onto the view; tLayout must not be null.
	 */
	public void setTextSettings(SpenSettingTextLayout tLayout) {
		this.mTextSettingView = tLayout;
		setTextSettingInfo(mTextSettingView.getInfo());
	}
	
	public void setSelectionSettings(SpenSettingSelectionLayout sLayout) {
		this.mSelectionSettingView = sLayout;
	}
	
	/**
	 * Failures while tearing down the surface are printed, not thrown, so the document below is
	 * still closed.
	 */
	public void close(){
		try {
			super.close();
			this.destroyDrawingCache();
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		if(spenNoteDoc != null)
			try {
				spenNoteDoc.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs whether or not a document existed, since the if above governs only the try
			// block.
			spenNoteDoc = null;
	}

	/**
	 * position must be a valid page index of the current document; the page is set without the
	 * update flag used in createDocument.
	 */
	public void setPage(int position) {
		spenPageDoc = spenNoteDoc.getPage(position);
		setPageDoc(spenPageDoc, false);
	}

	public int getPageCount() {
		return spenNoteDoc.getPageCount();
	}
	
	@Override
	public SpenPageDoc getPageDocument(){
		return  spenPageDoc;
	}
	
	@Override
	public SpenNoteDoc getNoteDocument(){
		return  spenNoteDoc;
	}
	
	/**
	 * The sync flag is not used: any open control is closed, then the view redraws.
	 */
	@Override
	public void update(boolean sync) {
		this.closeControl();
		this.update();
	}
	

	/**
	 * Returns a width by height rectangle centred on screen point (x, y) in document units. The
	 * size is scaled up by zoom and then divided by it again, so it comes out unchanged: with zoom
	 * 2, pan (10, 0), x 100, y 50 and size 20, the result is left 50, top 15, right 70, bottom 35.
	 */
	public RectF getRealPoint(float x, float y, float width, float height) {
		float xPan = this.getPan().x;
		float yPan = this.getPan().y;
		float xZoom = this.getZoomRatio();
		float yZoom = this.getZoomRatio();

		width = width * xZoom;
		height = height * yZoom;
		
		RectF rect = new RectF();
		rect.set((x - width / 2) / xZoom + xPan,
				(y - height / 2) / yZoom + yPan,
				(width / 2 + x) / xZoom + xPan,
				(height / 2 + y) / yZoom + yPan);
		
		return rect;
	}

	/**
	 * Uses three mappings. When zoom is 1 or more, it divides by zoom and adds pan, so zoom 2, pan
	 * x 100 and x 400 give 300. When zoom is below 1, it either divides by zoom only or scales
	 * around the page centre.
	 */
	public PointF getDocumentPoint(PointF point, boolean isZoomRatio) {
	    float x = point.x;
	    float y = point.y;
	    
	    float zoom = this.getZoomRatio();
	    
	    PointF newPoint = null;
	    
	    if (zoom < 1) {
	        if (isZoomRatio) {
	            // Coordinates based on zoom ratio.
	            x /= zoom;
	            y /= zoom;
	        } else {
	            // Coordinates based on screen.
	            // Gets the document coordinates 
	            float halfX = spenPageDoc.getWidth() * 0.5f;
	            float halfY = spenPageDoc.getHeight() * 0.5f;
	            // Scales the offset from the page centre, e.g. with page width 1000 and zoom 0.5,
	            // x 400 becomes 500 + (400 - 500) / 0.5 = 300.
	            x = halfX + (x - halfX) / zoom;
	            y = halfY + (y - halfY) / zoom;
	        }
	        newPoint = new PointF(x, y);
	    } else {
	        PointF pan = this.getPan();
	        x = x / zoom + pan.x;
	        y = y / zoom + pan.y;
	        newPoint = new PointF(x, y);
	    }
	    
	    return newPoint;
	}
	
}
