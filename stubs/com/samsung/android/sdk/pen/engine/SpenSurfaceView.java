// Stand-in for the pen SDK's drawing engine view: shows one page drawn plainly (zoom 1, no pan),
// turns touches into strokes or selections by the tool type's action, and opens a plain
// selection control (a menu list) or text control (a text field) for the selected objects.
package com.samsung.android.sdk.pen.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectImage;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

public class SpenSurfaceView extends View {

	private static final int ACTION_STROKE = 2;
	private static final int ACTION_SELECTION = 6;
	private static final float TAP = 5;
	private static final float CORNER = 30;
	private static final int NONE = 0, STROKE = 1, SELECT = 2, MOVE = 3, RESIZE = 4, OWN = 5;

	private SpenPageDoc page;
	private final int[] toolActions = { 0, 1, ACTION_STROKE, 0, 0 };
	private SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
	/**
	 * Text settings are kept and handed back but never applied, whereas the SDK's view uses them
	 * for text typed into new text boxes.
	 */
	private SpenSettingTextInfo textInfo = new SpenSettingTextInfo();
	private int blankColor = Color.LTGRAY;

	private SpenTouchListener touchListener;
	private SpenHoverListener hoverListener;
	/**
	 * The flick listener is kept but never called in this stub, whereas the SDK's view calls it
	 * when the user flicks across the page.
	 */
	private SpenFlickListener flickListener;
	private SpenPageEffectListener pageEffectListener;
	private SpenControlListener controlListener;
	private SpenTextChangeListener textChangeListener;
	private final Runnable pageEffectFinish = new Runnable() {
		@Override
		public void run() {
			if (pageEffectListener != null) {
				pageEffectListener.onFinish();
			}
		}
	};

	// The open control: the objects it holds (null when none), its kind and its dialog.
	private ArrayList<SpenObjectBase> control;
	private boolean textControl;
	private AlertDialog controlDialog;
	private EditText textField;

	// The gesture in progress.
	private int gesture = NONE;
	private PointF down;
	private SpenObjectStroke stroke;
	private RectF startBounds;
	private final ArrayList<RectF> startRects = new ArrayList<RectF>();

	public SpenSurfaceView(Context context) {
		super(context);
	}

	public void setPageDoc(SpenPageDoc pageDoc, boolean isUpdate) {
		if (pageDoc != page) {
			closeControl();
		}
		page = pageDoc;
		invalidate();
	}

	/** Shows the page at once; the page-effect listener hears onFinish after this returns. */
	public void setPageDoc(SpenPageDoc pageDoc, int direction, int type, float centerY) {
		setPageDoc(pageDoc, true);
		removeCallbacks(pageEffectFinish);
		post(pageEffectFinish);
	}

	public void close() {
		removeCallbacks(pageEffectFinish);
		if (controlDialog != null) {
			controlDialog.dismiss();
		}
		controlDialog = null;
		control = null;
	}

	/** Redraws the page and opens or closes a control when the page's selection has changed. */
	public void update() {
		ArrayList<SpenObjectBase> selected = page == null ? new ArrayList<SpenObjectBase>() : page.getSelectedObject();
		if (control != null && !control.equals(selected)) {
			ArrayList<SpenObjectBase> objects = control;
			boolean wasText = endControl();
			notifyClosed(objects, wasText);
			selected = page.getSelectedObject();
		}
		if (control == null && !selected.isEmpty()) {
			openControl(selected);
		}
		invalidate();
	}

