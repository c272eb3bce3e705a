/*
 * Native calls that rotate an NV21 or I420 image of the given size into an output buffer.
 */
package com.norvira;

public class ImageConvert {
	
	static {
		System.loadLibrary("ms2");
	}
	
	public native void NV21ToI420Rotate(byte[] yuv,byte[] out,int width,int height,int rotate);
	
	public native void I420Rotate(byte[] yuv,byte[] out,int width,int height,int rotate);
	
}
