package mk.g6.sdiagram;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.uml.UMLDocument;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share to drive the app as a user does: the looper, stylus and finger input, dialogs. */
final class Drive {

	private Drive() {
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The raw resource copied into the file. */
	static File copyRawResource(int id, File file) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
				FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		return file;
	}

	/** The editor's diagram view, in its pen view layout. */
	static UMLDocument document(MainActivity editor) {
		ViewGroup layout = editor.findViewById(R.id.spenViewLayout);
		UMLDocument document = null;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof UMLDocument)
				document = (UMLDocument) layout.getChildAt(i);
		return document;
	}

	static MotionEvent stylus(int action, float x, float y, int buttons) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		c.pressure = 1;
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[] { p },
				new MotionEvent.PointerCoords[] { c }, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
	}

	/** A stylus stroke on the view: down on the first x, y pair, a move to each pair between, up on the last. */
	static void stroke(View view, float... xy) {
		int last = xy.length - 2;
		view.dispatchTouchEvent(stylus(MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < last; i += 2)
			view.dispatchTouchEvent(stylus(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		view.dispatchTouchEvent(stylus(MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		idle();
	}

	static void tap(View view, float x, float y) {
		stroke(view, x, y);
	}

	/** The views of the kind in the tree under root, in tree order. */
	static <T extends View> List<T> findViews(View root, Class<T> kind) {
		List<T> found = new ArrayList<>();
		if (kind.isInstance(root))
			found.add(kind.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findViews(((ViewGroup) root).getChildAt(i), kind));
		return found;
	}

	/** The first text field of the alert dialog shown last. */
	static EditText textField() {
		return findViews(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(0);
	}

	/** Types into the open text field and presses Done. */
	static void type(String text) {
		textField().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The texts of the dialog's list items, in order. */
	static List<String> items(AlertDialog dialog) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(String.valueOf(adapter.getItem(i)));
		return names;
	}

	/** Clicks the item at index of the alert dialog shown last; returns the item's text. */
	static String clickItem(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = String.valueOf(dialog.getListView().getAdapter().getItem(index));
		shadowOf(dialog).clickOnItem(index);
		idle();
		return text;
	}

	/** The list's row whose name (txtName) reads name. */
	static View row(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(name))
				return row;
		}
		throw new AssertionError("no row " + name);
	}

	/** A raw finger on the middle of the list's row, held for ms (over 500 ms is a long click), then lifted. */
	static void press(AdapterView<?> list, View row, long ms) {
		press(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, ms);
	}

	/** A raw finger at x, y on the view, held for ms, then lifted. */
	static void press(View view, float x, float y, long ms) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(ms);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}
}
