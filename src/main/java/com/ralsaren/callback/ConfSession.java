package com.ralsaren.callback;

import android.app.Activity;
import android.view.SurfaceView;

import com.base.config.message.ConferenceInfo;
import com.base.config.message.RoomAttr;

import java.util.ArrayList;

/**
 * Frame and stream calls take a fid and a frameid or type byte to pick the target.
 */
public interface ConfSession {

	public String getRoomName();
	public int setListener(PduHandler handler);
	public void removeListener(PduHandler handler);
	public void reset();
	
	/**
	 * Four x,y corner pairs, in order.
	 */
	public int setQuad(float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4);
	public int setPosition(int frameid,int state);
	public int requestRoomList();
	public int cancelEnterRoom();
	public int exitRoom();
	public int getVoiceStatus(int type);
	public int setOffset(int x,int y);
	public int setSize(int width,int height);
	
	public RoomAttr getInfo();	
	public int enterRoom(int frameid,String pcliName);
	public int setTarget(long fid,byte frameid);
	public int clearTarget(long fid,byte frameid);
	
	public int updateRemoteVideo(long fid,byte type, int width, int height, boolean b);
	public int attachStream(long fid,byte type,Activity activity, SurfaceView surface, SurfaceView cover);		
	public int setEnabled(long fid,byte frameid,boolean enabled);
	public int clearEnabled(long fid,byte frameid,boolean enabled);	
	public boolean hasStream(long fid, String feature);
	public ConferenceInfo getStream(long fid);		
	public long getTimestamp();	
	public int startPreview(long fid,Activity activity, SurfaceView surface, String mslive_addr);	
	public int startCapture(Activity activity, SurfaceView local, int framerate, int bitrate, boolean adaptive);

	public int setRange(long minv,long maxv);	
	public int removeStream(long fid);
	public int setFlag(boolean flag);	
	public int setMembers(ArrayList sessions);
	
	public int attachViews(byte Type, Activity activity, SurfaceView local, SurfaceView cover);
	
	/**
	 * Left, top, right, bottom edges.
	 */
	public int setRect(float ilef, float itop, float irig,float ibot);		
	public int setMode(byte frameid,int vad);
	public int getMode(byte frameid);	
	
	/**
	 * sessions is a raw ArrayList, so its element type is not checked.
	 */
	public int createRoom(String   pwd,String   ip, String   name, int 	port, String accesstoken, ArrayList sessions);		
	public long getTime();
	public int start();
	public int stop();
	public int joinRoom(String accesstoken, byte frameid, Activity activity, SurfaceView local, SurfaceView cover);
	public int joinWithView(String accesstoken, long fid, byte type, Activity activity, SurfaceView local, SurfaceView cover);
	public int leaveRoom(String accesstoken, long fid, byte type, Activity activity, SurfaceView local, SurfaceView cover);
	/**
	 * bodylen gives the bytes of body to use, which can be fewer than its length.
	 */
	public int sendPacket(short cmd,byte[] body,int bodylen,ArrayList sessions,boolean local);		
}
