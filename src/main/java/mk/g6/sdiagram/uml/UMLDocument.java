/*
 * Links a pen-SDK drawing view to a model of UML shapes and links, keeping for each page a map of
 * shapes by element id, a map of links by element id and a HistoryManager, all found by the page's
 * "id" extra int. Stylus strokes from onTouch go to the ShapeRecognizer, which calls back into
 * onNewObject to build a shape or join two shapes with a line. Edits, moves, fills, deletes and
 * text changes queue history entries, commit them as one undo step and set hasChanges. The
 * page-effect listener swaps the three per-page fields whenever the shown page changes. save and
 * load turn all pages to and from versioned JSON.
 */
package mk.g6.sdiagram.uml;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenContextMenuItemInfo;
import com.samsung.android.sdk.pen.engine.SpenControlListener;
import com.samsung.android.sdk.pen.engine.SpenFlickListener;
import com.samsung.android.sdk.pen.engine.SpenHoverListener;
import com.samsung.android.sdk.pen.engine.SpenPageEffectListener;
import com.samsung.android.sdk.pen.engine.SpenTouchListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.DocumentControlListener;
import mk.g6.sdiagram.DocumentInterface;
import mk.g6.sdiagram.SDocumentView;
import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.shapes.ShapeGenerator;
import mk.g6.sdiagram.shapes.ShapeRecognizer;
import mk.g6.sdiagram.shapes.ShapeType;
import mk.g6.sdiagram.uml.history.HistoryChangeListener;
import mk.g6.sdiagram.uml.history.HistoryManager;
import mk.g6.sdiagram.uml.history.data.ObjectCreated;
import mk.g6.sdiagram.uml.history.data.ObjectFillUpdated;
import mk.g6.sdiagram.uml.history.data.ObjectLineUpdate;
import mk.g6.sdiagram.uml.history.data.ObjectMoved;
import mk.g6.sdiagram.uml.history.data.ObjectRemoved;
import mk.g6.sdiagram.uml.history.data.ObjectStrokeUpdate;
import mk.g6.sdiagram.uml.history.data.ObjectTextUpdated;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as control, touch, flick and page listener of its own view, so selection menus,
 * touches, hovers and page flicks all come back into this class and share its selection and
 * per-page fields.
 */
@SuppressLint("ViewConstructor")
public class UMLDocument extends SDocumentView implements SpenControlListener,SpenTouchListener,DocumentInterface,SpenFlickListener{

  private static final String TYPE_FREE_DRAW = "FREE_DRAW";
  /**
   * Item ids for the selection context menu. onCreated adds items with these ids and
   * onMenuSelected switches on them, so every id must be unique among the menu constants,
   * including the two instance constants below.
   */
  private static final int CONTEXT_MENU_DELETE = 1;
  private static final int CONTEXT_MENU_COPY = 2;
  private static final int CONTEXT_MENU_EDIT_TEXT = 3;
  private static final int CONTEXT_MENU_UPDATE_TEXT = 4;
  private static final int CONTEXT_MENU_UPDATE_PEN = 6;
  private static final int CONTEXT_MENU_BACKGROUND = 7;
  private static final int CONTEXT_MENU_GROUP = 8;
  private static final int CONTEXT_MENU_UNGROUP = 9;
  private static final int CONTEXT_MENU_EDIT_START_TEXT = 12;
  private static final int CONTEXT_MENU_EDIT_END_TEXT = 13;
  
  /**
   * Like the static ids, these are constant expressions and can be used as case labels. Bottom and
   * Top are only offered when exactly one object is selected.
   */
  private final int CONTEXT_MENU_MOVE_TO_BOTTOM = 10;
  private final int CONTEXT_MENU_MOVE_TO_TOP = 11;

  // Current Document related object
  private File fileDocument;
 
  
  // Event Listener
  private DocumentControlListener controlListener;
  /**
   * Kept in a field so load can call onFinish directly and bind the first page without waiting for
   * a page effect to end.
   */
  private SpenPageEffectListener pageChangeListener;

  // Current page
  private SparseArray<UMLBaseObject> umlObjects = new SparseArray<UMLBaseObject>();
  /**
   * Together with umlObjects above, this holds the current page's links by element id. Both fields
   * are replaced, not cleared, on a page switch, so each one is the same map as the current page's
   * entry in umlLinkList or umlObjectsList.
   */
  private SparseArray<UMLLine> umlLinks = new SparseArray<UMLLine>();

  // histories
  private HistoryChangeListener historyListener;
  /**
   * Undo stack of the current page only. Each page has its own in historyList, so undo and redo
   * never cross pages. Changes are queued with addChange and become one step on commit.
   */
  private HistoryManager historyManager;
  
  
  /**
   * Per-page stores keyed by the page's "id" extra int, not its index, so removing a page shifts
   * nothing. removePage drops all three entries for the removed id.
   */
  private SparseArray<SparseArray<UMLBaseObject>> umlObjectsList = new SparseArray<SparseArray<UMLBaseObject>>();
  private SparseArray<SparseArray<UMLLine>> umlLinkList = new SparseArray<SparseArray<UMLLine>>();
  private SparseArray<HistoryManager> historyList = new SparseArray<HistoryManager>();

  
  // Selection and editing state
  private UMLBaseObject objectForEdit;
  /**
   * The UML element found in the selection when the menu was created. onClosed and the text-edit
   * menu items read it later, after the SDK selection may have changed.
   */
  private UMLBaseObject selectedObj;
  /**
   * Last raw screen point from a touch or hover. onCreated passes it to the listener to place the
   * menu.
   */
  private PointF lastScreenPoint;
  /**
   * Where the latest ACTION_DOWN of the active tool landed. ACTION_UP measures the gesture length
   * from this point.
   */
  PointF firstSpenTouchPoint = null;
  
  // Settings
  private int orientation = Configuration.ORIENTATION_UNDEFINED;
  /**
   * When true, new and existing elements hide their placeholders and stylus strokes are not sent
   * to the recognizer.
   */
  private boolean freemode;
  /**
   * Arrow for new links when neither end shape has its own default. setLineStyle stores into it
   * only when nothing is selected.
   */
  private Arrow defaultArrow = Arrow.Relation;
  /**
   * Fill for new shapes. setFillColor stores into it only when no selected shape or template was
   * changed.
   */
  private int defaultFillColor = Color.WHITE;
  /**
   * Built with this view as its callback, so recognized shapes come back through onNewObject.
   */
  private ShapeRecognizer shapeRecognizer;
  
  
  // check file changes
  private boolean hasChanges = false;
  /**
   * Index of the shown page, set by the page listener and reported with the page count.
   */
  private int selectedPage = 0;

  /**
   * Read and cleared in onClosed. When set, the element in selectedObj is selected again after the
   * menu closes.
   */
  private boolean showMenuAgain;

  /**
   * Text settings captured when a menu opens or a text edit starts. They are handed to the
   * listener on start and finish of an edit and of a selection.
   */
  private SpenSettingTextInfo prevTextInfo;

  /**
   * Pen settings captured when the selection menu is created, passed back to the listener when the
   * menu closes.
   */
  private SpenSettingPenInfo prevPenInfo;

