/*
 * Binds one conference room to the media engines and the network. Outgoing requests are written
 * with ProtoBuffer into fixed-size buffers and sent through the registry on channel type 0.
 * onMessage routes incoming packets by command id to per-command handlers. The members map, keyed
 * by member id, is the roster those handlers read and update, and most handlers then forward a
 * short event code plus payload to the PduSender. An audio/camera MeetingControl and a
 * ScreenShareApi are created with the handler, get it as their callback in the constructor, and
 * receive internal messages through dispatchMessage; release nulls them and every wrapper then
 * returns its error code.
 */
package com.ralsaren.hall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;

import com.renvanix.api.ScreenShareApi;
import com.b.meeting.MeetingControl;
import com.base.config.PacketHeader;
import com.base.config.message.ConferenceInfo;
import com.base.config.message.RoomAttr;
import com.base.config.message.UserInfo;
import com.base.surface.DeviceUtil;
import com.base.surface.ProtoBuffer;
import com.net.api.NetConnection;
import com.ralsaren.callback.ConfMediaCodec;
import com.ralsaren.callback.PduSender;
import com.norravo.session.MediaManager;
import com.renvanix.ScreenShareManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Implements ConfMediaCodec so the two engines can read the room and self ids and push data back
 * out through sendOnChannel, sendVideoOnChannel and postEvent.
 */
public class ConfroomHandler implements ConfMediaCodec {
    
    /**
     * Its own RoomAttr instance, filled by mergeFrom rather than holding the caller's object;
     * release sets it to null, after which getRoomId returns -1.
     */
    private RoomAttr roomAttr = new RoomAttr();		// 房间信息
    /**
     * All outbound command traffic and the connection lookups by kind go through this; while it is
     * null sendOnChannel and sendVideoOnChannel return -5536.
     */
    private ClientNetMgr registry = null;		// 注册管理器
    /**
     * Receives upward events as (event code, length, buffer); every forward in this class is
     * skipped while it is null.
     */
    private PduSender sender = null;			// 网络发送者
    
    /**
     * Both engines are built eagerly; releaseVoice and release set them to null, which is what the
     * null checks in every wrapper and handler guard against.
     */
    private MeetingControl mediaControl = new MediaManager();
    private ScreenShareApi videoEngine = new ScreenShareManager();

    /**
     * Stays 0 until onConnected sees a connection of type '\0'; restartCapture, startWatching and
     * the roster code compare against it.
     */
    private long selfId = 0;
    
    /**
     * Roster keyed by member id; snapshot, sync, leave and state handlers keep it current, and
     * getSession reads it.
     */
    private Map<Long, ConferenceInfo> members = new HashMap<Long, ConferenceInfo>();
    
    /**
     * Runs release when the object is collected; a second release does no harm because each step
     * either checks for null or only nulls fields.
     */
    @Override protected void finalize() { 
    	release();
    }
    
    /**
     * Registry and sender are stored before the engines receive this, so the ConfMediaCodec
     * callbacks find them set from the first call on.
     */
    public ConfroomHandler(RoomAttr conn, ClientNetMgr reg, PduSender sa) {
        this.roomAttr.mergeFrom(conn);
        this.registry = reg;
        // Java assertions run only with -ea; without it a null registry or sender is accepted, and
        // sends then return -5536 or forwards are skipped.
        assert(this.registry!=null);
        this.sender = sa;
        assert(this.sender!=null);
        if(mediaControl != null)mediaControl.start(this);
        if(videoEngine != null)videoEngine.setConnection(this);
    }
    
    /**
     * Media engine first, then the screen-share engine is reset and dropped, then the roster and
     * references are cleared; later wrapper calls fall back to -5536 or -4524.
     */
    public void release() {
    	releaseVoice();
    	if(videoEngine != null){ 
    		videoEngine.reset(); 
    		videoEngine = null;
    	}
    	members.clear();
    	roomAttr = null;
    	registry = null;
    	sender = null;
    }
    
    /**
     * Replaces the registry used by both send paths and by the connection lookups in onAnswer,
     * onRelay, onQueryVideo and onChannelMsg.
     */
    public void setRegistry(ClientNetMgr reg) {
    	this.registry = reg;
    }
    /**
     * Screen-share wrappers pass straight through to videoEngine and return -5536 once release has
     * dropped it.
     */
    public int showScreenShare(long id, Activity context, SurfaceView view,String appname) {
        return videoEngine != null ? videoEngine.attachView(id, context, view,appname) : -5536;
    }
    
    public int setScreenShareEnabled(boolean v) {
        return videoEngine != null ? videoEngine.setShareEnabled(v) : -5536;
    }

    /**
     * Returns -4524, not -5536, when the media engine is gone, so callers must check both codes.
     */
    public int startPreview(final Activity context, final SurfaceView preview, int max, int cam, boolean qed) {
        return mediaControl != null ? mediaControl.startPreview(context, preview, max, cam, qed) : -4524;
    }
    
    public int tapScreenShare(int code, int param) {
        return videoEngine != null ? videoEngine.addTouch(code, param) : -5536;
    }
    
    public int panScreenShare(float x, float y, float w, float h) {
    	return videoEngine != null ? videoEngine.addPoint(x, y, w, h) : -5536;
    }
    
    public int setAudioState(int channel, int v) {
        if(mediaControl != null){
        	return mediaControl.setAudioFlag(channel, v);
        }
    	return -5536;
    }
    
    public int setVideoSending(byte id, int value) {
        return mediaControl != null ? mediaControl.controlEncoding(id, value) : -5536;
    }
    
    public int removeOwnVideo(byte id, Activity context, SurfaceView preview, SurfaceView local) {
        return mediaControl != null ? mediaControl.stopVideoSession(id, context, preview, local) : -5536;
    }
    
    /**
     * Proceeds only when timestamp equals selfId; an id mismatch and a released engine both return
     * -4524, so the caller cannot tell them apart.
     */
    public int restartCapture(long timestamp, byte id, int width, int height, boolean flag) {
        return getSelfId() == timestamp && mediaControl != null ? mediaControl.startCapture(id, width, height, flag) : -4524;
    }
    
    public int setVideoWatched(long id, byte type,boolean flag) {
    	return mediaControl != null ? mediaControl.setVideoWatched(id, type,flag) : -5536;
    }
    
    public int setVideoShown(long id, byte type, boolean flag) {
        return mediaControl != null ? mediaControl.setVideoVisible(id, type, flag) : -5536;
    }
    
    public int pinchScreenShare(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
    	return videoEngine != null ? videoEngine.addLine(x1, y1, x2, y2, x3, y3, x4, y4) : -5536;
    }
    
    /**
     * 0L means either no sharer or no screen-share engine.
     */
    public long getScreenSharerId() {
        return videoEngine != null ? videoEngine.getShareId() : 0L;
    }
    
