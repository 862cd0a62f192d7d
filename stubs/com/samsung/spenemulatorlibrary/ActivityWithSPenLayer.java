// Stand-in for the S Pen emulator library's activity base class: a plain Activity, nothing added.
package com.samsung.spenemulatorlibrary;

import android.app.Activity;

public class ActivityWithSPenLayer extends Activity {
}
