/*
 * Declares the conference client API: login, start and stop, entering, cancelling and leaving a
 * room, and local and remote video views bound to an Activity and SurfaceViews. It also covers
 * screen-share display and touch gestures, speaker control, and member and permission queries.
 * PduHandler listeners can be added and removed, and raw packets can be sent. Most calls return an
 * int status.
 */
package com.ralsaren.callback;

import android.app.Activity;
import android.view.SurfaceView;

import com.base.config.message.ConferenceInfo;
import com.base.config.message.RoomAttr;

import java.util.ArrayList;

public interface ConfSession {

	public String getOwnName();
	public int addListener(PduHandler handler);
	public void removeListener(PduHandler handler);
	public void closeConnections();
	
	/**
	 * Takes four x,y coordinate pairs as eight floats.
	 */
	public int pinchScreenShare(float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4);
	public int setAudioState(int frameid,int state);
	public int requestRoomList();
	public int cancelEnterRoom();
	public int exitRoom();
	public int getVoiceStatus(int type);
	public int setOwnFlag(int x,int y);
	public int tapScreenShare(int width,int height);
	
	public RoomAttr getInfo();	
	public int enterRoom(int frameid,String pcliName);
	/**
	 * Remote video calls identify a stream by a long member id paired with a byte type or frame
	 * id.
	 */
	public int watchVideo(long fid,byte frameid);
	public int unwatchVideo(long fid,byte frameid);
	
	public int restartCapture(long fid,byte type, int width, int height, boolean b);
	public int removeRemoteVideo(long fid,byte type,Activity activity, SurfaceView surface, SurfaceView cover);		
	public int setVideoShown(long fid,byte frameid,boolean enabled);
	public int setVideoWatched(long fid,byte frameid,boolean enabled);	
	public boolean hasPermission(long fid, String feature);
	public ConferenceInfo getMemberInfo(long fid);		
	public long getScreenSharerId();	
	public int showScreenShare(long fid,Activity activity, SurfaceView surface, String mslive_addr);	
	public int startCapture(Activity activity, SurfaceView local, int framerate, int bitrate, boolean adaptive);

	public int makeSpeaker(long minv,long maxv);	
	public int stopSpeaker(long fid);
	public int setScreenShareEnabled(boolean flag);	
	public int listMembers(ArrayList sessions);
	
	public int removeOwnVideo(byte Type, Activity activity, SurfaceView local, SurfaceView cover);
	
	public int panScreenShare(float ilef, float itop, float irig,float ibot);		
	public int setVideoSending(byte frameid,int vad);
	public int getVideoSending(byte frameid);	
	
	/**
	 * Takes an account, a password, a token, a room id, a room password and a raw server list.
	 */
	public int login(String   account,String   password, String   token, int 	roomId, String roomPassword, ArrayList serverList);		
	public long getSelfId();
	public int start();
	public int stop();
	public int addOwnVideo(String accesstoken, byte frameid, Activity activity, SurfaceView local, SurfaceView cover);
	public int changeVideoViews(String accesstoken, long fid, byte type, Activity activity, SurfaceView local, SurfaceView cover);
	public int addRemoteVideo(String accesstoken, long fid, byte type, Activity activity, SurfaceView local, SurfaceView cover);
	/**
	 * Takes a command code, a body with its length, a raw ArrayList of sessions and a local flag.
	 */
	public int sendPacket(short cmd,byte[] body,int bodylen,ArrayList sessions,boolean local);		
}
