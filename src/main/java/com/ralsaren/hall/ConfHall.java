/*
 * Routes incoming hall commands for a single conference room. dispatch sends the join, user-list,
 * time-sync, room-data and notify commands to handlers that decode them with ProtoBuffer and
 * answer through the PduSender under fixed reply codes. Every other command goes to the current
 * ConfroomHandler. The one room is shared state guarded by a ReentrantLock. getRoom takes that
 * lock and releaseRoom gives it up, so callers pair them with the same id in a finally block.
 * Until init supplies a sender and netMgr, replies are skipped and joins return -5536.
 */
package com.ralsaren.hall;

import android.util.Log;

import com.base.config.message.RoomAttr;
import com.base.surface.ProtoBuffer;
import com.net.api.NetConnection;
import com.ralsaren.callback.PduSender;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ConfHall {
	private ClientNetMgr netMgr  = null;
	private PduSender sender = null;
	private ConfroomHandler room = null;
	/**
	 * Guards room. getRoom leaves it held for its caller until releaseRoom.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	public ConfHall(){
		super();
	}
	/**
	 * The room is destroyed under the lock. netMgr and sender are cleared outside it, so later
	 * handlers skip their replies through the null checks.
	 */
	public int release()
	{
		lock.lock();		
		try 
		{	
			if(null!=room)
			{
				room.release();
				room = null;
			}		
		} 
		finally
		{
			lock.unlock();
		}
		
		netMgr = null;
		sender = null;
		return 0;
	}
	int updateRoom(long id,RoomAttr info) 
	{
		// -5494 stands when no room is current, and also when setRoomAttr throws, since that
		// exception is caught below.
		int ret = -5494;
		int roomid = info.getRoomId();
		try 
		{
			// getRoom returns the current room whatever its id, and leaves the lock held unless
			// roomid is -1.
			ConfroomHandler room = this.getRoom(roomid);			
			try 
			{
				if(null!=room)
				{
					ret = room.setRoomAttr(id,info);
				}
				else 
				{
					ret = -5494;
				}
				
			} 
			finally
			{
				// Must run even when setRoomAttr throws, or the lock taken by getRoom stays held.
				this.releaseRoom(roomid);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}		
		return ret;
	}

	public int init(long timestamp, PduSender sender, ClientNetMgr netMgr)
	{	
		this.netMgr = netMgr;
		// assert only checks when assertions are enabled. Otherwise a null netMgr is stored and
		// later joins return -5536.
		assert(this.netMgr!=null);
		
		this.sender = sender;
		assert(this.sender != null);
		
		return 0;
	}	
	
	//cmd is type(command type)
	public int dispatch(short handle, short cmd, byte[] buf, int bufLen) 
	{		    
		long start = System.currentTimeMillis();
		// -5489 survives only in the default branch when no room is current.
		int ret = -5489;        
		switch(cmd)
		{
		case 304:        	
            ret = handleJoinRoom(handle, cmd, buf, bufLen);       
            break;       
		case 365: 
			{
				ret = handleUserList(handle, cmd, buf, bufLen);    
			}
			break;
		case 353: 
			{	  
	            ret = handleTimeSync(handle, cmd, buf, bufLen);    
			}
			break;		
		case 359:        	
            ret = handleRoomData(handle, cmd, buf, bufLen);            
            break;
		case 351:
			{
				//forward the packet to others
				ret =  forwardNotify(handle,cmd,buf,bufLen); 
			}
			break;
        default:		  
		    {
			  //other commands go to the room
			  int roomId = ProtoBuffer.peekInt(buf, 0);		
			  // The room id is the int peeked at offset 0. The lock stays held for the whole
			  // onMessage call, so room messages are handled one at a time.
			  ConfroomHandler room = this.getRoom(roomId);			  
			  try 
			  {
				  if(null!=room)
				  {
					  try 
					  {
						  ret = room.onMessage(handle,cmd,buf,bufLen);
					  }
					  catch(Exception e)
					  {
						  e.printStackTrace();
						  // A throwing room handler yields -4516 instead of propagating.
						  ret = -4516;
						  Log.d("ConfHall", String.format("OnHandlepdu Exception cmd=%d,len=%d, OnHandlepdu exception.\r\n",cmd,bufLen));
					  }
		          } 
			  }				  
			  finally 
			  {
				  // For roomId -1 getRoom took no lock and releaseRoom releases none, so the pair
				  // stays balanced.
				  this.releaseRoom(roomId);				
			  }		 
            }
	        break;      
		}
		long end = System.currentTimeMillis();
		long cost = end - start;
		return ret;
	}
	int handleTimeSync(short handle , short cmd, byte[] buf, int bufLen)
	{
		int ret =  0 ;

		ProtoBuffer lbufIn = new ProtoBuffer(buf, bufLen,true);   
		int roomId = lbufIn.readInt();  //room id
		long mastertime = lbufIn.readLong();//master time
		long serverTime = lbufIn.readLong();//server time
		
		if(null != sender)
		{		
			byte[] buffer = new byte[256];  
			ProtoBuffer lbufOut = new ProtoBuffer(buffer, buffer.length,false); 
			// Reply 45278 is a short 0 followed by the three input fields in order. Only the
			// written length is sent from the 256-byte buffer.
			lbufOut.writeShort((short)0);
			lbufOut.writeInt(roomId);
			lbufOut.writeLong(mastertime);//mastertime
			lbufOut.writeLong(serverTime);//servertime
			int len = lbufOut.getPosition();	
			sender.send(45278, len, buffer);			
		}
		

		return ret;
	}
	int handleUserList(short handle, short cmd, byte[] buf, int bufLen)
	{
		int ret = 0;
		
		ProtoBuffer lbufIn = new ProtoBuffer(buf, bufLen,true); 
		// Input layout: a short tag, an int room id, then RoomAttr messages until the buffer is
		// used up.
		int tag = lbufIn.readShort();
		int roomId = lbufIn.readInt();
		
		LinkedList<RoomAttr> infos = new LinkedList<RoomAttr>();
		while(lbufIn.remaining()>0)
		{
			RoomAttr info = new RoomAttr();
			lbufIn.readMessage(info);
			infos.add(info);
		}	
		
		if(null != sender)
		{		
			// Reply 45505 is the tag, a varint count and each RoomAttr. An empty list sends count
			// 0, and everything must fit this fixed buffer.
			byte[] buffer = new byte[327655];  
			ProtoBuffer lbufOut = new ProtoBuffer(buffer, buffer.length,false); 
			lbufOut.writeShort((short)tag);
			lbufOut.writeVarint(infos.size());
			for(RoomAttr it:infos)
			{
				lbufOut.writeMessage(it);
			}
			int len = lbufOut.getPosition();	
			sender.send(45505, len, buffer);			
		}
		return ret;
	}
	int handleJoinRoom(short handle, short cmd, byte[] buf, int bufLen)
	{
		// Returns -5536 before reading anything when init() has not supplied a netMgr.
		if(netMgr==null)
		{
			return -5536;			
		}
		
		ProtoBuffer lbufIn = new ProtoBuffer(buf, bufLen,true); 
		int roomId = lbufIn.readInt();
		//the request's status field; only 0 is handled, any other value is echoed back
		int ret = lbufIn.readShort();
		long sessionid = lbufIn.readLong();
        
        String accessAuthToken = lbufIn.readString(false);
		
		RoomAttr info = new RoomAttr();
		
		NetConnection connection = netMgr.getConnection(handle);		
		// A connection type of '\0' marks one not yet set up. Only such a connection reads the
		// RoomAttr, takes the session id and gets a reply.
		boolean isNewConnection = connection.getType()=='\0';
		if(ret==0)
		{	
			if(isNewConnection)
			{
				lbufIn.readMessage(info);
				connection.setSessionId(sessionid);
			}			
			assert(netMgr.getSessionSeq() == sessionid);
			// From here ret reports the room's result: onConnected's value, or -5494 when no room
			// is current or the room throws.
			ret = -5494;
			ConfroomHandler room = this.getRoom(roomId);
			try 
			{							
				if(null!=room)
				{
					try
					{
						if(isNewConnection)
						{
							// A new connection first stores the joined RoomAttr under id 0.
							room.setRoomAttr(0,info);
						}
						ret = room.onConnected(connection,sessionid);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
	            }  									            				
			} 
			finally
			{				
				this.releaseRoom(roomId);
			}
			
			// The handle is closed after every join whose request status was 0, whatever the room
			// returned.
			netMgr.closeConnection(handle);
		}	
		

		// Reply 45200 holds the room id, the final status, the session id and the token. New
		// connections get it even when the request status was nonzero.
		if(isNewConnection && null != sender )
			{		
				byte[] buffer = new byte[2048];  
				ProtoBuffer lbufOut = new ProtoBuffer(buffer, buffer.length,false); 
				lbufOut.writeInt(roomId);
				lbufOut.writeShort((short)ret);
				lbufOut.writeLong(sessionid);
				lbufOut.writeString(accessAuthToken,false);
				lbufOut.getPosition();
				sender.send(45200, lbufOut.getPosition(), buffer);			
			}
		
		return ret;
	}
	int handleRoomData(short handle, short cmd, byte[] buf, int bufLen)
	{		
		int ret = 0;
		handleData(buf,bufLen);		
		return ret;
	}
	
	/**
	 * The reply always carries status 0. Only middle cmd 3 also updates the room record through
	 * updateRoom.
	 */
	int handleData(byte[] buf, int bufLen)
	{
        int ret = 0;         
        
        ProtoBuffer lbufIn = new ProtoBuffer(buf, bufLen,true);   
		int roomId = lbufIn.readInt();     //room id
		int linecmd = lbufIn.readInt();	   //middle cmd
		// After the room id and middle cmd come a long id and one RoomAttr message.
		long fid = lbufIn.readLong();
		RoomAttr unit = new RoomAttr();
        lbufIn.readMessage(unit);
       	
        //middle cmd 3 is applied to the room first
        if(3== linecmd)
        {
    		// updateRoom's result is not used, and a missing room still gets the reply below.
    		this.updateRoom(fid,unit);
        }    
        
        if(null != sender )
        {    		   
    		 byte[] buffer = new byte[1024];  
    		 ProtoBuffer lbufOut = new ProtoBuffer(buffer, buffer.length,false); 
    		 // Reply 45502 is status 0, then the room id, fid and the RoomAttr echoed back.
    		 lbufOut.writeShort((short)ret);   
    		 lbufOut.writeInt(roomId);
    		 lbufOut.writeLong(fid); //du32FTransId     		 
    		 lbufOut.writeMessage(unit);
    		 sender.send(45502, lbufOut.getPosition(), buffer);			
        }		
		return ret;
	}	
	public ConfroomHandler getRoom(int roomId)
	{
		ConfroomHandler room = null;
		
		// Id -1 returns null without taking the lock.
		if(-1!=roomId)
		{
			lock.lock();
			try 
			{
				if(null == this.room) 
				{
					Log.e("confhall", String.format("ConfRoom getConfRoom mConfRoom == null"));		
				}
				
				if(null!=this.room) if(this.room.getRoomId()==roomId)
				{
				}
				// The room is returned even when its id differs from roomId, with the lock still
				// held. A caller that skips releaseRoom blocks every other locked method.
				room = this.room; 
			}	
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
		return room;
	}
	public ConfroomHandler getOrCreateRoom(RoomAttr info) 
	{
		ConfroomHandler room = null;
		try 
		{	
			lock.lock();
			try 
			{
				// A room with a different id is released and replaced, so at most one room exists
				// at a time.
				if(null!=this.room) if(this.room.getRoomId()!=info.getRoomId())
				{
					this.room.release();
					this.room = null;
				}
				if(null==this.room)
				{
					// The new room receives the netMgr and sender current at this moment.
					// setNetMgr later passes a new one through setRegistry.
					this.room = new ConfroomHandler(info,this.netMgr,this.sender); 
				}
				room = this.room;
			} 
			finally 
			{
				lock.unlock();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Returns null if release or construction threw before room was assigned.
		return room;
	}
	public void setNetMgr(ClientNetMgr session) 
	{
		lock.lock();
		try 
		{
			if(null!=this.room)
			{
				this.room.setRegistry(session);
			}
			// The new netMgr is kept even when there is no room.
			this.netMgr = session;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			lock.unlock();
		}		
	}
	public void pause()
	{		
		lock.lock();
		try{
			if(null!=this.room)
			{
				// Pausing only releases the room's voice; the room itself stays.
				this.room.releaseVoice();
			}	
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			lock.unlock();
		}
	}
	public void releaseRoom(int roomId)
	{
		if(-1!=roomId)
		{			
			try 
			{
				// The id is checked only when assertions are enabled. The unlock always runs for
				// an id other than -1, so this must follow a getRoom with the same id on the same
				// thread.
				assert(this.room != null&&this.room.getRoomId() == roomId);
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			} finally 
			{
				lock.unlock();
			}
		}
	}
	
	/**
	 * Drops the room reference without calling release(). roomId is not read.
	 */
	public void clearRoom(int roomId)
	{			
		try 
		{
			lock.lock();
			try 
			{			
				this.room = null;				
			} 
			finally 
			{
				lock.unlock();
			}
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		} 
	}
	
	int forwardNotify(short handle,short cmd, byte[] buf, int bufLen)
	{		
		int ret =  0; 

		if(null!=sender)
		{
			// The whole incoming buffer is resent unchanged as 45199.
			sender.send(45199, bufLen, buf);
		}
		return ret;
	}
	
	public int notifyRoomState(NetConnection conn)
	{
		int  ret = -5494;
		lock.lock();
		try 
		{			
			if(null!=this.room)
			{
				// Returns -5494 when no room is current. Otherwise it returns the room's result
				// for this connection's session id, type, index and handle.
				ret = this.room.sendRoomState(conn.getSessionId(),conn.getType(),conn.getIndex(),conn.getHandle());
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			lock.unlock();
		}
		return ret;		
	}
	
}