    /**
     * Builds a request with the room id, the remote id and self packed by DeviceUtil with two zero
     * bytes, and sends it as command 318 on channel type 0, state 0, encrypted.
     */
    public int stopSpeaker(long remote, long self) 
    {
        assert(this.selfId==remote);
        long target = DeviceUtil.pack(self, (byte)0, (byte)0);
        byte[] dat  = new byte[256]; 
        ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
        pb.writeInt(roomAttr.getRoomId());
        pb.writeLong(remote);
        pb.writeLong(target);
        // getPosition is the number of bytes written, so only that prefix of the 256-byte buffer
        // is sent.
        return sendOnChannel('\0', (short)0, (short)318, dat, pb.getPosition(), true);	    
    }
    
    
    /**
     * Merges into the existing attributes rather than replacing them; self is not used and the
     * result is 0.
     */
    public int setRoomAttr(long self, RoomAttr attr) {
        
        this.roomAttr.mergeFrom(attr);
        return 0;
    }
    
    /**
     * -1 when the media engine has been released.
     */
    public int getVoiceStatus(int meetingid) {
    	return mediaControl != null ? mediaControl.queryAudioFlag(meetingid) : -1;
    }
    
    /**
     * Packs id with kind byte 1 and usr into a session id. It creates a decoder for that session
     * only when id is not the local member, then sends command 321 to the server in every case.
     */
    @Override
    public int startWatching(long id, byte usr) 
    {
        long session = DeviceUtil.pack(id, (byte)1, usr);
        Log.e("confroom", String.format("OnQueryvideoRsp ownid=%d:%d, sidqueryid=%d:%d", (int)DeviceUtil.getHighInt(this.selfId), (int)DeviceUtil.getLowInt(this.selfId), (int)DeviceUtil.extractHigh(session), (int)DeviceUtil.extractMiddle(session)));
                
        // Own streams get no decoder; the server notification below is still sent.
        if( mediaControl != null && getSelfId() != id){
        	mediaControl.createDecoder(session);
        }
        
        // @To: 发送自己音频状态
        byte[] dat = new byte[256];
        // Payload is room id, selfId and the packed session; an unreleased engine is not required
        // for this step.
        ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
        pb.writeInt(getRoomId());
        pb.writeLong(getSelfId());
        pb.writeLong(session);
        return sendOnChannel('\0', (short)0, (short)321, dat, pb.getPosition(), true);
    	
    }
    
    /**
     * Returns -5536 once the media engine is released.
     */
    public int removeRemoteVideo(long timestamp, byte id, Activity context, SurfaceView preview, SurfaceView local) {
        return mediaControl != null ? mediaControl.closeVideoSession(timestamp, id, context, preview, local) : -5536;
    }
    
    /**
     * Inverse of startWatching with the same session packing. It tells the media engine through
     * internal message 45209, drops the decoder for remote members only, then sends command 324 to
     * the server even when the engine is gone.
     */
    public int unwatchVideo(long timestamp, byte usr) 
    {
        long session = DeviceUtil.pack(timestamp, (byte)1, usr);
        if( mediaControl != null )
        {
            byte[] drop = new byte[64];
            ProtoBuffer pb = new ProtoBuffer(drop, drop.length, false);
            pb.writeLong(timestamp);
            pb.writeLong(session);
           
            // The 45209 body is just the timestamp and packed session; only getPosition bytes of
            // the 64-byte buffer are handed over.
            mediaControl.dispatchMessage(45209, drop, pb.getPosition());
        
            if( timestamp != getSelfId() )
            { // 踢出其他参与者
                mediaControl.removeDecoder(session);
            }
        }
        
        // @To: 声明音频状态
        byte[] dat = new byte[256];
        ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
        pb.writeInt(getRoomId());
        pb.writeLong(getSelfId());
        pb.writeLong(session);
        return sendOnChannel('\0', (short)0, (short)324, dat, pb.getPosition(), true);
        
    }
    
    /**
     * Same payload layout as stopSpeaker (room id, remote, self packed with zero bytes) but sent
     * as command 315; the room id comes from getRoomId, so it is -1 after release.
     */
    @SuppressLint("Assert")
    public int makeSpeaker(long remote, long self) 
    {
        assert(this.selfId==self);
        
        long target = DeviceUtil.pack(self, (byte)0, (byte)0);
        byte[] dat  = new byte[256]; 
        ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
        pb.writeInt(getRoomId());
        pb.writeLong(remote);
        pb.writeLong(target);
        return sendOnChannel('\0', (short)0, (short)315, dat, pb.getPosition(), true);
    }
    
    /**
     * Returns -4524 when the media engine is released.
     */
    public int changeVideoViews(final String name,long timestamp, byte id, Activity context, SurfaceView local, SurfaceView remote) {
    	
    	return mediaControl != null ? mediaControl.updateVideoSession(name, timestamp, id, context, local, remote) : -4524;
	}
    
    /**
     * Requires the local member to be in members already, since getSession returns null for an
     * absent id and hasFlag is called on the result; flag 8388608 is passed to the engine as 1 or
     * 0.
     */
    public int addOwnVideo(final String name, byte id, Activity context, SurfaceView local, SurfaceView remote) {
        if(mediaControl != null){
        	ConferenceInfo sess = getSession(getSelfId());
        	return mediaControl.startVideoSession(name, id, sess.hasFlag(8388608)?1:0, context, local, remote);
        }
        return -5536;
    }
    
    /**
     * Same rule for the remote member: timestamp must be a roster key, and its flag 8388608
     * becomes the 1/0 argument.
     */
    public int addRemoteVideo(final String name,long timestamp, byte id, Activity c, SurfaceView local, SurfaceView remote) {
    	
    	if(mediaControl != null){
    		ConferenceInfo sess = getSession(timestamp);
        	return mediaControl.openVideoSession(name, timestamp, id, sess.hasFlag(8388608)?1:0, c, local, remote);
        }
        return -5536;
	}

    
    /**
     * After this every audio and camera wrapper returns its error code; a second call finds null
     * and does nothing.
     */
    public void releaseVoice() {
    	if(mediaControl != null){
    		mediaControl.release();
    		mediaControl = null;
    	}
    }
    
    /**
     * Packs timestamp, type, index and handle into one buffer and gives that buffer, as internal
     * message 45003, to whichever engines still exist; returns 0 even when neither does.
     */
    public int sendRoomState(long timestamp, char type, short index, short handle) 
    {
        if( mediaControl != null || videoEngine != null)
        {
            byte[] pos = new byte[128];
            ProtoBuffer pb = new ProtoBuffer(pos, pos.length, false);
            pb.writeLong(timestamp);
            pb.writeShort((byte)(type));
            pb.writeShort(index);
            pb.writeShort(handle);
            
            if( mediaControl != null ) mediaControl.dispatchMessage(45003, pos, pb.getPosition());
            if( videoEngine != null ) videoEngine.dispatchMessage(45003, pos, pb.getPosition());
        }
        
        return 0;
    }
    
