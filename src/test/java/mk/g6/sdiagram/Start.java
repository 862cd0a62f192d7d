/*
 * Renders two screens of a first launch to PNG files: the manager, started by a launcher intent
 * with its Samples folder opened, and then the blank editor that New starts. save() lays the
 * window's decor view out at 1280 by 800, matching the landscape qualifiers, draws it into a
 * bitmap and writes target/screens/<name>.png.
 */
package mk.g6.sdiagram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import mk.g6.sdiagram.model.Folder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: the launcher (its samples shown), then New; both screens are saved under target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w1280dp-h800dp-land")
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("mk.g6.sdiagram");
		// Resolves the package's launcher activity so the manager starts with the intent the home
		// screen would send.
		launch.setComponent(launch.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()));
		Activity manager = Robolectric.buildActivity(DiagramManagerActivity.class, launch).setup().get();
		// the first start copies the samples: their folder is opened to show them
		ListView folders = manager.findViewById(R.id.listFolder);
		// Clicks each row named Samples; if there is none, the list is saved as it stands.
		for (int i = 0; i < folders.getCount(); i++)
			if (((Folder) folders.getItemAtPosition(i)).getName().equals("Samples"))
				folders.performItemClick(null, i, i);
		save(manager, "manager");

		manager.findViewById(R.id.btnNew).performClick();
		// The New button's intent is replayed into a real MainActivity so that the editor itself
		// can be drawn.
		Intent editor = shadowOf(manager).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
		ShadowLooper.idleMainLooper();
		save(main, "editor");
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out by hand fixes the view to the bitmap's 1280 by 800, so the
		// drawing fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 800);
		Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
