// Replacement for the pen SDK's image object: a bitmap drawn into its rect. The document keeps
// its own copy, as the app recycles the bitmaps it hands in.
package com.samsung.android.sdk.pen.document;

import android.graphics.Bitmap;

public class SpenObjectImage extends SpenObjectBase {
	private Bitmap image;

	public SpenObjectImage() {
		super(TYPE_IMAGE);
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image == null ? null : image.copy(Bitmap.Config.ARGB_8888, false);
	}
}
