/*
 * Entry point for file logging. init creates the log folder under external storage and starts one
 * LogWriter, log hands INFO messages to it, and stop asks its worker to finish. Calls made before
 * init, or when storage is missing, do nothing.
 */
package com.base.surface;

import android.util.Log;

import com.base.config.EnvironmentConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogFacade 
{
   private static LogWriter writer=null;
   
   public static String formatTimestamp(int type)
   {
       SimpleDateFormat fmt=null;
       // Codes 101, 102 and 104 pick yearly, monthly and hourly patterns, and any other code falls
       // back to a daily pattern. The result names both the log files and the monthly folder.
       switch(type)
       {
       case 101:
           fmt=new SimpleDateFormat("yyyy");
           break;
       case 102:
           fmt=new SimpleDateFormat("yyyy_MM");
           break;
       case 104:
    	   fmt=new SimpleDateFormat("yyyy_MMdd_HH");
    	   break;
       default:
    	   fmt=new SimpleDateFormat("yyyy_MM_dd");
    	   break;
       }
       return fmt.format(new Date());
   }
   
   public static void init()
   {
       String basedir=DeviceUtil.externalStorageDir();
       if(basedir!=null)
       {
    	   if (basedir.charAt(basedir.length() - 1) != '/') 
    	   {
    		   basedir += "/";
    	   }
           String logdir=basedir+EnvironmentConfig.getUserName(0)+"/"+"log/";
           if(DeviceUtil.fileExists(logdir)||DeviceUtil.createDir(logdir))
           {
               // writer is set only here, so repeated init calls keep the first writer and its
               // folder.
               if(writer==null)
               {
                   writer=new LogWriter();
                   writer.startLogging(logdir);
               }
           }
       }
   }
   
   public static void log(int pri,int filetype,String tag,String msg)
   {
	   try 
	   {
           // Only Log.INFO messages are queued, and other priorities are dropped.
           if(pri==Log.INFO)
           {
        	   if(writer==null)
        	   {
        		 return;  
        	   }
        	   writer.enqueue(pri, filetype, tag, msg);
           }    
	   } 
	   catch (Exception e) 
	   {
		   e.printStackTrace();
	   }
   }
   
   public static void stop()
   {
       if(writer!=null)
       {
           writer.stop();
       }
   }
}
