/*
 * Robolectric tests of the diagram editor, run with native graphics so that the drawn page can be
 * read back as pixels. start() builds MainActivity with the intent the manager would send, or with
 * none for a new document, and keeps the activity and its UMLDocument in main and doc for the
 * helpers. The tests draw stylus strokes that are recognised as rectangles, press buttons, fill in
 * dialogs and colour pickers, and then check the page's objects, the saved JSON with its pages,
 * shapes and links, the toasts and the pixels. The later tests call the document's methods
 * directly to check undo, redo and the save and load round trip.
 */
package mk.g6.sdiagram;

import static mk.g6.sdiagram.Drive.clickItem;
import static mk.g6.sdiagram.Drive.copyRawResource;
import static mk.g6.sdiagram.Drive.document;
import static mk.g6.sdiagram.Drive.findViews;
import static mk.g6.sdiagram.Drive.idle;
import static mk.g6.sdiagram.Drive.stroke;
import static mk.g6.sdiagram.Drive.stylus;
import static mk.g6.sdiagram.Drive.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingTextLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.model.Arrow;
import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.shapes.ShapeGenerator;
import mk.g6.sdiagram.shapes.ShapeType;
import mk.g6.sdiagram.uml.UMLDocument;
import mk.g6.sdiagram.uml.UMLLine;
import mk.g6.sdiagram.uml.UMLShape;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor's document jobs driven as a user drives them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class EditorDocumentTest {

	/**
	 * Replaced by every start(), so the helpers always act on the editor started last.
	 */
	private MainActivity main;
	private UMLDocument doc;

	@Test
	public void restylePanelsApplyToTheSelectionAndTheFillPickerFillsIt() {
		start(null);
		// The hand-drawn box becomes the page's first UML shape, which the later checks read.
		rect(100, 100, 300, 250);
		SpenObjectContainer shape = shapes().get(0);
		// A pen tap inside the shape opens its label field, and typing Order replaces the
		// placeholder.
		type(200, 180, "Order");
		click(R.id.btnSelect);
		// In select mode, a tap on the shape selects it and shows the pen panel.
		tap(doc, 200, 180);
		assertEquals(View.VISIBLE, panel(SpenSettingPenLayout.class).getVisibility());
		pick(panel(SpenSettingPenLayout.class), 0, 1); // Red
		pick(panel(SpenSettingPenLayout.class), 1, 2); // size 6
		click(R.id.btnText);
		pick(panel(SpenSettingTextLayout.class), 0, 2); // Green
		pick(panel(SpenSettingTextLayout.class), 1, 2); // size 30
		tap(doc, 900, 900); // outside: the selection closes
		// Closing the selection gave its strokes the pen panel's colour and size, and its label
		// the text panel's colour and size.
		assertEquals(Color.RED, strokes(shape).get(0).getColor());
		assertEquals(6f, strokes(shape).get(0).getPenSize(), 0);
		SpenObjectTextBox label = label(shape, "Order");
		assertEquals(Color.GREEN, label.getTextColor());
		assertEquals(30f, label.getFontSize(), 0);
		rect(100, 400, 300, 550); // the canvas draws with the pen that the swatch shows again
		SpenObjectStroke drawn = strokes(shapes().get(1)).get(0);
		// The pen swatch's background is the colour the canvas draws with.
		assertEquals(((ColorDrawable) main.findViewById(R.id.btnPenColor).getBackground()).getColor(), drawn.getColor());
		assertNotEquals(Color.RED, drawn.getColor());
		assertNotEquals(6f, drawn.getPenSize(), 0);
		pick(panel(SpenSettingPenLayout.class), 0, 2); // Green, nothing selected
		click(R.id.btnSelect);
		tap(doc, 200, 180);
		tap(doc, 900, 900); // closed without a change: the shape keeps its own pen
		assertEquals(Color.RED, strokes(shape).get(0).getColor());

		click(R.id.btnSelect);
		tap(doc, 200, 180);
		click(R.id.btFillColor);
		color(240, 100, 100); // blue for the selected shape
		tap(doc, 900, 900);
		// pixel(280, 240) reads inside the shape's box, 100..300 by 100..250, which at quarter
		// scale is bitmap pixel (70, 60).
		assertEquals(Color.BLUE, pixel(280, 240));
		click(R.id.btnSelect);
		tap(doc, 200, 180);
		click(R.id.btFillColor); // the picker opens at the shape's fill; Cancel keeps it
		// The hue bar opens at 240, the shape's fill; moving it to 0 and pressing Cancel must
		// leave the fill unchanged.
		assertEquals(240, bars().get(0).getProgress());
		bars().get(0).setProgress(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tap(doc, 900, 900);
		assertEquals(Color.BLUE, pixel(280, 240));
		click(R.id.btFillColor); // nothing selected: the default fill
		color(60, 100, 100);
		// With nothing selected, the picker sets the default fill, which the fill swatch shows and
		// the next shape takes.
		assertEquals(Color.YELLOW, ((ColorDrawable) main.findViewById(R.id.btnFillColorLay).getBackground()).getColor());
		rect(500, 100, 700, 250);
		assertEquals(Color.YELLOW, pixel(680, 240));
		// The earlier shape keeps its own blue.
		assertEquals(Color.BLUE, pixel(280, 240));
	}

	@Test
	public void undoAndRedoAreOnlyEnabledWhenPossible() {
		start(null);
		View undo = main.findViewById(R.id.btnUndo), redo = main.findViewById(R.id.btnRedo);
		// A fresh page has no history, so both buttons start disabled.
		assertFalse(undo.isEnabled());
		assertFalse(redo.isEnabled());
		rect(100, 100, 300, 250);
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
		click(R.id.btnUndo);
		// Undoing the only step empties the page and leaves only redo possible.
		assertEquals(0, shapes().size());
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		click(R.id.btnRedo);
		assertEquals(1, shapes().size());
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
	}

	@Test
	public void pagesAreAddedFlickedRecolouredAndRemoved() {
		start(null);
		rect(100, 100, 300, 250);
		// Adding a page shows it at once: an empty second page.
		click(R.id.btnAddPage);
		assertEquals("2/2", indicator());
		assertEquals(0, shapes().size());
		click(R.id.btnNextPage); // wraps to the first
		assertEquals("1/2", indicator());
		assertEquals(1, shapes().size());
		pageMenu(1); // change background
		// Hue 120 at full saturation and value; pixel (1000, 1000) lies off every shape, so it
		// reads the page background.
		color(120, 100, 100);
		assertEquals(Color.GREEN, pixel(1000, 1000));
		pageMenu(1); // the picker opens at the page's colour
		// The picker opens at the page's current hue, and dismissing it changes nothing.
		assertEquals(120, bars().get(0).getProgress());
		ShadowDialog.getLatestDialog().dismiss();
		click(R.id.btnPrevPage); // wraps to the last
		assertEquals("2/2", indicator());
		pageMenu(0); // remove
		// Removing page 2 leaves page 1 with its shape and its background.
		assertEquals("1/1", indicator());
		assertEquals(1, shapes().size());
		assertEquals(Color.GREEN, pixel(1000, 1000));
		pageMenu(0); // the only page stays
		// With only one page left, the remove item just shows this toast.
		assertEquals("This page can not be removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, doc.getPageCount());
		pageMenu(2); // add
		assertEquals("2/2", indicator());
	}

	@Test
	public void freeModeHidesTheToolBarAndPlaceholders() {
		start(null);
		rect(100, 100, 300, 250);
		SpenObjectTextBox placeholder = label(shapes().get(0), "Tap to edit");
		click(R.id.btnMaximize);
		// The looper runs 600 ms of clock time so the switch to free mode can finish before it is
		// checked.
		idle(600);
		assertEquals(View.GONE, main.findViewById(R.id.layControls).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnMinimize).getVisibility());
		// The shape's Tap to edit placeholder is hidden in free mode and shown again when free
		// mode ends.
		assertFalse(placeholder.isVisible());
		click(R.id.btnMinimize);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layControls).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnMinimize).getVisibility());
		assertTrue(placeholder.isVisible());
	}

	@Test
	public void aLongPressOnTheNameRenamesTheDocument() {
		start(null);
		main.findViewById(R.id.layTxtName).performLongClick();
		// A long click on the name shows the edit field, and clearing its focus commits the text.
		EditText edit = main.findViewById(R.id.editName);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layName).getVisibility());
		edit.setText("Plan");
		edit.clearFocus();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.layName).getVisibility());
		assertEquals("Plan", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
		// The new name goes to the note document's app name and counts as an unsaved change.
		assertEquals("Plan", doc.getNoteDocument().getAppName());
		assertTrue(doc.hasChanges());
	}

	@Test
	public void saveAsksForANewDocumentsPlaceAndSavesInPlaceLater() throws Exception {
		File projects = folder("Projects");
		// Projects already holds Taken.sdg, so typing that name must disable the dialog's positive
		// button.
		new File(projects, "Taken.sdg").createNewFile();
		start(null);
		rect(560, 200, 800, 380); // the middle of the screen
		click(R.id.btnSave);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = save.findViewById(R.id.input_path);
		name.setText("Taken");
		assertFalse(save.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		name.setText("Plan");
		assertTrue(save.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Plan is free, so the positive button saves Projects/Plan.sdg together with a thumbnail.
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File plan = new File(projects, "Plan.sdg");
		assertTrue(plan.isFile());
		// dark() finds the drawn stroke in the saved thumbnail.
		assertTrue("the box shows in the thumbnail", dark(BitmapFactory.decodeFile(projects + "/Plan.sdg.thumb")));
		assertEquals("Plan", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
		back();
		// After the save, back finishes at once with RESULT_OK and the saved file in the
		// folderName extra.
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		assertEquals(plan, shadowOf(main).getResultIntent().getSerializableExtra("folderName"));

		// Reopened from its file, the document saves in place with no dialog.
		start(plan);
		File thumb = new File(projects, "Plan.sdg.thumb");
		// The thumbnail is deleted so that the in-place save has to write it again.
		thumb.delete();
		// A second page is added and then left again, so the next box is drawn on page 1.
		click(R.id.btnAddPage);
		click(R.id.btnPrevPage);
		rect(500, 100, 700, 250);
		click(R.id.btnSave);
		assertEquals("Successfully saved", toast());
		assertTrue(thumb.isFile());
		// Page 0 in the file now holds the loaded shape and the new one, 2 in all.
		assertEquals(2, page(plan, 0).getJSONArray("shapes").length());
		rect(100, 400, 300, 550); // the page in use is still the one shown
		// 3 = the two shapes already on page 1 plus this one.
		assertEquals(3, shapes().size());
		// The first of these saves writes the file; the second has nothing new and says Already
		// saved.
		click(R.id.btnSave);
		click(R.id.btnSave);
		assertEquals("Already saved", toast());
	}

	@Test
	public void theBackKeyOffersToSaveUnsavedChanges() throws Exception {
		// A copy of the sample diagram, so the editor opens an existing file.
		File plan = sample("Plan");
		start(plan);
		// With nothing changed, back finishes at once with RESULT_OK.
		back(); // nothing changed
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

		start(plan);
		rect(100, 1200, 300, 1350);
		// After a change, back asks what to do instead of finishing.
		back();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save And Exit", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Discard", ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Back: stay
		idle();
		assertFalse(main.isFinishing());
		back();
		// Save And Exit writes the file and then finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		// The sample's 4 shapes plus the new one; its lines are kept under links, not under
		// shapes.
		assertEquals(5, page(plan, 0).getJSONArray("shapes").length());

		start(null); // a new document gets the save dialog
		rect(100, 100, 300, 250);
		back();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		// A new document has no file yet, so back opens the save dialog with its path field; its
		// Discard button finishes without saving.
		assertTrue(save.findViewById(R.id.input_path) != null);
		save.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Discard
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aDiagramFromTheManagerIsLoaded() throws Exception {
		// Opening the way the manager does shows the Load Complete toast and the diagram's saved
		// name.
		start(sample("Objects"));
		assertTrue(toasts().contains("Load Complete"));
		assertEquals("Object Diagram Sample", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
		assertEquals(7, shapes().size()); // 4 shapes (3 templates) and 3 lines
		List<String> texts = texts();
		assertTrue(texts.contains("home : Address"));
		assertTrue(texts.contains("works for"));
		assertTrue(texts.contains("*"));
		// Loading alone leaves no unsaved changes and a single page.
		assertFalse(doc.hasChanges());
		assertEquals("1/1", indicator());
	}

	@Test
	public void panelsOpenByInfoButtonMenuKeySideButtonAndLongPress() throws Exception {
		start(null);
		View info = main.findViewById(R.id.layDocumentInfo);
		// The current state is recorded first, since the info button toggles it.
		boolean open = info.isEnabled();
		click(R.id.btnDocumentInfo);
		idle(300);
		assertEquals(!open, info.isEnabled());
		View decor = main.getWindow().getDecorView();
		// A menu key press, down then up, toggles the panel back.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle(300);
		assertEquals(open, info.isEnabled());

		// The side button over the bar's band (the pen swatch's strip below its button) hides the bar;
		// over the page's top edge, a second later, it brings the bar back.
		View bar = main.findViewById(R.id.layControls), swatch = main.findViewById(R.id.btnPenColor);
		float x = swatch.getLeft() + swatch.getWidth() / 2f, y = swatch.getHeight() - 2;
		// Hover events enter and then move over the root; the secondary button held during the
		// move is the side button.
		hover(main.findViewById(R.id.layRoot), MotionEvent.ACTION_HOVER_ENTER, x, y, 0);
		hover(main.findViewById(R.id.layRoot), MotionEvent.ACTION_HOVER_MOVE, x, y, MotionEvent.BUTTON_SECONDARY);
		assertEquals(View.GONE, bar.getVisibility());
		Thread.sleep(1100); // the bar toggles at most once a second (wall clock)
		// This hover is over the page at y 5, its top edge.
		hover(doc, MotionEvent.ACTION_HOVER_MOVE, 600, 5, MotionEvent.BUTTON_SECONDARY);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// A long click on the info button opens Page Settings, the three-item menu that pageMenu
		// picks from.
		main.findViewById(R.id.btnDocumentInfo).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Page Settings", shadowOf(menu).getTitle().toString());
		assertEquals(3, menu.getListView().getAdapter().getCount());
	}

	// ---- rules ----

	/** A page turn's onFinish comes after the call: the new page has its id and its own stores by then. */
	@Test
	public void aPageTurnFinishesAfterTheCall() {
		start(null);
		rect(100, 100, 300, 250);
		// performClick without idle, so the page turn has not finished yet.
		main.findViewById(R.id.btnAddPage).performClick();
		assertNotEquals("2/2", indicator());
		// Undo still follows page 1's history, which has one shape to undo.
		assertTrue(main.findViewById(R.id.btnUndo).isEnabled());
		// Running the looper delivers onFinish: the indicator moves to 2/2 and undo switches to
		// the new page's empty history.
		idle();
		assertEquals("2/2", indicator());
		assertFalse(main.findViewById(R.id.btnUndo).isEnabled()); // the new page's own history
		rect(100, 100, 300, 250);
		// After a shape is drawn on page 2, page 1 is shown again.
		click(R.id.btnPrevPage);
		assertEquals(1, shapes().size());
		click(R.id.btnUndo);
		// Undo on page 1 removes only page 1's shape; page 2 keeps the one drawn there.
		assertEquals(0, shapes().size());
		click(R.id.btnNextPage);
		assertEquals(1, shapes().size());
	}

	/** Each kind of change is undone back to the state before it and redone to the state after it. */
	@Test
	public void eachChangeKindIsUndoneAndRedone() {
		start(null);
		// Two shapes are added directly, bypassing the recogniser; each addition is one undo step.
		UMLShape a = shape(100, 100), b = shape(500, 100);
		assertEquals(2, shapes().size());
		doc.undo();
		assertEquals(1, shapes().size());
		doc.redo();
		assertEquals(2, shapes().size());
		// A Relation line joins a and b by their ids.
		UMLLine line = doc.onAddLine(a.getId(), b.getId(), Arrow.Relation, pen(Color.BLACK, 2), new SpenSettingTextInfo());

		RectF from = a.getRect(), to = new RectF(100, 400, 300, 550);
		RectF end = line.getRect();
		// Moving a's container and reporting the change records a move step, and the line's box
		// changes with it.
		a.getContainer().setRect(to, false);
		doc.onObjectChanged(list(a.getContainer()));
		assertNotEquals(end, line.getRect()); // the line follows
		doc.undo();
		assertEquals(from, a.getRect());
		// Undo puts back both a's box and the line's box.
		assertEquals(end, line.getRect());
		doc.redo();
		assertEquals(to, a.getRect());

		doc.setObjectText(a.getId(), "Order", -1, new SpenSettingTextInfo());
		doc.undo();
		// Undone text goes back to the Tap to edit placeholder.
		assertEquals("Tap to edit", a.getText());
		doc.redo();
		assertEquals("Order", a.getText());

		doc.setObjectFill(a, pen(Color.RED, 2));
		doc.undo();
		// The fill is taken from the pen's colour; before this step the shape was white.
		assertEquals(Color.WHITE, a.getFillColor());
		doc.redo();
		assertEquals(Color.RED, a.getFillColor());
		click(R.id.btnSelect);
		// In select mode, a tap at 200, 480 falls inside a's moved box, 100..300 by 400..550, and
		// selects it for setFillColor.
		tap(doc, 200, 480); // a, moved
		doc.setFillColor(Color.BLUE);
		assertEquals(Color.BLUE, a.getFillColor());
		doc.undo();
		// A fill change on the selection is a step of its own, so undo goes back to red.
		assertEquals(Color.RED, a.getFillColor());
		doc.closeControl(); // closing the selection records the pen on it as a step of its own

		// The pen colour before the change, which undo must restore on the strokes.
		int penColor = a.getPenInfo().color;
		doc.setObjectPen(a.getId(), pen(Color.GREEN, 6));
		doc.undo();
		assertEquals(penColor, strokes(a.getContainer()).get(0).getColor());
		doc.redo();
		assertEquals(Color.GREEN, strokes(a.getContainer()).get(0).getColor());

		doc.setLineType(line.getId(), Arrow.Composition);
		doc.undo();
		// Line type changes are undone as well.
		assertEquals(Arrow.Relation, line.getArrowType());

		doc.onObjectDelete(a); // takes its line with it
		assertEquals(1, shapes().size());
		doc.undo();
		// Undo brings back a and its line beside b, 3 in all; redo takes both away again.
		assertEquals(3, shapes().size());
		doc.redo();
		assertEquals(1, shapes().size());
	}

	/** What save writes, load gives back: shapes, templates, lines with every arrow, labels, name. */
	@Test
	public void aSavedDiagramLoadsBackTheSame() throws Exception {
		start(null);
		UMLShape a = shape(100, 100), b = shape(500, 100);
		Arrow[] arrows = { Arrow.Relation, Arrow.Association, Arrow.Aggregation, Arrow.Composition,
				Arrow.Dependency, Arrow.Generalisation, Arrow.Association2 };
		// One line from a to b for each arrow kind, each labelled uses.
		for (Arrow arrow : arrows)
			doc.onAddLine(a.getId(), b.getId(), arrow, pen(Color.BLUE, 2), new SpenSettingTextInfo()).setText("uses",
					new SpenSettingTextInfo());
		doc.onNewObject(ShapeType.ACTOR, null, new RectF(900, 100, 1000, 200)); // its id follows the links'
		doc.setObjectText(a.getId(), "Order", -1, new SpenSettingTextInfo());
		doc.setName("Round");
		File first = new File(folder("Projects"), "Round.sdg");
		// Saved straight to a file, with no dialog.
		doc.save(first);

		start(first);
		assertTrue(toasts().contains("Load Complete"));
		// 3 shapes (a, b and the actor) and 7 lines.
		assertEquals(10, shapes().size());
		File second = new File(folder("Projects"), "Again.sdg");
		// Saving the loaded document to a second file lets the two JSON forms be compared field by
		// field.
		doc.save(second);
		JSONObject p1 = page(first, 0), p2 = page(second, 0);
		JSONArray s1 = p1.getJSONArray("shapes"), s2 = p2.getJSONArray("shapes");
		assertEquals(3, s2.length());
		// opt gives null for a missing key and String.valueOf turns that into "null", so a key
		// absent from both pages still compares equal.
		for (int i = 0; i < 3; i++)
			for (String key : new String[] { "id", "type", "rect", "text", "textColor", "penColor", "fillColor", "shapes" })
				assertEquals(key, String.valueOf(s1.getJSONObject(i).opt(key)), String.valueOf(s2.getJSONObject(i).opt(key)));
		JSONArray l1 = p1.getJSONArray("links"), l2 = p2.getJSONArray("links");
		assertEquals(7, l2.length());
		for (int i = 0; i < 7; i++) {
			JSONObject a1 = l1.getJSONObject(i), a2 = l2.getJSONObject(i);
			// Links keep their order: the i-th link still carries the i-th arrow's name.
			assertEquals(arrows[i].getName(), a2.getString("arrow"));
			for (String key : new String[] { "id", "first", "last", "text", "penColor" })
				assertEquals(key, a1.get(key).toString(), a2.get(key).toString());
			// The first two relLabels of each link have to keep their texts.
			for (int j = 0; j < 2; j++)
				assertEquals(a1.getJSONArray("relLabels").getJSONObject(j).getString("text"),
						a2.getJSONArray("relLabels").getJSONObject(j).getString("text"));
		}
		// setLineType returns true for the id read from the first file, which shows that line ids
		// survive the round trip.
		assertTrue(doc.setLineType(l1.getJSONObject(6).getInt("id"), Arrow.Relation)); // found by its saved id
		// The document's name is saved in the file's content.
		assertEquals("Round", new DocumentFile(second).getDocumentContent().getString("name"));
	}

	/** An empty name in the save dialog saves nothing and says so. */
	@Test
	public void anEmptyNameInTheSaveDialogSavesNothing() {
		File projects = folder("Projects");
		start(null);
		rect(560, 200, 800, 380); // the middle of the screen
		click(R.id.btnSave);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.input_path)).setText("");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Invalid filename !!!", ShadowToast.getTextOfLatestToast());
		// Projects stays empty, the document still has no file, and the editor stays open.
		assertEquals(0, projects.list().length);
		assertFalse(doc.hasFile());
		assertFalse(main.isFinishing());
	}

	// ---- helpers ----

	/** Starts the editor with the manager's intent: New (file null) or a tap on a diagram. */
	private void start(File file) {
		// For a new document the intent stays bare; an open from the manager adds the file's uri
		// with the application/sdg type, its path and a fromManager extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (file != null) {
			intent.setDataAndType(Uri.fromFile(file), "application/sdg");
			intent.putExtra("path", file.getPath());
			intent.putExtra("fromManager", "");
		}
		// setup runs the activity through create, start and resume until it is visible.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		doc = document(main);
		// Runs posted work, such as a load, before the test goes on.
		idle();
	}

	private static File folder(String name) {
		// The app's diagram folder of that name under <external files dir>/sDiagram, created if it
		// is missing.
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sDiagram/" + name);
		dir.mkdirs();
		return dir;
	}

	/** The sample object diagram copied into Projects under this name. */
	private static File sample(String name) throws Exception {
		return copyRawResource(R.raw.object_diagram, new File(folder("Projects"), name + ".sdg"));
	}

	private static JSONObject page(File file, int i) throws Exception {
		// Reads the saved file and returns its i-th page object, which holds the shapes and links
		// arrays.
		return new DocumentFile(file).getDocumentContent().getJSONArray("pages").getJSONObject(i);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Each click is followed by idle so that the click's posted work has run.
		idle();
	}

	/** A press of the back key: down, then up. */
	private void back() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private String indicator() {
		String text = ((Button) main.findViewById(R.id.btnSelectedPage)).getText().toString();
		// The part after the last space: a text ending in 1/2 gives 1/2.
		return text.substring(text.lastIndexOf(' ') + 1);
	}

	private void pageMenu(int item) {
		// Opens Page Settings and clicks by position: 0 removes the page, 1 changes its
		// background, 2 adds a page.
		main.findViewById(R.id.btnDocumentInfo).performLongClick();
		clickItem(item);
	}

	private static String toast() {
		return text(ShadowToast.getLatestToast());
	}

	private static String text(Toast toast) {
		// The editor's toasts carry a custom view with a text view whose id is text.
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	/** The editor's own toasts shown so far. */
	private static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		// Toasts without a view are skipped, since text() needs one.
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (t.getView() != null)
				texts.add(text(t));
		return texts;
	}

	private View panel(Class<?> kind) {
		// The first child of the pen view container that has that class, or null when none is
		// shown.
		ViewGroup c = main.findViewById(R.id.spenViewContainer);
		for (int i = 0; i < c.getChildCount(); i++)
			if (kind.isInstance(c.getChildAt(i)))
				return c.getChildAt(i);
		return null;
	}

	/** A pick on a setting panel: row 0 colours (Black, Red, Green, Blue), row 1 sizes. */
	private static void pick(View panel, int row, int i) {
		((ViewGroup) ((ViewGroup) panel).getChildAt(row)).getChildAt(i).performClick();
	}

	/** The open colour picker's Hue, Saturation and Value bars. */
	private static List<SeekBar> bars() {
		// Every SeekBar in the latest dialog, in tree order: hue, saturation, value.
		return findViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
	}

	/** Sets the open colour picker's Hue, Saturation and Value bars and presses OK. */
	private static void color(int hue, int saturation, int value) {
		List<SeekBar> bars = bars();
		bars.get(0).setProgress(hue);
		bars.get(1).setProgress(saturation);
		bars.get(2).setProgress(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A pen tap on a shape opens its text field; the text is typed and Done pressed. */
	private void type(float x, float y, String text) {
		tap(doc, x, y);
		// Sets the text of the latest alert's field and presses its positive button.
		Drive.type(text);
	}

	/** The page as drawn, at a quarter of its size, read at a document point. */
	private int pixel(float x, float y) {
		// capturePage(0.25f) draws a quarter-size bitmap, so a document point maps to x/4, y/4;
		// for example (1000, 1000) reads pixel (250, 250).
		return doc.capturePage(0.25f).getPixel((int) (x / 4), (int) (y / 4));
	}

	/** True when some pixel of the image is drawn dark, as a stroke is. */
	private static boolean dark(Bitmap image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		// A pixel counts as dark when its alpha is over 200 and its red is under 100; a white or
		// transparent background never does.
		for (int c : pixels)
			if (Color.alpha(c) > 200 && Color.red(c) < 100)
				return true;
		return false;
	}

	private static void hover(View view, int action, float x, float y, int buttons) {
		// Hover events go through dispatchGenericMotionEvent, not through the touch path.
		view.dispatchGenericMotionEvent(stylus(action, x, y, buttons));
		idle();
	}

	/** A hand-drawn rectangle, recognised as a rectangle shape. */
	private void rect(float l, float t, float r, float b) {
		// Nine points running clockwise round the box from the top-left corner and ending 10 px
		// below it; rect(100, 100, 300, 250) runs 100,100 then 200,100, 300,100, 300,175, 300,250,
		// 200,250, 100,250, 100,175 and 100,110.
		stroke(doc, l, t, (l + r) / 2, t, r, t, r, (t + b) / 2, r, b, (l + r) / 2, b, l, b, l, (t + b) / 2, l, t + 10);
	}

	/** A 200x150 rectangle shape added the way the recogniser's result adds one. */
	private UMLShape shape(float x, float y) {
		RectF r = new RectF(x, y, x + 200, y + 150);
		SpenSettingPenInfo pen = doc.getPenSettingInfo();
		// Built from the document's current pen, text settings and fill, then added with
		// onAddObject, which records it as one undo step.
		UMLShape s = new UMLShape(doc.getPageDocument(), ShapeGenerator.makeRect(pen, (int) x, (int) y, 200, 150), r, pen,
				doc.getTextSettingInfo(), doc.getFillColor());
		doc.onAddObject(s);
		return s;
	}

	private static SpenSettingPenInfo pen(int color, float size) {
		SpenSettingPenInfo p = new SpenSettingPenInfo();
		p.color = color;
		p.size = size;
		return p;
	}

	private static ArrayList<SpenObjectBase> list(SpenObjectBase o) {
		ArrayList<SpenObjectBase> l = new ArrayList<>();
		l.add(o);
		return l;
	}

	/** The UML shapes and lines on the page in use (containers carrying an "id"). */
	private List<SpenObjectContainer> shapes() {
		List<SpenObjectContainer> list = new ArrayList<>();
		// Only containers with an int id extra are counted; other page objects are left out.
		for (SpenObjectBase o : doc.getPageDocument().getObjectList())
			if (o.hasExtraDataInt("id"))
				list.add((SpenObjectContainer) o);
		return list;
	}

	private static List<SpenObjectStroke> strokes(SpenObjectBase o) {
		List<SpenObjectStroke> list = new ArrayList<>();
		// Walks containers down to their strokes, in list order.
		if (o instanceof SpenObjectStroke)
			list.add((SpenObjectStroke) o);
		else if (o instanceof SpenObjectContainer)
			for (SpenObjectBase c : ((SpenObjectContainer) o).getObjectList())
				list.addAll(strokes(c));
		return list;
	}

	private static void boxes(SpenObjectBase o, List<SpenObjectTextBox> found) {
		// Collects text boxes at any depth of nested containers.
		if (o instanceof SpenObjectTextBox)
			found.add((SpenObjectTextBox) o);
		else if (o instanceof SpenObjectContainer)
			for (SpenObjectBase c : ((SpenObjectContainer) o).getObjectList())
				boxes(c, found);
	}

	private static SpenObjectTextBox label(SpenObjectBase o, String text) {
		List<SpenObjectTextBox> found = new ArrayList<>();
		boxes(o, found);
		// Returns the first label with exactly that text; if there is none, the test fails.
		for (SpenObjectTextBox box : found)
			if (text.equals(box.getText()))
				return box;
		throw new AssertionError("no label " + text);
	}

	private List<String> texts() {
		List<SpenObjectTextBox> found = new ArrayList<>();
		// Every label on the page in use, in object order.
		for (SpenObjectBase o : doc.getPageDocument().getObjectList())
			boxes(o, found);
		List<String> texts = new ArrayList<>();
		for (SpenObjectTextBox box : found)
			texts.add(box.getText());
		return texts;
	}
}
