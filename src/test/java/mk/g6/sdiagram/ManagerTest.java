package mk.g6.sdiagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The diagram manager's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	@Test
	public void firstStartCopiesAndListsTheSamples() {
		DiagramManagerActivity manager = Robolectric.buildActivity(DiagramManagerActivity.class).setup().get();
		File root = new File(manager.getExternalFilesDir(null), "sDiagram");
		assertTrue(new File(root, "Projects").isDirectory());
		assertTrue(new File(root, "Samples/Object Diagram Sample.sdg.thumb").isFile());

		ListView folders = manager.findViewById(R.id.listFolder);
		int samples = -1;
		for (int i = 0; i < folders.getCount(); i++)
			if (((mk.g6.sdiagram.model.Folder) folders.getItemAtPosition(i)).getName().equals("Samples"))
				samples = i;
		folders.performItemClick(null, samples, samples);
		ShadowLooper.idleMainLooper();
		assertEquals("SAMPLES (2)", ((TextView) manager.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals(2, ((GridView) manager.findViewById(R.id.gridDiagram)).getAdapter().getCount());
	}
}
