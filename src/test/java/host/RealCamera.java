/*
 * Replaces the camera shadow's takePicture so the app's JPEG callback gets real encoded bytes. The
 * shadow still handles the shutter and raw callbacks. The JPEG is built here from the size and
 * quality that getParameters() reports, so whatever the caller set there decides the image the app
 * receives.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Host part: the device's camera. Robolectric's camera hands the JPEG callback an empty array; this
 * one hands it a real JPEG, a plain picture of one colour at the parameters' picture size and JPEG
 * quality, made with the framework's own Bitmap.
 */
@Implements(Camera.class)
public class RealCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// The jpeg callback is kept from the shadow so that it is called only once, below, with
		// the encoded picture.
		super.takePicture(shutter, raw, null);
		if (jpeg != null) {
			Camera.Parameters parameters = getParameters();
			Bitmap picture = Bitmap.createBitmap(parameters.getPictureSize().width, parameters.getPictureSize().height, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.DKGRAY);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
