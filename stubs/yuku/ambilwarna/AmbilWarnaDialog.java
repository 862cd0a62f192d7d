// Replacement for the AmbilWarna colour picker: a dialog with hue, saturation and value bars and
// a preview of the colour; OK reports the colour (opaque once a bar moves), Cancel (or backing out)
// reports nothing chosen.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);
		void onCancel(AmbilWarnaDialog dialog);
	}

	private static final String[] NAMES = { "Hue", "Saturation", "Value" };
	private static final int[] MAX = { 360, 100, 100 };

	private final AlertDialog dialog;
	private final View preview;
	private final float[] hsv = new float[3];
	// The given colour until a bar moves, so OK without a change answers it unchanged.
	private int color;

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		this.color = color;
		Color.colorToHSV(color, hsv);

		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));

		// Three seek bars take the place of the library's hue strip and saturation-value square.
		for (int i = 0; i < 3; i++) {
			final int index = i;
			SeekBar bar = new SeekBar(context);
			bar.setContentDescription(NAMES[i]);
			bar.setMax(MAX[i]);
			bar.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					hsv[index] = index == 0 ? progress : progress / 100f;
					AmbilWarnaDialog.this.color = Color.HSVToColor(hsv);
					preview.setBackgroundColor(AmbilWarnaDialog.this.color);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			layout.addView(bar, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		dialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// With no bar moved, this hands back the given colour, alpha included,
						// where the library's dialog built this way reports the colour rebuilt
						// from HSV, opaque.
						listener.onOk(AmbilWarnaDialog.this, AmbilWarnaDialog.this.color);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	public void show() {
		dialog.show();
	}
}