    /**
     * A type '\0' connection sets selfId before the engines are told, so an engine reading
     * getSelfId while handling 45000 already sees the new id. Connections of every type are
     * announced with id, type, index and handle.
     */
    public int onConnected(NetConnection conn, long id)
    {
        if( conn.getType() == '\0' )
        {
            this.selfId = id;
        }
        if( mediaControl != null || videoEngine != null )
        {
            short type = (short)conn.getType();
            short index = conn.getIndex();
            short handle = conn.getHandle();
            byte[] dat = new byte[128];
            ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
            pb.writeLong(id);
            pb.writeShort(type);
            pb.writeShort(index);
            pb.writeShort(handle);
            
            if( mediaControl != null ) mediaControl.dispatchMessage(45000, dat, pb.getPosition());
            if( videoEngine != null ) videoEngine.dispatchMessage(45000, dat, pb.getPosition());
        }
        return 0;
    }
    
    /**
     * Appends to the caller's list without clearing it; entries come in HashMap order, which is
     * unspecified, and they are the live roster objects.
     */
    public int getMembers(ArrayList<ConferenceInfo> list)
    {
        for(Map.Entry<Long, ConferenceInfo> session : members.entrySet())
        {
            list.add(session.getValue());
        }
        return 0;
    }
    
    /**
     * Returns null for an id that is not in the roster.
     */
    public ConferenceInfo getMember(long id)
    {
        return getSession(id);
    }
    
    /**
     * The buffer is sized as payload + 64 + 8 per recipient to hold the header, recipient ids and
     * data; for example 3 recipients and len 10 allocate 10 + 64 + 24 = 98 bytes. The cipher flag
     * is written into the payload and also used for the channel send as command 327.
     */
    public int sendToMembers(short cmd, byte[] data, int len, ArrayList<Long> list, boolean cipher)
    {
        byte[] dat = new byte[len + 64 + 8 * list.size()];
        ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
        pb.writeInt(getRoomId());
        pb.writeShort(cmd);
        pb.writeLong(getSelfId());
        pb.writeBoolean(cipher);
        pb.writeInt(list.size());
        for( int i=0; i<list.size(); i++ )
        {
            pb.writeLong(list.get(i).longValue());
        }
        // A zero or negative len sends the header and recipient list with no body.
        if( len > 0 )
        {
            pb.writeBytes(data, len);
        }
        return sendOnChannel('\0', (short)0, (short)327, dat, pb.getPosition(), cipher);
    }
    
    /**
     * Allocates len + 20 bytes for the room id, command, selfId and length prefix before the body,
     * e.g. len 100 gives 120 bytes. The explicit length lets the receiver compare it with the
     * remaining bytes, as onRelay does for command 343.
     */
    public int sendRelay(short cmd, byte[] data, int len, boolean cipher)
    {
        byte[] dat = new byte[len + 20];
        ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
        pb.writeInt(getRoomId());
        pb.writeShort(cmd);
        pb.writeLong(getSelfId());
        pb.writeInt(len);
        pb.writeBytes(data, len);
        return sendOnChannel('\0', (short)0, (short)342, dat, pb.getPosition(), cipher);
    }
    
    
    /**
     * Package-private; returns the live instance, so changes made through it affect this handler.
     */
    RoomAttr getRoomAttr() {
    	return this.roomAttr;
    }
    
    @Override
    public int getRoomId() {
        // -1 once release has nulled roomAttr.
        return roomAttr != null ? roomAttr.getRoomId() : -1;
    }
    
    @Override
    public long getSelfId() {
        return selfId;
    }
    
    @Override
	public int sendOnChannel(char cmd, short fsm, short id, byte[] data, int len, boolean cipher) {
    	return registry != null ? registry.sendByHandle(cmd, fsm, id, data, len, cipher) : -5536;
    }
    
    @Override
	public int sendVideoOnChannel(char cmd, short fsm, short id, byte[] data, int len, boolean cipher,PacketHeader header) {
    	return registry != null ? registry.sendVideo(cmd, fsm, id, data, len, cipher,header) : -5536;
    }

	@Override
	public int postEvent(int len, byte[] data, int total) {
		if(sender != null){
			sender.send(len, total, data);
		}
		
		return 0;
	}

	/**
	 * The room id is peeked at offset 0 without consuming it; each handler re-reads it with
	 * pb.readInt() before its own fields. Commands not listed here go to dispatchEngine by numeric
	 * range.
	 */
	public int onMessage(short kind, short cmd, byte[] data, int len) 
    {
        long val = System.currentTimeMillis(); 
		int result = 0;
        // The assert on the next line checks this only when assertions are enabled; otherwise
        // packets for any room id are handled.
        int roomId = ProtoBuffer.peekInt(data, 0);
        assert(roomId==getRoomId());
        switch(cmd)
        {
        case 343:
            result = onRelay(kind, cmd, data, len);
            break;
            
        case 325:
            result = onAnswer(kind, cmd, data, len);
            break;
            
        case 328:
            result = onMemberMessage(kind, cmd, data, len);
            break;
            
        case 322:
            result = onQueryVideo(kind, cmd, data, len);
            break;
            
        case 319:
            result = onLeaveNotice(kind, cmd, data, len);
            break;
            
        case 367:
            result = onStreamState(kind, cmd, data, len);
            break;
            
        case 375:
            result = onRoomStatus(kind, cmd, data, len);
            break;
            
        case 363:
            result = onUserInfo(kind, cmd, data, len);
            break;
            
        case 340:
            result = onMemberRole(kind, cmd, data, len);
            break;
            
        case 357:
        	result = onMediaState(kind, cmd, data, len);
        	break;
        		
        case 361:
            result = onMemberState(kind, cmd, data, len);
            break;
            
        case 337:
            result = onMemberRemove(kind, cmd, data, len);
            break;
            
        case 310:
            result = onSessionSync(kind, cmd, data, len);
            break;
            
        case 313:
            result = onSnapshot(kind, cmd, data, len);
            break;
            // @see 对确定关闭关联连接的操作
        case 307:
            result = onChannelMsg(kind, cmd, data, len);
            break;
            
        case 316:
            result = onRemoveSession(kind, cmd, data, len);
            break;
            
        default:
            result = dispatchEngine(kind, cmd, data, len);
            break;
        }
        
        val = System.currentTimeMillis() - val;
        return result;
    }
	
