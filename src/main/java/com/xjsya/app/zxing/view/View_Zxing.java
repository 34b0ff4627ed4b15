/*
 * Runs a full-screen camera preview and tries to decode every preview frame as a barcode with one
 * shared MultiFormatReader. The camera is opened when the preview surface is created and released
 * when the surface goes away or a code is found. The preview size is read once at open time and is
 * used to interpret every frame's bytes. When there is no camera the activity finishes with no
 * result set.
 */
package com.xjsya.app.zxing.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.cylelor.hao.xjsya.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * The barcode scanner: decodes the camera's preview frames; the first code found ends it with
 * result code 100 and the code's text in extra "barcode".
 */
public class View_Zxing extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * One reader serves every frame; all frames arrive on the thread that opened the camera, so it
	 * is never used by two threads at once.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Null whenever the camera is not held; closeCamera relies on this so that calling it twice
	 * does nothing.
	 */
	private Camera camera;
	/**
	 * Read once at open and never updated, so decoding assumes every frame has this width and
	 * height.
	 */
	private Camera.Size size;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen from sleeping while the user aims at a code.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open with no arguments opens the first back-facing camera and throws if it is
			// in use or absent.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			size = camera.getParameters().getPreviewSize();
			// The callback is registered before startPreview so that no early frame is skipped.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// no camera, or another app holds it
			closeCamera();
			// finish runs without setResult, so the caller sees the activity's default cancelled
			// result.
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing the camera here stops frames once the surface they were drawing to is gone.
		closeCamera();
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			// The frame's luminance plane is read as width by height bytes, starting at 0,0 with
			// no crop and no mirroring. A frame with no readable code throws ReaderException.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
			// The callback is cleared before finishing, so later frames already queued do not
			// decode again or set a second result.
			closeCamera();
			// The caller has to check for result code 100, not RESULT_OK, to read the barcode
			// extra.
			setResult(100, new Intent().putExtra("barcode", result.getText()));
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
