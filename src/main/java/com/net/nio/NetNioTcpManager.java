/*
 * Carries framed packets over reference-counted NetConnection sessions and runs the worker threads
 * that move them. Outgoing data goes through sendOnHandle into sendQueue, or straight to sendBytes
 * for cmd 3000; a SendHandler thread drains that queue and, on each pass, also offers one video
 * frame from videoQueue through sendNextVideo. Incoming bodies arrive through onPacket into
 * recvQueue, where a PackageHandler thread rebuilds cmd 254 fragments and hands whole packets to
 * the ClientCallback. Every getConnection raises a session's reference count and must be paired
 * with a closeConnection. init must run first, because it stores the callback and starts the
 * workers that drain both queues.
 */
package com.net.nio;

import android.util.Log;

import com.base.surface.ProtoBuffer;
import com.base.config.PacketHeader;
import com.net.api.ClientCallback;
import com.net.api.ClientManager;
import com.net.api.NetConnection;
import com.net.api.Transport;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class NetNioTcpManager implements Transport, ClientManager {

	private boolean started = false ;
	private Stats stats = new Stats(this);
	/**
	 * Peer records, read and changed only while peersLock is held.
	 */
	private ArrayList peers = new ArrayList();
	/**
	 * Both worker loops test this on every pass; init sets it and close clears it, which lets the
	 * loops end.
	 */
	volatile boolean running = false;
	// fragments of large packets that are still being reassembled
	LinkedList partials = new LinkedList();
	
	/**
	 * QueuedPdu queues guarded by sendLock and recvLock; sendOnHandle and onPacket add at the tail
	 * and the workers remove from the head.
	 */
	LinkedList  sendQueue = new LinkedList();
	LinkedList  recvQueue = new LinkedList();

	/**
	 * Maps a short handle to its NetConnection; every access holds sessionsLock, and an entry
	 * leaves only when its reference count reaches zero or its value is null.
	 */
	private Map sessions = new HashMap();
	
	private LinkedList sendThreads = new LinkedList();
	private LinkedList recvThreads = new LinkedList();
	
	/**
	 * Kept as a long, but only its short cast is ever used as a handle.
	 */
	private long nextSessionId = 0 ;
	private int sendInterval = 0;
	private int recvInterval = 0;
	private short localId = 0;
	
	ClientCallback listener = null;

	ReentrantLock sendLock = new ReentrantLock();
	ReentrantLock recvLock = new ReentrantLock();
	ReentrantLock partialsLock = new ReentrantLock();
	private ReentrantLock sessionsLock = new ReentrantLock();
	private ReentrantLock	peersLock	=	new ReentrantLock();
	/**
	 * Video state, all guarded by videoLock: videoReady is a one-frame credit granted by
	 * onSendQueueEmpty and spent by sendNextVideo, videoSessionId is the handle that granted it,
	 * and videoIndex is the next unsent position in videoQueue.
	 */
	private boolean videoRunning = false;
	private boolean videoEnabled = true;
	private boolean videoReady = false;
	private short videoSessionId = -1;
	private ReentrantLock videoLock = new ReentrantLock();
	private LinkedList videoQueue = new LinkedList();
	private int videoIndex = 0;

	/**
	 * Returns the session with one more reference, or null if the handle is absent; a key that
	 * maps to null is removed on the way.
	 */
	@Override
	public NetConnection getConnection(short handle) { 

		NetConnection session = null; 

		sessionsLock.lock();

		try {
			if( sessions.containsKey(handle)) {

				session = (NetConnection)sessions.get(handle);			
				if( session != null ) {				    
					session.addRef();
				}
				else {
					sessions.remove(handle);				
				}				
			}
		}
		finally
		{
			sessionsLock.unlock();
		}

		return session;
	}

	/**
	 * Borrows a reference and returns it at once, so the answer only says whether h was in the map
	 * at that moment.
	 */
	@Override
	public boolean isConnected(short h) {

		NetConnection session = getConnection(h);

		closeConnection(h);


		if( session != null ) return true;
		else return false;		
	}

	/**
	 * running is set before the threads start, so their loops do not exit on the first test;
	 * exactly one sender and one receiver thread are created.
	 */
	@Override
	public void init(short id, int concurrent, int send_pool, int recv_pool,
			ClientCallback cb) {

		// Standard JVM property that makes name lookups prefer IPv4 addresses.
		System.setProperty("java.net.preferIPv6Addresses", "false");

		this.sendInterval = send_pool;
		this.recvInterval = recv_pool;
		this.localId = id; 
		this.listener = cb;
		
		assert(listener != null);
		
		
		try {
			running = true;
			
			int t = 0;
			for(t = 0; t < 1; t++) {
				Thread st = new Thread(new SendHandler(this));
				sendThreads.add(st);
				st.start();
			}
			for( t = 0; t < 1; t++) {
				Thread at = new Thread(new PackageHandler(this));
				recvThreads.add(at);
				at.start();
			}
		}
		catch( Exception e) {
			Log.d("NetNioTcpMgr", "Create Thread Exception.");			
		}
		
	}

	@Override
	public void close() {
		try {
			running = false;
			
			Iterator at;		
			
			// Keys are copied under sessionsLock and closed afterwards, so the map never changes
			// while its iterator is live.
			ArrayList<Short> hs = new ArrayList();			
			Iterator it;
			
			sessionsLock.lock();
			try {
				it = sessions.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<Short, NetConnection> pairs = (Map.Entry<Short, NetConnection>)it.next();
								    
				    hs.add(pairs.getKey());
				}
			}
			finally
			{
				sessionsLock.unlock();
			}
			
			Iterator<Short> iter = hs.iterator();
			while( iter.hasNext() ) {
				short key = iter.next().shortValue();
				// Drops only one reference each, so a session that another holder still owns stays
				// in the map.
				closeConnection(key);
			}
			
			
			
			at = sendThreads.iterator();
			while(at.hasNext()) {
				Thread t = (Thread)at.next();
			}		
			// The workers are not waited for; each ends when it next reads running.
			sendThreads.clear();
			
			at = recvThreads.iterator();
			while(at.hasNext()) {
				Thread t = (Thread)at.next();
			}		
			recvThreads.clear();
			
			partials.clear();
			
			videoLock.lock();
			try {
				videoRunning = false;
				Log.e("netniomgr", "stop set mbvideosession=false");
				// The credit is withdrawn, so no video frame is sent until onSendQueueEmpty grants
				// one again.
				videoEnabled = true;
				videoReady = false;
				videoQueue.clear();
			}
			finally
			{
				videoLock.unlock();
			}
								    			
		}
		catch( Exception e) {
			Log.d("NetNioTcpMgr", "Stop Exception.");					
		}
	}

	/**
	 * Scans forward from nextSessionId for a handle not in sessions, skipping 0 and -1. Example:
	 * nextSessionId 65535 casts to -1, so it is reset to 1; if 1 is free, 1 is returned and
	 * nextSessionId becomes 2. Values 32768 to 65534 cast to negative shorts and are handed out as
	 * negative handles.
	 */
	private short allocateSessionId() {
		short h = -1;
		int iRet = 1;
		
		sessionsLock.lock();
		
		try {
			if( sessions.size() == 0xFFFFFFFD ) iRet = 0;
		}
		finally
		{
			sessionsLock.unlock();
		}
		
		 if( iRet == 1 ) {
					        do
					        {
					            if((short)nextSessionId == 0 || (short)nextSessionId == -1)
					            {
					            	nextSessionId = 1;
					            }
					            
					            boolean bA = false;
					            
					            sessionsLock.lock();
					            
					            try {
					            	bA = sessions.containsKey( Short.valueOf((short)nextSessionId));					            	
					            }
					            finally
					            {
					            	sessionsLock.unlock();
					            }
					            
					            if( bA != true )
					            {					               
					                // Post-increment returns the free id and moves the scan past
					                // it.
					                return (short)nextSessionId++;
					            }
					            else
					            {
					            	nextSessionId += 1;
					            }
					         
					        }
					        while( nextSessionId != -1 );
					        
		 }
		
		return h;
	}

	/**
	 * Returns a NioPoint registered under a fresh handle with one reference already held, or null
	 * when no handle is found or setup throws.
	 */
	private NioPoint createSession() {
		NioPoint session = null;
		
		short h = allocateSessionId();
		if( h == -1 ) return null;
		
		try	{
			closeConnection(h);
			NioPoint point = new NioPoint(this);
			
			if( point != null ) {				
				
				// This reference belongs to the createConnection caller and is dropped by
				// closeConnection or releaseConnection.
				point.addRef();	
				
				point.setHandle(h);
				
		        sessionsLock.lock();											
				try {
										
					sessions.put(h,point);
				}
				catch ( Exception e) {
					point = null;
				}
				finally		        
				{		        		        	
					sessionsLock.unlock();			        			        
				}				
				session = point;
			}
			
		}
		catch ( Exception e) {
			Log.d("Exception","New NetNioPoint Exception");
		}
		
		return session;
	}
	
	
	/**
	 * Drops one reference; at zero the connection's release runs and the entry is removed, both
	 * under sessionsLock. Example: a session from createConnection (count 1) borrowed once by
	 * getConnection (count 2) needs two calls before it is released.
	 */
	@Override
	public void closeConnection(short h) {
		
		sessionsLock.lock();
		
		try {
			boolean bA = sessions.containsKey( Short.valueOf(h));

			if(bA)
			{
				NetConnection nio = (NetConnection)sessions.get( Short.valueOf(h));
				if(nio != null)
				{
					nio.releaseRef();
		
			        int refCount = nio.getRefCount();

			        if(refCount == 0)
			        {
			            nio.release();
						sessions.remove( Short.valueOf(h));
			        }
				}
				else {
					sessions.remove( Short.valueOf(h) );	
				}
			}
		}
		finally
		{
			sessionsLock.unlock();
		}
	}
	@Override
	public void releaseConnection(short h) {
		
		closeConnection(h);
	}

	/**
	 * synchronized keeps two creations from choosing the same free handle, because
	 * allocateSessionId checks the map and createSession inserts under separate lock holds.
	 */
	@Override
	public synchronized NetConnection createConnection() {

		return createSession();

	}
	
	@Override
	public int setVideoRunning(byte id , int selected) {
		
		videoLock.lock();				
		
		// Only 1 turns video on; any other value turns it off.
		boolean bSelected = (selected == 1);
		try {						
			videoRunning = bSelected;
		}
		finally
		{			
			videoLock.unlock();
		}	
		
		return 0;		
	}
	@Override
	public int getVideoEnabled(byte id ) {
		
		videoLock.lock();				
		
		try {						
			return videoEnabled ? 1 : 0;
		}
		finally
		{			
			videoLock.unlock();
		}	
	}
	@Override
	public int setVideoEnabled(byte id , int opts) {
		
		videoLock.lock();				
		
		boolean bOpts = (opts == 1);
		try {
		videoEnabled = bOpts;
		}
		finally
		{			
			videoLock.unlock();
		}	
		
		return 0;		
	}
	/**
	 * Queues a frame only for cmd 3001 and always returns 0. sessionid is narrowed into the packet
	 * but not used for routing; sendNextVideo sends to videoSessionId. Sent frames stay in
	 * videoQueue until a keyFrame header clears it.
	 */
	@Override
	public int sendVideo(char id, short sessionid, short cmd, byte[] data,
			int len, boolean requireRsp,PacketHeader  pkgHead) {

		if( 3001 != cmd ) {
			Log.e( "NetNioTcpMgr","sendVideoData not cmd_Videodata");
			
			return 0;
		}
		
		
		VideoPacket		pkt;
		
		pkt = new VideoPacket(this);
		
		pkt.requireRsp = requireRsp;
		pkt.cmd	=cmd;
		pkt.sessionId = (byte)sessionid;
		pkt.header = pkgHead;
		pkt.data = data;
		pkt.length = len;			
	
		videoLock.lock();
		
		try {
			// a flagged packet starts a new video sequence
			if(pkt.header.keyFrame) {
				videoQueue.clear();

				videoIndex=0;
			}

			videoQueue.add(pkt);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			videoLock.unlock();
		}
		
		return 0;
	}
	/**
	 * s is an error code, 0 meaning success. On failure, a type 0xFD session marks its peers
	 * disconnected and any other type reports through onConnectFailed; one more reference is then
	 * dropped, so a failed session with no other holder is released.
	 */
	@Override
	public int onConnect(int s, InetSocketAddress address, short h) {
		
		NetConnection session = null;
		
		session = getConnection( h );
		
		
        char chType = 0xFF;
        
        if(session != null)
        {
            // The type is read through a borrowed reference that is returned right after.
            try
            {
                chType = session.getType();
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            closeConnection(h);
        }
        
        int iRet = 0;
        try {
        	if( s != 0) {
        		iRet = 0xFD == chType ? disconnectPeers(s, h) : onConnectFailed(s, h);
        		closeConnection(h);
        	}
        	else if( listener != null ) {
        		System.currentTimeMillis();
        		iRet = listener.onConnect(h, address);
        	}
        }
        catch(Exception e) {
        	e.printStackTrace();
        	// Any exception from the callbacks is reported as -4516.
        	iRet = -4516;
        }
        
		return iRet;
	}

	/**
	 * Returns the callback's onResult value, -5536 without a callback, or -4516 if it throws; the
	 * call's duration is logged.
	 */
	public int onConnectFailed(int err, short sessionID)
	  {
	  int iRet;
	  try
	  {
	    if (this.listener != null) {
	      long lDelta = System.currentTimeMillis();

	      iRet = this.listener.onResult(sessionID, err);
	      Log.e("netNioTcpMgr", String.format("OnConnectFailed time=%d", new Object[] { Long.valueOf(System.currentTimeMillis() - lDelta) }));
	    } else {
	      iRet = -5536;
	    }
	  } catch (Exception e) {
	    e.printStackTrace();
	    iRet = -4516;
	  }
	  return iRet;
	  }

	/**
	 * For cmd 6, counts one frame on each state-4 peer of this session; every cmd returns 0.
	 */
	@Override
	public int onFrame(short sessionId, short cmd, byte[] data, int nLen) {
        if(6 == cmd) {
            peersLock.lock();

            try {

                for(int i = 0; i < peers.size(); i++) {
                    Peer peer = (Peer)peers.get(i);
                    if( peer.sessionId == sessionId && peer.state == 4 )
                    {
                       peer.frameCount++ ;
                    }
                }
            }
            finally
            {
                peersLock.unlock();
            }
        }
		return 0;
	}
	/**
	 * Sends one framed packet through a borrowed connection and always gives the reference back.
	 * Returns the send result, -4516 if send throws, or 0 when the handle has no connection and
	 * nothing was sent.
	 */
	private int sendPacket(QueuedPdu packet) {
		int iSend = 0;
		NetConnection nio = null;
		nio = getConnection(packet.sessionId);
		
		if(nio != null)
		{
			try
			{
				iSend = nio.send(packet.cmd,packet.data,packet.length,true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				iSend = -4516;
			}
			finally
			{
				closeConnection(packet.sessionId);
			}				
		}
		else
		{
			closeConnection(packet.sessionId);
		}
		return iSend;
	}
	
	/**
	 * cmd 3000 is framed and sent at once on the calling thread; every other cmd is queued for the
	 * SendHandler. Either way 0 is returned, so send errors are not seen here.
	 */
	@Override
	public int sendOnHandle(short h, short cmd, byte[] data, int len,
			boolean requireRsp) {
		
	    if(3000 == cmd) {
	      sendBytes(h, cmd, data, len, requireRsp, true);
	    }
	    else {	    
	        QueuedPdu		pkt;
	        
	        pkt = new QueuedPdu(this);
	        
			pkt.requireRsp = requireRsp;
			pkt.cmd = cmd;
			// The caller's array is queued by reference, so it must stay unchanged until the
			// SendHandler has sent it.
			pkt.data = data;
			pkt.sessionId = h;
			pkt.length = len;			
			
	        sendLock.lock();
	        
        
          try{
				
		       sendQueue.add(pkt);		        		        						
          }
          finally

          {
		           sendLock.unlock();
          }		
	    }
		
		return 0;
	}

	/**
	 * Marks the handle's peers connected in state 4 and sends each a cmd 5 packet of 1024 zero
	 * bytes.
	 */
	@Override
	public int onNodeConnect(short handle, InetSocketAddress address) {	
		peersLock.lock();
		
				
		try
		{
			for( int i = 0; i < peers.size(); i++ ) 
			{
				Peer p = (Peer)peers.get(i);
				if( p.sessionId == handle ) {
					p.connected = true;
					p.state = 4;
					p.connectTime = System.currentTimeMillis();
					
					p.keepAliveCount ++;
					
					// sendBytes runs while peersLock is held, so sessionsLock is taken inside
					// peersLock here and in keepAlivePeers.
					sendBytes(handle, (short)5, new byte[1024], 1024,false,true);					
				}
			}
		}
		finally
		{
			peersLock.unlock();
		}		
		
		return 0;
	}
	
	/**
	 * A drained connection of type 0xFD sends keep-alives to its state-4 peers; type 5 grants
	 * sendNextVideo one frame on this handle. Every type except 0xFD returns -5536, type 5
	 * included.
	 */
	@Override
	public int onSendQueueEmpty(int s, short h) {
		NetConnection session = null;
		
		session = getConnection( h );
		
		
        char chType = 0xFF;
        
        if(session != null)
        {
            try
            {
                chType = session.getType();
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            closeConnection(h);
        }
        
        int iRet = -5536;
        if( 0xFD == chType) {
        	iRet = keepAlivePeers(s, h);
        }else if(5==chType) {
        	
        	videoLock.lock();
			
			try {
				
				videoSessionId = h;
				videoReady = true;
			}
			finally
			{			
				videoLock.unlock();
			}	

	
        }
		
		return iRet;
	}
	
	
	
	/**
	 * Offset 4 skips the two leading shorts that sendBytes writes, length and cmd, and the queued
	 * body is length-2 bytes; a length below 2 makes the array allocation throw.
	 */
	@Override
	public int onPacket(int id,byte[] source, int s, short sessionId, short cmd, int length)
	{
		QueuedPdu packet = new QueuedPdu(this);
		packet.data = new byte[length-2];
		packet.sessionId = sessionId;
		packet.cmd = cmd;
		packet.length = length-2;
		System.arraycopy(source,4, packet.data,0, length-2);
				
		recvLock.lock();
		try
		{
			recvQueue.add(packet);
		}
		finally
		{
			recvLock.unlock();
		}
		return 0;
	}

    /**
     * Sends at most one video frame per call and returns true only when one went out. The frame is
     * chosen and the credit spent under videoLock, while the send runs outside the lock, so
     * sendVideo is not blocked during it.
     */
    final boolean sendNextVideo() {
        boolean bSent = true;
        VideoPacket pkt = null;
        short sessionid = -1;

        videoLock.lock();


        try {
            if((videoEnabled) && (videoReady) && (videoRunning) && (videoSessionId != -1) && (videoQueue.size() > 0) && (videoQueue.size() > videoIndex))
            {
                pkt = (VideoPacket)videoQueue.get(videoIndex);

                sessionid = videoSessionId;
                // The credit is spent even if the send below fails, so the next try waits for
                // another onSendQueueEmpty.
                videoReady = false;
            }
            else {
                pkt = null;
                sessionid = -1;
            }
        }
        catch(Exception e) { e.printStackTrace(); }
        finally
        {
            videoLock.unlock();
        }

        int res = 0;
        if ((pkt != null) && (sessionid != -1)) {
            res = sendBytes(sessionid, pkt.cmd, pkt.data, pkt.length, pkt.requireRsp, true);
        }
        else {
            res = -5536;
        }
        // On failure videoIndex is left alone, so the same frame is offered again with the next
        // credit.
        if(res == 0){
            videoLock.lock();
            try {
                // a new sequence queued meanwhile starts at 0 and keeps its first frame
                if (videoQueue.size() > videoIndex && videoQueue.get(videoIndex) == pkt)
                    videoIndex++;
            } finally {
                videoLock.unlock();
            }
        } else {
            bSent = false;
        }
        return bSent;
    }

	 /**
	  * Frames a payload as an unsigned 16-bit length of everything after it, the 2-byte cmd, then
	  * the body, and sends it through sendPacket. A handle missing from sessions gives -5536.
	  */
	 int sendBytes(short sessionid, short cmd, byte[] buf, int len, boolean needrsp, boolean needencrypt) {
	        int iRet = 0;
	        boolean isopen = false;

	        sessionsLock.lock();

	        try
	        {
	            isopen = sessions.containsKey(Short.valueOf(sessionid));
	        }
	        finally
	        {
	            sessionsLock.unlock();
	        }

	        if(!isopen)
	        {
	            iRet = -5536;
	        }
	        else {
	            // Up to 65531 bytes fit in one frame, whose length field is len + 2, at most
	            // 65533.
	            if ((len > 65531) ) {
	                // large payloads go out as numbered fragments of at most 65521 bytes under cmd 254
	                int pktscount = (65521 + len - 1) / 65521;

	                // Count and index travel as single bytes, so at most 255 fragments, 16707855
	                // bytes, can be sent.
	                if (pktscount > 255) {
	                    Log.d("NetNioTcpMgr", String.format("send erro(cmd=%d,len=%d) OutofRange!\r\n", new Object[] { Short.valueOf(cmd), Integer.valueOf(len) }));
	                    return -5491;
	                }

	                // Four random bytes form the id the receiver uses to group the fragments.
	                int pktid = ((int)(Math.random() * 256) << 24) + ((int)(Math.random() * 256) << 16) + ((int)(Math.random() * 256) << 8) + (int)(Math.random() * 256);

	                int i = 0;

	                while (i < pktscount) {
	                    int idatalen = 0;

	                    if (i != pktscount - 1)
	                        idatalen = 65521;
	                    else {
	                        idatalen = len - 65521 * i;
	                    }

	                    QueuedPdu packet = new QueuedPdu(this);
	                    packet.data =  new byte[idatalen + 128];
	                    ProtoBuffer pbuf = new ProtoBuffer(packet.data, packet.data.length, false);

	                    // The fragment header is 12 bytes: length, 254, id, the real cmd, count
	                    // and index; a full fragment's length field is 10 + 65521 = 65531.
	                    pbuf.writeShort((short)0);
	                    pbuf.writeShort((short)254);
	                    pbuf.writeInt(pktid);
	                    pbuf.writeShort(cmd);
	                    pbuf.writeByte((byte)pktscount);
	                    pbuf.writeByte((byte)i);

	                    System.arraycopy(buf, 65521 * i, packet.data, pbuf.getPosition(), idatalen);

	                    // the leading short holds the length of everything after it
	                    ProtoBuffer.putShort(packet.data, 0, (short)(pbuf.getPosition() + idatalen - 2));

	                    packet.sessionId = sessionid;
	                    packet.cmd = cmd;
	                    // Only header plus payload is sent; the spare bytes at the end of the
	                    // array are left out.
	                    packet.length = (pbuf.getPosition() + idatalen);

	                    iRet = sendPacket(packet);
	                    // A failed fragment ends the loop, so the remaining fragments are never
	                    // sent.
	                    if (iRet != 0) return iRet;

	                    i++;
	                }
	            } else {
	                QueuedPdu packet = new QueuedPdu(this);

	                packet.data = new byte[len + 4];

	                ProtoBuffer pbuf = new ProtoBuffer(packet.data, packet.data.length, false);
	                pbuf.writeShort((short)0);
	                pbuf.writeShort(cmd);
	                if (len > 0) {
	                    pbuf.writeBytes(buf, len);
	                }

	                // Example: len 10 gives a length field of 12 and a 14-byte frame.
	                ProtoBuffer.putShort(packet.data, 0, (short)(pbuf.getPosition() - 2));

	                packet.sessionId = sessionid;
	                packet.cmd = cmd;
	                packet.length = (pbuf.getPosition());

	                iRet = sendPacket(packet);
	                if (iRet != 0) return iRet;
	            }
	            iRet = 0;
	        }
	        return iRet;
	    }
	
	    /**
	     * Marks every peer of h disconnected in state 5 and returns 0.
	     */
	    public int disconnectPeers(int s, short h) {
	        peersLock.lock();
	        int i = 0;
	        try {
	          for(i = 0; i < this.peers.size(); i++) {
	            Peer peer = (Peer)this.peers.get(i);
	            if(peer.sessionId == h) {
	              peer.connected = false;
	              peer.state = 5;
	            }
	          }
	        }
	        finally {
	          peersLock.unlock();
	        }
	        return 0;
	    }
	    /**
	     * Sends a cmd 5 packet of 1024 zero bytes to each state-4 peer of h and counts it in
	     * keepAliveCount.
	     */
	    public int keepAlivePeers(int s, short h) {
	        peersLock.lock();
	        try
	        {
	            int i = 0;
	            while(i < peers.size())
	            {
	                Peer p = (Peer)peers.get(i);
	                if((p.sessionId == h) && 4 == p.state)
	                {
	                    p.keepAliveCount++;
	                    sendBytes(h, (short)5, new byte[1024], 0x400,false, true);
	                }
	                i++;
	            }
	        }
	        finally
	        {
	            peersLock.unlock();	            
	        }

	        return 0;
	    }

	    /**
	     * Marks every peer of h disconnected in state 5, the same result as disconnectPeers.
	     */
	    public int dropPeers(int s, short h)
	    {
	        peersLock.lock();

	        try
	        {
	            int i = 0;
	            while(i < peers.size())
	            {
	                Peer p = (Peer)peers.get(i);
	                if(p.sessionId == h)
	                {
	                    p.connected = false;
	                    p.state = 5;
	                }
	                i++;
	            }
	        }
	        finally
	        {
	            peersLock.unlock();	           
	        }

	        return 0;
	    }
	
	
	
	/**
	 * h of -1 returns -5536 with no lookup. Otherwise the session is borrowed to read its type;
	 * type 253, the same 0xFD type tested elsewhere, drops its peers, and any other type reports
	 * onDisconnect with the call timed. The final closeConnection drops one more reference, so a
	 * session held only by its creator is released here.
	 */
	@Override
	public int onClose(int s, short h)
	{
		int iRet = 0 ;
		NetConnection session = null;
		if (h != -1) {
			session = getConnection(h);

			char chType = 255;
			if (session != null) {
				try {
					chType = session.getType();
				} catch (Exception e) {
					e.printStackTrace();
				}
				closeConnection(h);
			}

			if (253 == chType) {
				iRet = dropPeers(s, h);
			}
			else {
				if (this.listener != null) {
					long lDelta = System.currentTimeMillis();
					
					iRet = this.listener.onDisconnect(h, s);
					Log.e("netNioTcpMgr", String.format("OnClose time=%d", new Object[] { 
								Long.valueOf(System.currentTimeMillis() - lDelta) }));
				} else {
					iRet = -5536;
				}
			}

			closeConnection(h);
		} else {
			iRet = -5536;
		}
		return iRet;
	}
}