	/**
	 * Commands 3000–3999 go to the media engine and its result is returned; 5000–5999 go to the
	 * screen-share engine; any other case returns -5489.
	 */
	private int dispatchEngine(short kind, short cmd, byte[] data, int len) 
	{
        int result = -5489;
        if(3000<=cmd && cmd <= 3999)
        { // voice
            result = mediaControl != null ? mediaControl.dispatchMessage(cmd, data, len) : result;
        }
        else // video message 
        if( 5000<=cmd && cmd<=5999 )
        {
        	if(videoEngine != null)videoEngine.dispatchMessage(cmd, data, len);
        }
        return result;
        
    }
	
	/**
	 * Uses the connection found for kind to build a leave for it, passing the original data so
	 * onLeaveConfroom can parse the room id, session and handle. The connection is closed
	 * afterwards, so its handle, type and index are still readable when they are read.
	 */
	private int onChannelMsg(short kind, short cmd, byte[] data, int len) 
	{
        NetConnection conn = registry != null ? registry.getConnection(kind) : null;
        if( conn != null )
        { // 抛出离开消息
            int inst = conn.getHandle();
            onLeaveConfroom((short)inst, conn.getType(), conn.getIndex(), data, len, false);
        }
        
        if( conn != null ) registry.closeConnection(kind);
        return 0;
    }
	
	/**
	 * Parses room id (skipped), session and handle. It tells both engines with internal message
	 * 45003 in the same layout as sendRoomState, forwards 45201 with session and handle, and then
	 * drops the session from the roster.
	 */
	private int onLeaveConfroom(short inst, char type, short host, byte[] data, int len, boolean notice)
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        long session = pb.readLong();
        
        short handle = pb.readShort();
        Log.e("confroom", String.format("OnLeaveConfroomHandler %d:%d", (int)DeviceUtil.getHighInt(session), (int)DeviceUtil.getLowInt(session)));
        int result = 0;
        if( mediaControl != null || videoEngine !=null)
        {
            byte[] drop = new byte[128];
            // The engine message carries session, type, host and inst; the handle read from data
            // goes only into the 45201 forward.
            ProtoBuffer pd = new ProtoBuffer(drop, drop.length, false);
            pd.writeLong(session);
            pd.writeShort((byte)type);
            pd.writeShort(host);
            pd.writeShort(inst);
            
            if( mediaControl != null ) mediaControl.dispatchMessage(45003, drop, pd.getPosition());
            if( videoEngine != null ) videoEngine.dispatchMessage(45003, drop, pd.getPosition());
        }
        
