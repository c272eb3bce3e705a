package com.b.meeting;

import android.app.Activity;
import android.view.SurfaceView;

import com.ralsaren.callback.ConfMediaCodec;

/**
 * Conference control calls. Nearly all return an int result; only release and setTitle return
 * nothing.
 */
public interface MeetingControl {
    int initVideo(Activity activity, SurfaceView renderer, int width, int height, boolean ratio);
    
    void release();
	
    int setListener(ConfMediaCodec confCallback);
	
    /**
     * Unlike the other calls, login takes the conference id as an int, so ids above
     * Integer.MAX_VALUE cannot be passed here.
     */
    int login(String userName, byte userType, int conferenceId, Activity activity, SurfaceView preview, SurfaceView renderer);
	
    int loginWithRoom(String userName, long conferenceId, byte userId, int userType, Activity activity, SurfaceView preview, SurfaceView renderer);
		
    int loginWithoutRoom(String userName, long conferenceId, byte userId, Activity activity, SurfaceView preview, SurfaceView renderer);

    int startMeeting(long key,byte mediaType,Activity activity, SurfaceView preview, SurfaceView renderer);
	
	void setTitle(long conferenceId, String title);
	
    int joinMeeting(long conferenceId);
	
    int leaveMeeting(long conferenceId);
	
    int attachViews(byte localId,Activity activity, SurfaceView preview, SurfaceView renderer);
	
    int setVideoParams(byte localId,int height,int width, boolean camreaModle);
	
    int setAudioMode(byte localId, int audioVAD);
	
    int setRate(long conferenceId, int audioIn, int audioOut);
	
    int selectLayout(int mode);
	
    int setPosition(int position, int timeOut);
	
    int sendData(int type, byte[] data, int length);
	
    int setLock(long conferenceId ,byte userType, boolean locked);
	
    int setPermission(long conferenceId, byte userType, boolean Enabled);
}
