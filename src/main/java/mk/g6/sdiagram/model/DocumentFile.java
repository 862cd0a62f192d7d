/*
 * Represents one diagram file laid out as a 128-byte header of metadata JSON, zero-padded,
 * followed by the document's JSON content. Metadata is parsed on first use into jobjMeta and
 * reused afterwards. Setters edit that cached object, then saveMeta rewrites the file with the new
 * header and the existing content, while saveContent keeps the header and replaces the content. A
 * thumbnail file, named as the document path plus the thumbnail extension, follows the document
 * through moves, copies and renames, and each save hands a sync-flagged document to DropboxSync
 * again.
 */
package mk.g6.sdiagram.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Base64;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import mk.g6.sdiagram.DocumentControlListener;
import mk.g6.sdiagram.exceptions.MetaDataSizeExcededException;
import mk.g6.sdiagram.sync.DropboxSync;
import mk.g6.sdiagram.uml.UMLBaseObject;
import mk.g6.sdiagram.uml.UMLDocument;
import mk.g6.sdiagram.uml.UMLLine;
import mk.g6.sdiagram.uml.UMLShape;
import mk.g6.sdiagram.uml.UMLTamplateObject;
import mk.g6.sdiagram.util.NotingToSaveException;
import mk.g6.sdiagram.util.Utills;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFile {

	/**
	 * Readers skip exactly this many bytes to reach content, so changing it breaks reading
	 * existing files.
	 */
	private static final int MAX_META_DATA_SIZE = 128;
	
	private File file;
	
	private JSONObject jobjMeta;
	
	/**
	 * Held in memory only and never written to the header.
	 */
	private boolean syncing = false;
	
	public DocumentFile(File file) {
		this.file = file;
	}

	/**
	 * Runs only while nothing is cached, so later changes to the file on disk are not seen by this
	 * instance.
	 */
	private void loadMeta() throws FileNotFoundException, IOException, JSONException{
		if(jobjMeta == null){
			FileInputStream is  = new FileInputStream(file);
			byte[] metaData = Utills.readBytes(is, MAX_META_DATA_SIZE);
			is.close();
			jobjMeta = new JSONObject(new String(metaData));
		}
	}
	
	public File getFile() {
		return file;
	}
	
	public File getFolder(){
		return file.getParentFile();
	}
	
	public boolean isInFolder(File file){
		return getFolder().getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath());
	}

	@SuppressLint("DefaultLocale")
	public boolean isInFolder(String name){
		return getFolder().getName().equalsIgnoreCase(name);
	}
	
	/**
	 * Drops everything from the last dot, e.g. "uml.v2.sdg" gives "uml.v2"; the file name is
	 * expected to contain a dot.
	 */
	public String getName(){
		String name = file.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}
	
	public String getNameWithExtension(){
		return file.getName();
	}
	
	public String getPath(){
		return file.getAbsolutePath();
	}
	
	/**
	 * Inserts the suffix before the final extension: "/docs/plan.sdg" with "_copy" gives
	 * "/docs/plan_copy.sdg". The file itself is not created.
	 */
	public File createDuplicateFile(String sufix){
		String path = getPath();
		String[] pathParts = path.split("\\.");
		
		String extension = pathParts[pathParts.length - 1];
		String filePath = path.substring(0, path.length() - extension.length() - 1);
		
		return  new File(filePath + sufix + "." + extension);
	}
	
	public String getExtension(){
		String[] pathParts = getPath().split("\\.");
		
		return pathParts[pathParts.length - 1];
	}
	
	public File getThumbFile(){
	  return new File(getPath() + Utills.EXTENSION_THUMB);
	}
	
	/**
	 * The result reflects only the document move; the thumbnail rename is attempted regardless and
	 * its outcome is not reported.
	 */
	public boolean moveTo(File folder){
		File prevThumb = getThumbFile();
		boolean result = file.renameTo(new File(folder, file.getName()));
		File newThumbDest = new File(folder, prevThumb.getName());
		prevThumb.renameTo(newThumbDest);
		
		return result;
	}
	
	public void copyTo(File folder) throws IOException{

		File prevThumb = getThumbFile();
		
		File copy = new File(folder, file.getName());
		Utills.copyFile(getFile(), copy);
		// Appending a string to a File uses its path, so the copied thumbnail lands beside the
		// copy.
		Utills.copyFile(prevThumb, new File(copy + Utills.EXTENSION_THUMB));
	}
	
	public boolean renameTo(String name){
		File prevThumb = getThumbFile();
		
		File folder = getFolder();
		// Keeps the current folder and extension; only the base name changes, and the thumbnail is
		// renamed to match.
		File document = new File(folder, name + "." + getExtension());
		boolean result = file.renameTo(document);
		
		File newThumbName = new File(document.getAbsolutePath() + Utills.EXTENSION_THUMB);
		prevThumb.renameTo(newThumbName);
		
		return result;
	}
	
	public JSONObject getDocumentContent() throws IOException, JSONException{
		FileInputStream is = new FileInputStream(file);
		try {
			is.skip(MAX_META_DATA_SIZE);
			
			JSONObject content = new JSONObject(Utills.readString(is));
			return content;
		} finally {
			is.close();
		}
	}
	
	/**
	 * Expects a stream positioned at the file's start, and leaves closing it to the caller.
	 */
	public static JSONObject getDocumentContent(InputStream is) throws IOException, JSONException {
		is.skip(MAX_META_DATA_SIZE);
		JSONObject content = new JSONObject(Utills.readString(is));
		return content;
	}
	
	private void saveMeta() throws FileNotFoundException, IOException, MetaDataSizeExcededException, NotingToSaveException{
		if(jobjMeta == null)
			throw new NotingToSaveException();
		
		byte[] metaData = jobjMeta.toString().getBytes("UTF-8");
		// Size is checked in encoded UTF-8 bytes. A 40-byte header gets 88 zero bytes of padding
		// so content still begins at byte 128, while 129 bytes are rejected before the file is
		// touched.
		if(metaData.length > MAX_META_DATA_SIZE)
			throw new MetaDataSizeExcededException();
		
		String content;
		// Content is read before the output stream opens, because opening it truncates the file; a
		// missing file gets an empty JSON object as content.
		if(file.exists()){
			FileInputStream is = new FileInputStream(file);
			is.skip(MAX_META_DATA_SIZE);
			 content = Utills.readString(is);
			 is.close();
		}else{
			content = "{}";
		}
		
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(metaData);
		fos.write(new byte[MAX_META_DATA_SIZE - metaData.length]);	
		fos.write(content.getBytes("UTF-8"));
		
		fos.close();
		
		if(isDropboxSync()){
			DropboxSync.getInstance().addDiagram(this, null);
		}
	}	
	
	public void saveContent(JSONObject jobjContent) throws MetaDataSizeExcededException, IOException, JSONException{
		// Loads the metadata first so the rewritten file keeps its existing header.
		loadMeta();
		
		byte[] metaData = jobjMeta.toString().getBytes();
		if(metaData.length > MAX_META_DATA_SIZE)
			throw new MetaDataSizeExcededException();
		
		byte[] cotnent = jobjContent.toString().getBytes("UTF-8");
		file.delete();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(metaData);
		
		fos.write(new byte[MAX_META_DATA_SIZE - metaData.length]);
		
		fos.write(cotnent);
		fos.close();	
		
		if(isDropboxSync()){
			DropboxSync.getInstance().addDiagram(this, null);
		}
	}
	
	public void setPassword(String password) throws JSONException, IOException, MetaDataSizeExcededException, NotingToSaveException{
		loadMeta();
		// Each call draws a new 16-byte salt. The stored value is the Base64 salt, a colon and the
		// Base64 hash, 24 + 1 + 28 = 53 characters, which counts toward the 128-byte header limit
		// that saveMeta enforces.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		jobjMeta.put("password", Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hashPassword(password, salt));
		saveMeta();
	}
	
	/** The password's salted PBKDF2 hash, in Base64. */
	private static String hashPassword(String password, byte[] salt) throws IOException {
		try {
			// 10000 iterations and a 160-bit key give 20 bytes, which encode to 28 Base64
			// characters.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 160);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
	
	public void removePassword() throws IOException, MetaDataSizeExcededException, JSONException, NotingToSaveException{
		loadMeta();
		jobjMeta.remove("password");
		saveMeta();
	}
	
	/**
	 * Any failure, including an unreadable header, is printed and treated as not synced.
	 */
	public boolean isDropboxSync(){
		boolean isSync = false;
		try {
			loadMeta();
			isSync = Utills.getJsonBoolean(jobjMeta, "dropboxSync", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSync;
	}
	
	public boolean isSyncing() {
		return syncing;
	}

	public void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	
	public void setDropboxSync(boolean value) throws FileNotFoundException, IOException, JSONException, MetaDataSizeExcededException, NotingToSaveException{
		loadMeta();
		// Rewrites the file only when the flag actually changes, which also avoids an extra sync
		// hand-off.
		if(isDropboxSync() != value){
			jobjMeta.put("dropboxSync", value);
			saveMeta();
		}
	}
	
	public boolean isLocked() throws FileNotFoundException, IOException, JSONException{
		loadMeta();
		return jobjMeta.has("password");
	}
	
	public boolean checkPassword(String password) throws JSONException, FileNotFoundException, IOException{
		loadMeta();
		boolean equals = true;
		// An unlocked document accepts any password. The candidate is built in the stored format
		// from the stored salt and compared as a whole string.
		if(isLocked()){
			String prevPass = jobjMeta.getString("password");
			// "salt:hash" since passwords are hashed; a file locked before that holds the password in Base64.
			String[] salted = prevPass.split(":");
			String pass = salted.length == 2 ? salted[0] + ":" + hashPassword(password, Base64.decode(salted[0], Base64.NO_WRAP))
					: new String(Base64.encode(password.getBytes("UTF-8"), Base64.DEFAULT));
			equals = prevPass.equals(pass);
		}
		
		return equals;
	}
	
	public File[] generateImageForPrint(Context context, File dir, boolean png, boolean transparentBg) throws IOException, JSONException{
		// The document is only rendered to bitmaps here, so every callback does nothing and
		// isTextInfoChanged reports false.
		UMLDocument doc = new UMLDocument(context, new DocumentControlListener(){

			@Override
			public void selectButton(int id) {}

			@Override
			public void onTemplateShapeSelect(UMLTamplateObject selectedObj,
					int defaultFillColor, SpenSettingTextInfo prevTextInfo,
					SpenSettingPenInfo prevPenInfo) {}

			@Override
			public void onShapeSelect(UMLShape selectedObj, int defaultFillColor,
					SpenSettingTextInfo prevTextInfo,
					SpenSettingPenInfo prevPenInfo) {}

			@Override
			public void onLineSelect(UMLLine line, Arrow defaultArrow, SpenSettingTextInfo tempTextInfo,SpenSettingPenInfo tempPenInfo) {}

			@Override
			public void clickToolBar() {}
			
			@Override
			public void hideShapesAnimation(float movePercent, boolean endCancel) {}

			@Override
			public void onTextEditStart(UMLBaseObject objectForEdit,
					SpenSettingTextInfo prevTextInfo) {}

			@Override
			public void hideControls() {}

			@Override
			public boolean isTextInfoChanged() {
				return false;
			}

			@Override
			public void onTextEditFinish(SpenSettingTextInfo tempTextInfo) {}

			@Override
			public void onMenuShow(PointF pos, RectF size) {}

			@Override
			public void onPageChange(int currentPageNumber, int totalPageCount) {}

			@Override
			public void onSaveComplete() {}

			@Override
			public void minimizeShapesAnimation() {}

			@Override
			public void onLoadComplete() {}
			
		});
		
		doc.load(getDocumentContent(), true, transparentBg);
		System.gc();
		
		int count = doc.getPageCount();
		
		File[] files = new File[count];
		
		for(int i = 0; i < count; i++){
			doc.setPage(i);
			Bitmap bmpDoc = doc.capturePage(1);
			
			// Write texts on image.
			Utills.writeOnBitmap(bmpDoc, 10, 20, getName(), Color.GRAY);
			// The drawn page number is 1-based, while the file name index below is 0-based.
			Utills.writeOnBitmap(bmpDoc, -20, -15, (i + 1)+"", Color.GRAY);
			
			String extension = png ? ".png" : ".jpg";
			File tmpFile;
			// With no target folder, images go beside the document, so page 0 of "/docs/plan.sdg"
			// becomes "/docs/plan.sdg_0.png"; otherwise it becomes "plan_0.png" inside dir.
			if(dir == null){
				tmpFile = new File(getPath() + "_" + i + extension);
			}else{
				tmpFile = new File(dir, getName() + "_" + i + extension);
			}
			
			FileOutputStream fos = new FileOutputStream(tmpFile);
			if(png){
				bmpDoc.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}else{
				bmpDoc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			
			fos.close();
			// Each page bitmap is recycled once written, so page bitmaps do not pile up across the
			// loop.
			bmpDoc.recycle();
			
			files[i] = tmpFile;
		}
		
		doc.close();
		System.gc();
		
		return files;
	}

	/**
	 * If the header cannot be read or parsed for any reason, a missing file included, it is
	 * replaced by one holding only dropboxSync false. Content after byte 128 is kept, or becomes
	 * "{}" when the file did not exist.
	 */
	public void verify() throws JSONException ,FileNotFoundException, IOException, MetaDataSizeExcededException, NotingToSaveException{
		try{
			loadMeta();
		}catch (Exception e){
			jobjMeta = new JSONObject();
			jobjMeta.put("dropboxSync", false);
			saveMeta();
		}
	}
}
