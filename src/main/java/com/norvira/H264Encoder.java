/*
 * Puts one native encoder handle behind a ReentrantLock so every call on it runs one at a time.
 * open replaces any handle already open. encode, getWidth and getHeight return 0 while no handle
 * is open, and close frees the handle and resets it to 0.
 */
package com.norvira;

import java.util.concurrent.locks.ReentrantLock;

public class H264Encoder {

	static {
		System.loadLibrary("ms2");
	}

	private ReentrantLock lock = new ReentrantLock();
	
	public native int Open(int w, int h, int kbps, int fps, int gop);

	public native int Encode(int handle, byte[] in, byte[] out, int forceKey);

	public native int Close(int handle);
	
	public native int GetWidth(int handle);
	
	public native int GetHeight(int handle);
	
	int handle = 0;
	
	public H264Encoder()
	{
		super();
	}
	public int open(int w, int h, int kbps, int fps, int gop) 
	{
		lock.lock();
		try 
		{
			// Reopening closes the old handle first. The lock is reentrant, so close can take it
			// again while open holds it.
			if(handle!=0) 
			{
				close();
			}
		
			// A 0 result leaves the encoder closed, so later calls return 0.
			handle = Open(w, h, kbps, fps, gop);
			return handle;
		} 
		finally 
		{
			lock.unlock();
		}
	}

	public int encode(byte[] input, byte[] out,int forceKey) {
		
		lock.lock();
		try {
			
			if (handle == 0)
			{
				return 0;
			}
			
			return Encode(handle, input, out, forceKey);
			
		} finally {
			lock.unlock();
		}
	}

	public void close() {
		lock.lock();
		try {
			if (handle == 0) {
				return;
			}
			Close(handle);
			handle = 0;
		} finally {
			lock.unlock();
		}
	}
	
	public int getWidth(){
		
		lock.lock();
		try {
			if (handle == 0) {
				return 0;
			}
		
			return GetWidth(handle);
		} finally {
			lock.unlock();
		}
	}
	
	public int getHeight(){
		
		lock.lock();
		try {
			if (handle == 0) {
				return 0;
			}
		
			return GetHeight(handle);
		} finally {
			lock.unlock();
		}
	}
	
}
