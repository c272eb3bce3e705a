/*
 * Static helpers for bit packing of longs and ints, IPv4 text to int, camera lookup,
 * external-storage paths and file creation, bit counting and display rotation. The packing methods
 * share one layout: pack places parts of a long at fixed bit positions, the extract methods read
 * those positions back, and reencode rebuilds the original long. The file helpers catch
 * exceptions, print them and report a boolean instead of throwing. LogFacade and LogWriter use
 * these helpers to build the log directory tree.
 */
package com.base.surface;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DeviceUtil 
{
	/**
	 * 把两个int打包成long
	 * @param high 高32位
	 * @param low 低32位
	 */
	public static long packInts(int high,int low)
	{
		// Masking low with 0xFFFFFFFFL keeps its sign bits from overwriting the high half, so
		// packInts(1, -1) gives 0x00000001FFFFFFFF.
		return (((long)high)<<32)|(low & 0xFFFFFFFFL);
	}
	
	/**
	 * 取高32位
	 */
	public static int getHighInt(long data)
	{
		return (int)(data >> 32);
	}
 
	/**
     * 取低32位
	 */
	public static int getLowInt(long data)
	{
		long pos = 0x00000000ffffffffl;
		return (int)(pos & data);
	}
 
	//低32位移到第28位起, 高32位移到第44位起, type放到第24位起, index放在最低位
	public static long pack(long value,byte type,byte index)
	{
		int high = getHighInt(value); //取高32位
		// Example: value 0x0000000100000002 (high 1, low 2), type 3 and index 5 give
		// 0x100023000005. From that result extractMiddle returns 2, extractHigh 1, extractByte 3
		// and extractLow24 5, and reencode returns 0x100000002 again. This round trip holds when
		// low fits 16 bits, high 20 bits and type 4 bits, with type and index non-negative, since
		// each field has only that room.
		return (long)getLowInt(value) << 28 | (long)high << 44 | (long)type << 24 | index;
	}
     public static int ipv4ToInt(String addr)
	 {
		 InetSocketAddress address = new InetSocketAddress(addr, 0);  
		 InetAddress inetAddress = address.getAddress();  
		 return ((0xff&inetAddress.getAddress()[3])<<24)|((0xff&inetAddress.getAddress()[2])<<16)|((0xff&inetAddress.getAddress()[1])<<8)|(0xff&inetAddress.getAddress()[0]);
	 }
	 
	//取第24至27位
	public static byte extractByte(long value)
	{
		long pos = 0x000000000f000000l;
		return (byte)(int)((pos & value) >> 24);
	}
		 
	public static int extractLow24(long value)
	{
		long pos = 0x0000000000ffffffl;
		return (int)(pos & value);
	}
		 
	//取第28至43位
	public static int extractMiddle(long value)
	{
		long pos =  0x0000ffff0000000l;
		return (int)((pos & value) >> 28);
	}
		
	//取第44位以上的值
	public static int extractHigh(long value)
	{
		long pos = 0xfffff00000000000l;
		// The mask is a negative long and >> is arithmetic, so a set bit 63 gives a negative
		// result.
		return (int)((pos & value) >> 44);
	}
		 
	//第44位以上的值移到高32位, 第28至43位的值移到低位
	public static long reencode(long value)
	{
		int high = extractHigh(value);
		// extractMiddle yields at most 16 bits, so the OR never disturbs the high half.
		return extractMiddle(value) | (long)high << 32;
	}
    
    public static String formatInt(int i)
	   {
	       return String.format("%d", i);
	   }
	   
	   /**
	    * Returns the index of the first back-facing camera, or -1 when none is found, including
	    * when the device reports no cameras.
	    */
	   public static int backCameraId()
	   {
	       Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
           int cntAll = Camera.getNumberOfCameras();
           int camID = -1;
           for (int i = 0; i < cntAll; i++) 
           {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) 
                {
                     camID = i;
                     break;
                }
           }  
           return camID;
	   }
	   
	   /**
	    * Same scan as backCameraId but for the front-facing camera, again -1 when absent.
	    */
	   public static int frontCameraId()
	   {
	       int camID = -1;
           Camera.CameraInfo cameraInfo = new Camera.CameraInfo();;  
           int cntAll = Camera.getNumberOfCameras();
           for (int i = 0; i < cntAll; i++)
           {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                     camID = i;
                     break;
                }
           }
           return camID;
	   }
	   
	   public static String externalStorageDir()
	   {
	       File sdDir = null; 
	       String ret=null;
           // Returns null when storage is not mounted, so callers must check the result before
           // appending paths.
           boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在  
           if(sdCardExist)   
           {                               
              sdDir = Environment.getExternalStorageDirectory();//获取根目录  
           } 
           if(sdDir!=null) 
           {
        	   ret=sdDir.toString();
           }
           return ret;
	   }
	   
	   public static boolean fileExists(String filepath)
	   {
		   try
	       {
	           File file = new File(filepath); 
	           if(file.exists())
	           {
	               return true;
	           }
	       }
	       catch(Exception ex)
	       {
	           ex.printStackTrace();
	       }
	       // A caught exception is printed and reported as false, the same as a missing file.
	       return false;
	   }
	   
	   public static boolean createFile(String filepath)
	   {
	       try
	       {
	           File file = new File(filepath); 
	           if(!file.exists())
	           {
	        	   return file.createNewFile();
	           }
	       }
	       catch(Exception ex)
	       {
	           ex.printStackTrace();
	       }
	       // Reports true when the file already existed, when createNewFile succeeded, and also
	       // after a caught exception. It reports false only when createNewFile returns false.
	       return true;
	   }
	   
       public static boolean createDir(String dir)
       {
           try
	       {
	           File file = new File(dir); 
	           if(!file.exists())
	           {
	        	   return file.mkdirs();
	           }
	       }
	       catch(Exception ex)
	       {
	           ex.printStackTrace();
	       }
	       // Follows the createFile pattern: the mkdirs result is returned only when the directory
	       // was missing, and otherwise the method returns true.
	       return true;
       }
       
       public static String buildPath(String dirpath, String filename)
       {
    	   String path=null;
           String base = externalStorageDir();
           // With no storage the method returns null. A slash is added only when missing, so base
           // "/sdcard", dirpath "a" and filename "b.txt" give "/sdcard/a/b.txt".
           if ((base != null) && (!base.isEmpty()))
           {
        	   if (base.charAt(base.length() - 1) != '/') 
        	   {
        		   base += "/";
        	   }
        	   path = base  + dirpath + "/" + filename;
           }
           return path;
       }
       
       public static int countSetBits(int x) {
    	    int count = 0;  
    	    int bitmask = 1;

    	    // The mask visits all 32 bit positions and becomes 0 after shifting past bit 31, so
    	    // negative inputs work: countSetBits(-1) is 32 and countSetBits(5) is 2.
    	    while ( bitmask != 0 ) {
    	      if ( (bitmask & x) != 0 ) count++;
    	      bitmask = bitmask << 1;
    	    }

    	    return count;
    	}
       
       public static int displayRotationDegrees(Activity act)
       {
           int degrees=0;
           Display display = act.getWindowManager().getDefaultDisplay();
           // A rotation value outside the four constants leaves degrees at 0.
           switch (display.getRotation())
           {
           case Surface.ROTATION_0: degrees = 0; break;
           case Surface.ROTATION_90: degrees = 90; break;
           case Surface.ROTATION_180: degrees = 180; break;
           case Surface.ROTATION_270: degrees = 270; break;
           }
           return degrees;
       }
}
