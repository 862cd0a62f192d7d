/*
 * Drives the diagram manager screen under Robolectric as a user would. Each test writes diagrams
 * into the app's folder with diagram(), starts the activity with start() or openDrafts(), then
 * taps or long-presses folder and grid rows and answers the latest alert dialog. The manager field
 * holds the activity built by start(), so every helper that reads views or started intents needs
 * start() called first. Assertions check both the screen (header text, row icons, visibility) and
 * the files left on disk. The last tests call DocumentFile, FetchDiagrams and the name dialogs
 * directly, checking the rules the jobs rest on.
 */
package mk.g6.sdiagram;

import static mk.g6.sdiagram.Drive.copyRawResource;
import static mk.g6.sdiagram.Drive.idle;
import static mk.g6.sdiagram.Drive.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Folder;
import mk.g6.sdiagram.util.FetchDiagrams;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The diagram manager's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ManagerTest {
	/**
	 * Positions of the rows in a diagram's long-press menu, passed to clickItem by menu(); they
	 * must match the order the manager lists its actions, or each test would press a different
	 * action.
	 */
	private static final int SHARE = 0, DUPLICATE = 1, MOVE = 2, RENAME = 3, EXPORT = 4, LOCK = 5, PRINT = 6,
			DELETE = 7, SYNC = 8;
	/**
	 * Package the print job looks for: while it is absent the manager offers an install link, and
	 * once installed it receives an intent whose action and extras are prefixed with this id.
	 */
	private static final String PRINT_APP = "com.sec.print.mobileprint";

	/**
	 * Set by start(); null until then, so a test that only touches files needs no activity.
	 */
	private DiagramManagerActivity manager;

	@Test
	public void firstStartCopiesAndListsTheSamples() {
		// Built without the idle that start() adds, so the asserts see what the first start leaves
		// before any later posted work runs.
		DiagramManagerActivity manager = Robolectric.buildActivity(DiagramManagerActivity.class).setup().get();
		// The first start must have made Projects and copied the samples along with their .thumb
		// files.
		File root = new File(manager.getExternalFilesDir(null), "sDiagram");
		assertTrue(new File(root, "Projects").isDirectory());
		assertTrue(new File(root, "Samples/Object Diagram Sample.sdg.thumb").isFile());

		ListView folders = manager.findViewById(R.id.listFolder);
		Folder first = (Folder) folders.getItemAtPosition(0);
		// The header is the selected folder's name and diagram count in upper case; a folder
		// Samples with 2 diagrams shows SAMPLES (2). At first start the first row is the one
		// selected.
		assertEquals((first.getName() + " (" + first.getDiagrams().size() + ")").toUpperCase(),
				((TextView) manager.findViewById(R.id.txtHeader)).getText().toString());
		// The last row is the New Folder entry, not a real folder.
		assertTrue(((Folder) folders.getItemAtPosition(folders.getCount() - 1)).isCreateNew());
		assertTrue(manager.findViewById(R.id.AdLayout) instanceof com.sec.android.ad.AdHubView);
		// Samples' position depends on the listing order, so it is found by name rather than
		// assumed.
		int samples = -1;
		for (int i = 0; i < folders.getCount(); i++)
			if (((mk.g6.sdiagram.model.Folder) folders.getItemAtPosition(i)).getName().equals("Samples"))
				samples = i;
		folders.performItemClick(null, samples, samples);
		// Lets the click's posted work run before the header and grid are read.
		ShadowLooper.idleMainLooper();
		assertEquals("SAMPLES (2)", ((TextView) manager.findViewById(R.id.txtHeader)).getText().toString());
		assertEquals(2, ((GridView) manager.findViewById(R.id.gridDiagram)).getAdapter().getCount());
	}

	@Test
	public void tapOnAFolderListsItsDiagramsAndMarksItOpen() throws Exception {
		// Two diagrams share the name Plan in different folders, and Ideas gets a different
		// thumbnail, so the covers can tell them apart.
		File plan = diagram("Drafts", "Plan"), other = diagram("Ideas", "Plan");
		copyRawResource(R.raw.model_diagram_thumb, new File(other + Utills.EXTENSION_THUMB));
		// Bare's diagram has no thumbnail file, so its row must show an empty cover.
		new File(diagram("Bare", "Sketch") + Utills.EXTENSION_THUMB).delete();
		start();
		tap(folders(), "Ideas");
		assertCover(other);
		tap(folders(), "Bare");
		ImageView cover = row(grid(), "Sketch").findViewById(R.id.imgCover);
		// A missing thumbnail still gives a BitmapDrawable, but one whose bitmap is null.
		assertNull("no cover", ((BitmapDrawable) cover.getDrawable()).getBitmap());
		tap(folders(), "Projects");
		assertEquals("PROJECTS (0)", header());
		// An empty folder shows layEmpty in place of the grid.
		assertEquals(View.VISIBLE, manager.findViewById(R.id.layEmpty).getVisibility());
		tap(folders(), "Drafts");
		assertEquals("DRAFTS (1)", header());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.layGrid).getVisibility());
		assertEquals(View.GONE, manager.findViewById(R.id.layEmpty).getVisibility());
		assertEquals(Arrays.asList("Plan"), names());
		assertCover(plan); // its own cover, not the same-named diagram's
		// Only the selected folder's row shows Open; the others keep Folder.
		assertEquals("Open", folderIcon("Drafts"));
		assertEquals("Folder", folderIcon("Projects"));
	}

	@Test
	public void newFolderEntryCreatesTheFolder() {
		start();
		// The create-new row opens the name dialog instead of listing a folder.
		tap(folders(), "New Folder");
		assertEquals("New Folder", title());
		type(R.id.editName, "Drafts");
		ok();
		assertTrue(new File(root(), "Drafts").isDirectory());
		assertTrue(folderNames().contains("Drafts"));
	}

	@Test
	public void renameFolderKeepsItsDiagrams() throws Exception {
		openDrafts("Plan");
		// A press held for LONG ms opens the folder menu: row 0 is Rename and row 1 is Delete.
		press(folders(), "Drafts", LONG);
		clickItem(0);
		type(R.id.editName, "Plans");
		ok();
		assertFalse(new File(root(), "Drafts").exists());
		// The thumbnail moved with the folder, so the directory itself was renamed.
		assertTrue(new File(root(), "Plans/Plan.sdg.thumb").isFile());
		assertTrue(folderNames().contains("Plans"));
	}

	@Test
	public void deleteFolderRemovesItWithItsDiagrams() throws Exception {
		openDrafts("Plan");
		press(folders(), "Projects", LONG);
		// Projects gets no menu, so no dialog exists yet.
		assertNull("Projects has no menu", ShadowAlertDialog.getLatestAlertDialog());
		press(folders(), "Drafts", LONG);
		clickItem(1);
		assertEquals("Delete", title());
		// The checkDropbox box stays disabled while no account is linked.
		assertFalse("no Dropbox linked", dialog().findViewById(R.id.checkDropbox).isEnabled());
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root(), "Drafts").exists());
		assertFalse(folderNames().contains("Drafts"));
	}

	@Test
	public void tapOpensADiagramAndALockedOneAfterItsPassword() throws Exception {
		diagram("Drafts", "Plan");
		// Secret is locked with abc before the manager starts, so tapping its row opens Unlock
		// instead of the editor.
		new DocumentFile(diagram("Drafts", "Secret")).setPassword("abc");
		openDrafts();
		tap(grid(), "Plan");
		assertEditorOpened(new File(root(), "Drafts/Plan.sdg"));

		tap(grid(), "Secret");
		assertEquals("Unlock", title());
		type(R.id.editUnlock, "abd");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		// A wrong password shows a toast and must not start the editor.
		assertNull(shadowOf(manager).getNextStartedActivityForResult());

		tap(grid(), "Secret");
		type(R.id.editUnlock, "abc");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEditorOpened(new File(root(), "Drafts/Secret.sdg"));
	}

	@Test
	public void newOpensABlankEditorAndShowsTheFolderItSavedInto() throws Exception {
		start();
		manager.findViewById(R.id.btnNew).performClick();
		IntentForResult editor = shadowOf(manager).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), editor.intent.getComponent().getClassName());
		// A blank editor is started with no data URI.
		assertNull(editor.intent.getData());

		// The save is simulated by writing the file and returning it in the folderName extra; the
		// manager then selects that file's folder and shows its cover.
		File saved = diagram("Ideas", "Sketch"); // what the editor's save writes
		shadowOf(manager).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("folderName", saved));
		// The result handling posts work, and 100 ms of idling lets the lists refresh before the
		// header is read.
		idle(100);
		assertEquals("IDEAS (1)", header());
		assertEquals("Open", folderIcon("Ideas"));
		assertCover(saved);
	}

	@Test
	public void duplicateCopiesDiagramAndThumbnail() throws Exception {
		openDrafts("Plan");
		menu("Plan", DUPLICATE);
		// The copy gets the suffix " (Copy)" and its own thumbnail, and its content matches byte
		// for byte.
		assertTrue(new File(root(), "Drafts/Plan (Copy).sdg.thumb").isFile());
		assertArrayEquals(bytes(new File(root(), "Drafts/Plan.sdg")), bytes(new File(root(), "Drafts/Plan (Copy).sdg")));
		assertEquals("DRAFTS (2)", header());
	}

	@Test
	public void moveToAnotherFolderAsksBeforeReplacing() throws Exception {
		// Plan exists in both folders, so the second move hits a name clash.
		diagram("Projects", "Plan");
		diagram("Old Projects", "Plan");
		diagram("Old Projects", "Note");
		start();
		tap(folders(), "Old Projects");
		menu("Note", MOVE);
		assertEquals("Select Folder", title());
		// The target list holds the other folders only: neither the source folder nor the New
		// Folder entry is offered.
		assertEquals(new HashSet<>(Arrays.asList("Samples", "Projects")), new HashSet<>(items(dialog())));
		// The index is looked up because the order of folders in the dialog is not fixed.
		clickItem(items(dialog()).indexOf("Projects"));
		assertTrue(new File(root(), "Projects/Note.sdg.thumb").isFile());
		assertEquals(Arrays.asList("Plan"), names());

		menu("Plan", MOVE);
		clickItem(items(dialog()).indexOf("Projects"));
		// On a clash a Duplicate dialog asks; its negative button is Replace, which overwrites the
		// target and removes the source.
		assertEquals("Duplicate", title());
		click(AlertDialog.BUTTON_NEGATIVE); // Replace
		assertFalse(new File(root(), "Old Projects/Plan.sdg").exists());
		assertTrue(new File(root(), "Projects/Plan.sdg.thumb").isFile());
		assertEquals("OLD PROJECTS (0)", header());
	}

	@Test
	public void renameDiagramRenamesFileAndThumbnail() throws Exception {
		openDrafts("Plan");
		menu("Plan", RENAME);
		// Spaces and dots are kept and only .sdg is appended, so the files become Orbit v2.1.sdg
		// and Orbit v2.1.sdg.thumb.
		type(R.id.editName, "Orbit v2.1");
		ok();
		assertFalse(new File(root(), "Drafts/Plan.sdg").exists());
		assertTrue(new File(root(), "Drafts/Orbit v2.1.sdg.thumb").isFile());
		assertEquals(Arrays.asList("Orbit v2.1"), names());
	}

	@Test
	public void exportWritesPageImagesAndTheSdgIntoDrawBox() throws Exception {
		File plan = openDrafts("Plan")[0];
		// Exports go to DrawBox/<name> on external storage, with one image per page named
		// <name>_<page>.
		File out = new File(Environment.getExternalStorageDirectory(), "DrawBox/Plan");
		// Kind 0 is PNG; the positive button of its second dialog keeps the background
		// transparent, so pixel (1,1) has alpha 0 on both pages made by diagram().
		export(0, AlertDialog.BUTTON_POSITIVE); // PNG, transparent
		for (int page = 0; page < 2; page++) {
			Bitmap image = BitmapFactory.decodeFile(new File(out, "Plan_" + page + ".png").getPath());
			assertEquals(0, Color.alpha(image.getPixel(1, 1)));
			assertLabelled(image);
		}
		// The negative button paints the page colour instead, which is white at (1,1) for this
		// sample.
		export(0, AlertDialog.BUTTON_NEGATIVE); // PNG on the page colour
		Bitmap image = BitmapFactory.decodeFile(new File(out, "Plan_1.png").getPath());
		assertEquals(Color.WHITE, image.getPixel(1, 1));
		assertLabelled(image);
		export(1, 0); // JPG
		assertLabelled(BitmapFactory.decodeFile(new File(out, "Plan_1.jpg").getPath()));
		// Kind 2 copies the .sdg unchanged, together with its thumbnail.
		export(2, 0); // the .sdg
		assertArrayEquals(bytes(plan), bytes(new File(out, "Plan.sdg")));
		assertTrue(new File(out, "Plan.sdg.thumb").isFile());
		// The grid still lists the original diagram, and opening it starts the editor on the
		// Drafts file, not on the exported copy.
		tap(grid(), "Plan"); // still the diagram, not its export
		assertEditorOpened(plan);
	}

	@Test
	public void lockWithAPasswordTypedTwiceThenUnlockWithIt() throws Exception {
		File plan = openDrafts("Plan")[0];
		menu("Plan", LOCK);
		assertEquals("Lock", title());
		// Even with both fields matching, ab keeps OK off, and so does a confirm that differs;
		// only abc typed twice enables it.
		assertFalse(typePasswords("ab", "ab"));
		assertFalse(typePasswords("abc", "abd"));
		assertTrue(typePasswords("abc", "abc"));
		ok();
		assertTrue(new DocumentFile(plan).isLocked());
		// Locked rows show the lock overlay, and unlocking hides it again.
		assertEquals(View.VISIBLE, row(grid(), "Plan").findViewById(R.id.filterTxtLock).getVisibility());

		menu("Plan", LOCK);
		// For a locked diagram the same menu row opens Unlock instead.
		assertEquals("Unlock", title());
		type(R.id.editUnlock, "ab");
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		type(R.id.editUnlock, "abd");
		// abd enables OK but is wrong: a toast appears and the file stays locked.
		ok();
		assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
		assertTrue(new DocumentFile(plan).isLocked());
		menu("Plan", LOCK);
		type(R.id.editUnlock, "abc");
		ok();
		assertFalse(new DocumentFile(plan).isLocked());
		assertEquals(View.GONE, row(grid(), "Plan").findViewById(R.id.filterTxtLock).getVisibility());
	}

	@Test
	public void printSendsOneImageAPageOrOffersThePrintApp() throws Exception {
		File plan = openDrafts("Plan")[0];
		menu("Plan", PRINT);
		assertEquals("Application Requiered", title());
		// Install starts a store URI that names PRINT_APP.
		click(AlertDialog.BUTTON_POSITIVE); // Install
		assertEquals(Uri.parse("samsungapps://ProductDetail/" + PRINT_APP), shadowOf(manager).getNextStartedActivity().getData());

		PackageInfo app = new PackageInfo();
		app.packageName = PRINT_APP;
		// Registering the package with the shadow package manager is what lets the manager find
		// the print app.
		shadowOf(manager.getPackageManager()).installPackage(app);
		menu("Plan", PRINT);
		IntentForResult print = shadowOf(manager).getNextStartedActivityForResult();
		assertEquals(PRINT_APP + ".action.PRINT", print.intent.getAction());
		assertEquals("DrawBox - Plan", print.intent.getStringExtra(PRINT_APP + ".extra.JOB_NAME"));
		List<File> images = files(print.intent.getParcelableArrayListExtra(PRINT_APP + ".extra.MULTIPLE_CONTENTS"));
		// One PNG per page is written beside the .sdg, with _<page>.png appended to its path.
		assertEquals(Arrays.asList(new File(plan + "_0.png"), new File(plan + "_1.png")), images);
		assertLabelled(BitmapFactory.decodeFile(images.get(1).getPath()));
		shadowOf(manager).receiveResult(print.intent, Activity.RESULT_OK, null);
		// Once the print activity returns, the page images are deleted.
		assertGone(images);
	}

	@Test
	public void shareSendsFileAndImagesAndDeletesTheImagesOnReturn() throws Exception {
		File plan = openDrafts("Plan")[0];
		menu("Plan", SHARE);
		IntentForResult chooser = shadowOf(manager).getNextStartedActivityForResult();
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a SEND_MULTIPLE intent whose streams are the .sdg first, then one PNG
		// per page.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("application/sdg", send.getType());
		List<File> files = files(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals(Arrays.asList(plan, new File(plan + "_0.png"), new File(plan + "_1.png")), files);
		for (File file : files)
			assertTrue(file.isFile());
		shadowOf(manager).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		// On return only the images (entries 1 and 2) are removed; the diagram itself stays.
		assertGone(files.subList(1, 3));
		assertTrue(plan.isFile());
	}

	@Test
	public void deleteRemovesDiagramAndThumbnail() throws Exception {
		openDrafts("Plan", "Note");
		menu("Plan", DELETE);
		assertEquals("Delete", title());
		assertFalse("no Dropbox linked", dialog().findViewById(R.id.checkDropbox).isEnabled());
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(root(), "Drafts/Plan.sdg").exists());
		assertFalse(new File(root(), "Drafts/Plan.sdg.thumb").exists());
		assertEquals(Arrays.asList("Note"), names());
	}

	@Test
	public void syncOfflineAsksToCheckTheConnection() throws Exception {
		openDrafts("Plan");
		ConnectivityManager cm = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as disconnected Wi-Fi, so both sync entry points hit the
		// offline check.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		manager.findViewById(R.id.btnSync).performClick();
		idle(100);
		assertEquals("No connection", title());
		assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE); // Settings
		// The positive button opens the wireless settings, and the negative one cancels.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(manager).getNextStartedActivity().getAction());

		menu("Plan", SYNC);
		assertEquals("No connection", title());
		// The per-diagram sync runs the same check first, so no account-link activity is started.
		assertNull("no Dropbox link", shadowOf(manager).getNextStartedActivity());
	}

	// The rules the jobs rest on

	@Test
	public void metaBlockHoldsThePasswordBeforeTheUntouchedContent() throws Exception {
		File file = diagram("Drafts", "Plan");
		DocumentFile doc = new DocumentFile(file);
		// The name, 20 copies of a non-ASCII phrase, makes the content longer than the meta block
		// and multi-byte in UTF-8, so any offset or charset slip would break the string compares
		// below.
		JSONObject json = doc.getDocumentContent().put("name", "Čaša čaja, ünïcode ".repeat(20));
		doc.saveContent(json);
		String content = json.toString();
		assertFalse(doc.isLocked());
		// An unlocked file accepts any password.
		assertTrue("an open diagram takes any password", doc.checkPassword("x"));

		doc.setPassword("secret");
		byte[] data = bytes(file);
		// The first 128 bytes are the meta block: JSON padded with NUL bytes, which must parse
		// once the NULs are stripped.
		String meta = new String(data, 0, 128).replace("\0", "");
		assertTrue(new JSONObject(meta).has("password"));
		// The meta must not hold the Base64 of the plain password, so what is stored is a hash.
		assertFalse("hashed", meta.contains(Base64.getEncoder().encodeToString("secret".getBytes())));
		// The block's last byte stays 0, so the meta never fills all 128 bytes.
		assertEquals(0, data[127]);
		DocumentFile again = new DocumentFile(file);
		assertTrue(again.isLocked());
		assertTrue(again.checkPassword("secret"));
		assertFalse(again.checkPassword("Secret"));
		// Locking rewrote only the meta block, and the content reads back unchanged.
		assertEquals(content, again.getDocumentContent().toString());

		again.removePassword();
		assertFalse(new DocumentFile(file).isLocked());
		assertEquals(content, new DocumentFile(file).getDocumentContent().toString());

		// A file locked before passwords were hashed holds the password in Base64.
		byte[] old = new JSONObject().put("password", "c2VjcmV0\n").toString().getBytes();
		// Rebuilds the block by hand: zero the first 128 bytes and write the old-style JSON over
		// them, leaving the content after the block as it was.
		Arrays.fill(data, 0, 128, (byte) 0);
		System.arraycopy(old, 0, data, 0, old.length);
		Files.write(file.toPath(), data);
		// The old Base64 entry is still accepted, and the match is case sensitive.
		assertTrue(new DocumentFile(file).checkPassword("secret"));
		assertFalse(new DocumentFile(file).checkPassword("Secret"));
	}

	@Test
	public void listingTakesSubfoldersAndSdgFilesOnly() throws Exception {
		diagram("Drafts", "Plan");
		diagram("Drafts", "Old");
		// An upper-case .SDG is still listed, so the extension match ignores case.
		new File(root(), "Drafts/Old.sdg").renameTo(new File(root(), "Drafts/Old.SDG"));
		// Page images and other files in a folder are skipped.
		new File(root(), "Drafts/Plan.sdg_0.png").createNewFile();
		new File(root(), "Drafts/notes.txt").createNewFile();
		new File(root(), "Projects").mkdirs();
		// A .sdg placed directly in the root is neither a folder nor listed.
		new File(root(), "loose.sdg").createNewFile();

		// Cut.sdg holds 2 bytes, fewer than the meta block; isLocked runs on its own thread with a
		// 5 s limit so that a hang fails the test, and the read must end in EOFException.
		Files.write(new File(root(), "Drafts/Cut.sdg").toPath(), "{}".getBytes());
		FutureTask<Boolean> locked = new FutureTask<>(new DocumentFile(new File(root(), "Drafts/Cut.sdg"))::isLocked);
		new Thread(locked).start();
		try {
			locked.get(5, TimeUnit.SECONDS);
			fail("a file shorter than its meta block is read");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}

		List<Folder> folders = new FetchDiagrams(RuntimeEnvironment.getApplication()).getListOfFolders(Utills.ROOT_FOLDER);
		// Drafts and Projects, plus the New Folder entry at the end.
		assertEquals(3, folders.size());
		Folder last = folders.get(2);
		assertTrue(last.isCreateNew());
		assertEquals("New Folder", last.getName());
		for (Folder folder : folders.subList(0, 2)) {
			// Only Projects is marked native.
			assertEquals(folder.getName().equals("Projects"), folder.isNative());
			assertFalse(folder.isCreateNew());
			if (folder.getName().equals("Drafts")) {
				List<String> names = new ArrayList<>();
				for (DocumentFile doc : folder.getDiagrams())
					names.add(doc.getName());
				// Cut is listed even though it cannot be read, so listing does not open the meta
				// block.
				assertEquals(new HashSet<>(Arrays.asList("Plan", "Old", "Cut")), new HashSet<>(names));
			}
		}
	}

	@Test
	public void nameDialogsRefuseEmptyAndTakenNamesIgnoringCase() throws Exception {
		openDrafts("Plan", "Note");
		tap(folders(), "New Folder");
		// Folder names are compared ignoring case, so drafts counts as taken.
		assertNames("drafts", "Ideas");
		tap(folders(), "Drafts");
		press(folders(), "Drafts", LONG);
		clickItem(0);
		// Renaming Drafts refuses PROJECTS, an existing folder in other case.
		assertNames("PROJECTS", "Ideas");
		menu("Plan", RENAME);
		// A diagram rename refuses note, taken by Note in the same folder.
		assertNames("note", "Other");
	}

	// ---- helpers ----

	private static final long LONG = 1000;

	/**
	 * The folder named by Utills.ROOT_FOLDER under the app's external files folder; static so that
	 * diagram() works before any activity exists.
	 */
	private static File root() {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Utills.ROOT_FOLDER);
	}

	/** sDiagram/folder/name.sdg: the object diagram sample with a second page, and its thumbnail. */
	private static File diagram(String folder, String name) throws Exception {
		File file = new File(root(), folder + "/" + name + ".sdg");
		file.getParentFile().mkdirs();
		copyRawResource(R.raw.object_diagram, file);
		copyRawResource(R.raw.object_diagram_thumb, new File(file + Utills.EXTENSION_THUMB));
		DocumentFile doc = new DocumentFile(file);
		JSONObject content = doc.getDocumentContent();
		JSONArray pages = content.getJSONArray("pages");
		// Appends a copy of page 0 made by a JSON round trip, so every test diagram has two pages;
		// export, print and share expect files for pages 0 and 1.
		pages.put(new JSONObject(pages.getJSONObject(0).toString()));
		doc.saveContent(content);
		return file;
	}

	private void start() {
		manager = Robolectric.buildActivity(DiagramManagerActivity.class).setup().get();
		// Lets the first start's posted work finish before any tap.
		idle(100);
	}

	/** Makes the diagrams in Drafts, starts the manager and taps Drafts. */
	private File[] openDrafts(String... names) throws Exception {
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++)
			files[i] = diagram("Drafts", names[i]);
		start();
		tap(folders(), "Drafts");
		return files;
	}

	private ListView folders() {
		return manager.findViewById(R.id.listFolder);
	}

	private GridView grid() {
		return manager.findViewById(R.id.gridDiagram);
	}

	private String header() {
		return ((TextView) manager.findViewById(R.id.txtHeader)).getText().toString();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid().getCount(); i++)
			names.add(((DocumentFile) grid().getItemAtPosition(i)).getName());
		return names;
	}

	private List<String> folderNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < folders().getCount(); i++)
			names.add(((Folder) folders().getItemAtPosition(i)).getName());
		return names;
	}

	private String folderIcon(String folder) {
		return ((TextView) row(folders(), folder).findViewById(R.id.txtFolder)).getText().toString();
	}

	private static View row(AdapterView<?> list, String name) {
		// Idles first so the adapter has built its rows before one is looked up by name.
		idle(50);
		return Drive.row(list, name);
	}

	/** A finger on the row named name, held for ms, then lifted. */
	private static void press(AdapterView<?> list, String name, long ms) {
		Drive.press(list, row(list, name), ms);
		// The 200 ms idle after lifting gives a long-press menu or a tap's refresh time to appear.
		idle(200);
	}

	private static void tap(AdapterView<?> list, String name) {
		// 50 ms stays well under the platform's long-press timeout, while LONG (1000 ms) goes past
		// it.
		press(list, name, 50);
	}

	/** Long click on the diagram, then the menu row. */
	private void menu(String diagram, int item) {
		press(grid(), diagram, LONG);
		// The diagram's menu is titled with the diagram's name.
		assertEquals(diagram, title());
		clickItem(item);
	}

	private void export(int kind, int background) {
		menu("Plan", EXPORT);
		assertEquals("Export", title());
		clickItem(kind);
		// Only PNG asks about the background; JPG and .sdg go straight to the completion dialog,
		// which the neutral button closes.
		if (kind == 0) {
			assertEquals("Transparent Background", title());
			click(background);
		}
		assertEquals("Export Complete", title());
		File out = new File(Environment.getExternalStorageDirectory(), "DrawBox/Plan");
		assertEquals("File exported at: " + out, shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
	}

	private static AlertDialog dialog() {
		// The most recently shown alert dialog; every helper below acts on it.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static void clickItem(int index) {
		Drive.clickItem(index);
		idle(100);
	}

	private static void type(int field, String text) {
		((EditText) dialog().findViewById(field)).setText(text);
	}

	/**
	 * Idles after the click so the next dialog or refresh is in place before the next check.
	 */
	private static void click(int button) {
		dialog().getButton(button).performClick();
		idle(100);
	}

	/** Presses OK, which must be enabled. */
	private static void ok() {
		assertTrue("OK enabled", dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		click(AlertDialog.BUTTON_POSITIVE);
	}

	/** Types both password fields; true when OK is enabled. */
	private static boolean typePasswords(String password, String confirm) {
		type(R.id.editPassword, password);
		type(R.id.editConirmPassword, confirm);
		// setText runs the dialog's text watchers at once, so OK's state can be read without
		// idling.
		return dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
	}

	/** In the open name dialog: OK is off for an empty or a taken name, on for a free one; then Cancel. */
	private static void assertNames(String taken, String free) {
		AlertDialog dialog = dialog();
		type(R.id.editName, "");
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		type(R.id.editName, taken);
		assertFalse(taken, dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		type(R.id.editName, free);
		assertTrue(free, dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		click(AlertDialog.BUTTON_NEGATIVE);
	}

	private void assertEditorOpened(File file) {
		// Takes the next started activity, so each call checks a new start.
		IntentForResult editor = shadowOf(manager).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(file), editor.intent.getData());
		assertEquals("application/sdg", editor.intent.getType());
		assertEquals(file.getAbsolutePath(), editor.intent.getStringExtra("path"));
		assertTrue(editor.intent.hasExtra("fromManager"));
	}

	/** The grid's row of the diagram in that file shows the file's thumbnail. */
	private void assertCover(File diagram) {
		View row = row(grid(), new DocumentFile(diagram).getName());
		Bitmap cover = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgCover)).getDrawable()).getBitmap();
		// sameAs compares pixels, so the row must hold a bitmap decoded from this file's own
		// thumbnail.
		assertTrue(cover.sameAs(BitmapFactory.decodeFile(diagram.getPath() + Utills.EXTENSION_THUMB)));
	}

	/** The name is written in grey at the top left and the page number at the bottom right. */
	private static void assertLabelled(Bitmap image) {
		// Boxes are in pixels: the name is sought in x 10–59, y 0–23, and the page number in the
		// 20 rightmost columns, from 60 to 16 rows above the bottom.
		int w = image.getWidth(), h = image.getHeight();
		assertTrue("name", grey(image, 10, 0, 60, 24));
		assertTrue("page number", grey(image, w - 20, h - 60, w, h - 15));
	}

	private static boolean grey(Bitmap image, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++) {
				int c = image.getPixel(x, y);
				// A pixel counts as grey when it is nearly opaque, its red is within 24 of 0x88
				// and red equals blue; (255,0x80,0x80,0x80) passes, since 0x88 − 0x80 = 8.
				if (Color.alpha(c) > 200 && Math.abs(Color.red(c) - 0x88) < 24 && Color.red(c) == Color.blue(c))
					return true;
			}
		return false;
	}

	private static List<File> files(List<Uri> uris) {
		List<File> files = new ArrayList<>();
		for (Uri uri : uris)
			files.add(new File(uri.getPath()));
		return files;
	}

	private static void assertGone(List<File> files) {
		for (File file : files)
			assertFalse(file + " deleted", file.exists());
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}
}
