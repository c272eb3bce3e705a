package com.norvira;

/**
 * Loading the class loads native library ms2. If that library is missing, the first use throws
 * UnsatisfiedLinkError.
 */
public class AudioStream {
	
	static {
		System.loadLibrary("ms2");
	}
	
	public native int Create(int device);
	
	public native void Destroy(int handle);
	
	public native int AddNode(int handle);
	
	/**
	 * Takes both the stream handle and the stream id.
	 */
	public native void RemoveNode(int handle,int streamid);

	/**
	 * 获得本地声音的最大音量
	 * @param handle  媒体流
	 * @return        最大音量
	 */
	public native int GetLocalMax(int handle);
	
	/**
	 * 获得某一个流的最大音量
	 * @param handle 媒体流
	 * @param id     流id
	 * @return       最大音量
	 */
	public native int GetMax(int handle,int id);
	
	/**
	 * 写入声音数据
	 * @param handle 媒体流
	 * @param id     流id
	 * @param data   声音数据
	 * @param len    数据长度
	 */
	public native void WriteData(int handle,int id,byte[] data,int len);
	
	/**
	 * 读取数据
	 * @param handle 媒体流
	 * @param output 输出缓冲
	 */
	public native int GetData(int handle,byte[] output);
	
}
