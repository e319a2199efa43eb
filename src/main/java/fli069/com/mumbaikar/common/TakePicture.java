/*
 * Shows a full-screen camera preview and saves one photo for the incident post. The camera is
 * opened when the preview surface is created, configured and started whenever the surface changes,
 * and stopped and released when the surface is destroyed. Camera calls in between therefore rely
 * on that surface being alive. The menu item, the space key and the D-pad centre each take a JPEG
 * shot through mPictureCallback. That callback stores the shot as a temporary image, flags
 * IncidentPost.pictureTaken and closes the screen.
 */
package fli069.com.mumbaikar.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import fli069.com.mumbaikar.R;
import fli069.com.mumbaikar.incidents.IncidentPost;

import java.io.IOException;

import utils.FileOperation;
import utils.Utils;

public class TakePicture extends Activity implements SurfaceHolder.Callback {
	
	private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    Camera mCamera;
    /**
     * Lets surfaceChanged stop a running preview before changing parameters; surfaceDestroyed
     * clears it.
     */
    boolean mPreviewRunning = false;
	private Context thisContext;
	
	Boolean pictureTaken = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		thisContext = this;
        setTitleAndContentView();
        if (Utils.isApplicationBlocked()){
    		Utils.buildAlertMessageTestModeExpired(this);
    	} else {
    		
	        mSurfaceView = (SurfaceView) findViewById(R.id.surface);
	        mSurfaceHolder = mSurfaceView.getHolder();
	        mSurfaceHolder.addCallback(this);
	        // Push buffers are the surface type the camera preview writes into on older Android
	        // versions.
	        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	
        }
    
	}

    // saves the shot as a temporary image and returns to the caller
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] imageData, Camera c) {
        	
        	// imageData holds the compressed JPEG, which is decoded to a bitmap and then written
        	// under the name temp with type jpg.
        	Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        	FileOperation._writeImage("temp", bitmap, "jpg");
        	
        	// The camera stops its preview after a shot, so the preview is restarted before the
        	// screen closes.
        	mCamera.startPreview();
        	pictureTaken = true;
        	thisFinish();
        }

    };
    
    private final static int TAKE_PICTURE = Menu.FIRST;
    private final static int GOTO_GALLERY = (Menu.FIRST + 1);
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		if (!Utils.isApplicationBlocked()){
			menu.add(0, TAKE_PICTURE, 0, R.string.take_picture).setIcon(R.drawable.ic_menu_camera);
		}
        return result;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case TAKE_PICTURE:
	        	// The shutter and raw callbacks are null, so only the JPEG result reaches
	        	// mPictureCallback.
	        	mCamera.takePicture(null, null, mPictureCallback);
	            return true;
	        case GOTO_GALLERY:
	            Uri target = Uri.parse("content://media/external/images/media");
	            Intent intent = new Intent(Intent.ACTION_VIEW, target); 
	            startActivity(intent);
	            return true;
	        default: 
	        	return super.onOptionsItemSelected(item);
        }
    }
	
	private void thisFinish(){
		// IncidentPost is told about a picture only when the callback has set pictureTaken.
		if (pictureTaken){
			IncidentPost.pictureTaken = true;
		}
		finish();
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public boolean onKeyDown(int keyCode,final KeyEvent msg){
		boolean result;
    	// Back goes to the default handling, while space and D-pad centre take a picture and
    	// consume the key. Any other key returns false without calling the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		result = super.onKeyDown(keyCode, msg);
        } else if(keyCode == KeyEvent.KEYCODE_SPACE) {
        	mCamera.takePicture(null, null, mPictureCallback);
        	result = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
        	mCamera.takePicture(null, null, mPictureCallback);
    		result = true;
        } else {
    		result = false;
        }
        return result;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open() gives the first back-facing camera, which is held until surfaceDestroyed
		// releases it.
		mCamera = Camera.open();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		if (mPreviewRunning) {
            mCamera.stopPreview();
        }
        Camera.Parameters p = mCamera.getParameters();
        // Parameters are set by their string keys: JPEG output rotated 90 degrees at quality 85.
        p.set("rotation",90);
        p.set("jpeg-quality", 85);
        mCamera.setParameters(p);
        p.setPreviewSize(w, h);
        try {
	        // A failure to attach the preview is only printed, and startPreview still runs.
	        mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
        mPreviewRunning = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
        mPreviewRunning = false;
        // mCamera must not be used after release, so a new surface opens the camera again.
        mCamera.release();
	}

	protected void setTitleAndContentView(){
        // Window format and flags are set before setContentView, and the title bar is removed so
        // the preview fills the screen.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.take_picture);
	}
	
}
