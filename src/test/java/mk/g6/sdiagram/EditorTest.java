/*
 * Robolectric tests that start MainActivity on a wide landscape screen and drive it as a user
 * would, through stylus strokes, taps, hovers and finger drags sent by the static Drive helpers.
 * Results are read back from the UMLDocument view and its Spen page. Each test first calls start,
 * which builds a fresh activity and sets the main and doc fields that every other helper reads.
 * The document's shape and link maps are private, so objects and lines read them by reflection
 * through get and flatten them with values. Object menus are the latest AlertDialog: menu finds it
 * and pick chooses an item by its label.
 */
package mk.g6.sdiagram;

import static mk.g6.sdiagram.Drive.clickItem;
import static mk.g6.sdiagram.Drive.copyRawResource;
import static mk.g6.sdiagram.Drive.document;
import static mk.g6.sdiagram.Drive.idle;
import static mk.g6.sdiagram.Drive.items;
import static mk.g6.sdiagram.Drive.stylus;
import static mk.g6.sdiagram.Drive.tap;
import static mk.g6.sdiagram.Drive.textField;
import static mk.g6.sdiagram.Drive.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Shape;
import mk.g6.sdiagram.shapes.ShapeRecognizer;
import mk.g6.sdiagram.shapes.ShapeType;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLDocument;
import mk.g6.sdiagram.uml.UMLLine;
import mk.g6.sdiagram.uml.UMLShape;
import mk.g6.sdiagram.uml.UMLTamplateObject;
import mk.g6.sdiagram.uml.UMLTextOjbect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class EditorTest {

	/**
	 * Text colour a label is expected to have while it shows the placeholder text; the pen-tap
	 * test checks it both ways, before and after real text is typed.
	 */
	private static final int PLACEHOLDER = -7829367;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * main and doc are null until a test calls start, and each later start replaces both with the
	 * new activity's objects.
	 */
	private MainActivity main;
	private UMLDocument doc;

	@Test
	public void blankStartOpensNewDocument() {
		start(new Intent(ctx, MainActivity.class));
		assertEquals("New Document", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
		assertEquals("New Document", doc.getNoteDocument().getAppName());
		Rect display = new Rect();
		main.getWindowManager().getDefaultDisplay().getRectSize(display);
		// The note document is expected to be twice the display's size in each direction.
		assertEquals(2 * display.width(), doc.getNoteDocument().getWidth());
		assertEquals(2 * display.height(), doc.getNoteDocument().getHeight());
		assertTrue(main.findViewById(R.id.btnPen).isSelected());
		assertFalse(main.findViewById(R.id.btnSelect).isSelected());
		assertEquals(2, doc.getToolTypeAction(MotionEvent.TOOL_TYPE_STYLUS));
		View shapes = main.findViewById(R.id.layShapes);
		// The shapes panel is checked at two times: still visible and enabled 2400 ms after start,
		// then gone and disabled after 600 ms more.
		idle(2400);
		assertEquals(View.VISIBLE, shapes.getVisibility());
		assertTrue(shapes.isEnabled());
		idle(600);
		assertFalse(shapes.isEnabled());
		assertEquals(View.GONE, shapes.getVisibility());
	}

	// ---- An .sdg sent by another app

	@Test
	public void viewIntentOpensSdgAndLockedOneAsksPassword() throws Exception {
		// The sample is copied into the app's files directory so that a file URI can point at it.
		File file = copyRawResource(R.raw.model_diagram, new File(ctx.getFilesDir(), "sent.sdg"));
		start(view(file));
		assertEquals("Model Diagram Sample", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
		assertEquals(4, objects().size());
		assertEquals(3, lines().size());

		// Locking the same file means the next start reads a password-protected copy.
		new DocumentFile(file).setPassword("secret");
		start(view(file));
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock", shadowOf(unlock).getTitle().toString());
		// Nothing is loaded while the unlock dialog waits.
		assertEquals(0, objects().size());
		((EditText) unlock.findViewById(R.id.editUnlock)).setText("secret");
		unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs the work the dialog's button posted before the loaded objects are counted.
		idle(0);
		assertEquals(4, objects().size());
		assertEquals("Model Diagram Sample", doc.getNoteDocument().getAppName());

		// Cancelling the unlock dialog finishes the activity and starts DiagramManagerActivity
		// instead.
		start(view(file));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(main.isFinishing());
		assertEquals(DiagramManagerActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- Every shape of the panel dropped on the page

	@Test
	public void everyShapeOfThePanelDropsOnThePage() throws Exception {
		start(new Intent(ctx, MainActivity.class));
		GridView grid = main.findViewById(R.id.gridShapes);
		int count = grid.getAdapter().getCount();
		assertEquals(21, count);
		// The swipe goes from y 60 to 20, so it is mostly vertical.
		View row = grid.getChildAt(4); // an upward swipe scrolls the list and drops nothing
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 20, 60));
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 22, 20));
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, 22, 20));
		assertEquals(0, objects().size());
		int[] canvas = new int[2];
		doc.getLocationOnScreen(canvas);
		for (int i = 0; i < count; i++) {
			// Five columns at 180 px steps: item 0 lands at 300, 60 and item 20 at 300, 780.
			float x = 300 + 180 * (i % 5), y = 60 + 180 * (i / 5); // the last row 20 px above the canvas's bottom
			drag(i, x, y);
			// Index i of objects is expected to be the i-th drop.
			UMLBaseObject dropped = objects().get(i);
			// The dropped rect is in page coordinates, so the canvas's screen offset is added
			// before it is compared with the target, within half a pixel.
			assertEquals(x, canvas[0] + dropped.getRect().left, 0.5f);
			assertEquals(y, canvas[1] + dropped.getRect().top, 0.5f);
			ShapeType type = panel().get(i).getShapeStyle();
			// A panel type with a resource is expected to store that resource's entry name under
			// "res" in its JSON; a type without one becomes a plain UMLShape.
			if (type.hasRes()) {
				assertEquals(ctx.getResources().getResourceEntryName(type.getResId()),
						((UMLTamplateObject) dropped).toJson().getString("res"));
			} else {
				assertTrue(dropped instanceof UMLShape);
			}
		}
		assertEquals(21, objects().size());
		// The page's object count must match the map, so the drops leave no extra objects on the
		// page.
		assertEquals(21, doc.getPageDocument().getObjectCount(true));
	}

	// ---- Hand-drawn rectangle and circle; a tap clears loose strokes

	@Test
	public void stylusStrokesBecomeRectangleAndCircle() {
		start(new Intent(ctx, MainActivity.class));
		rect(100, 100, 300, 220);
		circle(500, 160, 60);
		assertEquals(2, objects().size());
		RectF r = objects().get(0).getRect();
		// The hand-drawn rectangle must come back with exactly the stroke's corners.
		assertEquals(new RectF(100, 100, 300, 220), r);
		RectF c = objects().get(1).getRect();
		assertEquals(500, c.centerX(), 2);
		assertEquals(120, c.width(), 2);
		// Recognised strokes are removed from the page.
		assertEquals(0, strokes());

		main.findViewById(R.id.btnMaximize).performClick();
		// A wavy stroke that matches no shape stays on the page as a stroke.
		stroke(100, 400, 200, 450, 300, 420);
		assertEquals(1, strokes());
		// A tap on an empty area clears the loose stroke and leaves both shapes.
		tap(doc, 800, 800);
		assertEquals(0, strokes());
		assertEquals(2, objects().size());
	}

	/** The recogniser's answers as ShapeRecognizer and ShapeTools join them; an empty request gets none. */
	@Test
	public void recognitionGivesRectangleCircleOrLine() {
		SpenPageDoc page = new SpenNoteDoc(ctx, 1000, 1000).appendPage();
		List<Object> calls = new ArrayList<>();
		// A dynamic proxy implements DocumentInterface: it returns the page for getPageDocument
		// and records the first argument of each onNewObject and update call.
		DocumentInterface document = (DocumentInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DocumentInterface.class }, (p, m, a) -> {
					if (m.getName().equals("getPageDocument")) return page;
					if (m.getName().equals("onNewObject") || m.getName().equals("update")) calls.add(a[0]);
					// A boolean-returning method must not answer null, because unboxing it would
					// throw NullPointerException; all other methods return null.
					return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
		ShapeRecognizer recognizer = new ShapeRecognizer(ctx, document);
		// A rectangle ending 10 px below its start, a 24-point circle, and a three-point stroke
		// with a slight bend.
		float[][] drawn = {
				{ 100, 100, 300, 100, 300, 220, 100, 220, 100, 110 },
				circlePoints(500, 500, 60),
				{ 100, 600, 300, 640, 500, 600 } };
		ShapeType[] kinds = { ShapeType.RECT, ShapeType.CIRCLE, ShapeType.LINE };
		for (int i = 0; i < drawn.length; i++) {
			SpenObjectStroke s = new SpenObjectStroke("pen");
			for (int j = 0; j < drawn[i].length; j += 2) s.addPoint(new PointF(drawn[i][j], drawn[i][j + 1]), 1, 0);
			page.appendObject(s);
			// Clearing the list means index 0 is the first call of this round.
			calls.clear();
			recognizer.recognizeObjects(page.getObjectList(SpenObjectBase.TYPE_STROKE));
			idle(0);
			// The first recorded argument is the recognised type, and the second is Boolean.TRUE.
			assertEquals(kinds[i], calls.get(0));
			assertEquals(Boolean.TRUE, calls.get(1));
			// The recognised stroke is removed, so each round sees only its own stroke.
			assertEquals(0, page.getObjectCount(true));
		}
		calls.clear();
		// An empty list must produce no calls at all.
		recognizer.recognizeObjects(new ArrayList<SpenObjectBase>());
		idle(0);
		assertTrue(calls.isEmpty());
	}

	// ---- Links and their arrows

	@Test
	public void lineLinksTwoShapesOnceWithTheirArrow() {
		start(new Intent(ctx, MainActivity.class));
		rect(100, 100, 250, 200);
		rect(450, 100, 600, 200);
		// The stroke runs from one rectangle's centre to the other's.
		stroke(175, 150, 350, 152, 525, 150);
		assertEquals(1, lines().size());
		UMLLine line = lines().get(0);
		assertEquals(Arrow.Relation, line.getArrowType());
		// The ends snap to the facing edges: the right edge of the first rectangle at x 250 and
		// the left edge of the second at x 450, both at y 150.
		assertEquals(new PointF(250, 150), get(line, "first"));
		assertEquals(new PointF(450, 150), get(line, "last"));

		// The same pair linked in the other direction is refused with a toast.
		stroke(525, 160, 350, 162, 175, 160);
		assertTrue(ShadowToast.showedToast("Already Connected"));
		assertEquals(1, lines().size());

		// a template's default arrow: the Note links by Dependency
		drag(panel().indexOf(Shape.Note), 300, 300);
		// The Note is the third object, after the two rectangles.
		UMLBaseObject note = objects().get(2);
		RectF n = note.getRect();
		// The stroke goes from the first rectangle's centre, through a midpoint, to the Note's
		// centre.
		stroke(175, 150, n.centerX(), (150 + n.centerY()) / 2, n.centerX(), n.centerY());
		assertEquals(2, lines().size());
		assertEquals(Arrow.Dependency, lines().get(1).getArrowType());
	}

	@Test
	public void arrowSpinnerSetsNewLinesDefaultAndSelectedLines() throws Exception {
		start(new Intent(ctx, MainActivity.class));
		Spinner arrows = main.findViewById(R.id.listArrows);
		arrows.setSelection(3); // Composition
		// idle lets the spinner's selection listener run before anything is drawn.
		idle(100);
		rect(100, 100, 250, 200);
		rect(450, 100, 600, 200);
		stroke(175, 150, 350, 152, 525, 150);
		UMLLine line = lines().get(0);
		assertEquals(Arrow.Composition, line.getArrowType());
		// The save happens before the line is selected, so the final hasChanges check comes after
		// a save.
		doc.save(new File(ctx.getFilesDir(), "Arrows.sdg"));

		selectionTool();
		// A tap on the middle of the line selects it and opens the object menu.
		tap(doc, 350, 150);
		assertNotNull(menu());
		idle(300);
		// While a line is selected the shapes panel is gone and the arrow spinner is shown.
		assertEquals(View.GONE, main.findViewById(R.id.layShapes).getVisibility());
		assertTrue(arrows.isShown());
		arrows.setSelection(2); // Aggregation
		idle(100);
		// Changing the spinner while a line is selected changes that line's arrow.
		assertEquals(Arrow.Aggregation, line.getArrowType());
		assertTrue(doc.hasChanges());
	}

	// ---- Selection and the object menu

	@Test
	public void objectMenuDeletesGroupsOrdersAndEditsText() {
		start(new Intent(ctx, MainActivity.class));
		rect(100, 100, 250, 200);
		rect(450, 100, 600, 200);
		rect(100, 400, 250, 500);
		stroke(175, 150, 350, 152, 525, 150);
		// a, b and c are in drawing order: top-left, top-right and bottom-left.
		UMLBaseObject a = objects().get(0), b = objects().get(1), c = objects().get(2);
		SpenPageDoc page = doc.getPageDocument();

		// hover dwell selects; Top / Bottom
		hover(175, 450, 20);
		assertEquals(List.of("Edit Text", "Bottom", "Top", "Delete"), items(menu()));
		pick("Top");
		// Top moves c's container to the last index on the page; Bottom moves it to index 0.
		assertEquals(page.getObjectCount(true) - 1, page.getObjectIndex(c.getContainer()));
		// A tap on an empty area drops the selection.
		tap(doc, 900, 900);
		selectionTool();
		tap(doc, 175, 450);
		pick("Bottom");
		assertEquals(0, page.getObjectIndex(c.getContainer()));
		tap(doc, 900, 900);

		// box select: Group, then Ungroup
		selectionTool();
		// The box from 80, 80 to 620, 220 covers a, b and their line but not c, which lies at y
		// 400 to 500.
		stroke(80, 80, 300, 300, 620, 220);
		assertEquals(List.of("Group", "Delete"), items(menu()));
		pick("Group");
		List<String> groupMenu = items(menu());
		assertTrue(groupMenu.contains("Ungroup"));
		SpenObjectContainer group = (SpenObjectContainer) page.getSelectedObject().get(0);
		// The new group container carries no "id" extra int.
		assertFalse(group.hasExtraDataInt("id"));
		assertEquals(3, group.getObjectList().size()); // both shapes and their line
		pick("Ungroup");
		assertTrue(page.getObjectList().contains(a.getContainer()));
		assertTrue(page.getObjectList().contains(b.getContainer()));
		assertFalse(page.getObjectList().contains(group));
		tap(doc, 900, 900);

		// Edit Text on a shape, Start / Main / End text on the line
		selectionTool();
		tap(doc, 175, 150);
		pick("Edit Text");
		type("Customer");
		assertEquals("Customer", ((UMLTextOjbect) a).getText());
		selectionTool();
		tap(doc, 350, 150);
		// A selected line gets three text items in place of the shape's single Edit Text.
		assertEquals(List.of("Start Text", "Main Text", "End Text", "Bottom", "Top", "Delete"), items(menu()));
		pick("End Text");
		type("0..*");
		UMLLine line = lines().get(0);
		// The End Text entry is read back as label text 1.
		assertEquals("0..*", line.getLabelText(1));
		selectionTool();
		tap(doc, 350, 150);
		pick("Main Text");
		type("owns");
		assertEquals("owns", line.getText());

		// Delete a shape: its line goes with it
		selectionTool();
		// Deleting b must also remove the line attached to it.
		tap(doc, 525, 150);
		pick("Delete");
		assertEquals(2, objects().size());
		assertEquals(0, lines().size());
		assertFalse(page.getObjectList().contains(line.getContainer()));
		assertFalse(page.getObjectList().contains(b.getContainer()));

		// Delete a template: it goes alone; a group and a shape beside it: all go
		drag(panel().indexOf(Shape.Note), 700, 450);
		RectF n = objects().get(2).getRect();
		selectionTool();
		tap(doc, n.centerX(), n.centerY());
		pick("Delete");
		// Only a and c remain, in that order.
		assertEquals(List.of(a, c), objects());
		rect(450, 100, 600, 200);
		selectionTool();
		stroke(80, 80, 300, 300, 620, 220);
		pick("Group");
		tap(doc, 900, 900);
		selectionTool();
		// The box now reaches y 520, so it covers the group and c.
		stroke(80, 80, 300, 300, 620, 520);
		pick("Delete");
		assertEquals(0, objects().size());
		// The page is left with no objects at all.
		assertEquals(0, page.getObjectCount(true));
	}

	// ---- Moving and resizing a shape drags its line

	@Test
	public void movedOrResizedShapeKeepsItsLine() {
		start(new Intent(ctx, MainActivity.class));
		rect(100, 100, 250, 200);
		rect(450, 100, 600, 200);
		stroke(175, 150, 350, 152, 525, 150);
		UMLBaseObject b = objects().get(1);
		UMLLine line = lines().get(0);

		selectionTool();
		tap(doc, 525, 150);
		// The drag shifts b by 100, 100, so 450..600 becomes 550..700 and 100..200 becomes
		// 200..300.
		move(525, 150, 625, 250);
		assertEquals(new RectF(550, 200, 700, 300), b.getRect());
		// The line's end follows b's left edge at its new centre, y 250.
		assertEquals(new PointF(550, 250), get(line, "last"));
		tap(doc, 900, 900);

		selectionTool();
		tap(doc, 600, 250);
		// Grabbing 5 px inside the bottom-right corner at 700, 300 and moving it by 50, 100 makes
		// the corner 750, 400 while left and top stay put; the new centre y of 300 carries the
		// line end there.
		move(695, 295, 745, 395);
		assertEquals(new RectF(550, 200, 750, 400), b.getRect());
		assertEquals(new PointF(550, 300), get(line, "last"));
	}

	// ---- A pen tap edits a label; clearing it brings back the placeholder

	@Test
	public void penTapEditsLabelsAndEmptyTextRestoresPlaceholder() {
		start(new Intent(ctx, MainActivity.class));
		rect(100, 100, 250, 200);
		rect(450, 100, 600, 200);
		stroke(175, 150, 350, 152, 525, 150);
		UMLTextOjbect a = (UMLTextOjbect) objects().get(0);
		UMLLine line = lines().get(0);
		// A newly recognised shape shows the placeholder text.
		assertEquals("Tap to edit", a.getText());

		// With the default pen tool, a tap on a shape opens its text for editing.
		tap(doc, 175, 150);
		type("Order");
		assertEquals("Order", a.getText());
		assertFalse(PLACEHOLDER == a.getLabel(-1).getTextColor());
		tap(doc, 350, 150);
		type("places");
		assertEquals("places", line.getText());

		tap(doc, 175, 150);
		// A second tap opens the field already filled with the current text.
		assertEquals("Order", textField().getText().toString());
		// Typing empty text brings back both the placeholder text and its colour.
		type("");
		assertEquals("Tap to edit", a.getText());
		assertEquals(PLACEHOLDER, a.getLabel(-1).getTextColor());
		// None of the taps leaves a stroke behind.
		assertEquals(0, strokes());
	}

	// ---- Helpers

	private void start(Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Posted work runs before the document view is looked up.
		idle(0);
		doc = document(main);
	}

	/** The intent another app sends for the file, resolved as Android does. */
	private Intent view(File file) {
		// An ACTION_VIEW intent with a file URI and the "application/sdg" type.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/sdg");
		// The component comes from the package manager's resolution, so the activity is built only
		// if its intent filter matches this intent.
		return intent.setComponent(intent.resolveActivity(ctx.getPackageManager()));
	}

	/** A stylus stroke through the given x, y pairs, moving onto each after the first (the last too) before the lift. */
	private void stroke(float... xy) {
		// The array gets two extra slots that repeat the last pair, so the last point is moved to
		// twice: 1, 2, 3, 4 becomes 1, 2, 3, 4, 3, 4.
		float[] points = Arrays.copyOf(xy, xy.length + 2);
		System.arraycopy(xy, xy.length - 2, points, xy.length, 2);
		Drive.stroke(doc, points);
	}

	private void move(float x, float y, float toX, float toY) {
		// Three points: the start, the midpoint and the end.
		stroke(x, y, (x + toX) / 2, (y + toY) / 2, toX, toY);
	}

	/** A rectangle drawn round from its top-left corner, ending 10 px below it. */
	private void rect(float l, float t, float r, float b) {
		// rect(100, 100, 300, 220) passes through 100,100, 200,100, 300,100, 300,220, 100,220 and
		// ends at 100,110.
		stroke(l, t, (l + r) / 2, t, r, t, r, b, l, b, l, t + 10);
	}

	private void circle(float cx, float cy, float r) {
		stroke(circlePoints(cx, cy, r));
	}

	private static float[] circlePoints(float cx, float cy, float r) {
		// 24 points at 15° steps, starting at angle 0 (cx + r, cy); the last point is at 345°, so
		// the loop is not closed.
		float[] xy = new float[48];
		for (int i = 0; i < 24; i++) {
			xy[2 * i] = cx + r * (float) Math.cos(Math.toRadians(15 * i));
			xy[2 * i + 1] = cy + r * (float) Math.sin(Math.toRadians(15 * i));
		}
		return xy;
	}

	private void hover(float x, float y, int moves) {
		doc.dispatchGenericMotionEvent(stylus(MotionEvent.ACTION_HOVER_ENTER, x, y, 0));
		for (int i = 0; i < moves; i++) {
			// x alternates between x and x + 1, so each event is a real move.
			doc.dispatchGenericMotionEvent(stylus(MotionEvent.ACTION_HOVER_MOVE, x + i % 2, y, 0));
		}
		idle(0);
	}

	private void selectionTool() {
		// btnSelect is clicked only when the stylus action is not already 6, so repeated calls do
		// not click it again.
		if (doc.getToolTypeAction(MotionEvent.TOOL_TYPE_STYLUS) != 6) main.findViewById(R.id.btnSelect).performClick();
	}

	private static AlertDialog menu() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is showing and has a list counts as a menu; otherwise the result is
		// null.
		return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
	}

	private static void pick(String item) {
		// Items are chosen by label, so the tests do not depend on menu positions.
		clickItem(items(menu()).indexOf(item));
	}

	/** The shapes panel's items, in order. */
	private List<Shape> panel() {
		// Reads the adapter's private listShape field.
		return get(((GridView) main.findViewById(R.id.gridShapes)).getAdapter(), "listShape");
	}

	/**
	 * Drags panel item i as a finger does: down on its row, a sideways move that lifts the shape,
	 * then up where the shape's image has reached the screen point x, y.
	 */
	private void drag(int i, float x, float y) {
		GridView grid = main.findViewById(R.id.gridShapes);
		// setSelection scrolls item i into the laid-out rows, and idle(20) lets that layout
		// happen; the row index is then taken relative to the first visible position.
		grid.setSelection(i);
		idle(20);
		View row = grid.getChildAt(i - grid.getFirstVisiblePosition());
		int[] img = new int[2];
		row.findViewById(R.id.imgShape).getLocationOnScreen(img);
		// dx, dy run from the image's screen corner to the target point.
		float dx = x - img[0], dy = y - img[1];
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 20, 20));
		// The 20 px sideways move lifts the shape, so the finger's further dx, dy carry the image
		// onto x, y.
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 40, 20));
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 40 + dx / 2, 20 + dy / 2));
		row.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, 40 + dx, 20 + dy));
		idle(0);
	}

	private static MotionEvent finger(int action, float x, float y) {
		// Down time and event time are both the current uptime, with no meta state.
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	private List<UMLBaseObject> objects() {
		// umlObjects is a private SparseArray on the document.
		return values(get(doc, "umlObjects"));
	}

	private List<UMLLine> lines() {
		return values(get(doc, "umlLinks"));
	}

	private int strokes() {
		return doc.getPageDocument().getObjectList(SpenObjectBase.TYPE_STROKE).size();
	}

	/**
	 * A SparseArray keeps its keys sorted, so the list is in ascending key order.
	 */
	private static <T> List<T> values(SparseArray<T> array) {
		List<T> list = new ArrayList<>();
		for (int i = 0; i < array.size(); i++) list.add(array.valueAt(i));
		return list;
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String name) {
		// getDeclaredField sees only fields declared on that class itself, so the loop climbs
		// through the superclasses.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				// An access failure becomes an AssertionError, so the test fails instead of having
				// to declare a checked exception.
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the hierarchy declares the field.
		throw new AssertionError("no field " + name);
	}
}