	/**
	 * The history steps are ignored and the whole page is redrawn, whereas the SDK's view redraws
	 * from the undo or redo steps it is given.
	 */
	public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] infos) {
		update();
	}

	/** Closes the open control, clears the selection and tells the listener. */
	public void closeControl() {
		if (control == null) {
			return;
		}
		ArrayList<SpenObjectBase> objects = control;
		boolean wasText = endControl();
		page.selectObject((SpenObjectBase) null);
		notifyClosed(objects, wasText);
		invalidate();
	}

	private boolean endControl() {
		if (textControl) {
			((SpenObjectTextBox) control.get(0)).setText(textField.getText().toString());
		}
		if (controlDialog != null) {
			controlDialog.dismiss();
		}
		controlDialog = null;
		control = null;
		return textControl;
	}

	private void notifyClosed(ArrayList<SpenObjectBase> objects, boolean wasText) {
		if (wasText) {
			if (textChangeListener != null) {
				textChangeListener.onFocusChanged(false);
			}
		} else if (controlListener != null) {
			controlListener.onClosed(objects);
		}
	}

	private void openControl(ArrayList<SpenObjectBase> selected) {
		final ArrayList<SpenObjectBase> objects = new ArrayList<SpenObjectBase>(selected);
		control = objects;
		textControl = objects.size() == 1 && objects.get(0) instanceof SpenObjectTextBox;
		if (textControl) {
			String text = ((SpenObjectTextBox) objects.get(0)).getText();
			textField = new EditText(getContext());
			textField.setText(text == null ? "" : text);
			controlDialog = new AlertDialog.Builder(getContext()).setView(textField)
					.setPositiveButton("Done", (d, which) -> closeControl())
					.setOnCancelListener(d -> closeControl()).create();
			showControlDialog();
			if (textChangeListener != null) {
				textChangeListener.onFocusChanged(true);
			}
			return;
		}
		ArrayList<Rect> rects = new ArrayList<Rect>();
		for (SpenObjectBase o : objects) {
			Rect r = new Rect();
			if (o.getRect() != null) {
				o.getRect().roundOut(r);
			}
			rects.add(r);
		}
		RectF bounds = bounds(objects);
		final ArrayList<SpenContextMenuItemInfo> menu = new ArrayList<SpenContextMenuItemInfo>();
		boolean show = controlListener == null || controlListener.onCreated(objects, rects, menu,
				new ArrayList<Integer>(), 0, new PointF(bounds.centerX(), bounds.top));
		if (!show || menu.isEmpty() || control != objects) {
			return;
		}
		String[] names = new String[menu.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = menu.get(i).name;
		}
		controlDialog = new AlertDialog.Builder(getContext()).setItems(names, (d, which) -> {
			if (controlListener != null) {
				controlListener.onMenuSelected(objects, menu.get(which).id);
			}
		}).create();
		showControlDialog();
	}

	// The control's dialog lets touches outside it reach the page.
	private void showControlDialog() {
		controlDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		controlDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		controlDialog.show();
	}

	private static RectF bounds(ArrayList<SpenObjectBase> objects) {
		RectF bounds = null;
		for (SpenObjectBase o : objects) {
			RectF r = o.getRect();
			if (r == null) {
				continue;
			}
			if (bounds == null) {
				bounds = new RectF(r);
			} else {
				bounds.union(r);
			}
		}
		return bounds == null ? new RectF() : bounds;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (page == null) {
			return true;
		}
		int kind = gesture;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			kind = touchDown(event);
		} else {
			touchMove(event);
		}
		boolean ended = event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL;
		if (ended) {
			gesture = NONE;
		}
		// Gestures on an open control are the control's own; the others go on to the listener.
		if (kind != OWN && kind != MOVE && kind != RESIZE && touchListener != null) {
			touchListener.onTouch(this, event);
		}
		if (ended && kind == SELECT) {
			update();
		}
		invalidate();
		return true;
	}

	private int touchDown(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		down = new PointF(x, y);
		gesture = NONE;
		if (control != null) {
			RectF b = bounds(control);
			if (b.contains(x, y)) {
				if (textControl) {
					return gesture = OWN;
				}
				startBounds = b;
				startRects.clear();
				for (SpenObjectBase o : control) {
					startRects.add(o.getRect());
				}
				return gesture = x > b.right - CORNER && y > b.bottom - CORNER ? RESIZE : MOVE;
			}
			closeControl();
		}
		int action = getToolTypeAction(event.getToolType(0));
		if (action == ACTION_STROKE) {
			stroke = new SpenObjectStroke(penInfo.name, penInfo.isCurvable);
			stroke.setColor(penInfo.color);
			stroke.setPenSize(penInfo.size);
			stroke.addPoint(down, event.getPressure(), (int) event.getEventTime());
			page.appendObject(stroke);
			gesture = STROKE;
		} else if (action == ACTION_SELECTION) {
			gesture = SELECT;
		}
		return gesture;
	}

	private void touchMove(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
		if (gesture == STROKE) {
			stroke.addPoint(new PointF(x, y), event.getPressure(), (int) event.getEventTime());
		} else if ((gesture == MOVE || gesture == RESIZE) && control != null) {
			float dx = x - down.x, dy = y - down.y;
			RectF b = startBounds;
			RectF target = gesture == MOVE ? new RectF(b.left + dx, b.top + dy, b.right + dx, b.bottom + dy)
					: new RectF(b.left, b.top, Math.max(b.left + 10, b.right + dx), Math.max(b.top + 10, b.bottom + dy));
			float sx = b.width() > 0 ? target.width() / b.width() : 1;
			float sy = b.height() > 0 ? target.height() / b.height() : 1;
			for (int i = 0; i < control.size(); i++) {
				RectF r = startRects.get(i);
				if (r != null) {
					control.get(i).setRect(new RectF(target.left + (r.left - b.left) * sx, target.top + (r.top - b.top) * sy,
							target.left + (r.right - b.left) * sx, target.top + (r.bottom - b.top) * sy), false);
				}
			}
			if (up && (dx != 0 || dy != 0) && controlListener != null) {
				controlListener.onObjectChanged(new ArrayList<SpenObjectBase>(control));
			}
		} else if (gesture == SELECT && up) {
			select(x, y);
		}
	}

	// A tap selects the topmost selectable object under it, a drag the objects inside its box.
	private void select(float x, float y) {
		ArrayList<SpenObjectBase> objects = page.getObjectList();
		ArrayList<SpenObjectBase> picked = new ArrayList<SpenObjectBase>();
		RectF box = new RectF(Math.min(down.x, x), Math.min(down.y, y), Math.max(down.x, x), Math.max(down.y, y));
		boolean tap = PointF.length(x - down.x, y - down.y) < TAP;
		for (int i = objects.size() - 1; i >= 0; i--) {
			SpenObjectBase o = objects.get(i);
			RectF r = o.getRect();
			if (r == null || !o.isVisible() || !o.isSelectable()) {
				continue;
			}
			if (tap ? r.contains(x, y) : box.contains(r)) {
				picked.add(0, o);
				if (tap) {
					break;
				}
			}
		}
		page.selectObject(picked);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		if (hoverListener != null) {
			hoverListener.onHover(this, event);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(blankColor);
		if (page == null) {
			return;
		}
		drawPage(canvas);
		if (control != null) {
			Paint p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLUE);
			canvas.drawRect(bounds(control), p);
		}
	}

	/** The whole page drawn at the given scale. */
	public Bitmap capturePage(float ratio) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * ratio)),
				Math.max(1, Math.round(page.getHeight() * ratio)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(ratio, ratio);
		drawPage(canvas);
		return bitmap;
	}

	private void drawPage(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(page.getBackgroundColor());
		canvas.drawRect(0, 0, page.getWidth(), page.getHeight(), p);
		for (SpenObjectBase o : page.getObjectList()) {
			drawObject(canvas, o);
		}
	}

	private void drawObject(Canvas canvas, SpenObjectBase o) {
		if (!o.isVisible()) {
			return;
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Rotation is never applied when drawing here, whereas the SDK draws each object turned by
		// its rotation.
		RectF r = o.getRect();
		if (o instanceof SpenObjectContainer) {
			for (SpenObjectBase child : ((SpenObjectContainer) o).getObjectList()) {
				drawObject(canvas, child);
			}
		} else if (o instanceof SpenObjectStroke) {
			// Every pen is drawn as the same round-capped polyline of one width, ignoring pressure
			// and the curve flag, whereas the SDK's pens vary the line by pen type and pressure.
			SpenObjectStroke s = (SpenObjectStroke) o;
			PointF[] points = s.getPoints();
			if (points == null || points.length == 0) {
				return;
			}
			p.setColor(s.getColor());
			p.setStrokeWidth(s.getPenSize());
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
			Path path = new Path();
			path.moveTo(points[0].x, points[0].y);
			for (PointF point : points) {
				path.lineTo(point.x, point.y);
			}
			canvas.drawPath(path, p);
		} else if (o instanceof SpenObjectImage) {
			Bitmap image = ((SpenObjectImage) o).getImage();
			if (image != null && !image.isRecycled() && r != null) {
				canvas.drawBitmap(image, null, r, p);
			}
		} else if (o instanceof SpenObjectTextBox) {
			SpenObjectTextBox t = (SpenObjectTextBox) o;
			if (t.getText() == null || r == null) {
				return;
			}
			p.setColor(t.getTextColor());
			p.setTextSize(t.getFontSize());
			// Text is drawn from the box's top-left in lines split only at newlines, with no
			// wrapping, font, style, alignment or gravity, whereas the SDK lays text out within
			// the box.
			float y = r.top;
			for (String line : t.getText().split("\n")) {
				y += t.getFontSize();
				canvas.drawText(line, r.left, y, p);
			}
		}
	}

	public void setToolTypeAction(int toolType, int action) {
		if (toolType >= 0 && toolType < toolActions.length) {
			toolActions[toolType] = action;
		}
	}

	public int getToolTypeAction(int toolType) {
		return toolType >= 0 && toolType < toolActions.length ? toolActions[toolType] : 0;
	}

	public void setPenSettingInfo(SpenSettingPenInfo info) {
		penInfo = copy(info);
	}

	public SpenSettingPenInfo getPenSettingInfo() {
		return copy(penInfo);
	}

	public void setTextSettingInfo(SpenSettingTextInfo info) {
		textInfo = copy(info);
	}

	public SpenSettingTextInfo getTextSettingInfo() {
		return copy(textInfo);
	}

	private static SpenSettingPenInfo copy(SpenSettingPenInfo info) {
		SpenSettingPenInfo c = new SpenSettingPenInfo();
		c.color = info.color;
		c.size = info.size;
		c.name = info.name;
		c.isCurvable = info.isCurvable;
		return c;
	}

	private static SpenSettingTextInfo copy(SpenSettingTextInfo info) {
		SpenSettingTextInfo c = new SpenSettingTextInfo();
		c.color = info.color;
		c.size = info.size;
		c.font = info.font;
		c.style = info.style;
		return c;
	}

	public float getZoomRatio() {
		return 1;
	}

	public PointF getPan() {
		return new PointF(0, 0);
	}

	public void setBlankColor(int color) {
		blankColor = color;
		invalidate();
	}

	public void setTouchListener(SpenTouchListener listener) {
		touchListener = listener;
	}

	public void setHoverListener(SpenHoverListener listener) {
		hoverListener = listener;
	}

	public void setFlickListener(SpenFlickListener listener) {
		flickListener = listener;
	}

	public void setPageEffectListener(SpenPageEffectListener listener) {
		pageEffectListener = listener;
	}

	public void setControlListener(SpenControlListener listener) {
		controlListener = listener;
	}

	public void setTextChangeListener(SpenTextChangeListener listener) {
		textChangeListener = listener;
	}
}
