/*
 * Declares the control surface for meeting media on Android: camera preview and capture, video
 * sessions drawn into SurfaceViews through their start, open, update, close and stop calls,
 * decoders created and removed by a long key, encoding control, audio flags and raw message
 * dispatch. Video calls take a byte index and, in several cases, a long id as well, and every
 * operation except release and setTitle reports its outcome as an int.
 */
package com.b.meeting;

import android.app.Activity;
import android.view.SurfaceView;

import com.ralsaren.callback.ConfMediaCodec;

public interface MeetingControl {
    int startPreview(Activity activity, SurfaceView preview, int resolution, int fps, boolean frontCamera);
    
    void release();
	
    /**
     * Hands the implementation the ConfMediaCodec it is to use as its transport.
     */
    int start(ConfMediaCodec transport);
	
    int startVideoSession(String name, byte index, int renderMode, Activity activity, SurfaceView videoView, SurfaceView levelView);
	
    int openVideoSession(String name, long id, byte index, int renderMode, Activity activity, SurfaceView videoView, SurfaceView levelView);
		
    int updateVideoSession(String name, long id, byte index, Activity activity, SurfaceView videoView, SurfaceView levelView);

    int closeVideoSession(long id,byte index,Activity activity, SurfaceView videoView, SurfaceView levelView);
	
	void setTitle(long id, String name);
	
    int createDecoder(long key);
	
    int removeDecoder(long key);
	
    int stopVideoSession(byte index,Activity activity, SurfaceView videoView, SurfaceView levelView);
	
    int startCapture(byte index,int resolution,int fps, boolean frontCamera);
	
    int controlEncoding(byte index, int value);
	
    int controlVideoSession(long id, int command, int mode);
	
    int queryAudioFlag(int flag);
	
    int setAudioFlag(int flag, int value);
	
    int dispatchMessage(int type, byte[] data, int length);
	
    int setVideoVisible(long id ,byte index, boolean visible);
	
    int setVideoWatched(long id, byte index, boolean watched);
}
