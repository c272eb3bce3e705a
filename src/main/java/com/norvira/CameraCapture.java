/*
 * Opens an Android camera once its preview surface exists, sets its display orientation, preview
 * size, focus mode and preview format, and hands accepted preview frames to a RenderCallback as
 * rotated I420 buffers. startCapture stores the fps, facing and view and registers this object as
 * the SurfaceHolder callback. surfaceCreated then opens the camera and starts the preview, while
 * surfaceDestroyed and stopCapture release it. The lifecycle methods take one ReentrantLock and
 * share the opened flag, the camera and the preview dimensions. onPreviewFrame drops frames that
 * come faster than the requested rate and converts through the YV12 or NV21 path chosen when the
 * camera was opened.
 */
package com.norvira;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.base.surface.DeviceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CameraCapture implements Camera.PreviewCallback, SurfaceHolder.Callback {

	
	/**
	 * Held by startCapture, stopCapture, surfaceCreated and surfaceDestroyed; it is reentrant, so
	 * startCapture can call stopCapture while holding it.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private ImageConvert imageConvert = null;
	/**
	 * Output buffer reused for every frame and passed to the callback; the next frame overwrites
	 * it.
	 */
	private byte[] convertBuffer = null;
	public Camera camera = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private Activity activity = null;
	public boolean isNv21 = false;
	public boolean isI420 = false;

	private boolean frontCamera = true;
	private boolean opened = false;

	public int cameraType = 1;

	// 预览尺寸与帧率控制
	private int previewWidth = 0;
	private int previewHeight = 0;
	private int frameRate = 0;
	private long frameIntervalMs = 0; // 目标帧间隔(ms)
	private long lastFrameTime = 0; // 上一帧时间

	private int displayRotation = 0;
	/**
	 * 1 for the front camera and 0 for the back; it multiplies the extra 180 degrees in the frame
	 * rotation angle.
	 */
	private int isFrontFacing = 0;

	// 预览状态
	private boolean previewStarted = false;
	private boolean previewPendingRestart = false;

	int cameraId = 0;
	long createdAt = System.currentTimeMillis();
	int frameCount = 0;

	RenderCallback callback = null;

	// ==================== 开启摄像头 ====================

	private boolean openCamera(int cameraType, Activity activity, final SurfaceView view, boolean frontCamera) {
		boolean result = false;
		if (camera == null) {
			try {
				if (frontCamera) {
					cameraId = DeviceUtil.frontCameraId();
					isFrontFacing = 1;
				} else {
					cameraId = DeviceUtil.backCameraId();
					isFrontFacing = 0;
				}

				camera = Camera.open(cameraId);
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
				displayRotation = DeviceUtil.displayRotationDegrees(activity);
				int displayOrientation = 0;
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// The front preview is mirrored, so the sum is subtracted from 360: sensor
					// orientation 270 with display rotation 0 gives 270, then 90.
					displayOrientation = (cameraInfo.orientation + displayRotation) % 360;
					displayOrientation = (360 - displayOrientation) % 360;
					Log.e("FRONT", "FRONT+++result = " + displayOrientation + " " + isFrontFacing + " " + displayRotation);
				} else {
					// Back camera example: sensor orientation 90 with display rotation 90 gives
					// (90 - 90 + 360) % 360 = 0.
					displayOrientation = (cameraInfo.orientation - displayRotation + 360) % 360;
					Log.e("BACK", "BACK+++ result = " + displayOrientation + " " + isFrontFacing + " " + displayRotation);
				}
				camera.setDisplayOrientation(displayOrientation);

				// From here on displayRotation holds the applied display orientation, which drives
				// the size swap below and the rotation of every frame.
				displayRotation = displayOrientation;

				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
				// Leaves previewWidth at 0 when no size in the list matches any step.
				choosePreviewSize(sizeList);

				// When rotated, the fields take the output dimensions while the camera still gets
				// sensor order: 320x240 at 90 degrees sets the camera to 320x240 and leaves
				// previewWidth 240, previewHeight 320.
				if (displayRotation == 0) {
					params.setPreviewSize(previewWidth, previewHeight);
				} else {
					int temp = previewHeight;
					previewHeight = previewWidth;
					previewWidth = temp;
					params.setPreviewSize(previewHeight, previewWidth);
				}

				// 设置旋转角度
				params.setRotation(displayRotation);

				// 优先设置连续自动对焦
				List<String> focusModes = params.getSupportedFocusModes();
				if (focusModes.size() > 0) {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						// 支持连续自动对焦，开启它！
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					} else {
						// 否则使用设备支持的第一个模式
						params.setFocusMode(focusModes.get(0));
					}
				}

				// 设置预览格式
				List<Integer> formats = params.getSupportedPreviewFormats();
				// NV21 is preferred. YV12 stores V before U; it is only the fallback, through the I420
				// path, which swaps the two. Both flags are set afresh for each camera.
				isI420 = false;
				isNv21 = false;
				// If the camera offers neither format, both flags stay false and onPreviewFrame
				// takes the NV21 path.
				if (!formats.contains(ImageFormat.NV21) && formats.contains(ImageFormat.YV12)) {
					params.setPreviewFormat(ImageFormat.YV12);
					isI420 = true;
				} else if (formats.contains(ImageFormat.NV21)) {
					params.setPreviewFormat(ImageFormat.NV21);
					isNv21 = true;
				}

				camera.setParameters(params);

				// 通知回调分辨率
				if (callback != null) {
					// Receives the output dimensions after any swap, together with the fps given
					// to startCapture.
					callback.onSize(previewWidth, previewHeight, frameRate);
				}

				result = true;
				Log.d("MSVideoStream", "Camera Open OK!!");
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				// A camera that failed part way is released, so the next open starts clean.
				closeCamera();
				Log.e("MSVideoStream", "Camera Open error!!");
			}
		}
		return result;
	}

	// 依次尝试 320x240、320~640、640x480、640~1280 的预览尺寸
	private void choosePreviewSize(List<Camera.Size> sizeList) {
		// Runs only while no size is chosen; each step keeps the first match in list order, so a
		// list with 480x320 before 352x288 yields 480x320 in the second step.
		if (previewWidth == 0) {
			for (Camera.Size size : sizeList) {
				if (size.width == 320 && size.height == 240) {
					previewWidth = size.width;
					previewHeight = size.height;
					return;
				}
			}
		}
		if (previewWidth == 0) {
			for (Camera.Size size : sizeList) {
				if (size.width >= 320 && size.width < 640) {
					previewWidth = size.width;
					previewHeight = size.height;
					return;
				}
			}
		}
		if (previewWidth == 0) {
			for (Camera.Size size : sizeList) {
				if (size.width == 640 && size.height == 480) {
					previewWidth = size.width;
					previewHeight = size.height;
					return;
				}
			}
		}
		if (previewWidth == 0) {
			for (Camera.Size size : sizeList) {
				if (size.width >= 640 && size.width <= 1280) {
					previewWidth = size.width;
					previewHeight = size.height;
					return;
				}
			}
		}
	}

	// ==================== 关闭摄像头 ====================

	private void closeCamera() {
		// Display and callback are detached before stopPreview and release, so the callback is
		// cleared before the camera goes away. The preview size goes with the camera, so the next
		// open chooses it afresh in sensor order.
		try {
			// Exceptions are logged and swallowed; camera is set to null only after release
			// returns.
			if (camera != null) {
				camera.setPreviewDisplay(null);
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
				previewWidth = 0;
				previewHeight = 0;
				Log.w("VideoStream", "Camera Close!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==================== 预览控制 ====================

	private void startPreview() {
		// previewStarted turns repeat calls into no-ops; the camera must already be open.
		try {
			if (!previewStarted) {
				camera.setPreviewDisplay(surfaceHolder);
				camera.setPreviewCallback(this);
				camera.startPreview();
				previewStarted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopPreview() {
		try {
			camera.setPreviewDisplay(null);
			camera.setPreviewCallback(null);
			camera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ==================== startCapture ====================

	public int startCapture(int cameraType, int fps, Activity activity, boolean frontCamera, SurfaceView view) {
		Log.d("videostream", "Open");

		int result = 1;
		lock.lock();
		try {
			if (activity == null || view == null) {
				throw new Exception("videostream activity=null, view=null");
			}

			// Releases any earlier capture first; because the lock is reentrant, this nested lock
			// call succeeds.
			stopCapture();

			// 初始化颜色转换
			if (imageConvert == null) {
				imageConvert = new ImageConvert();
			}

			// 帧率控制初始化
			frameRate = fps;
			// Integer division: 15 fps gives 66 ms and 30 fps gives 33 ms; fps must be non-zero.
			frameIntervalMs = 1000 / fps;
			lastFrameTime = System.currentTimeMillis();

			// 保存参数
			this.frontCamera = frontCamera;
			this.cameraType = cameraType;

			if (surfaceHolder != null) {
				// Unregisters from the previous holder so its surface events no longer reach this
				// object.
				surfaceHolder.removeCallback(this);
			}

			this.activity = activity;
			this.surfaceView = view;

			surfaceHolder = this.surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.addCallback(this);

			// 重置预览状态，确保重新打开后正确启动预览
			previewStarted = false;

			result = 1;
		} catch (Exception e) {
			result = 1;
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return result;
	}

	// ==================== stopCapture ====================

	public void stopCapture() {
		lock.lock();
		try {
			// Does nothing unless surfaceCreated has opened the camera.
			if (!opened) return;
			opened = false;
			previewPendingRestart = false;
			closeCamera();
			// startCapture creates a new converter before the next frames arrive.
			imageConvert = null;
			if (surfaceHolder != null) {
				surfaceHolder.removeCallback(this);
			}
			previewWidth = 0;
			previewHeight = 0;
			frameRate = 0;
			frameIntervalMs = 0;
			Log.d("videostream", "Close");
		} finally {
			lock.unlock();
		}
	}

	// ==================== 数据回调 ====================

	public void setCallback(RenderCallback callback) {
		this.callback = callback;
	}

	public void deliverI420(byte[] data, int length) {
		if (convertBuffer == null || convertBuffer.length != previewWidth * previewHeight * 3 / 2) {
			// Allocated on the first frame and again when the preview size changes, at I420 size
			// w*h*3/2; 240x320 gives 115200 bytes.
			convertBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		}
		// The angle is the display rotation plus 180 for a rotated front camera: front at 90 gives
		// 90 + 1*1*180 = 270, while back at 90 stays 90.
		imageConvert.I420Rotate(data, convertBuffer, previewWidth, previewHeight, displayRotation + (displayRotation / 90) * isFrontFacing * 180);
		// The preview is YV12, whose V plane comes before U: swapping the two gives I420.
		int ySize = previewWidth * previewHeight;
		// With a 240x320 output, ySize is 76800 and each chroma plane is 19200 bytes, so bytes
		// 76800..95999 and 96000..115199 trade places.
		byte[] vPlane = Arrays.copyOfRange(convertBuffer, ySize, ySize + ySize / 4);
		System.arraycopy(convertBuffer, ySize + ySize / 4, convertBuffer, ySize, ySize / 4);
		System.arraycopy(vPlane, 0, convertBuffer, ySize + ySize / 4, ySize / 4);
		if (callback != null) {
			callback.onData(convertBuffer, previewWidth * previewHeight * 3 / 2, previewWidth, previewHeight);
		}
	}

	public void deliverNV21(byte[] data, int length) {
		if (convertBuffer == null || convertBuffer.length != previewWidth * previewHeight * 3 / 2) {
			convertBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		}
		// Uses the same angle rule as deliverI420; no plane swap follows on this path.
		imageConvert.NV21ToI420Rotate(data, convertBuffer, previewWidth, previewHeight, displayRotation + (displayRotation / 90) * isFrontFacing * 180);
		if (callback != null) {
			callback.onData(convertBuffer, previewWidth * previewHeight * 3 / 2, previewWidth, previewHeight);
		}
		Log.e("NV21", "NV21");
	}

	// ==================== 预览回调 ====================

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long now = System.currentTimeMillis();

		// 帧率控制
		if (now - lastFrameTime < frameIntervalMs) {
			return;
		}

		// isI420 is true only when YV12 was chosen at open time.
		if (isI420) {
			deliverI420(data, data.length);
		} else {
			deliverNV21(data, data.length);
		}
		// Updated only after delivery, so dropped frames do not move the reference time.
		lastFrameTime = now;
	}

	// ==================== SurfaceHolder.Callback ====================

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.e("videostream", String.format("OpenCapture surfaceChanged"));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		lock.lock();
		try {
			// 开启摄像头（如果未打开）
			if (!opened) {
				// Opened once per capture; a later surfaceCreated only restarts the preview. A camera
				// that fails to open gets no preview, and the next surfaceCreated tries again.
				if (!openCamera(cameraType, activity, surfaceView, frontCamera)) return;
				opened = true;

				// 屏幕常亮
				if (surfaceView != null) {
					surfaceView.setKeepScreenOn(true);
				}

				Log.d("videostream", String.format("OpenCapture surfaceCreated"));
			}

			// 启动预览（写入 SurfaceHolder）
			if (previewPendingRestart) {
				stopPreview();
				previewPendingRestart = false;
			}
			startPreview();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		lock.lock();
		try {
			// Clears the holder and view and unregisters the callback, so no further surface
			// events arrive here; startCapture must run again with a view before the camera
			// reopens.
			if (opened) {
				closeCamera();
				opened = false;

				// 清除屏幕常亮
				if (surfaceView != null) {
					surfaceView.setKeepScreenOn(false);
				}

				if (surfaceHolder != null) {
					surfaceHolder.removeCallback(this);
				}
				surfaceHolder = null;
				surfaceView = null;
				previewStarted = false;

				Log.d("videostream", String.format("OpenCapture surfaceDestroyed"));
			}
		} finally {
			lock.unlock();
		}
	}
}
