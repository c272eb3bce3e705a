/*
 * Keeps a native scaled-drawing handle whose target size is rounded up to a multiple of 4. init
 * also works out a fit scale percentage and centring offsets for the source image. draw passes an
 * image with x, y and a scale factor converted to a percent.
 */
package com.norvira;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

public class MSDrawScale {

	static {
		System.loadLibrary("ms2");
	}

	public native int xCreate(int width, int height, int scaleWidth,int scaleHeight);

	public native void xDraw(int handle, Surface surface, byte[] image, int x,
			int y, int scale);

	public native void xDestroy(int handle);

	private int handle = 0;

	SurfaceView surfaceView = null;

	int alignedWidth = 0;
	int alignedHeight = 0;
	int sourceWidth = 0;
	int sourceHeight = 0;
	int scale = 0;
	int offsetX = 0;
	int offsetY = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int viewRotation = 0;
	

	public MSDrawScale() {
		super();
	}

	public void release() {
		if (handle == 0) {
			return;
		}
		xDestroy(handle);
		handle = 0;
	}

	public void init(SurfaceView sv, int sw, int sh, int width, int height) {

		// Repeated init calls keep the first handle and sizes.
		if (handle != 0) {
			return;
		}

		// round the target size up to a multiple of 4
		alignedWidth = (width + 3) / 4 * 4;
		alignedHeight = (height + 3) / 4 * 4;
		sourceWidth = sw;
		sourceHeight = sh;
		// sw and sh must be nonzero, or the divisions below throw ArithmeticException.
		handle = xCreate(sw, sh, alignedWidth, alignedHeight);
		surfaceView = sv;
		// Rates are truncated percentages: a 640x480 source into 1000x600 gives xRate 156 and
		// yRate 125.
		int xRate = alignedWidth * 100 / sourceWidth;
		int yRate = alignedHeight * 100 / sourceHeight;
		
		// The smaller rate wins so the whole image fits. In the example, scale is 125, resultWidth
		// is 640*600/480 = 800, offsetX is (1000-800)/2 = 100 and offsetY is 0.
		if (xRate >= yRate){
			
			scale = yRate;
			int resultWidth = sourceWidth * alignedHeight / sourceHeight;
			int resultHeight = sourceHeight * alignedHeight / sourceHeight;
			offsetX = (alignedWidth - resultWidth) / 2;
			offsetY = (alignedHeight - resultHeight) / 2;
		
		}else{
			
			scale = xRate;
			int resultWidth = sourceWidth * alignedWidth / sourceWidth;
			int resultHeight = sourceHeight * alignedWidth / sourceWidth;
			offsetX = (alignedWidth - resultWidth) / 2;
			offsetY = (alignedHeight - resultHeight) / 2;
		
		}
		
		Log.e("MSDrawScale", "dx = " + offsetX + " dy = " + offsetY + " Scale = "
				+ scale);
		
	}

	public void draw(byte[] image, int x, int y, float val) {

		if (handle == 0) {
			return;
		}

		// The float factor is truncated to a percent, so 1.5 sends 150 and 0.333 sends 33.
		xDraw(handle, surfaceView.getHolder().getSurface(), image, x, y,
				(int) (val*100));

	}

}
