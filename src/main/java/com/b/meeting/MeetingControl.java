package com.b.meeting;

import android.app.Activity;
import android.view.SurfaceView;

import com.ralsaren.callback.ConfMediaCodec;

/**
 * Conference control calls. Nearly all return an int result; only release and setTitle return
 * nothing.
 */
public interface MeetingControl {
    int initVideo(Activity activity, SurfaceView preview, int resolution, int fps, boolean frontCamera);
    
    void release();
	
    int setListener(ConfMediaCodec confCallback);
	
    int login(String name, byte index, int renderMode, Activity activity, SurfaceView videoView, SurfaceView levelView);
	
    int loginWithRoom(String name, long id, byte index, int renderMode, Activity activity, SurfaceView videoView, SurfaceView levelView);
		
    int loginWithoutRoom(String name, long id, byte index, Activity activity, SurfaceView videoView, SurfaceView levelView);

    int startMeeting(long id,byte index,Activity activity, SurfaceView videoView, SurfaceView levelView);
	
	void setTitle(long id, String name);
	
    int joinMeeting(long key);
	
    int leaveMeeting(long key);
	
    int attachViews(byte index,Activity activity, SurfaceView videoView, SurfaceView levelView);
	
    int setVideoParams(byte index,int resolution,int fps, boolean frontCamera);
	
    int setAudioMode(byte index, int value);
	
    int setRate(long id, int command, int mode);
	
    int selectLayout(int flag);
	
    int setPosition(int flag, int value);
	
    int sendData(int type, byte[] data, int length);
	
    int setLock(long id ,byte index, boolean visible);
	
    int setPermission(long id, byte index, boolean paused);
}
