/*
 * Keeps one native drawing handle, with 0 meaning none. init creates it and stores the
 * SurfaceView, draw passes each image with that view's current Surface, and release destroys it.
 */
package com.norvira;

import android.view.Surface;
import android.view.SurfaceView;

public class MSDraw {

	public native int xCreate(int width, int height, int scaleWidth,int scaleHeight);

	public native void xDraw(int handle, Surface surface, byte[] image);

	public native void xDestroy(int handle);

	private int handle = 0;
	
	SurfaceView surfaceView = null;
	
	public MSDraw() {
		super();
	}

	public void release() {
		if (handle == 0) {
			return;
		}
		xDestroy(handle);
		handle = 0;
	}
	
	public void init(SurfaceView sv,int width, int height, int scaleWidth,int scaleHeight) {

		// A second init while a handle exists is ignored, new sizes included.
		if (handle != 0) {
			return;
		}
		handle = xCreate(width, height, scaleWidth,scaleHeight);
		surfaceView = sv;
	}
	
	public void draw(byte[] image)
	{
		if (handle == 0) {
			return;
		}
		xDraw(handle, surfaceView.getHolder().getSurface(), image);
	}
	
}
