/*
 * Robolectric tests of the Dropbox features that the diagram manager offers: the sync button and
 * its held-press menu, a diagram's Sync item, deleting with Dropbox ticked, the offline dialog,
 * and the upload that follows an editor save. Each test clears the DropboxSync singleton, builds a
 * fresh manager and opens the Samples folder. A sign-in is finished by link(), which runs the
 * sign-in activity on the request the app started and hands RESULT_OK back to the manager.
 * Background work is then waited for by awaitFullSync or awaitUploaded, and the store is checked
 * against the local diagram tree with tree() and same().
 */
package mk.g6.sdiagram;

import static mk.g6.sdiagram.Drive.clickItem;
import static mk.g6.sdiagram.Drive.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAuthActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import mk.g6.sdiagram.model.DocumentFile;
import mk.g6.sdiagram.model.Folder;
import mk.g6.sdiagram.sync.DropboxSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Dropbox jobs and the editor's re-upload, driven from the manager as a user
 * drives them; what they did is read from the store folder (<files dir>/dropbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DropboxTest {

	/**
	 * Names of two diagrams in the Samples folder; each is a row in the grid and is kept on disk
	 * as Samples/<name>.sdg plus Samples/<name>.sdg.thumb.
	 */
	private static final String OBJ = "Object Diagram Sample", MODEL = "Model Diagram Sample";
	/**
	 * Positions clicked in the long-press menus: MENU_DELETE and MENU_SYNC in a diagram's menu,
	 * FOLDER_DELETE in a folder's; they have to follow the order in which those menus list their
	 * items.
	 */
	private static final int MENU_DELETE = 7, MENU_SYNC = 8, FOLDER_DELETE = 1;

	/**
	 * Rebuilt for every test by startManager; the helpers read its views and the activities it
	 * started.
	 */
	private DiagramManagerActivity manager;
	private Button sync;
	/**
	 * local is the app's diagram tree under the external files dir; store is what the sync writes,
	 * so the checks compare the two.
	 */
	private File local, store;

	/** DropboxSync is a singleton keeping the first activity given to init: each test starts afresh. */
	@After
	public void resetDropboxSync() throws Exception {
		// The static field is looked up by name, so renaming it in DropboxSync breaks this reset;
		// nulling it drops the instance a later test would otherwise reuse.
		Field instance = DropboxSync.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void startManager() throws Exception {
		// Also run before each test, so an instance left by code that ran earlier in the same
		// process is cleared as well.
		resetDropboxSync();
		manager = Robolectric.buildActivity(DiagramManagerActivity.class).setup().get();
		sync = manager.findViewById(R.id.btnSync);
		local = new File(manager.getExternalFilesDir(null), "sDiagram");
		store = new File(manager.getFilesDir(), "dropbox");
		ListView folders = manager.findViewById(R.id.listFolder);
		// Opens Samples in the folder list, passing no view; idle lets the diagram grid fill
		// before row() looks up names in it.
		folders.performItemClick(null, folder("Samples"), 0);
		idle();
	}

	// The sync button

	@Test
	public void syncButtonLinksThenMirrorsEveryFolder() throws Exception {
		// Files only the store has: one in a folder that is absent locally and one missing from
		// local Samples; the final tree equality shows the full sync removes both.
		write(new File(store, "Old/Stale.sdg"));
		write(new File(store, "Samples/Gone.sdg"));
		// Unlinked, the button reads Dropbox and a press starts the sign-in rather than a sync.
		assertEquals("Dropbox", sync.getText().toString());
		sync.performClick();
		link();
		assertEquals("Sync", sync.getText().toString());
		// After the link, the full sync runs without a second press.
		awaitFullSync();
		// Thumbnails are uploaded with their diagrams, and the empty Projects folder is created in
		// the store.
		assertTrue(new File(store, "Samples/" + OBJ + ".sdg.thumb").isFile());
		assertTrue(new File(store, "Projects").isDirectory());
		assertEquals(tree(local), tree(store));

		// Linked: a press syncs at once, removing what is gone locally.
		new File(local, "Samples/" + MODEL + ".sdg").delete();
		new File(local, "Samples/" + MODEL + ".sdg.thumb").delete();
		// A new empty folder has to appear in the store too; tree() lists each folder as an entry
		// of its own.
		assertTrue(new File(local, "Drafts").mkdir());
		sync.performClick();
		// Already linked, so the press starts no sign-in activity.
		assertNull(shadowOf(manager).getNextStartedActivityForResult());
		awaitFullSync();
		assertFalse(new File(store, "Samples/" + MODEL + ".sdg").exists());
		assertEquals(tree(local), tree(store));

		// With no listener to tell, it syncs all the same.
		File copy = new File(local, "Drafts/Copy.sdg");
		// A diagram copied in on disk only, then sent with doDropboxSync directly; with a null
		// listener no progress dialog appears, so the copy itself is polled for.
		Files.copy(new File(local, "Samples/" + OBJ + ".sdg").toPath(), copy.toPath());
		DropboxSync.getInstance().doDropboxSync(local, null);
		await(false, () -> same(copy, new File(store, "Drafts/Copy.sdg")));
	}

	@Test
	public void syncMenuConnectsAndDisconnects() throws Exception {
		// A raw finger held 600 ms at 5, 5 on the button, over the 500 ms long-click threshold.
		Drive.press(sync, 5, 5, 600);
		idle();
		assertNull("a held press only opens the menu", shadowOf(manager).getNextStartedActivityForResult());
		// clickItem returns the item's text: while unlinked the first item is Connect to Dropbox,
		// and it starts the same sign-in that a press does.
		assertEquals("Connect to Dropbox", clickItem(0));
		link();
		assertEquals("Sync", sync.getText().toString());
		awaitFullSync();
		assertEquals(tree(local), tree(store));

		// Once linked, the same first item reads Disconnect from Dropbox.
		sync.performLongClick();
		assertEquals("Disconnect from Dropbox", clickItem(0));
		assertEquals("Dropbox", sync.getText().toString());
		// After disconnecting, a press goes back to starting the sign-in activity.
		sync.performClick();
		assertEquals(DbxAuthActivity.class.getName(),
				shadowOf(manager).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	// A diagram's Sync

	@Test
	public void diagramSyncLinksFirstThenUploadsAndTurnsTheCloudBlue() throws Exception {
		// The colour of an unsynced cloud; after the upload it must turn to the blue checked
		// below.
		assertEquals(0xFF888888, cloudColour(OBJ));
		press(OBJ, 600);
		// Sync while unlinked starts the sign-in first; once linked, the upload follows with no
		// further click.
		clickItem(MENU_SYNC);
		link();
		awaitUploaded(OBJ);
		assertEquals(0xFF2098FF, cloudColour(OBJ));
		// Only the diagram that was synced changes colour.
		assertEquals(0xFF888888, cloudColour(MODEL));

		press(MODEL, 600);
		clickItem(MENU_SYNC);
		// The account is linked now, so Sync uploads at once without a sign-in.
		assertNull(shadowOf(manager).getNextStartedActivityForResult());
		awaitUploaded(MODEL);
		assertEquals(0xFF2098FF, cloudColour(MODEL));
	}

	@Test
	public void savingASyncedDiagramInTheEditorUploadsItAgain() throws Exception {
		press(OBJ, 600);
		clickItem(MENU_SYNC);
		link();
		awaitUploaded(OBJ);
		// Deleting the uploaded copy makes the next upload visible: same() stays false until the
		// store file exists again.
		File remote = new File(store, "Samples/" + OBJ + ".sdg");
		assertTrue(remote.delete());

		// A 50 ms press is a plain click and opens the editor; the intent it started is used to
		// build MainActivity.
		press(OBJ, 50);
		MainActivity editor = Robolectric.buildActivity(MainActivity.class,
				shadowOf(manager).getNextStartedActivityForResult().intent).setup().get();
		// A long click on the name opens the rename field, and clearing its focus commits the new
		// name; the save that follows writes it to disk.
		editor.findViewById(R.id.layTxtName).performLongClick();
		EditText name = editor.findViewById(R.id.editName);
		name.setText("Renamed");
		name.clearFocus();
		editor.findViewById(R.id.btnSave).performClick();
		File file = new File(local, "Samples/" + OBJ + ".sdg");
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Renamed"));
		// Polled without running the main looper, so the upload must reach the store while the
		// looper stays held.
		await(false, () -> same(file, remote));
	}

	// Delete with "also from Dropbox" ticked

	@Test
	public void deletingWithDropboxTickedRemovesFromTheStore() throws Exception {
		// A full sync runs first, so the store holds Samples and Projects before anything is
		// deleted.
		sync.performClick();
		link();
		awaitFullSync();

		press(OBJ, 600);
		clickItem(MENU_DELETE);
		// Ticks the Dropbox box and confirms; the local file, its store copy and the store
		// thumbnail all go, while MODEL stays.
		confirmDeleteFromDropbox();
		assertFalse(new File(local, "Samples/" + OBJ + ".sdg").exists());
		assertFalse(new File(store, "Samples/" + OBJ + ".sdg").exists());
		assertFalse(new File(store, "Samples/" + OBJ + ".sdg.thumb").exists());
		assertTrue(new File(store, "Samples/" + MODEL + ".sdg").exists());

		ListView folders = manager.findViewById(R.id.listFolder);
		int samples = folder("Samples");
		// The folder list's long-click listener is called directly, with the Samples position
		// passed as both position and id.
		folders.getOnItemLongClickListener().onItemLongClick(folders, null, samples, samples);
		clickItem(FOLDER_DELETE);
		confirmDeleteFromDropbox();
		assertFalse(new File(local, "Samples").exists());
		assertFalse(new File(store, "Samples").exists());
		// Only the deleted folder leaves the store; Projects remains.
		assertTrue(new File(store, "Projects").isDirectory());
	}

	// Offline

	@Test
	public void offlineSyncActionsAskToCheckTheConnection() throws Exception {
		// An active network is reported but in the disconnected state, so the app's connectivity
		// check finds no connection.
		ConnectivityManager cm = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		// Unlinked and offline, a press shows the No connection dialog instead of starting the
		// sign-in.
		sync.performClick();
		assertNoConnectionDialog();
		press(OBJ, 600);
		clickItem(MENU_SYNC);
		// The dialog's Settings button starts the wireless settings screen.
		assertNoConnectionDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(manager).getNextStartedActivityForResult().intent.getAction());

		// Linked but offline: nothing is synced, and delete can't reach Dropbox.
		Robolectric.buildActivity(DbxAuthActivity.class).setup();
		sync.performClick();
		assertNoConnectionDialog();
		press(OBJ, 600);
		clickItem(MENU_DELETE);
		// While offline, the delete dialog's Dropbox box is disabled, so it can't be ticked.
		assertFalse(((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkDropbox)).isEnabled());
		// None of these steps reached the store.
		assertFalse(new File(store, "Samples").exists());
	}

	// --- helpers

	/** Finishes the link the app started: the stand-in sign-in screen links and answers RESULT_OK. */
	private void link() {
		// Takes the latest activity started for a result, which has to be the sign-in; reading it
		// also removes it from the queue, so later null checks see only new starts.
		Intent request = shadowOf(manager).getNextStartedActivityForResult().intent;
		assertEquals(DbxAuthActivity.class.getName(), request.getComponent().getClassName());
		// The sign-in is started with the app's own request intent.
		Robolectric.buildActivity(DbxAuthActivity.class, request).setup();
		// Delivers RESULT_OK to the manager as the finished sign-in, after which the sync that the
		// press or menu asked for goes on.
		shadowOf(manager).receiveResult(request, Activity.RESULT_OK, null);
	}

	/** The full sync shows a progress dialog; everything is in the store once it closes. */
	private void awaitFullSync() throws Exception {
		// Lets the main looper run so the sync's progress dialog is shown before it is looked up.
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// The looper runs between polls, so work that is posted back to the main thread, such as
		// closing the dialog, can happen.
		await(true, () -> !progress.isShowing());
	}

	/** Waits (main looper held) until the diagram is marked synced and both files are in the store. */
	private void awaitUploaded(String name) throws Exception {
		// The thumbnail's path is the diagram's path with .thumb appended.
		File sdg = new File(local, "Samples/" + name + ".sdg"), thumb = new File(sdg.getPath() + ".thumb");
		// The synced flag is read from the file afresh on each poll, and both the diagram and its
		// thumbnail have to match their store copies byte for byte.
		await(false, () -> new DocumentFile(sdg).isDropboxSync() && same(sdg, new File(store, "Samples/" + sdg.getName()))
				&& same(thumb, new File(store, "Samples/" + thumb.getName())));
		// The looper runs only once the upload is in, which lets the grid show the new cloud
		// colour before it is read.
		idle();
	}

	/**
	 * Polls up to 250 times, 20 ms apart, for about 5 s in all; when idle is true the main looper
	 * runs after each sleep. The last assert fails the test if done is still false, for example on
	 * a sync that never finishes.
	 */
	private static void await(boolean idle, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			if (idle) idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * True only when b is a file and both files hold the same bytes; a read that fails, for
	 * example on a missing a, counts as different.
	 */
	private static boolean same(File a, File b) {
		try {
			return b.isFile() && java.util.Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
		} catch (Exception e) {
			return false;
		}
	}

	/** Relative paths of the folders and diagram files below dir, with the files' contents. */
	private static TreeMap<String, String> tree(File dir) throws Exception {
		// Covers the top-level folders and their direct entries; files lying directly in dir are
		// left out. A folder maps to name/ with an empty value and a file to its content, read as
		// ISO-8859-1 so that each byte becomes one char and binary data compares exactly.
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				map.put(f.getName() + "/", "");
				for (File d : f.listFiles())
					map.put(f.getName() + "/" + d.getName(), new String(Files.readAllBytes(d.toPath()), "ISO-8859-1"));
			}
		}
		return map;
	}

	/**
	 * Writes a one-byte file, creating its parent folders first so that paths in the store need
	 * not exist yet.
	 */
	private static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1});
	}

	/**
	 * The folder's position in the list, matched by Folder name; a missing folder fails the test.
	 */
	private int folder(String name) {
		ListView folders = manager.findViewById(R.id.listFolder);
		for (int i = 0; i < folders.getCount(); i++)
			if (((Folder) folders.getItemAtPosition(i)).getName().equals(name)) return i;
		throw new AssertionError("no folder " + name);
	}

	private View row(String name) {
		// Runs pending looper work first, so the row that is found shows the grid's current state.
		idle();
		return Drive.row(manager.findViewById(R.id.gridDiagram), name);
	}

	private int cloudColour(String name) {
		// The cloud's colour is the text colour of the row's sync label.
		return ((TextView) row(name).findViewById(R.id.txtSync)).getCurrentTextColor();
	}

	/** A raw touch on a diagram's row, held for ms (over 500 ms is a long click). */
	private void press(String name, long ms) {
		// The finger goes on the middle of the row inside the diagram grid.
		Drive.press(manager.findViewById(R.id.gridDiagram), row(name), ms);
		idle();
	}

	private void confirmDeleteFromDropbox() {
		// The latest alert is the delete confirmation; its Dropbox box has to be enabled before it
		// is ticked and OK is pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox box = confirm.findViewById(R.id.checkDropbox);
		assertTrue(box.isEnabled());
		box.performClick();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private AlertDialog assertNoConnectionDialog() {
		// Runs the looper so the dialog from the last action is shown. It checks that no activity
		// was started, and returns the dialog so a caller can press Settings.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No connection", shadowOf(dialog).getTitle().toString());
		assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertNull(shadowOf(manager).getNextStartedActivityForResult());
		return dialog;
	}
}