        if( sender != null )
        { // @To: 转发
            byte[] packet = new byte[128];
            ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
            pkt.writeLong(session);
            pkt.writeShort(handle);
            sender.send(45201, pkt.getPosition(), packet);
            
            removeSession(session); // 且清理映射表
        }
        
        
        return result;
    }
	
	/**
	 * Reads timestamp, session and frame, lets sendAudioOff update that member's audio flags with
	 * enabled false, then forwards 45217 with frame first.
	 */
	private int onRemoveSession(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        long timestamp = pb.readLong();
        long session = pb.readLong();
        short frame = pb.readShort();
        
        sendAudioOff(timestamp, session, false, frame);
        if( sender != null )
        { // @To: 转发状态
            byte[] dat = new byte[128];
            ProtoBuffer pbuf = new ProtoBuffer(dat, dat.length, false);
            pbuf.writeShort(frame);
            pbuf.writeLong(timestamp);
            pbuf.writeLong(session);
            sender.send(45217, pbuf.getPosition(), dat);
        }
        return 0;
    }
	
	/**
	 * One ConferenceInfo per packet; saveSession stores it, copying it when new, and forwards it
	 * as 45202.
	 */
	private int onSessionSync(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        ConferenceInfo sess = new ConferenceInfo();
        pb.readMessage(sess);
        saveSession(sess, false);
        return 0;
        
    }
	
	/**
	 * Reads an uncompressed byte count and a zlib stream that holds a varint member count, that
	 * many ConferenceInfo messages, then a long and a string that are read and discarded. It then
	 * compares the result with the roster: members missing from the snapshot leave, new ones are
	 * added and existing ones are replaced. One 45305 event ends the pass.
	 */
	private int onSnapshot(short kind, short cmd, byte[] data, int len) {
        ArrayList<ConferenceInfo> infos = new ArrayList<ConferenceInfo>();
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        
        pb.readInt();
        // len > 4 means something follows the room id; an empty snapshot leaves infos empty, so
        // every member except self is treated as gone.
        if( data!=null && len>4) 
        {
            int bytes = pb.readInt();
            if(bytes > 0)
            {
                Inflater inflater = new Inflater();
                inflater.setInput(data, pb.getPosition(), len-pb.getPosition());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int size = 0;
                try{
                    // Each inflate asks for at most the bytes still owed, so output never exceeds
                    // the declared count; for bytes = 10000 the chunks are 4096, 4096, then 1808.
                    // A return of 0, which Inflater gives when it needs more input or a
                    // dictionary, ends the loop early with size below bytes.
                    while( size < bytes && !inflater.finished() )
                    {
                        int n = inflater.inflate(chunk, 0, Math.min(chunk.length, bytes - size));
                        if( n <= 0 ) break;
                        out.write(chunk, 0, n);
                        size += n;
                    }
                    // end frees the Inflater's native resources once decompression has completed.
                    inflater.end();
                    inflater = null;
                }catch(DataFormatException e){
                    e.printStackTrace();
                    // Corrupt compressed data aborts with -4516 before the roster is touched.
                    return -4516;
                }
                byte[] buf = out.toByteArray();
                
                assert(size==bytes);
                if( size > 0 )
                {
                    ProtoBuffer opb = new ProtoBuffer(buf, size, true);
                    int count = opb.readVarint();
                    for(int i=0; i<count; i++)
                    {
                        ConferenceInfo sess = new ConferenceInfo();
                        opb.readMessage( sess );
                        infos.add( sess );
                    }
                    // The trailing long and string are consumed only to finish reading the record;
                    // their values are not used.
                    opb.readLong();
                    opb.readString(false);
                    
                }
            }
        }
        
        // Changes are gathered into lists first, so members is never modified while its entrySet
        // is being iterated, which a HashMap would reject with ConcurrentModificationException.
        // The local member is never put in tmp1, so a snapshot that omits self does not remove the
        // local entry.
        ArrayList<ConferenceInfo> tmp1 = new ArrayList<ConferenceInfo>();
        {
            for(Map.Entry<Long, ConferenceInfo> session : members.entrySet()) 
            {
                ConferenceInfo sess = session.getValue();
                boolean search = false;
                for( int i=0; i<infos.size(); i++)
                {
                    if( sess.getMemberId() == infos.get(i).getMemberId() ){
                        search = true;
                        break;
                    }
                }
                
                // not found => remove
                if( !search && sess.getMemberId()!=this.selfId )
                {
                    tmp1.add(sess);
                }
            }
        }
        
        // tmp2 holds snapshot members the roster lacks and tmp3 those it already has; matching is
        // by member id with a nested linear scan.
        ArrayList<ConferenceInfo> tmp2 = new ArrayList<ConferenceInfo>();
        ArrayList<ConferenceInfo> tmp3 = new ArrayList<ConferenceInfo>();
        {
            for( int i=0; i<infos.size(); i++ )
            {
                ConferenceInfo sess = infos.get(i);
                boolean search = false;
                for(Map.Entry<Long, ConferenceInfo> session : members.entrySet()) 
                {
                    ConferenceInfo info = session.getValue();
                    if( info.getMemberId() == sess.getMemberId() ){ search = true; break; }
                }
                
                // add
                if( !search ){ tmp2.add(sess); }
                else{ tmp3.add(sess); }
            }
        }
        
        // 关闭列表
        for( int i=0; i<tmp1.size(); i++)
        {
            // Builds a message in the layout onLeaveConfroom parses: room id, the member id as the
            // session and -5498 as the handle. inst -1, type 0 and host 0 go into the 45003 engine
            // message, and the handle goes into the 45201 forward.
            ConferenceInfo sess = tmp1.get(i);

            // @see 清除成员关系
            byte[] dat = new byte[64]; 
            ProtoBuffer pb1 = new ProtoBuffer(dat, dat.length, false);
            pb1.writeInt(roomAttr.getRoomId());
            pb1.writeLong(sess.getMemberId());
            pb1.writeShort((short)-5498);
            onLeaveConfroom((short)-1, (char)0, (short)0, dat, pb1.getPosition(), false);
        }
        
        // 添加或建立成员关系
        for( int i=0; i<tmp2.size(); i++)
        {
            // New members go through saveSession, which stores a copy and forwards 45202.
            ConferenceInfo sess = tmp2.get(i);
            this.saveSession(sess, false);
        }
        
        // 更新列表
        for( int i=0; i<tmp3.size(); i++ )
        {
            // Existing members are replaced directly with the snapshot instance via put, not
            // through storeSession; the local member is skipped and keeps its current entry.
            ConferenceInfo remote = tmp3.get(i);
            ConferenceInfo local = getSession(remote.getMemberId());
            
            assert(local!=null && local.getMemberId()==remote.getMemberId());
            
            if( remote.getMemberId()!=this.selfId )
            { 
                // tmp keeps the state from before the snapshot, so mb1 is the old flag 2 and mb2
                // the new one. Example: old entry had flag 2 and the snapshot lacks it, so
                // sendAudioOn runs with frame 0, dispatches 45218 and clears flags 4 and 2 on the
                // entry now in the map.
                ConferenceInfo tmp = new ConferenceInfo(local);
                members.put(remote.getMemberId(), remote);
                
                boolean mb1 = tmp.hasFlag(2);
                boolean mb2 = remote.hasFlag(2);
                if(mb1 && !mb2) 
                { // enable microphone
                	sendAudioOn(remote.getMemberId(), DeviceUtil.pack(remote.getMemberId(), (byte)0, (byte)0), true, (short)0);
                }
                
                // Each retained remote member is forwarded as 45205, whether or not anything
                // changed.
                sendSession(remote);
            }
        }
        
        // Sent once per snapshot, even when nothing changed; the payload is only a zero short.
        if( sender != null )
        { // @To: 转发成员
            byte[] dat = new byte[1024]; 
            ProtoBuffer pkt = new ProtoBuffer(dat, dat.length, false);
            pkt.writeShort((short)0);
            sender.send(45305, pkt.getPosition(), dat);
        }
        
        return 0;
    }
	
	/**
	 * Forwards a whole ConferenceInfo as 45205, used for updated members, while saveSession uses
	 * 45202 for stored ones; the message must fit in the 1024-byte buffer.
	 */
	private int sendSession(ConferenceInfo session) 
	{
        if( sender != null )
        {
            byte[] dat = new byte[1024]; 
            ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
            pb.writeMessage(session);
            sender.send(45205, pb.getPosition(), dat);
        }
        return 0;
    }
	
	/**
	 * Reads time, cid and frame and hands them to sendVideoOn, which may clear flag 64 on that
	 * member.
	 */
	private int onMemberRole(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        
        pb.readInt();
        
        long time = pb.readLong(); // time
        long cid = pb.readLong();
        short frame = pb.readShort();
        
        sendVideoOn(time, cid, frame);
        return 0;
        
    }
	
	/**
	 * The member is found through DeviceUtil.reencode(cid). An unknown member gives -5494 and a
	 * missing screen-share engine -5480. Only frame 0 dispatches 45241 and takes the engine's
	 * result, and flag 64 is cleared only when that result is 0. Example: frame 3 leaves result at
	 * -5536 and changes nothing.
	 */
	private int sendVideoOn(long timestamp, long cid, short frame) 
	{
        int result = -5536;
        
        long session = DeviceUtil.reencode(cid);
        ConferenceInfo conn = getSession(session);
        if( conn == null ){ 
            result = -5494;
        }
        else if(videoEngine == null)
        { 
            result = -5480;
        }
        else 
        {
            if(frame == 0)
            {
                byte[] dat = new byte[64];
                ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
                pb.writeLong(timestamp);
                pb.writeLong(cid);
                
                result = videoEngine.dispatchMessage(45241, dat, pb.getPosition());
            }
            
            if( result == 0 )
            {
                conn.removeFlags(64); 
            }
        }
        return result;
    }
	
	/**
	 * Mirror of sendVideoOn: frame 0 dispatches 45240, and an engine result of 0 sets flag 64
	 * instead of clearing it.
	 */
	private int sendVideoOff(long timestamp, long cid, short frame) 
	{
        int result = -5536;
        
        long session = DeviceUtil.reencode(cid);
        ConferenceInfo conn = getSession(session);
        if( conn == null ){ 
            result = -5494;
        }
        else if(videoEngine == null)
        { 
            result = -5480;
        }
        else 
        {
            if( frame == 0 )
            {
                byte[] dat = new byte[64];
                ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
                pb.writeLong(timestamp);
                pb.writeLong(cid);
                
                result = videoEngine.dispatchMessage(45240, dat, pb.getPosition());
            }
            
            if( result == 0) 
            { 
                conn.addFlags(64); 
            }
        }
        return result;
    }
	
	/**
	 * Returns null for an absent id; every roster lookup in this class goes through here.
	 */
	private ConferenceInfo getSession(long cid) 
	{
        return members.containsKey(cid)?members.get(cid):null;
    }
	
	/**
	 * Reads time, cid and frame and hands them to sendVideoOff, which may set flag 64 on that
	 * member.
	 */
	private int onMemberRemove(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        long time = pb.readLong(); // time
        long cid = pb.readLong();
        short frame = pb.readShort();
        
        sendVideoOff(time, cid, frame);
        return 0;
    }
	
	/**
	 * Only the status short is forwarded, as 45503; the roster is untouched.
	 */
	private int onRoomStatus(short kind, short cmd, byte[] data, int len)
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        short frame = pb.readShort(); 
        if( sender != null )
        {
           byte[] packet = new byte[64];
           ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
           pkt.writeShort(frame);
           sender.send(45503, pkt.getPosition(), packet);
        }
        return 0;
    }
	
	

	/**
	 * Looks up the member through DeviceUtil.reencode(cid); -5494 if unknown, -5480 if the media
	 * engine is gone. Frame 0 dispatches 45218, and for a known member with an engine flags 4 and
	 * 2 are cleared whatever the frame, with result 0.
	 */
	private int sendAudioOn(long timestamp, long cid, boolean enabled, short frame) 
	{
        int result = 0;
        
        long session = DeviceUtil.reencode(cid);
        ConferenceInfo conn = getSession(session);
        if( conn == null ){ 
            result = -5494;
        }
        else if(mediaControl == null)
        { 
            result = -5480;
        }
        else 
        {
            if(frame == 0)
            {
                byte[] dat = new byte[64];
                ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
                pb.writeLong(timestamp);
                pb.writeLong(cid);
                
                mediaControl.dispatchMessage(45218, dat, pb.getPosition());
            }
            
            conn.removeFlags(4); 
            conn.removeFlags(2);
        }
        return result;
    }
	
	/**
	 * The media engine is needed only on the enabled-or-frame-0 path, where -5480 is returned
	 * before any flag changes. On that path frame 0 dispatches 45217, then flag 4 is cleared and
	 * flag 2 set. Example: enabled false and frame -5473 skips the engine, sets flag 4, clears
	 * flag 2 and returns -5473; any other nonzero frame with enabled false changes nothing and
	 * returns 0.
	 */
	private int sendAudioOff(long timestamp, long cid, boolean enabled, short frame) 
	{
        int result = 0;
        
        long session = DeviceUtil.reencode(cid);
        ConferenceInfo conn = getSession(session);
        if( conn == null ){ 
            result = -5494;
        }
        else 
        {
            if((enabled) || (!enabled && frame == 0))
            {
                if( mediaControl == null ) return -5480;
                if(frame == 0)
                {
                    byte[] dat = new byte[64];
                    ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
                    pb.writeLong(timestamp);
                    pb.writeLong(cid);
                    
                    mediaControl.dispatchMessage(45217, dat, pb.getPosition());
                }
            }
            
            if((enabled) || (!enabled && frame == 0))
            {
                conn.removeFlags(4); 
                conn.addFlags(2);
            }
            else if(-5473==frame)
            {
                conn.addFlags(4); 
                conn.removeFlags(2);
                result = -5473;
            }
        }
        return result;
    }
	
	/**
	 * -5494 when the id is not in the roster; the map is otherwise unchanged.
	 */
	private int removeSession(long time) 
	{
        int result = 0;
        if( members.containsKey(time)) 
        {
            members.remove(time);
        }
        else
        {
            result = -5494;
        }
        return result;
    }
	
	/**
	 * Reads time, member id, frame and enabled; applyRoleChange sets or clears access flag 4 on
	 * that member when frame is 0. Then forwards 45280 with frame last, unlike the frame-first
	 * forwards of 45217 and 45218.
	 */
	private int onMediaState(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        long time = pb.readLong(); // time
        long id = pb.readLong();
        short frame = pb.readShort();
        boolean enabled = pb.readBoolean();
        applyRoleChange(false, frame, time, id, enabled);
        
        if(sender != null){
        	byte[] packet = new byte[128];
        	ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
        	pkt.writeLong(time);
        	pkt.writeLong(id);
        	pkt.writeBoolean(enabled);
        	pkt.writeShort(frame);
        	sender.send(45280, pkt.getPosition(), packet);
        }
        
        return 0;
    }
	
	/**
	 * The value comes before the id here; applyFlag interprets value 1 and 2.
	 */
	private int onMemberState(short kind, short cmd, byte[] data, int len) {
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        int value = pb.readInt();
        long id = pb.readLong();
        applyFlag(value, id);
        return 0;
    }
	
	// value 1 sets, value 2 clears access flag 2; other values are rejected
	private int applyFlag(int value, long id)
	{
        // An unknown id returns 0 with nothing changed or forwarded, and a rejected value returns
        // -5484 before the forward, so 45504 goes out only after flag 2 has actually changed.
        int result = 0;
        ConferenceInfo info = getSession(id);
        if( info != null )
        {
            if( 1 == value )
            {
                info.addAccessFlags(2);
            }
            else
            {
                if( 2 != value )
                {
                    return -5484;
                }
                info.removeAccessFlags(2);
            }
            
            if( sender != null )
            {
                byte[] packet = new byte[128];
                ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
                pkt.writeInt(value);
                pkt.writeLong(id);
                sender.send(45504, pkt.getPosition(), packet);
            }
        }
        return result;
    }
	
	/**
	 * Reads id and frame; applyNameChange adds access flag 4 when frame is 0. The forward reuses
	 * the 45280 layout of onMediaState with id in both id slots and enabled set to true.
	 */
	private int onStreamState(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        long id = pb.readLong();
        short frame = pb.readShort();
        
        applyNameChange(false, frame, id, null);
        if( sender != null )
        {
            byte[] packet = new byte[128];
            ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
            pkt.writeLong(id);
            pkt.writeLong(id);
            pkt.writeBoolean(true);
            pkt.writeShort(frame);
            sender.send(45280, pkt.getPosition(), packet);
        }
        return 0;
    }
	
	/**
	 * applyUpdate changes the roster first. Then, for each field whose mask bit is not unset, one
	 * event goes out: 16 gives 45282 with level > 0 as 1 or 0, 8 gives 45281 with a name, 64 gives
	 * 45507 for account state 2 or 45508 for state 1 or 3, and 32 gives 45512. These events are
	 * sent even when the user is not in the roster.
	 */
	private int onUserInfo(short kind, short cmd, byte[] data, int len) {
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        UserInfo user = new UserInfo();
        pb.readMessage(user);
        applyUpdate(user);
        
        // The member key is rebuilt from the user's high and low id ints, the same way applyUpdate
        // builds it.
        long cid = DeviceUtil.packInts(user.getIdHigh(), user.getIdLow());
        if( sender != null )
        {
            // do/while(false) lets a break skip just this block when its field is unset, then
            // carry on with the next one.
            do{
	            if(user.isUnset(16L))
	            	break;
	            
	            byte[] packet = new byte[128];
	            ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
	            pkt.writeShort((short)0);
	            pkt.writeLong(cid);
	            pkt.writeInt(1);
	            pkt.writeInt(user.getLevel()>0 ? 1 : 0);
	            sender.send(45282, pkt.getPosition(), packet);
            }while(false);
            
            do{
	            if(user.isUnset(8L))
	            	break;
	            
	            byte[] packet = new byte[128];
	            ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
	            String nick = user.getDisplayName();
	            // An empty or null display name falls back to the nickname here, while applyUpdate
	            // falls back to the member's account name for the engine title.
	            String name = (nick==null || nick.isEmpty()) ? user.getNickname() : user.getDisplayName();
	            pkt.writeShort((short)0);
	            pkt.writeLong(cid);
	            pkt.writeString(name, false);
	            sender.send(45281, pkt.getPosition(), packet);
            }while(false);
            
            do{
	            if(user.isUnset(64L))
	            	break;
	            
	            // Account states other than 1, 2 and 3 send nothing even though the field is set.
	            if(2 == user.getAccountState())
	            {
	            	byte[] packet = new byte[128];
	            	ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
	            	pkt.writeShort((short)0);
	            	pkt.writeLong(cid);
	            	sender.send(45507, pkt.getPosition(), packet);
	            }
	            else if(3 == user.getAccountState() || 1 == user.getAccountState())
	            {
	            	byte[] packet = new byte[128];
	            	ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
	            	pkt.writeShort((short)0);
	            	pkt.writeLong(cid);
	            	sender.send(45508, pkt.getPosition(), packet);
	            }
            }while(false);
            
            do{
	            if(user.isUnset(32L))
	            	break;
	            
            	byte[] packet = new byte[128];
	            ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
	            pkt.writeShort((short)0);
	            pkt.writeLong(cid);
	            sender.send(45512, pkt.getPosition(), packet);
            }while(false);
            
        }
        
        return 0;
    }
	
	/**
	 * An unknown member changes nothing and still returns 0. Mask 8 stores the display name and
	 * sets the engine title, and mask 16 maps level to access flag 1: level 3 adds it and level 0
	 * removes it.
	 */
	private int applyUpdate(UserInfo user) 
	{
        int result = 0;
        
        long cid = DeviceUtil.packInts(user.getIdHigh(), user.getIdLow());
        ConferenceInfo info = getSession(cid);
        if( info != null )
        {
            if( !user.isUnset(8L) ) { 
                info.setDisplayName( user.getDisplayName() );
                if( mediaControl != null )
                {
                    String nick = user.getDisplayName();
                    mediaControl.setTitle(cid, (nick==null || nick.isEmpty()) ? info.getAccountName() : user.getDisplayName());
                }
            }
            if( !user.isUnset(16L) ) 
            {
                if( user.getLevel() > 0 ) {
                    info.addAccessFlags(1);
                }
                else{
                    info.removeAccessFlags(1);
                }
                
            }
        }
        return result;
    }
	
	// @see 关于铭牌更改的变化
	private int applyNameChange(boolean notify, short code, long cid, String name) 
	{
        // Only notify false with code 0 changes anything, and then access flag 4 is only added,
        // never cleared here; the name argument is not used.
        ConferenceInfo info = getSession(cid);
        if( info != null ) 
        {
            if(!notify && 0 == code)
            {
                info.addAccessFlags(4); 
            }
        }
        return 0;
    }
	
	// @see 关于角色更改的变化
	private int applyRoleChange(boolean notify, short code, long time, long cid, boolean enabled) 
	{
        ConferenceInfo info = getSession(time);
        ConferenceInfo info2 = getSession(cid);
        // On notify false and code 0, enabled sets and disabled clears access flag 4 on the cid
        // member; other codes leave it as is.
        if( info2 != null )
        {
            if(!notify && 0 == code)
            {
                if(enabled)
                {
                    info2.addAccessFlags(4);
                }
                else
                {
                    info2.removeAccessFlags(4);
                }
            }
        }
        return 0;
    }
	
	/**
	 * Type 4194304 is treated as a camera mask that takes value whole; any other type is a flag
	 * set by a nonzero value and cleared by zero. Example: type 4194304, value 3 calls
	 * setCameraMask(3), and type 64, value 0 calls removeFlags(64); an unknown member gives -5494.
	 */
	private int applyMode(long timestamp, int type, int value) 
	{
        ConferenceInfo info = getSession(timestamp);
        int result = 0;
        if( info != null ){
            if(4194304 == type)
            {
                info.setCameraMask(value);
            }
            else 
            {
                if( value == 0 )
                { 
                    info.removeFlags(type);
                }
                else
                { 
                    info.addFlags(type);
                }
            }
            
        }
        else {
            result = -5494;
        }
        return result;
    }
	
	private int saveSession(ConferenceInfo session, boolean nameReceats) 
	{
        // The stored entry may be a copy, but the 45202 forward serializes the argument itself.
        storeSession(session.getMemberId(), session);
        if( sender != null)
        {
            byte[] dat = new byte[1024]; 
            ProtoBuffer pb = new ProtoBuffer(dat, dat.length, false);
            pb.writeMessage(session);
            sender.send(45202, pb.getPosition(), dat);
        }
        return 0;
    }
	
	// a new member is stored as a copy, a known one is replaced by the given instance
	private ConferenceInfo storeSession(long id, ConferenceInfo session)
	{
        // The id must be nonzero and match the message's member id; this is checked only with
        // assertions enabled.
        assert(0L != id && id == session.getMemberId());
        if( getSession(id) == null )
        {
            ConferenceInfo copy = new ConferenceInfo(session);
            assert(copy != null);
            members.put(id, copy);
        }
        else
        {
            members.remove(id);
            members.put(id, session);
        }
        // Returns the entry now in the map: the copy for a new id, the given instance for a known
        // one.
        return members.get(id);
    }
	
	/**
	 * Reads count, sender id, a reject flag and a list of ids; the flag and list only advance the
	 * read position. The forward 45265000 carries the id, count and the raw bytes left after the
	 * list.
	 */
	private int onMemberMessage(short kind, short cmd, byte[] data, int len) {
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        short count = pb.readShort();
        long id = pb.readLong();
        boolean reject = pb.readBoolean();
        int size = pb.readInt();
        ArrayList<Long> times = new ArrayList<Long>();
        for( int i=0; i<size; i++)
        {
            times.add(pb.readLong());
        }
        
        if( sender != null )
        {
            // 128 + len always has room, because the remaining bytes are fewer than len.
            byte[] packet = new byte[128 + len];
            ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
            pkt.writeLong(id);
            pkt.writeShort(count);
            if( len - pb.getPosition() > 0 )
            {
                // Copied with arraycopy, so pkt's position is not advanced; the send length is
                // therefore the header position plus the trailing count. Example: parsing stopped
                // at 40 of a 60-byte message, so 20 bytes follow the id and count.
                System.arraycopy(data, pb.getPosition(), packet, pkt.getPosition(), len - pb.getPosition());
            }
            sender.send(65000, len - pb.getPosition() + pkt.getPosition(), packet);
        }
        return 0;
    }
	
	/**
	 * Skips the room id and one long, and pairs the second long with the connection's session id.
	 * The same buffer goes to the media engine and the sender as 45207, and the connection for
	 * kind is closed whether or not it was found.
	 */
	private int onAnswer(short kind, short cmd, byte[] data, int len) {
        NetConnection conn = registry != null ? registry.getConnection(kind) : null;
        if( conn != null )
        {
            ProtoBuffer pb = new ProtoBuffer(data, len, true);
            pb.readInt();
            
            pb.readLong(); // time
            long time = pb.readLong();
            
            long session = conn.getSessionId();
            byte[] dat = new byte[128];
            ProtoBuffer pbuf = new ProtoBuffer(dat, dat.length, false);
            pbuf.writeLong(session);
            pbuf.writeLong(time);
            
            if( mediaControl != null ){
            	mediaControl.dispatchMessage(45207, dat, pbuf.getPosition());
            }
            
            if( sender != null )
            { // @To: 转发
                sender.send(45207, pbuf.getPosition(), dat);
            }
        }

        if( registry != null )
        {
            registry.closeConnection(kind);
        }
        return 0;
    }
	
	/**
	 * A declared size that differs from the bytes actually left discards the packet and leaves the
	 * connection open. A match copies the payload (null when empty), dispatches it only if the
	 * connection exists, then closes it.
	 */
	private int onRelay(short kind, short cmd, byte[] data, int len) {
        if( len >= 2 )
        {
            ProtoBuffer pb = new ProtoBuffer(data, len, true);
            pb.readInt();
            
            short relayCmd = pb.readShort();
            long id = pb.readLong();
            int size = pb.readInt();
            
            int pos = pb.getPosition();
            int sz2 = len - pb.getPosition();
            if( sz2 == size )
            {
                byte[] pkt = null;
                if( sz2>0 ){
                    pkt = new byte[sz2];
                    System.arraycopy(data,pos,pkt,0, sz2);
                }
                
                NetConnection conn = registry != null ? registry.getConnection(kind) : null;
                if( conn != null )
                {
                    dispatchRelay(conn, relayCmd, id, pkt, sz2);
                }
                
                if( registry != null )
                {
                    registry.closeConnection(kind);
                }
            }
        }
        
        return 0;
    }
	
	/**
	 * Only relay command 345 is handled; any other returns -5489 and is dropped.
	 */
	private int dispatchRelay(NetConnection conn, short relayCmd, long id, byte[] data, int len)
	{
        int result = -5489;
        switch(relayCmd)
        {
        case 345:
            result = onRelayMode(conn, relayCmd, id, data, len);
            break;
        default:
            break;
        }
        return result;
    }
	
	/**
	 * The relay payload is two ints, type and value, applied to member id through applyMode. Only
	 * on success does the media engine get controlVideoSession and the sender get 45261; an
	 * unknown member returns -5494 with neither.
	 */
	private int onRelayMode(NetConnection conn, short relayCmd, long id, byte[] data, int len)
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        int type = pb.readInt();
        int value = pb.readInt();
        int result = applyMode(id, type, value);
        if( result == 0 )
        {
            if( mediaControl != null )
            {
                mediaControl.controlVideoSession(id, type, value);
            }
            if( sender != null )
            {
                byte[] packet = new byte[128];
                ProtoBuffer pkt = new ProtoBuffer(packet, packet.length, false);
                pkt.writeShort((short)0);
                pkt.writeLong(id);
                pkt.writeInt(type);
                pkt.writeInt(value);
                sender.send(45261, pkt.getPosition(), packet);
            }
            result = 0;
        }
        return result;
    }
	
	/**
	 * Reads timestamp, session and frame; sendAudioOn clears flags 4 and 2 on that member
	 * (dispatching 45218 when frame is 0), then 45218 is forwarded with frame first.
	 */
	public int onLeaveNotice(short kind, short cmd, byte[] data, int len) 
	{
        ProtoBuffer pb = new ProtoBuffer(data, len, true);
        pb.readInt();
        
        long timestamp = pb.readLong();
        long session = pb.readLong();
        short frame = pb.readShort();
        
        sendAudioOn(timestamp, session, true, frame);
        if( sender != null )
        { // @To: 转发状态
            byte[] dat = new byte[128];
            ProtoBuffer pbuf = new ProtoBuffer(dat, dat.length, false);
            pbuf.writeShort(frame);
            pbuf.writeLong(timestamp);
            pbuf.writeLong(session);
            sender.send(45218, pbuf.getPosition(), dat);
        }
        
        return 0;
    }
	
	/**
	 * Skips room id and one long, then reads the queried session and a result code. The media
	 * engine is told with 45204 only for code 0 or -5479, while the sender is told for every code.
	 * The connection for kind is closed at the end even when it was not found.
	 */
	private int onQueryVideo(short kind, short cmd, byte[] data, int len) 
	{
        NetConnection conn = registry != null ? registry.getConnection(kind) : null;
        if( conn != null )
        {
            ProtoBuffer pb = new ProtoBuffer(data, len, true);
            pb.readInt();
            
            pb.readLong();
            long sidquery = pb.readLong(); // 参数
            short code = pb.readShort();
            
            Log.e("confroom", String.format("OnQueryvideoRsp ownid=%d:%d, sidqueryid=%d:%d", (int)DeviceUtil.getHighInt(this.selfId), (int)DeviceUtil.getLowInt(this.selfId), (int)DeviceUtil.extractHigh(sidquery), (int)DeviceUtil.extractMiddle(sidquery)));
            
            if(mediaControl != null && (0==code||-5479==code))
            {
            	long session = conn.getSessionId();
                byte[] dat = new byte[128];
                ProtoBuffer pbuf = new ProtoBuffer(dat, dat.length, false);
                pbuf.writeLong(session);
                pbuf.writeLong(sidquery);
                
                mediaControl.dispatchMessage(45204, dat, pbuf.getPosition());
            }
            
            // The event code depends on whether the reencoded queried session equals this
            // connection's session: different gives 45204, equal gives 45211.
            int evt = conn.getSessionId() != DeviceUtil.reencode(sidquery) ?
            		45204:45211;
            if( sender != null )
            {
                byte[] pkt = new byte[128];
                ProtoBuffer pbuf = new ProtoBuffer(pkt, pkt.length, false);
                pbuf.writeLong(sidquery);
                pbuf.writeShort(code);
                sender.send(evt, pbuf.getPosition(), pkt);
            }
            
        }
        
        if( registry != null )
        {
            registry.closeConnection(kind);
        }
        return 0;
    }
	
}
