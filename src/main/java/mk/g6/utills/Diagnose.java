package mk.g6.utills;

import android.util.Log;

/**
 * Logs how long each step of a task took, and the whole task on finish.
 */
public class Diagnose {

	private String tag;
	private long start = System.currentTimeMillis();
	private long last = start;

	public Diagnose(String tag) {
		this.tag = tag;
	}

	public void report(String step) {
		long now = System.currentTimeMillis();
		Log.d(tag, step + ": " + (now - last) + " ms");
		last = now;
	}

	public void finish() {
		Log.d(tag, "total: " + (System.currentTimeMillis() - start) + " ms");
	}
}
