/*
 * Callback reporting stream size and fps, then data buffers with dimensions.
 */
package com.norvira;

public interface RenderCallback {

	void onSize(int width,int height,int fps);
	void onData(byte[] data,int length,int width,int height);
}
