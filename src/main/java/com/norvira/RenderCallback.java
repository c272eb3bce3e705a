package com.norvira;

public interface RenderCallback {

	/**
	 * The size is reported apart from the frame data.
	 */
	void onSize(int width,int height,int rotate);
	void onData(byte[] data,int ts,int sz,int rotate);
}
