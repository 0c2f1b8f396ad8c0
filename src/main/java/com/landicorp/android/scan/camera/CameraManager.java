package com.landicorp.android.scan.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理: opens the camera (before init, see openCamera), sets it up from the settings that
 * PreferencesManager holds, and hands single preview frames and autofocus results to handlers.
 */
public final class CameraManager {
	private static final String TAG = "ScanDecoder_CameraManager";
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	/**
	 * Camera, default size and preview state are static. They outlive exit(), which drops only the
	 * manager, so closeDriver must be called on its own.
	 */
	private static CameraManager cameraManager;
	private static Camera camera;
	private static Point defaultPreviewSize;
	private static boolean previewing;

	private final Context context;
	private Point previewSize;
	private final PreviewCallback previewCallback = new PreviewCallback();
	private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();

	private CameraManager(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		cameraManager = new CameraManager(context);
	}

	/**
	 * Only the activity is kept, as the context.
	 */
	public static void init(Application application, Activity activity) {
		cameraManager = new CameraManager(activity);
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Opens the front or the back camera: 0 when it is open, 1 when the device has no such camera.
	 */
	public static int openCamera(boolean front) throws IOException {
		Camera opened = null;
		try {
			if (front) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				// The loop stops at the first front-facing camera.
				for (int i = 0; i < Camera.getNumberOfCameras() && opened == null; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						opened = Camera.open(i);
					}
				}
			} else {
				// Opens the first back camera, or gives null when there is none.
				opened = Camera.open();
			}
		} catch (RuntimeException e) {
			throw new IOException("camera open failed", e);
		}
		if (opened == null) {
			LogUtils.e(TAG, Util.getMethodLine() + "no " + (front ? "front" : "back") + " camera");
			return 1;
		}
		camera = opened;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Read at open, before openDriver changes the preview size.
		defaultPreviewSize = new Point(size.width, size.height);
		return 0;
	}

	public static void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public static void exit() {
		cameraManager = null;
	}

	/**
	 * Sets the camera up for the preview (none when holder is null): preview size of the camera in
	 * use, focus mode, exposure compensation and flash light from the settings.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// A camera that is already open is kept, whichever way it faces. Only a closed one is
		// opened from the setting.
		if (camera == null && openCamera(PreferencesManager.getFrontFaceCamera()) != 0) {
			throw new IOException("no camera");
		}
		if (holder != null) {
			camera.setPreviewDisplay(holder);
		}
		Camera.Parameters parameters = camera.getParameters();
		String size = PreferencesManager.getFrontFaceCamera() ? PreferencesManager.getFrontCameraPreviewSize()
				: PreferencesManager.getBackCameraPreviewSize();
		// The setting is "WIDTHxHEIGHT". If it is unset, malformed or not supported, the size
		// closest to the screen is used.
		previewSize = parseSize(size);
		if (previewSize == null || !isSupported(parameters.getSupportedPreviewSizes(), previewSize)) {
			previewSize = getBestPreviewSize();
		}
		parameters.setPreviewSize(previewSize.x, previewSize.y);

		String focusMode = PreferencesManager.getFocusMode();
		// An unsupported focus mode leaves the camera's own mode.
		if (focusMode != null && parameters.getSupportedFocusModes() != null
				&& parameters.getSupportedFocusModes().contains(focusMode)) {
			parameters.setFocusMode(focusMode);
		}
		try {
			// A value that is not a number, or is outside the camera's range, leaves exposure
			// unchanged.
			int exposure = Integer.parseInt(PreferencesManager.getExposureCompensationIndex());
			if (exposure >= parameters.getMinExposureCompensation() && exposure <= parameters.getMaxExposureCompensation()) {
				parameters.setExposureCompensation(exposure);
			}
		} catch (NumberFormatException e) {
			LogUtils.i(TAG, Util.getMethodLine() + "exposure compensation left as it is");
		}
		String flashMode = PreferencesManager.getFlashLight() ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF;
		// Cameras without flash give null or lack the mode, so the flash is left alone.
		if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
			parameters.setFlashMode(flashMode);
		}
		// Nothing reaches the camera until this single call.
		camera.setParameters(parameters);
		// previewSize is set only here, so openDriver must run before getFramingRectInPreview.
		LogUtils.i(TAG, Util.getMethodLine() + "previewSize=" + previewSize.x + "x" + previewSize.y);
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The preview size the camera had when it was opened.
	 */
	public Point getDefaultPreviewSize() {
		return camera == null ? null : defaultPreviewSize;
	}

	/**
	 * The supported preview size closest to the screen, taken lying (long side as width).
	 */
	public Point getBestPreviewSize() {
		if (camera == null) {
			return null;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
		int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
		Point best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
			// Example: on a 720 by 1280 screen, 1280x720 scores 0 and 1920x1080 scores 1000.
			int distance = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = new Point(size.width, size.height);
			}
		}
		return best;
	}

	/**
	 * The part of the preview cut out for the decoder: the cut size of the settings, in the middle of
	 * the preview (the whole preview when no cut size is set).
	 */
	public Rect getFramingRectInPreview() {
		Point cut = parseSize(PreferencesManager.getPreviewCutSize());
		// A cut larger than the preview is clipped to it.
		int width = cut == null ? previewSize.x : Math.min(cut.x, previewSize.x);
		int height = cut == null ? previewSize.y : Math.min(cut.y, previewSize.y);
		// Example: preview 1280x720 with cut 640x480 gives Rect(320, 120, 960, 600).
		int left = (previewSize.x - width) / 2;
		int top = (previewSize.y - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			// Dropping the handlers means a late frame or focus result after the stop is never
			// delivered.
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what: obj the frame, arg1 its width, arg2 its
	 * height.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewCallback.setHandler(handler, what);
			// One-shot, so each request yields at most one frame.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * When the camera has focused, handler gets message what (obj: whether it succeeded) after the
	 * autofocus interval.
	 */
	public void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandler(handler, what);
			try {
				// autoFocus can throw, for example while the preview is starting up. The failure
				// is logged and no message is sent.
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				LogUtils.w(TAG, Util.getMethodLine() + "autoFocus failed: " + e);
			}
		}
	}

	public void cancelAutoFocus() {
		if (camera != null && previewing) {
			camera.cancelAutoFocus();
		}
	}

	private static Point parseSize(String size) {
		// "1280x720" becomes (1280, 720). Null, a missing 'x', spaces or non-digits give null.
		int x = size == null ? -1 : size.indexOf('x');
		if (x < 0) {
			return null;
		}
		try {
			return new Point(Integer.parseInt(size.substring(0, x)), Integer.parseInt(size.substring(x + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isSupported(List<Camera.Size> sizes, Point size) {
		for (Camera.Size supported : sizes) {
			if (supported.width == size.x && supported.height == size.y) {
				return true;
			}
		}
		return false;
	}

	private static final class PreviewCallback implements Camera.PreviewCallback {
		private Handler handler;
		private int what;

		void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			if (handler != null) {
				// Width and height are read from the camera at delivery time.
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				// Cleared so a frame is delivered once per request.
				handler = null;
			}
		}
	}

	private static final class AutoFocusCallback implements Camera.AutoFocusCallback {
		private Handler handler;
		private int what;

		void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (handler != null) {
				// The delay paces the focus loop. A request made in reply comes at least 1.5 s
				// later.
				handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTOFOCUS_INTERVAL_MS);
				// Cleared so each request yields one message.
				handler = null;
			}
		}
	}
}
