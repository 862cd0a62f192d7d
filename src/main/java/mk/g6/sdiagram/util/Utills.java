/*
 * Holds shared settings as static fields: folder names, file extensions, a size limit and text
 * defaults. Its static helpers read streams, fetch typed JSON fields that fail with
 * JsonStructureException, wire focus-clearing touch listeners across a view tree, copy streams to
 * files and draw text on bitmaps. The helpers keep no state of their own.
 */
package mk.g6.sdiagram.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utills {
	 public static boolean isSpenFeatureEnabled = false;
	 public static String ROOT_FOLDER = "sDiagram";
	 public static String ROOT_PROJECTS = "Projects";
	 public static String ROOT_SAMPLES = "Samples";
	 /**
	  * Computed once at class load from ROOT_FOLDER and ROOT_PROJECTS, giving /sDiagram/Projects/.
	  * These fields are not final, so reassigning either one later leaves SAVE_PATH unchanged.
	  */
	 public static String SAVE_PATH = "/" + ROOT_FOLDER + "/" + ROOT_PROJECTS + "/";
	 public static String EXTENSION_PNG = "png";
	 public static String EXTENSION_SDG = "sdg";
	 public static String EXTENSION_THUMB = ".thumb";
	 public static long   MAX_SDI_FILE_SIZE = 10 * 1024 * 1024;
	 public static String DEFAULT_PROJECT_NAME = "New Document";
	 public static float  DEAULT_TEXT_SIZE = 16.7f;
	 public static int    DEFAULT_TEXT_COLOR = -7829367;
	
	/**
	 * Reads to end of stream and decodes it as UTF-8, the charset the files are written in.
	 */
	public static String readString(InputStream is) throws IOException {
		byte [] buf = new byte[128];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (true) {
			int cnt = is.read(buf);
			// read returns -1 at end of stream, and a zero count also ends the loop, so the string
			// holds everything read up to that point.
			if (cnt <= 0) break;
			bytes.write(buf, 0, cnt);
		}
		return bytes.toString("UTF-8");		
	}	
	
	/**
	 * Loops until exactly count bytes are in buf, blocking on short reads; throws EOFException if
	 * the stream ends first.
	 */
	public static byte[] readBytes(InputStream is, int count) throws IOException {
		byte [] buf = new byte[count];
		int offs = 0;
		while (offs < count) {
			// Each read asks only for the bytes still missing, so partial reads append at offs. A
			// count of 0 returns an empty array without reading.
			int cnt = is.read(buf, offs, count - offs);
			if (cnt < 0) throw new EOFException();
			offs += cnt;
		}
		return buf;		
	}		
	
	/**
	 * Fails when the field is absent, present but not an array, or shorter than minSize; for
	 * example, minSize 2 with [7] throws. The size exception is not a JSONException, so the catch
	 * leaves its message intact.
	 */
	public static JSONArray getJsonArray(JSONObject jobj, String name, int minSize) throws JsonStructureException {
		if (!jobj.has(name)) 
			throw new JsonStructureException("Missiong field '" + name + "' which should be JSON-Array");
		try {
			JSONArray jarr = jobj.getJSONArray(name);
			if (jarr.length() < minSize)
				throw new JsonStructureException("Size of the JSON-Array '" + name + "' must be greater or equals to " + minSize);
			return jarr;
		} catch (JSONException ex) {
			throw new JsonStructureException("Field '" + name + "' is not JSON-Array");
		}		
	}
	
	/**
	 * A null defaultValue makes the field mandatory. Otherwise an absent field returns
	 * defaultValue, and only a present value that getString rejects throws.
	 */
	public static String getJsonString(JSONObject jobj, String name, String defaultValue) throws JsonStructureException {
		String value;
		if (!jobj.has(name)) { 
			if (defaultValue == null) throw new JsonStructureException("Missiong field '" + name + "' which should be JSON-String");
			value = defaultValue;
		} else {
			try {
				value = jobj.getString(name);
			} catch (JSONException ex) {
				throw new JsonStructureException("Field '" + name + "' is not JSON-String");
			}
		}
		return value;
	}	
	
	/**
	 * Follows the same pattern with a boxed default that is unboxed when used. An absent field
	 * with default 0 returns 0; with null, it throws.
	 */
	public static int getJsonInteger(JSONObject jobj, String name, Integer defaultValue) throws JsonStructureException {
		int value;
		if (!jobj.has(name)) {
			if (defaultValue == null) throw new JsonStructureException("Missiong field '" + name + "' which should be JSON-Integer");
			value = defaultValue;
		} else {
			try {
				value = jobj.getInt(name);
			} catch (JSONException ex) {
				throw new JsonStructureException("Field '" + name + "' is not JSON-Integer");
			}
		}
		return value;		
	}	
	
	public static boolean getJsonBoolean(JSONObject jobj, String name, Boolean defaultValue) throws JsonStructureException {
		boolean value;
		if (!jobj.has(name)) { 
			if (defaultValue == null) throw new JsonStructureException("Missiong field '" + name + "' which should be JSON-Boolean");
			value = defaultValue;
		} else {
			try {
				value = jobj.getBoolean(name);
			} catch (JSONException ex) {
				throw new JsonStructureException("Field '" + name + "' is not JSON-Boolean");
			}
		}
		return value;
	}
	
	/**
	 * With set true, every non-EditText view in the tree gets a listener that clears editText's
	 * focus and returns false, so the touch still reaches the view's other handling. With set
	 * false, those listeners are removed. Recursion descends depth-first through every ViewGroup.
	 */
	public static void setupUIForTouch(View view, boolean set, final View editText)
    {        
        //Set up touch listener for non-text box views to clear the edit text's focus.
        if (!(view instanceof EditText))
        {
        	if(set){
        		 view.setOnTouchListener(new View.OnTouchListener() {
                     public boolean onTouch(View v, MotionEvent event) {
                    	 editText.clearFocus();
                   	 	return false;
                     }
                 });
        	}else{
        		view.setOnTouchListener(null);
        	}
        }
       
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
        	
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUIForTouch(innerView,set,editText);
            }
        }
    }
	
	public static void copyFile(File src, File dst) throws IOException
	{
	    copyFile(new FileInputStream(src), dst);
	}	
	
	/**
	 * Copies in 1 KB chunks and overwrites dst. Also closes the caller's stream.
	 */
	public static void copyFile(InputStream in, File dst) throws IOException
	{
	    OutputStream out = null;
	    try {
		    out = new FileOutputStream(dst);

		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
	    } finally {
		    // in is closed in every case, even when opening dst throws, because that happens
		    // inside the try.
		    in.close();
		    if (out != null) out.close();
	    }
	}	
	
	/**
	 * Unlike copyFile, errors while copying are logged and not rethrown, so only opening dst or
	 * closing a stream surfaces an IOException. dst is opened before the try, so if that fails, in
	 * is not closed here.
	 */
	public static void saveStream(InputStream in, File dst) throws IOException
	{
	    OutputStream out = new FileOutputStream(dst);
	    try {
		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    } finally {
		    if (in != null) in.close();
		    if (out != null) out.close();
	    }
	}		
	
	public static void writeOnBitmap(Bitmap bmp, int x, int y, String text, int color) { 
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setTextSize(24);
		// Negative coordinates are measured from the right/bottom edge
		x = x < 0 ? x + bmp.getWidth() : x;
		y = y < 0 ? y + bmp.getHeight() : y;
		// Canvas needs a mutable bitmap; the text size of 24 is in pixels.
		Canvas canvas = new Canvas(bmp);
		canvas.drawText(text, x, y, paint);
	}

}
