/*
 * Scales a bitmap to fit a box and can place it over an offset shadow rectangle.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Fits pictures inside a box keeping their proportions, optionally on a drop shadow.
 */
public class ImageUtilities {
	private static final int SHADOW_OFFSET = 3;

	public static Bitmap createScaledBitmap(Bitmap source, int width, int height) {
		// Takes the smaller ratio so both sides fit: 200x100 into 64x64 gives scale 0.32 and a
		// 64x32 result.
		float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
		// Math.max keeps each side at least 1 pixel for very thin images.
		int scaledWidth = Math.max(1, Math.round(source.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(source.getHeight() * scale));
		return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
	}

	public static Bitmap createShadow(Bitmap bitmap, int width, int height) {
		// The picture gets 3 pixels less room so the shadow fits. For example, 200x100 into 64x64
		// scales to 61x31 and gives a 64x34 result, with the shadow drawn first and the picture
		// over it at 0,0.
		Bitmap scaled = createScaledBitmap(bitmap, width - SHADOW_OFFSET, height - SHADOW_OFFSET);
		Bitmap result = Bitmap.createBitmap(scaled.getWidth() + SHADOW_OFFSET, scaled.getHeight() + SHADOW_OFFSET, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint shadow = new Paint();
		shadow.setColor(0x80000000);
		canvas.drawRect(new Rect(SHADOW_OFFSET, SHADOW_OFFSET, result.getWidth(), result.getHeight()), shadow);
		canvas.drawBitmap(scaled, 0, 0, null);
		return result;
	}
}
