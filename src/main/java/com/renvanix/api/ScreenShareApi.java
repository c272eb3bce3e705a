/*
 * Calls the host makes into screen sharing: set the connection, dispatch commands, bind a view,
 * feed gestures, enable drawing and reset. ScreenShareManager implements them.
 */
package com.renvanix.api;

import android.app.Activity;
import android.view.SurfaceView;

import com.ralsaren.callback.ConfMediaCodec;

public interface ScreenShareApi{
	void reset();
	int attachView(long id, Activity activity, SurfaceView view,String strUrl);
	int dispatchMessage(int cmdId, byte[] data, int len);
	int addTouch(int x, int y);
	int addLine(float startX0,float startY0,float endX0,float endY0,float startX1,float startY1,float endX1,float endY1);
	int addPoint(float sX, float sY, float eX, float eY);
	int setShareEnabled(boolean status);
	long getShareId();
	int setConnection(ConfMediaCodec conn);
}
