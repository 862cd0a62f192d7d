package mk.g6.sdiagram;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Test
	public void blankStartOpensNewDocument() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("New Document", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
	}
}