  /**
   * Resets the element id counter, so ids in a new view start over. It then records the
   * orientation, registers all listeners and loads the shape images. The recognizer needs this
   * view as its callback, so it is built after the control listener is stored.
   */
  public UMLDocument(Context context,DocumentControlListener docControlListener) {
    super(context);
    UMLBaseElement.resetNextId();
    orientation = getCurrentOrientation();
    
    //
    this.controlListener = docControlListener;
    
    //
    this.setControlListener(this);
    this.setFlickListener(this);
    this.shapeRecognizer = new ShapeRecognizer(context,this);
    
    // Runs when a page switch finishes. It finds the three stores for the new page's "id",
    // creating empty ones for a page not seen before, then binds the model to the page's SDK
    // objects.
    this.pageChangeListener = new SpenPageEffectListener() {
      @Override
      public void onFinish() {
        selectedPage = spenNoteDoc.getPageIndexById(spenPageDoc.getId());
        int pageId = spenPageDoc.getExtraDataInt("id");
        
        umlObjects = umlObjectsList.get(pageId);
        if(umlObjects == null) umlObjectsList.put(pageId, umlObjects = new SparseArray<UMLBaseObject>());
        
        umlLinks =  umlLinkList.get(pageId);
        if(umlLinks == null) umlLinkList.put(pageId, umlLinks = new SparseArray<UMLLine>());
        
        historyManager = historyList.get(pageId);
        if(historyManager == null) historyList.put(pageId, historyManager = new HistoryManager(UMLDocument.this));
        
        // Set Object and Contains
        ArrayList<SpenObjectBase> lst = spenPageDoc.getObjectList();
        // Every page object that carries an "id" extra is matched to a shape first, then to a
        // link. When the container the model holds is not equal to the page's object, the model
        // takes the page's object. The cast relies on every object with an id being a container.
        for(SpenObjectBase spenObjectBase: lst) {
          if(!spenObjectBase.hasExtraDataInt("id"))
            continue;
          Integer id = spenObjectBase.getExtraDataInt("id");
          
          UMLBaseObject obj = umlObjects.get(id);
          if(obj!=null && !obj.getContainer().equals(spenObjectBase)){
            obj.setContainer((SpenObjectContainer) spenObjectBase);
            // A shape match skips the link lookup, so an id used by both a shape and a link
            // rebinds only the shape.
            continue;
          }
          
          obj = umlLinks.get(id);
          if(obj!=null && !obj.getContainer().equals(spenObjectBase)){
            obj.setContainer((SpenObjectContainer) spenObjectBase);
          }
        }
        
        //
        update();
        
        //
        controlListener.onPageChange(selectedPage, spenNoteDoc.getPageCount());
      }
    };
    this.setPageEffectListener(pageChangeListener);
    
    this.setTouchListener(this);

    // Hover does three things. A secondary-button hover sets tool action 6 and selects toolbar
    // button 0. A jump of more than 10 pixels from the anchor restarts dwell detection. Staying
    // over the same object for more than 15 hover moves selects its container once.
    this.setHoverListener(new SpenHoverListener() {
      
      // Dwell state: the object under the pen, how many successive hover moves stayed on it, and
      // whether it was already selected during this dwell.
      UMLBaseObject hoveringObj;
      int hoveringCount = 0;
      boolean hovered = false;
      private PointF prevHoverPoint = new PointF();
      
      @Override
      public boolean onHover(View view, MotionEvent event) {
        lastScreenPoint = new PointF(event.getX(), event.getY());
        
        // Asks the parent view not to intercept touch events while the pen hovers over the page.
        view.getParent().requestDisallowInterceptTouchEvent(true);
        
        if(event.getButtonState() == MotionEvent.BUTTON_SECONDARY){
          setToolTypeAction(getToolType(), 6);
          controlListener.selectButton(0);
          
          // While the secondary button is held, the anchor follows the pen, so no dwell counting
          // happens.
          prevHoverPoint = new PointF(event.getX(), event.getY());
        } else {
          PointF point = new PointF(event.getX(),event.getY());
          // Example: anchor (100,100) and point (106,108) give a length of exactly 10, which is
          // not over 10, so counting goes on. A point of (107,108) gives about 10.6, which moves
          // the anchor and resets the count.
          if(PointF.length(prevHoverPoint.x-point.x,prevHoverPoint.y- point.y)>10){
            prevHoverPoint = point;
            hoveringObj = getNearestObject(point, false);
            hoveringCount = 0;
            hovered = false;
          } else if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER){
            hoveringObj = getNearestObject(point, false);
            hoveringCount = 0;
            hovered = false;
          } else if(!hovered){
            if(event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
              UMLBaseObject obj = getNearestObject(point, false);
              if(obj == hoveringObj){
                hoveringCount++;
                // Selection fires on the 16th matching move. After that, hovered blocks more
                // counting until the pen jumps more than 10 pixels or enters again. Members of a
                // user group have ungroup enabled and are not selected this way.
                if(hoveringCount>15 && obj!=null) {
                  hovered = true;
                  if(!obj.getContainer().isUngroupEnabled()){
                    spenPageDoc.selectObject(obj.getContainer());
                  }
                  update();
                }
              } else {
                // A different object under the pen becomes the new candidate, and its count starts
                // from zero.
                hoveringObj = obj;
                hoveringCount = 0;
              }
            }
          }
        }
        
        // Show toolbar
        if(event.getY() < 40 && event.getButtonState() ==  MotionEvent.BUTTON_SECONDARY ){
          // A secondary-button hover near the top edge, at y under 40, also opens the toolbar.
          controlListener.clickToolBar();
        }
        
        // Always consumes the hover event.
        return true;
      }
    });
    
    ShapeGenerator.loadImages(context);
  }

  /**
   * Maps the configuration orientation plus the display rotation to an ActivityInfo
   * screen-orientation constant. Portrait gives SCREEN_ORIENTATION_PORTRAIT at any rotation.
   * Landscape gives LANDSCAPE at rotation 0 or 90 and REVERSE_LANDSCAPE at 180 or 270. Anything
   * else falls through to LANDSCAPE. The context must be an Activity for the cast.
   */
  private int getCurrentOrientation(){
    int orientation = this.getResources().getConfiguration().orientation;
    
    // Uses the context field rather than getContext(), cast to Activity to reach the window
    // manager.
    int rotation = ((Activity) this.context).getWindowManager().getDefaultDisplay().getRotation();
    if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90){
      if(orientation == Configuration.ORIENTATION_PORTRAIT){
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      } else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      }
    } else if(rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270){
      if(orientation == Configuration.ORIENTATION_PORTRAIT){
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      } else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
    }
    
    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
  }
  
  /**
   * After the base creates the document, registers a fresh history and fresh stores for the first
   * page's id. These must exist before the first shape is added, because onAddObject uses
   * historyManager without a null check.
   */
  @Override
  public void createDocument(Rect rect) throws IOException {
    super.createDocument(rect);
    
    int pageId = spenPageDoc.getExtraDataInt("id");
    
    // History manipulator
    historyList.put(pageId,historyManager = new HistoryManager(this));
    
    //
    umlObjectsList.put(pageId, umlObjects = new SparseArray<UMLBaseObject>());
    umlLinkList.put(pageId, umlLinks = new SparseArray<UMLLine>());
  }

  /**
   * With a selection, changes the arrow of each selected link and records all of them as one undo
   * step. With no selection at all, only the default arrow for future links changes. A selection
   * with no links changes nothing, not even the default.
   */
  @Override
  public void setLineStyle(Arrow arrowType) {
    // This local flag hides the field of the same name, so the field is set through
    // this.hasChanges below.
    boolean hasChanges = false;
    
    // Modify only for selected objects...
    ArrayList<SpenObjectBase> objects = spenPageDoc.getSelectedObject();
    if (objects.size() > 0) {
      for (SpenObjectBase obj : objects) {
        if (obj.hasExtraDataInt("id")) {
          UMLLine line = umlLinks.get(obj.getExtraDataInt("id"));
          if (line != null) {
            historyManager.addChange(new ObjectLineUpdate(line));
            line.setArrowType(arrowType);
            hasChanges = true;
          }
        }
      }
      if(hasChanges){
        historyManager.commit();
        this.hasChanges = true;
        update();
      }
    } else{
      defaultArrow = arrowType;
    }
  }
  
  /**
   * Sets the arrow of one link by id as its own undo step. Returns false when the id is not a link
   * on the current page. Unlike setLineStyle, it does not call update().
   */
  @Override
  public boolean setLineType(int id,Arrow arrowType){
    UMLLine line = umlLinks.get(id);
    if (line != null) {
      historyManager.addChange(new ObjectLineUpdate(line));
      line.setArrowType(arrowType);
      historyManager.commit();
      hasChanges = true;
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Keeps the listener so nottifyHistoryState can attach it to another page's HistoryManager
   * later. Here only the current page's manager receives it.
   */
  public void setOnHistoryListener(HistoryChangeListener historyListener) {
    this.historyListener = historyListener;
    this.historyManager.setHistoryChangeListener(historyListener);
  }

  public boolean canUndo() {
    return this.historyManager.canUndo();
  }

  public boolean canRedo() {
    return this.historyManager.canRedo();
  }

  /**
   * Checking canUndo first means an empty stack leaves the view and hasChanges as they are. redo
   * below follows the same rule.
   */
  public void undo() {
    if (historyManager.canUndo()) {
      historyManager.undo();
      update();
      hasChanges = true;
    }
  }

  public void redo() {
    if (historyManager.canRedo()) {
      historyManager.redo();
      update();
      hasChanges  = true;
    }
  }
  
  /**
   * Both ids must be shapes on the current page. Each end gets its attachment point from its own
   * shape's setConnection, given the other shape's position, with the first end flagged true. The
   * line is stored under its id, appended to the page and recorded as one created step when a
   * history exists. Returns the new line so callers can change its text or placeholder.
   */
  @Override
  public UMLLine onAddLine(int firstObjId,int lastObjId, Arrow arrowType,SpenSettingPenInfo penInfo,SpenSettingTextInfo textInfo){
    UMLBaseObject obj1 = umlObjects.get(firstObjId);
    UMLBaseObject obj2 = umlObjects.get(lastObjId);
    // The line starts with a 0,0,100,100 rect. Its ends come from the two setConnection points
    // below.
    UMLLine line = new UMLLine(spenPageDoc, new RectF(0, 0, 100,100), penInfo, textInfo);
    PointF firstPoint = obj1.setConnection(line, obj2.getPosition(),true);
    PointF lastPoint = obj2.setConnection(line, obj1.getPosition(),false);
    line.setObjects(obj1,obj2);
    line.setPoints(firstPoint, lastPoint, arrowType, penInfo);
    // Ungroup disabled marks a container as one UML element rather than a user group. The GROUP
    // and UNGROUP menu items switch this flag, and hover selection and updateTextAndPenInfo read
    // it.
    line.getContainer().setUngroupEnabled(false);
    
    // Add to Array of objects
    umlLinks.put(line.getId(),line);
    
    spenPageDoc.appendObject(line.getContainer());

    // load creates links through this method while the history is disabled, and load's finally
    // block enables it again.
    if(historyManager!=null){
      historyManager.addChange(new ObjectCreated(line));
      historyManager.commit();
    }
    hasChanges = true;
    
    return line;
  }
  
  /**
   * The order is: mark the container as an element, append it to the page, register it by id, then
   * record creation as one step.
   */
  @Override
  public void onAddObject(UMLBaseObject obj) {
    obj.getContainer().setUngroupEnabled(false);
    spenPageDoc.appendObject(obj.getContainer());
    umlObjects.put(obj.getId(), obj);
    historyManager.addChange(new ObjectCreated(obj));
    historyManager.commit();
    hasChanges = true;
  }
  
  
  /**
   * Callback from the recognizer with the recognized type, its stroke container and its bounds. It
   * returns false when nothing was made: a circle too small, a template that failed, or a type
   * without a resource. Lines return true even when no shapes were joined.
   */
  @Override
  public boolean onNewObject(ShapeType shapeType, SpenObjectContainer obj, RectF rect) {
    SpenSettingPenInfo penInfo = getPenSettingInfo();
    SpenSettingTextInfo textInfo = getTextSettingInfo();
    if(shapeType == ShapeType.LINE || shapeType == ShapeType.CURVE){
      ArrayList<SpenObjectBase> objs = obj.getObjectList();
      
      // The line runs from the first point of the first stroke to the last point of the last
      // stroke, so only the two ends of a multi-stroke line count.
      PointF firstPoint = ((SpenObjectStroke)objs.get(0)).getPoints()[0];
      PointF lastPoint = ((SpenObjectStroke)objs.get(objs.size()-1)).getPoints()[((SpenObjectStroke)objs.get(objs.size()-1)).getPoints().length-1];
      
      UMLBaseObject obj1 = getNearestShapeObject(firstPoint, null);
      // The second lookup skips obj1. A line that starts and ends inside the same shape finds no
      // second shape unless another shape also contains the end point.
      UMLBaseObject obj2 = getNearestShapeObject(lastPoint, obj1);
      
      if(obj1!=null && obj2!=null){
        if(obj1.hasLinkTo(obj2)){
          Toast.makeText(context, "Already Connected", Toast.LENGTH_SHORT).show();
        } else{
          // The first shape's default arrow wins over the second's, and either one wins over the
          // view default.
          Arrow arrow = defaultArrow;
          if(obj1.hasDefaultArrow()){
            arrow = obj1.getDefaultArrow();
          } else if(obj2.hasDefaultArrow()){
            arrow = obj2.getDefaultArrow();
          }
          
          UMLLine newLine = onAddLine(obj1.getId(), obj2.getId(), arrow, penInfo,textInfo);
          if(freemode) newLine.hidePlaceholder();
          hasChanges  = true;
        }
      }
    } else if(shapeType == ShapeType.CIRCLE){
      // A circle needs a bounding side over 30. The generated stroke has a radius of half the
      // larger side plus 30; for example, a 60x40 rect gives 60*0.5+30 = 60.
      if(Math.max(rect.width(), rect.height())>30){
        SpenObjectStroke circle = ShapeGenerator.makeCircle(penInfo,rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height())*0.5f+30);
        UMLShape umlObject = new UMLShape(spenPageDoc, circle, rect, penInfo,textInfo,this.defaultFillColor);
        onAddObject(umlObject);
        if(freemode) umlObject.hidePlaceholder();
        hasChanges = true;
      } else {
        return false;
      }
    } else if(shapeType == ShapeType.RECT || shapeType == ShapeType.ROMB){
      SpenObjectStroke shapeStroke;
      // Without a recognizer container, a rectangle stroke is built from rect. Otherwise the
      // recognized container itself becomes the shape.
      if(obj == null){
        shapeStroke = ShapeGenerator.makeRect(penInfo, (int)rect.left, (int)rect.top, (int)rect.width(), (int)rect.height());
        UMLShape umlObject = new UMLShape(spenPageDoc, shapeStroke, rect, penInfo,textInfo,this.defaultFillColor);
        onAddObject(umlObject);
        if(freemode) umlObject.hidePlaceholder();
      } else {
        UMLShape umlObject = new UMLShape(spenPageDoc, obj, rect, penInfo, textInfo,this.defaultFillColor);
        onAddObject(umlObject);
        if(freemode) umlObject.hidePlaceholder();
      }
      hasChanges = true;
    } else {
      // Other types need a resource id. The template keeps its own size and is placed with its
      // top-left at rect's top-left, and rect is changed in place. Example: rect left 50, top 80
      // and a 200x120 template give 50,80,250,200.
      if(shapeType.hasRes()){
        try {
          UMLTamplateObject umlObject = UMLTamplateObject.fromResource(spenPageDoc,penInfo,textInfo, context, shapeType.getResId());
          RectF objRect =umlObject.getContainer().getRect();
          rect.right = rect.left+objRect.width();
          rect.bottom = rect.top+objRect.height();
          umlObject.getContainer().setRect(rect, false);
          onAddObject(umlObject);
          if(freemode) umlObject.hidePlaceholder();
          hasChanges = true;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * A move is recorded only when the object has a previous placement to restore. onResize(false)
   * runs either way.
   */
  @Override
  public void onObjectMoved(UMLBaseObject obj){
    if(obj.hasPrevPlacement()){
      historyManager.addChange(new ObjectMoved(obj));
      historyManager.commit();
    }
    obj.onResize(false);
    hasChanges = true;
  }

  /**
   * Removes the shape and every link attached to it and records all removals as one undo step, so
   * one undo brings back the shape with its links. Always returns true.
   */
  @Override
  public boolean onObjectDelete(UMLBaseObject object) {
    spenPageDoc.removeObject(object.getContainer());
    umlObjects.remove(object.getId());
    historyManager.addChange(new ObjectRemoved(object));
    
    // Remove all Lines from object before remove
    List<UMLLine> removedLinks = object.removeLinks();
    for(UMLLine umlLine:removedLinks){
      umlLinks.remove(umlLine.getId());
      historyManager.addChange(new ObjectRemoved(umlLine));
      spenPageDoc.removeObject(umlLine.getContainer());
    }
    
    historyManager.commit();
    hasChanges = true;
    return true;
  }

  /**
   * Removes one link as its own undo step. The step is committed before unsetConnection detaches
   * the line from its two shapes. Always returns true.
   */
  @Override
  public boolean onLineDelete(UMLLine umlLine) {
    spenPageDoc.removeObject(umlLine.getContainer());
    umlLinks.remove(umlLine.getId());
    historyManager.addChange(new ObjectRemoved(umlLine));
    
    historyManager.commit();
    umlLine.unsetConnection();
    hasChanges = true;
    return true;
  }
  
  /**
   * Starts a text edit on the tapped element. It opens the soft keyboard, captures the current
   * text settings in prevTextInfo, sets objectForEdit and tells the listener. The keyboard is
   * toggled before the type is checked, so it also toggles when a template with no labels returns
   * false, or when an element fits none of the branches and true is returned.
   */
  public boolean onObjectDoubleTap(UMLBaseObject object,PointF eventPoint){
    // The touch is turned into document coordinates. Only the several-label template case uses
    // this point, to pick the label under the touch.
    PointF touchPoint = getDocumentPoint(eventPoint,true);
    prevTextInfo = getTextSettingInfo();
    
    InputMethodManager imm = ((InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE));
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    
    // UMLLine is tested before UMLTextOjbect. The menu code treats a line as a UMLTextOjbect too,
    // so lines must take this branch first.
    if(object instanceof UMLLine) {
      UMLLine obj = (UMLLine)object;
      
      objectForEdit = obj;
      obj.updateText(getTextSettingInfo());
      obj.editText(prevTextInfo);
      
      this.controlListener.onTextEditStart(objectForEdit,prevTextInfo);
      update();
      
      hasChanges = true;
    } else if(object instanceof UMLTextOjbect){
      UMLTextOjbect obj = (UMLTextOjbect)object;
      
      objectForEdit = obj;
      obj.editText(prevTextInfo);
      
      this.controlListener.onTextEditStart(obj,prevTextInfo);
      update();
      
      hasChanges = true;
    } else if(object instanceof UMLTamplateObject){
      UMLTamplateObject obj = (UMLTamplateObject)object;
      
      int labelsCount = obj.getLabelsCount();
      if(labelsCount==0){
        return false;
      } else if(labelsCount==1){
        obj.editText(prevTextInfo);
        obj.updateText(getTextSettingInfo());
        objectForEdit = obj;
        
        update();
        controlListener.onTextEditStart(objectForEdit,prevTextInfo);
      } else {
        // editText with a point reports whether a label was hit. When none is, no edit starts, but
        // hasChanges is still set below.
        if(obj.editText(touchPoint.x, touchPoint.y, prevTextInfo))  {
          obj.updateText(getTextSettingInfo());
          objectForEdit = obj;
          
          update();
          controlListener.onTextEditStart(objectForEdit,prevTextInfo);
        }
      }
      
      
      hasChanges = true;
    }
    
    return true;
  }
  

  /**
   * The previous fill colour is captured and committed before updateFill, so undo brings it back.
   * The template overload below works the same way.
   */
  @Override
  public void setObjectFill(UMLShape obj,SpenSettingPenInfo penInfo){
    historyManager.addChange(new ObjectFillUpdated(obj,penInfo,obj.getFillColor()));
    historyManager.commit();
    
    obj.updateFill(penInfo.color);
    hasChanges = true;
  }
  
  @Override
  public void setObjectFill(UMLTamplateObject obj,SpenSettingPenInfo penInfo){
    historyManager.addChange(new ObjectFillUpdated(obj,penInfo,obj.getFillColor()));
    historyManager.commit();
    
    obj.updateFill(penInfo.color);
    hasChanges = true;
  }
  
  /**
   * Writes every page to JSON. For each page it makes that page current without effects, rebinds
   * containers as the page listener does, and writes the shapes, links and background. The page
   * shown before is then put back, and the document is written with version 1, its size and its
   * name. A thumbnail is made and hasChanges cleared. A JSON error inside a page, or any failure
   * while writing, returns false. Other IOException and JSONException failures propagate.
   */
  public boolean save(File file) throws IOException,JSONException
  {
    boolean saved;
    
    // Json array to store all pages
    JSONArray jarr = new JSONArray();
    
    int pagesCount = spenNoteDoc.getPageCount();
    for (int x = 0; x < pagesCount; x++) {
      SpenPageDoc pageDoc = spenNoteDoc.getPage(x);
      this.setPageDoc(pageDoc,false);
      
      int pageId = pageDoc.getExtraDataInt("id");
      // These locals hide the fields, so the current page's fields stay untouched while other
      // pages are read.
      SparseArray<UMLBaseObject> umlObjects = umlObjectsList.get(pageId);
      SparseArray<UMLLine> umlLinks = umlLinkList.get(pageId);
      
      // Set Object and Contains
      ArrayList<SpenObjectBase> lst = pageDoc.getObjectList();
      for(SpenObjectBase spenObjectBase: lst) {
        if(!spenObjectBase.hasExtraDataInt("id"))
          continue;
        Integer id = spenObjectBase.getExtraDataInt("id");
        
        UMLBaseObject obj = umlObjects.get(id);
        if(obj!=null && !obj.getContainer().equals(spenObjectBase)){
          obj.setContainer((SpenObjectContainer) spenObjectBase);
          continue;
        }
        
        obj = umlLinks.get(id);
        if(obj!=null && !obj.getContainer().equals(spenObjectBase)){
          obj.setContainer((SpenObjectContainer) spenObjectBase);
        }
      }
      
      JSONObject jobjPage = new JSONObject();
      
      JSONArray jarrShapes = new JSONArray();
      for (int i = 0, count = umlObjects.size(); i < count; i++) {
        UMLBaseObject obj = umlObjects.valueAt(i);
        jarrShapes.put(obj.toJson());
      }
      try {
        jobjPage.put("shapes", jarrShapes);
      } catch (JSONException e) {
        e.printStackTrace();
        return false;
      }
      
      JSONArray jarrLines = new JSONArray();
      for (int i = 0, count = umlLinks.size(); i < count; i++) {
        UMLLine obj = umlLinks.valueAt(i);
        jarrLines.put(obj.toJson());
      }
      try {
        jobjPage.put("links", jarrLines);
      } catch (JSONException e) {
        e.printStackTrace();
        return false;
      }
      
      jobjPage.put("background", pageDoc.getBackgroundColor());
      jobjPage.put("name", "???");
      
      jarr.put(jobjPage);
    }
    // The page in use is shown again.
    this.setPageDoc(spenPageDoc,false);
    
    //
    JSONObject doc = new JSONObject();
    // load accepts only version 1, so this number and that check must change together.
    doc.put("version", 1);
    doc.put("pages", jarr);
    doc.put("width", spenNoteDoc.getWidth());
    doc.put("height", spenNoteDoc.getHeight());
    doc.put("name", spenNoteDoc.getAppName());
    
    // Save JSONObject to file...
    try {
      // Save file...
      DocumentFile document = new DocumentFile(file);
      // verify runs before saveContent. Any exception from either is caught below and returns
      // false.
      document.verify();
      document.saveContent(doc);
      
      //
      controlListener.onSaveComplete();
      
      // fileDocument is set before saveThumbnail, which names the thumbnail after this path.
      fileDocument = file;
      
      // Generate thumb
      saveThumbnail();
      
      // Mark file as unchanged
      hasChanges = false;
      // update() runs on both success and failure, since the loop above switched pages.
      update();
      saved = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      update();
      saved = false;
    }
    
    return saved;
  }

  /**
   * Renders the current page scaled by the larger of 1024/width and 1024/height, centres it on a
   * transparent 1024x1024 bitmap and writes it as a PNG at the document path plus
   * Utills.EXTENSION_THUMB. Example: a 2048x1024 page gives fx 0.5 and fy 1.0, so the scale is
   * 1.0. A 2048x1024 capture would then be drawn at x −512, cropping equally at both sides.
   * Returns null on any failure.
   */
  private Bitmap saveThumbnail() {
    Bitmap bitmap = null;
    try {
      // create thumb to same location
      float sizeX = 1024;
      float sizeY = 1024;
      
      // Render to bitmap
      float fx = sizeX/spenPageDoc.getWidth();
      float fy = sizeY/spenPageDoc.getHeight();
      Bitmap bmpThumb = this.capturePage(fx>fy?fx:fy);
      
      // paste to 1024x1024 transparent bitmap
      bitmap = Bitmap.createBitmap((int)sizeX,(int)sizeY,Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawBitmap(bmpThumb, (sizeX-bmpThumb.getWidth())*0.5f, (sizeY-bmpThumb.getHeight())*0.5f, new Paint(Paint.ANTI_ALIAS_FLAG));
      
      // write to .thumb file
      FileOutputStream fos = new FileOutputStream(this.fileDocument.getPath()+Utills.EXTENSION_THUMB);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      bitmap = null;
    }
    
    return bitmap;
  }
  
  public void setDocumentFile(File file){
    this.fileDocument = file;
  }
  
  /**
   * Reads the file's JSON and loads it with each page's saved background. fileDocument changes
   * only when loading succeeds. A failure inside load(JSONObject) already shows its own toast and
   * returns false, so the toast here covers reading the file.
   */
  public boolean load(File file,boolean removePlaceholders){
    boolean loaded = false;
    try {
      // Extract File content
      DocumentFile document = new DocumentFile(file);
     
      if(this.load(document.getDocumentContent(),removePlaceholders,false)){
        fileDocument = file;
        loaded = true;
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getContext(), "loading failed", Toast.LENGTH_SHORT).show();
    }
    
    return loaded;
  }

  /**
   * Loads from a stream without touching fileDocument, so the loaded diagram has no file until it
   * is saved or one is set.
   */
  public boolean load(InputStream is,boolean removePlaceholders) {
    boolean loaded = false;
    try {
      // Extract File content
      JSONObject jobjDoc = DocumentFile.getDocumentContent(is);
      loaded = this.load(jobjDoc,removePlaceholders,false);
      
    } catch (Exception ex) {
      ex.printStackTrace();
      Toast.makeText(getContext(), "loading failed", Toast.LENGTH_SHORT).show();
    }
    
    return loaded;
  }
  
  /**
   * Rebuilds the whole note from version-1 JSON. It prepares a note of the saved size, then for
   * each page adds a page, sets its background, creates the shapes and then the links. Links must
   * come after shapes, because onAddLine looks up both ends by id. History is disabled during the
   * load and enabled again in finally. Any exception shows a toast and returns false.
   */
  public boolean load(JSONObject jobjDoc,boolean removePlaceholders,boolean transparentBg) {
    try {
      // check version... Currently version 1 only !
      if (!jobjDoc.has("version") || jobjDoc.getInt("version") != 1) {
        throw new Exception("Unsuported version!");
      }
      
      //
      if(this.historyManager!=null){
        historyManager.disable();
      }
      
      //prepare page
      int width   = Utills.getJsonInteger(jobjDoc,"width",null);
      int height  = Utills.getJsonInteger(jobjDoc,"height",null);
    
      
      // Equal width and height count as portrait.
      orientation = width > height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      prepareNoteDocument(width, height);

      // parse document
      int maxId = 0;
      JSONArray jarrPages = jobjDoc.getJSONArray("pages");
      for (int x = 0; x < jarrPages.length(); x++) {
        JSONObject page = jarrPages.getJSONObject(x);
        
        // addPage returns the new page's id, which keys its stores. The calls below act on
        // spenPageDoc as the new page.
        int id =  addPage();
        if(transparentBg){
          spenPageDoc.setBackgroundColor(Color.TRANSPARENT);
        } else {
          int backgroundColor = Utills.getJsonInteger(page,"background", null);
          spenPageDoc.setBackgroundColor(backgroundColor);
        }
        setSpenSettings(null);
        
        umlObjectsList.put(id, umlObjects = new SparseArray<UMLBaseObject>());
        umlLinkList.put(id, umlLinks = new SparseArray<UMLLine>());
        
        JSONArray jarrShapes = page.getJSONArray("shapes");
        JSONArray jarrLinks = page.getJSONArray("links");
        // Add shapes
        int count = jarrShapes.length();
        if (count > 0) {
          for (int i = 0; i < count; i++) {
            JSONObject jobj = jarrShapes.getJSONObject(i);
            
            // Types are matched ignoring case. Any type other than "shape" or "tamplate" is
            // skipped.
            String type = jobj.getString("type");
            if (type.equalsIgnoreCase("shape")) {
              UMLShape shape = new UMLShape(spenPageDoc, jobj);
              shape.getContainer().setUngroupEnabled(false);
              if(removePlaceholders) shape.hidePlaceholder();
              umlObjects.put(shape.getId(), shape);
              spenPageDoc.appendObject(shape.getContainer());
              maxId = Math.max(shape.getId(), maxId);
              
              
            } else if (type.equalsIgnoreCase("tamplate")) {
              UMLTamplateObject shape = new UMLTamplateObject(spenPageDoc, context, jobj);
              shape.getContainer().setUngroupEnabled(false);
              if(removePlaceholders) shape.hidePlaceholder();
              umlObjects.put(shape.getId(), shape);
              spenPageDoc.appendObject(shape.getContainer());
              maxId = Math.max(shape.getId(), maxId);
            }
          }
        }
        
        // Reset next id
        UMLBaseElement.setNextId(maxId);
        
        update();
        
        // Add Links
        count = jarrLinks.length();
        if (count > 0) {
          for (int i = 0; i < count; i++) {
            JSONObject jobj = jarrLinks.getJSONObject(i);
            Log.d("JOB", jobj.toString());
            
            // first and last are shape ids and must name shapes created above on this same page.
            int firstObjId = jobj.getInt("first");
            int lastObjId = jobj.getInt("last");
            Arrow arrowType = Arrow.fromName(jobj.getString("arrow"));
            
            //
            SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
            SpenSettingTextInfo textInfo = new SpenSettingTextInfo();
            
            //
            penInfo.color = jobj.getInt("penColor");
            penInfo.size = (float)jobj.getDouble("penSize");
            penInfo.name = jobj.getString("penName");
            
            //
            if(jobj.has("textColor")) textInfo.color = jobj.getInt("textColor");
            if(jobj.has("textSize")) textInfo.size = jobj.getInt("textSize");
            else textInfo.size = Utills.DEAULT_TEXT_SIZE;
            if(jobj.has("textFont")) textInfo.font = jobj.getString("textFont");
            if(jobj.has("textStyle")) textInfo.style = jobj.getInt("textStyle");

            // Add LINE to doc, under its saved id
            UMLBaseElement.setNextId(jobj.getInt("id") - 1);
            UMLLine line = this.onAddLine(firstObjId, lastObjId, arrowType, penInfo, textInfo);
            line.setText(jobj.getString("text"), textInfo);
            
            // Load relation labels...
            if(jobj.has("relLabels")){
              JSONArray jarrRelLabels = jobj.getJSONArray("relLabels");
              for(int j = 0, size  = jarrRelLabels.length(); j < size; j++){
                JSONObject jobjRel = jarrRelLabels.getJSONObject(j);
                
                SpenSettingTextInfo relTextInfo = new SpenSettingTextInfo();
                if(jobjRel.has("textColor")) relTextInfo.color = jobjRel.getInt("textColor");
                if(jobjRel.has("textSize")) relTextInfo.size = jobjRel.getInt("textSize");
                else relTextInfo.size = Utills.DEAULT_TEXT_SIZE;
                if(jobjRel.has("textFont")) relTextInfo.font = jobjRel.getString("textFont");
                if(jobjRel.has("textStyle")) relTextInfo.style = jobjRel.getInt("textStyle");
                
                // Each relation label has its own text settings and is placed by its saved label
                // id.
                line.setLabelText(jobjRel.getInt("id"), jobjRel.getString("text"), relTextInfo);
              }
            }
            line.setId(jobj.getInt("id"));
            maxId = Math.max(line.getId(), maxId);
            if(removePlaceholders) line.hidePlaceholder();
          }
        }
        // New ids follow every loaded id, the links' too.
        UMLBaseElement.setNextId(maxId);
      }
      
      // Set Name
      spenNoteDoc.setAppName(jobjDoc.has("name")?jobjDoc.getString("name"):"Untitle Diagram 1");
      
      // Set Page Doc
      spenPageDoc = spenNoteDoc.getPage(0);
      hasChanges = false;
      
      // spenPageDoc is set to page 0 first, so the listener binds page 0's stores and history. The
      // page is then shown with setPageDoc.
      this.pageChangeListener.onFinish();
      spenPageDoc = spenNoteDoc.getPage(0);
      setPageDoc(spenPageDoc,true);
      
      update();
      
      //
      this.controlListener.onLoadComplete();
    } catch (Exception ex) {
      ex.printStackTrace();
      Toast.makeText(getContext(), "loading failed", Toast.LENGTH_SHORT).show();
      return false;
    } finally {
      // History is enabled again on success and failure alike.
      historyManager.enable();
    }
    
    return true;
  }
  
  public boolean hasChanges() {
    return hasChanges;
  }
  
  /**
   * True once a save or a file load has succeeded, or after setDocumentFile.
   */
  public boolean hasFile(){
    return fileDocument != null;
  }
  
  public File getFile(){
    return fileDocument;
  }
  
  /**
   * Looks the id up among shapes, then links. An unknown id is ignored and does not mark the
   * document changed.
   */
  @Override
  public void setObjectPen(int id, SpenSettingPenInfo penInfo){
    UMLBaseElement obj = umlObjects.get(id);
    if(obj != null){
      setObjectPen(obj,penInfo);
    } else {
      obj = umlLinks.get(id);
      if(obj == null) return; 
      setObjectPen(obj,penInfo);
    }
    
    hasChanges  = true;
  }
  
  /**
   * The stroke is snapshotted and committed before updatePen, so each call is its own undo step.
   */
  public void setObjectPen(UMLBaseElement obj, SpenSettingPenInfo penInfo){
    historyManager.addChange(new ObjectStrokeUpdate(obj));
    historyManager.commit();
    
    obj.updatePen(penInfo);
    hasChanges  = true;
  }
  
  /**
   * Sets one label's text and applies the text settings as one undo step. For an unknown id,
   * getObject throws before addChange, so the history stays untouched and the exception is only
   * printed.
   */
  @Override
  public void setObjectText(int elementId,String text,int labelId, SpenSettingTextInfo textInfo){
    try {
      UMLBaseObject obj = getObject(elementId);
      
      historyManager.addChange(new ObjectTextUpdated(obj,labelId));
      historyManager.commit();
      
      obj.setLabelText(labelId,text,textInfo);
      obj.updateText(textInfo);
      
      hasChanges  = true;
    } catch (NoObjectException e) {
      e.printStackTrace();
    }
    
    
  }
  
  /**
   * Applies the text settings to each text-box child whose colour differs from
   * Utills.DEFAULT_TEXT_COLOR. Each change is recorded under the box's "TextID" extra when it has
   * one, else for the whole object. All changes commit together, and commit is called even when no
   * box was changed.
   */
  public void updateObjectText(UMLBaseObject obj, SpenSettingTextInfo textInfo){
    ArrayList<SpenObjectBase> childs = obj.getContainer().getObjectList();
    for(SpenObjectBase child: childs) {
      if(child instanceof SpenObjectTextBox){
        SpenObjectTextBox label = (SpenObjectTextBox)child;
        if(label.getTextColor() != Utills.DEFAULT_TEXT_COLOR){
          if(child.hasExtraDataInt("TextID")){
            historyManager.addChange(new ObjectTextUpdated(obj,child.getExtraDataInt("TextID")));
          } else {
            historyManager.addChange(new ObjectTextUpdated(obj));
          }
          
          label.setTextColor(textInfo.color);
          label.setFontSize(textInfo.size);
          if(textInfo.font!=null) label.setFont(textInfo.font);
          label.setTextStyle(textInfo.style);
        }
      }
    }
    
    historyManager.commit();
  }

  /**
   * Shapes are searched before links. An id found in neither throws NoObjectException.
   */
  private UMLBaseObject getObject(int elementId) throws NoObjectException {
    UMLBaseObject obj = umlObjects.get(elementId);
    if(obj == null){
      obj = umlLinks.get(elementId);
      if(obj == null){
        throw new NoObjectException(elementId);
      }
    }
    
    return obj;
  }
  

  /**
   * Returns the model object for the first selected SDK object that has an id, shapes before
   * links. Later selected objects are ignored. Returns null when no selected object has an id, or
   * when that id is in neither map.
   */
  private UMLBaseObject getSelectedObject(){
    UMLBaseObject obj = null;
    
    ArrayList<SpenObjectBase> objects = spenPageDoc.getSelectedObject();
    for (SpenObjectBase object : objects) {
      if (object.hasExtraDataInt("id")) {
    
        Integer id = object.getExtraDataInt("id");
        
        obj = umlObjects.get(id);
        if(obj == null) obj = umlLinks.get(id);
        
        break;
      }
      
    }
    
    return obj;
  }

  @Override
  protected void onEditTextStarted() {
  }

  /**
   * Records the edited label as one undo step before finishEditText. Clearing objectForEdit makes
   * a later finish with no new edit do nothing.
   */
  @Override
  protected void onEditTextFinish() {
    if(objectForEdit!=null){
      historyManager.addChange(new ObjectTextUpdated(objectForEdit,objectForEdit.getEditLabelId()));
      historyManager.commit();
      objectForEdit.finishEditText();
      
      this.controlListener.onTextEditFinish(prevTextInfo);
      objectForEdit = null;
      
      hasChanges  = true;
    }
  }

  /**
   * When the selection menu closes, hides the three setting panels and applies the current pen
   * settings to the objects that were selected. Text settings are applied too when the listener
   * reports they changed. Any text edit chosen from the menu is then started. The listener is told
   * the selection ended by passing null with the captured settings. Returns false.
   */
  @Override
  public boolean onClosed(ArrayList<SpenObjectBase> objectList) {
    mPenSettingView.setVisibility(View.GONE);
    mTextSettingView.setVisibility(View.GONE);
    mSelectionSettingView.setVisibility(View.GONE);

    updateTextAndPenInfo(objectList);
    
    // The text-edit menu items set objectForEdit, and the edit itself begins here once the menu
    // has closed.
    if(objectForEdit!=null){
      objectForEdit.editText(prevTextInfo);
      this.controlListener.onTextEditStart(objectForEdit,prevTextInfo);
    }
    
    // Control menu
    if(showMenuAgain){
      if(selectedObj!=null){
        spenPageDoc.selectObject(selectedObj.getContainer());
      }
      
      showMenuAgain = false;
    }
    
    if(selectedObj instanceof UMLLine){
      this.controlListener.onLineSelect(null,defaultArrow, prevTextInfo, prevPenInfo);
    } else if(selectedObj instanceof UMLShape){
      this.controlListener.onShapeSelect(null, this.defaultFillColor, prevTextInfo, prevPenInfo);
    } else if(selectedObj instanceof UMLTamplateObject){
      this.controlListener.onTemplateShapeSelect(null, this.defaultFillColor, prevTextInfo, prevPenInfo);
    }
    return false;
  }

  /**
   * Builds the menu for a new selection. It captures the pen and text settings, finds the UML
   * element, reports the menu place and the kind selected, then adds items. The menu place is the
   * element's previous placement, or the first object's rect. Returns true.
   */
  @Override
  public boolean onCreated(ArrayList<SpenObjectBase> objectList, ArrayList<Rect> rects, ArrayList<SpenContextMenuItemInfo> menu,
      ArrayList<Integer> ids, int flags, PointF menuPosition) {
    
    prevTextInfo = getTextSettingInfo();
    prevPenInfo = getPenSettingInfo();
    
    selectedObj = getSelectedObject();
    
    // With no UML element found, objectList must hold at least one object for get(0).
    controlListener.onMenuShow(lastScreenPoint,selectedObj!=null?selectedObj.getPrevPlacement():objectList.get(0).getRect());
    controlListener.hideShapesAnimation(0,false);
    
    if(selectedObj instanceof UMLLine){
      this.controlListener.onLineSelect((UMLLine)selectedObj,defaultArrow, prevTextInfo, prevPenInfo);
    }
    
    // Edit items appear only when exactly one text object is selected. A line gets start, main and
    // end text. Other text objects get a single edit item.
    if(selectedObj instanceof UMLTextOjbect && objectList.size()==1){
      if(this.selectedObj instanceof UMLLine){
        menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_EDIT_START_TEXT, "Start Text", true));
        menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_EDIT_TEXT, "Main Text", true));
        menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_EDIT_END_TEXT, "End Text", true));
      } else {
        menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_EDIT_TEXT, "Edit Text", true));
      }
    }
    
    if(selectedObj instanceof UMLShape){
      this.controlListener.onShapeSelect((UMLShape)selectedObj,this.defaultFillColor, prevTextInfo, prevPenInfo);
    } else if(selectedObj instanceof UMLTamplateObject){
      this.controlListener.onTemplateShapeSelect((UMLTamplateObject)selectedObj,this.defaultFillColor, prevTextInfo, prevPenInfo);
    }
    
    if (objectList.size() > 1) {
      menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_GROUP, "Group", true));
    }
      
    // Ungroup is offered only when no UML element was found and some selected object is a
    // container.
    if(selectedObj==null){
      for(SpenObjectBase obj: objectList){
        if(obj.getType() == SpenObjectBase.TYPE_CONTAINER){
          menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_UNGROUP, "Ungroup", true));
          break;
        }
      }
    }
    
    if(objectList.size()==1){
      menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_MOVE_TO_BOTTOM, "Bottom", true));
      menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_MOVE_TO_TOP, "Top", true));
    }
    menu.add(new SpenContextMenuItemInfo(CONTEXT_MENU_DELETE, "Delete", true));

    return true;
  }
  
  /**
   * Acts on the chosen item. spenObject is the first selected object, used by the Bottom and Top
   * items, so objectList must not be empty. Always returns true.
   */
  @Override
  public boolean onMenuSelected(ArrayList<SpenObjectBase> objectList, int itemId) {
    SpenObjectBase spenObject = objectList.get(0);
    switch (itemId) {
    case CONTEXT_MENU_COPY:
      Toast.makeText(context, "Feature not implemented.", Toast.LENGTH_SHORT).show();
    break;
    case CONTEXT_MENU_DELETE:
      // Selected groups (containers without an id, unlike UML elements) that contain UML shapes
      // are ungrouped first, and their shape children are collected. The list is shared across all
      // selected groups.
      ArrayList<SpenObjectBase> objListGroupContainer = new ArrayList<SpenObjectBase>();
      // Ungrouping is only done for a group once the shared list holds a shape. A group listed
      // after another group with shapes is therefore ungrouped too.
      for(SpenObjectBase selectedObj:objectList){
        if(selectedObj.getType() == SpenObjectBase.TYPE_CONTAINER && !selectedObj.hasExtraDataInt("id")){
          SpenObjectContainer objContainer = (SpenObjectContainer)selectedObj;
          
          for(SpenObjectBase obj:objContainer.getObjectList()){
            if (obj.hasExtraDataInt("id")) {
              Integer id = obj.getExtraDataInt("id");
              
              UMLBaseObject objTemp = umlObjects.get(id);
              if(objTemp!=null){
                objListGroupContainer.add(obj);
              }
            }
          }
          
          if(objListGroupContainer.size()!=0) {
            spenPageDoc.ungroupObject(objContainer, false);
          }
        }
      }
      
      // The rest of the selection is deleted with them.
      objListGroupContainer.addAll(objectList);
      
      //
      for(SpenObjectBase spenObjectBase:objListGroupContainer){
        if (spenObjectBase.hasExtraDataInt("id")) {
          Integer id = spenObjectBase.getExtraDataInt("id");
          
          // entity
          UMLBaseObject objTemp = umlObjects.get(id);
          if(objTemp!=null){
            onObjectDelete(objTemp);
            continue;
          }
          
          // connection
          UMLLine line = umlLinks.get(id);
          if(line != null){
            onLineDelete(line);
          }
        }
      }
      
      // closeControl runs after all deletes and before update.
      closeControl();
      update();
    break;
    // Fills each selected UMLShape with the current pen colour. setObjectFill commits per object,
    // so each fill is its own undo step.
    case CONTEXT_MENU_BACKGROUND:
      for (SpenObjectBase obj : objectList) {
        if (obj.hasExtraDataInt("id")) {
          int id = obj.getExtraDataInt("id");
          UMLBaseObject entity = umlObjects.get(id);
          if (entity != null && entity instanceof UMLShape) {
            setObjectFill((UMLShape) entity,getPenSettingInfo());
          }
        }
      }
      
      closeControl();
      update();
    break;
    
    // Members are marked ungroup-enabled before grouping, which marks them as parts of a user
    // group. The new group is then selected.
    case CONTEXT_MENU_GROUP:
      for(SpenObjectBase selectedObj:objectList){
        if(selectedObj.getType() == SpenObjectBase.TYPE_CONTAINER && selectedObj.hasExtraDataInt("id")){
          Integer id = selectedObj.getExtraDataInt("id");
          UMLBaseObject objTemp = umlObjects.get(id);
          if(objTemp!=null){
            objTemp.getContainer().setUngroupEnabled(true);
          } else {
            UMLLine line = umlLinks.get(id);
            if(line != null) line.getContainer().setUngroupEnabled(true);
          }
        }
      }
      
      SpenObjectContainer objContainer = spenPageDoc.groupObject(objectList, false);
      
      closeControl();
      spenPageDoc.selectObject(objContainer);
      update();
    break;
    
    // Every selected container is dissolved and its children collected. UML elements among them
    // get ungroup disabled again, making them single elements. All the children become the new
    // selection.
    case CONTEXT_MENU_UNGROUP:
      ArrayList<SpenObjectBase> objList = new ArrayList<SpenObjectBase>();
      for(SpenObjectBase selectedObj:objectList){
        if(selectedObj.getType() == SpenObjectBase.TYPE_CONTAINER){
          SpenObjectContainer container = (SpenObjectContainer)selectedObj;
          for(SpenObjectBase obj:container.getObjectList()){
            objList.add(obj);
          }
          
          spenPageDoc.ungroupObject(container, false);
        }
      }
      // set ungroup enabled
      for(SpenObjectBase selectedObj:objList){
        if(selectedObj.getType() == SpenObjectBase.TYPE_CONTAINER && selectedObj.hasExtraDataInt("id")){
          Integer id = selectedObj.getExtraDataInt("id");
          UMLBaseObject objTemp = umlObjects.get(id);
          if(objTemp!=null){
            objTemp.getContainer().setUngroupEnabled(false);
          } else {
            UMLLine line = umlLinks.get(id);
            if(line != null) line.getContainer().setUngroupEnabled(false);
          }
        }
      }
      
      closeControl();
      spenPageDoc.selectObject(objList);
      update();
      
    break;
    
    case CONTEXT_MENU_MOVE_TO_BOTTOM:
      // The step is relative to the current index: from index 3, a step of −3 lands at 0.
      spenPageDoc.moveObjectIndex(spenObject, -spenPageDoc.getObjectIndex(spenObject), true);
      update();
    break;
    
    case CONTEXT_MENU_MOVE_TO_TOP:
      // With 10 objects and the object at index 3, the step is 10−1−3 = 6, landing at index 9, the
      // top.
      spenPageDoc.moveObjectIndex(spenObject, spenPageDoc.getObjectCount(true)-1-spenPageDoc.getObjectIndex(spenObject), true);
      update();
    break;
    
    case CONTEXT_MENU_UPDATE_TEXT:
      update();
    break;
    
    case CONTEXT_MENU_EDIT_START_TEXT:
      // The cast relies on onCreated offering these items only when one UMLTextOjbect is selected.
      // prepareEdit(0) picks the start label, while the main text below takes no prepareEdit call.
      objectForEdit = (UMLTextOjbect)this.selectedObj;
      objectForEdit.updateText(getTextSettingInfo());
      objectForEdit.prepareEdit(0);
      
      closeControl();
      update();
      
    break;
    
    case CONTEXT_MENU_EDIT_TEXT:
      objectForEdit = (UMLTextOjbect)this.selectedObj;
      objectForEdit.updateText(getTextSettingInfo());
      
      closeControl();
      update();
    break;
    
    case CONTEXT_MENU_EDIT_END_TEXT:
      objectForEdit = (UMLTextOjbect)this.selectedObj;
      objectForEdit.updateText(getTextSettingInfo());
      // prepareEdit(1) picks the end label. As with the other two, the edit starts in onClosed.
      objectForEdit.prepareEdit(1);
      
      closeControl();
      update();
      
    break;
    
    default:
    break;
    
    }

    return true;
  }
  
  /**
   * After the SDK moves or resizes objects, each shape in the list records a move if it has a
   * previous placement, then gets onResize(true). So does each shape inside a listed container
   * that has no id. All moves commit as one step. Ids that are not shapes, such as links, get
   * nothing.
   */
  @Override
  public void onObjectChanged(ArrayList<SpenObjectBase> objects){
    boolean changed = false;
    for(SpenObjectBase object: objects) {
      if(object.hasExtraDataInt("id")){
        Integer id = object.getExtraDataInt("id");
        
        UMLBaseObject obj = umlObjects.get(id);
        if(obj!=null){
          if(obj.hasPrevPlacement()){
            historyManager.addChange(new ObjectMoved(obj));
            changed = true;
          }
          obj.onResize(true);
        }
        // An object with an id is never searched as a container, even when no shape matched it.
        continue;
      }
      
      if(object instanceof SpenObjectContainer){
        ArrayList<SpenObjectBase> childs = ((SpenObjectContainer)object).getObjectList();
        for(SpenObjectBase child: childs) {
          if(child.hasExtraDataInt("id")){
            Integer id = child.getExtraDataInt("id");
            UMLBaseObject obj = umlObjects.get(id);
            if(obj!=null){
              if(obj.hasPrevPlacement()){
                historyManager.addChange(new ObjectMoved(obj));
                changed = true;
              }
              obj.onResize(true);
            }
          }
        }
      }
    }
    
    if(changed) {
      historyManager.commit();
      hasChanges  = true;
    }
  }

  @Override
  public void onRectChanged(RectF rect, SpenObjectBase object) {
  }

  @Override
  public void onRotationChanged(float rotation,  SpenObjectBase object) {
  }

  
  /**
   * A secondary button sets tool action 2 and selects toolbar button 1. ACTION_DOWN of the active
   * tool closes the panels and stores the start point. On ACTION_UP, a movement under 5 pixels is
   * a tap: it may start a text edit and always clears loose strokes. Longer stylus strokes go to
   * the recognizer unless freemode is on. Always returns true.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if(event.getButtonState() ==  MotionEvent.BUTTON_SECONDARY ){
      setToolTypeAction(getToolType(), 2);
      this.controlListener.selectButton(1);
    }
    
    lastScreenPoint = new PointF(event.getX(), event.getY());
    if(event.getAction() == MotionEvent.ACTION_DOWN){
      mPenSettingView.setVisibility(View.GONE);
      mTextSettingView.setVisibility(View.GONE);
      mSelectionSettingView.setVisibility(View.GONE);
      
      controlListener.hideShapesAnimation(0,false);
      if(event.getToolType(0) == this.toolType){
        firstSpenTouchPoint = new  PointF(event.getX(), event.getY());
      }
    } else if(event.getAction() == MotionEvent.ACTION_UP){
      if(event.getToolType(0) == this.toolType){

        final PointF touchPoint = new PointF(event.getX(), event.getY());
        double distance = PointF.length(touchPoint.x-firstSpenTouchPoint.x, touchPoint.y-firstSpenTouchPoint.y);
        
        final UMLBaseObject object = getNearestObject(touchPoint,true);
        if(distance < 5){
          // A tap starts a text edit only on an element and only while the tool action is not 6.
          if (object != null && this.getToolTypeAction(toolType) != 6) {
            Handler h = new Handler();
            // Posting runs onObjectDoubleTap after this touch event has been handled, on the same
            // thread.
            h.post(new Runnable() {
              
              @Override
              public void run() {
               onObjectDoubleTap(object,touchPoint);
              }
            });
          } 
          
            // delete all temp strokeObject
            ArrayList<SpenObjectBase> ossList  = spenPageDoc.getObjectList(SpenObjectBase.TYPE_STROKE);
            for (SpenObjectBase spenObject : ossList) {
              spenPageDoc.removeObject(spenObject);
            }
            update();

          return true;
        } else {
          // recognize shapes only for the stylus
          if(toolType == MotionEvent.TOOL_TYPE_STYLUS){
            try{
              if(!isFreemode()){
                ArrayList<SpenObjectBase> ossList = spenPageDoc.getObjectList(SpenObjectBase.TYPE_STROKE);
                // The recognizer gets every stroke on the page, not just the last one drawn.
                this.shapeRecognizer.recognizeObjects(ossList);
              }
            }catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    
    return true;
  }

  /**
   * Returns a shape whose rect contains the point, skipping exceptObj, or null. The scan runs
   * backwards over the SparseArray, which keeps keys ascending, so among overlapping shapes the
   * one with the highest id wins.
   */
  private UMLBaseObject getNearestShapeObject(PointF point,UMLBaseObject exceptObj){
    boolean contains = false;
    
    int count = umlObjects.size();
    for (int i = count-1; i >=0; i--) {
      UMLBaseObject obj = umlObjects.valueAt(i);
      
      if(obj!=exceptObj){
        RectF objRect = obj.getRect();
        if (objRect != null) {
          contains = objRect.contains(point.x, point.y);
          if (contains) return obj;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Scans forward, so the lowest matching id wins. The test uses the line's rect, so any point in
   * a diagonal line's bounding box counts.
   */
  private UMLLine getNearestLineObject(PointF point){
    boolean contains = false;
    
    int count = umlLinks.size();
    for (int i = 0; i < count; i++) {
      UMLLine obj = umlLinks.valueAt(i);
      
      RectF objRect = obj.getRect();
      if (objRect != null) {
        contains = objRect.contains(point.x, point.y);

        if (contains) return obj;
      }
    }
    
    return null;
  }
  
  /**
   * Shapes take priority over links at the same point. isScaled goes to getDocumentPoint: hover
   * passes false and touch passes true.
   */
  private UMLBaseObject getNearestObject(PointF point,boolean isScaled){
    PointF documentPoint = getDocumentPoint(point, isScaled);
    UMLBaseObject obj = getNearestShapeObject(documentPoint,null);
    if(obj==null) {
      obj = getNearestLineObject(documentPoint);
    }
    
    return obj;
  }

  public int getFillColor(){
    return this.defaultFillColor;
  }
  
  /**
   * Fills every selected shape or template as one undo step. Only when none was changed does the
   * colour become the default for new shapes. Example: with just a link selected, nothing changes,
   * so the default becomes color.
   */
  public void setFillColor(int color){
    boolean changed = false;
    
    ArrayList<SpenObjectBase> objectList = spenPageDoc.getSelectedObject();
    for (SpenObjectBase object : objectList) {
      if (object.hasExtraDataInt("id")) {
        int id = object.getExtraDataInt("id");
        
        UMLBaseObject obj = umlObjects.get(id);
        if (obj != null){
          if(obj instanceof UMLShape){
            UMLShape shape = (UMLShape) obj;
            // The fill as it was is recorded before it changes, so undo brings it back.
            historyManager.addChange(new ObjectFillUpdated(shape,getPenSettingInfo(),shape.getFillColor()));
            shape.updateFill(color);
            changed  = true;
          } else if(obj instanceof UMLTamplateObject){
            UMLTamplateObject shape = (UMLTamplateObject) obj;
            historyManager.addChange(new ObjectFillUpdated(shape,getPenSettingInfo(),shape.getFillColor()));
            shape.updateFill(color);
            changed  = true;
          }
        }
      }
    }

    if(changed){
      historyManager.commit();
      update();
      hasChanges  = true;
    }  else {
      this.defaultFillColor  = color;
    }
  }
  
  /**
   * Works on prevSelect when given, else on the current selection. A user group, with ungroup
   * enabled, adds its id-bearing children, and a UML element container adds itself. If that yields
   * nothing, the raw list is used. Each element then gets the current pen settings as its own undo
   * step, plus text settings when the listener reports a text change.
   */
  public void updateTextAndPenInfo(ArrayList<SpenObjectBase> prevSelect){
    
    // Set new text and pen info
    // Set last pen style
    ArrayList<SpenObjectBase> objectList = new ArrayList<SpenObjectBase>();
    if(prevSelect == null){
      objectList.addAll(spenPageDoc.getSelectedObject());
    } else {
      objectList.addAll(prevSelect);
    }
    
    ArrayList<SpenObjectBase> objListGroup = new ArrayList<SpenObjectBase>();
    for(SpenObjectBase selectedObj:objectList){
      if(selectedObj.getType() == SpenObjectBase.TYPE_CONTAINER){
        SpenObjectContainer objContainer = (SpenObjectContainer)selectedObj; 
        if(objContainer.isUngroupEnabled()){
          for(SpenObjectBase obj:objContainer.getObjectList()){
            if (obj.hasExtraDataInt("id")) {
              objListGroup.add(obj);
            }
          }
        } else if (selectedObj.hasExtraDataInt("id")) {
          objListGroup.add(selectedObj);
        }
      }
    }
    
    if(objListGroup.size()==0){
      objListGroup.addAll(objectList);
    }
    
    boolean hasTextInfoChanges =  controlListener.isTextInfoChanged();
    for(SpenObjectBase spenObjectBase: objListGroup){
      if (spenObjectBase.hasExtraDataInt("id")) {
        int id = spenObjectBase.getExtraDataInt("id");
        
        UMLBaseObject obj = umlObjects.get(id);
        if(obj!=null){
          if(hasTextInfoChanges) updateObjectText(obj,getTextSettingInfo());
          setObjectPen(obj ,getPenSettingInfo());
        } else {
          UMLBaseObject line = umlLinks.get(id);
          if(line!=null){
            setObjectPen(line ,getPenSettingInfo());
            
            if(hasTextInfoChanges) updateObjectText(line,getTextSettingInfo());
          }
        }
        
      }
    }
    
    update();
  }


  /**
   * After clearing loose strokes, hides placeholders on every UMLTextOjbect, UMLTamplateObject and
   * link when freemode is on, or shows them when it is off.
   */
  public void setFreemode(boolean freemode) {
    this.freemode = freemode;
    
    // Leftover strokes are cleared when the mode changes.
    ArrayList<SpenObjectBase> ossList  = spenPageDoc.getObjectList(SpenObjectBase.TYPE_STROKE);
    for (SpenObjectBase spenObjectBase : ossList) {
      spenPageDoc.removeObject(spenObjectBase);
    }
    
    int count = umlObjects.size();
    for (int i = 0; i <count; i++) {
      UMLBaseObject obj = umlObjects.valueAt(i);
      if(obj instanceof UMLTextOjbect){
        if(freemode) ((UMLTextOjbect)obj).hidePlaceholder();
        else ((UMLTextOjbect)obj).showPlaceholder();
      } else if(obj instanceof UMLTamplateObject){
        if(freemode) ((UMLTamplateObject)obj).hidePlaceholder();
        else ((UMLTamplateObject)obj).showPlaceholder();
      }
    }
    
    //
    count = umlLinks.size();
    for (int i = 0; i < count; i++) {
      UMLLine obj = umlLinks.valueAt(i);
      
      if(freemode) obj.hidePlaceholder();
      else obj.showPlaceholder();
    }
    
    update();
  }

  public boolean isFreemode() {
    return this.freemode;
  }

  // Navigate with flick
  @Override
  public boolean onFlick(int direction) {
    // Direction 0 goes to the previous page and 1 to the next, wrapping around. With 3 pages,
    // previous of index 0 is (0−1+3)%3 = 2, and next of index 2 is (2+1+3)%3 = 0. Other directions
    // keep the page but return true. A single page returns false.
    boolean moved = true;
    
    int pageIndex = spenNoteDoc.getPageIndexById(spenPageDoc.getId());
    int pageCount = spenNoteDoc.getPageCount();
    if(pageCount>1){
      if(direction == 0){
        spenPageDoc = spenNoteDoc.getPage((pageIndex-1+pageCount)%pageCount);
        setPageDoc(spenPageDoc, 0, 0, 0f);
      } else if(direction == 1){
        spenPageDoc = spenNoteDoc.getPage((pageIndex+1+pageCount)%pageCount);
        setPageDoc(spenPageDoc, 1, 0, 0f);
      }
    }else {
      moved = false;
    }
    
    return moved;
  }

  @Override
  public int removePage(int index) {
    // The base returns the removed page's id, and its history and stores are dropped by that id.
    int id =super.removePage(index);
    
    historyList.remove(id);
    umlObjectsList.remove(id);
    umlLinkList.remove(id);
    
    hasChanges = true;
    return id;
  }

  /**
   * Set in the constructor from the device, and by load from the saved width and height.
   */
  public int getOrientation() {
    return orientation;
  }

  public void setName(String name) {
    this.getNoteDocument().setAppName(name);
    hasChanges = true;
  }

  /**
   * Attaches the saved listener to the current page's manager. It is needed after a page switch,
   * since setOnHistoryListener only reached the manager current at that time.
   */
  public void nottifyHistoryState() {
    historyManager.setHistoryChangeListener(historyListener);
  }
  
}
