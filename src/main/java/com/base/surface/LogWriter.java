/*
 * Queue-backed file log writer. enqueue adds records under queueLock, and the LogWorker thread
 * started by startLogging removes them and calls writeRecord. writeRecord keeps one append stream
 * per file name in streams, guarded by fileLock, until closeStreams empties the map. Files sit in
 * a folder per month under logDir.
 */
package com.base.surface;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class LogWriter 
{
	ReentrantLock queueLock=new ReentrantLock();
	private ReentrantLock fileLock=new ReentrantLock();
	LinkedList queue=new LinkedList();
	private HashMap streams=new HashMap();
	private Thread worker=null;
	/**
	 * volatile so the worker thread sees stop without holding a lock.
	 */
	volatile boolean running=true;
    private String logDir=null;
	
	private String fileNameFor(String tag,int filesliceType)
	{
		String fname=null;
		if(tag==null){return fname;}
		String sfx=LogFacade.formatTimestamp(filesliceType);
		// Tag "Net" with code 101 gives "net_" plus the four-digit year plus ".txt".
		fname=tag.toLowerCase()+"_"+sfx+".txt";
        return fname;
	};
	
	void writeRecord(LogRecord record)
	{
		try 
		{
			String fname=fileNameFor(record.fileName, record.rotation);
			if(fname!=null)
			{
				FileOutputStream outstream=null;  
				fileLock.lock();
				try
				{
					// A cached stream is reused. On a miss the month folder is ensured and the
					// file is opened in append mode, so reopening after closeStreams continues the
					// same file.
					if(streams.containsKey(fname))
					{
						Object buf=streams.get(fname);
						outstream=buf!=null?(FileOutputStream)buf:null;
					}
					
					if(outstream==null)
				    {
					    String dirpath=currentDirectory();
                        if(!DeviceUtil.createDir(dirpath))
                        {
                        	return;
                        }
					    String logpath=dirpath+fname;
					    if(DeviceUtil.createFile(logpath))
					    {
						    outstream=new FileOutputStream(logpath,true);
						    if(outstream!=null)
						    {
						        streams.put(fname, outstream);
						    }
					    }
					    else
					    {
						    return;
					    }
				    }
				}
				finally
				{
					fileLock.unlock();
				}
				if(outstream!=null)
				{
					// Each line is prefixed with the write time and ends with CRLF, and getBytes
					// uses the platform default charset.
					String tmp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" - "+record.message+"\r\n";
					outstream.write((tmp).getBytes());
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	};
	
	final void closeStreams()
	{
		fileLock.lock();
		try 
		{
			   Set<Map.Entry> entrySet=streams.entrySet();
               Iterator<Map.Entry> iter=entrySet.iterator(); 
               while(iter.hasNext())
               {
                   Map.Entry entry=iter.next();
                   if(entry.getValue()!=null)
                   {
                       ((FileOutputStream)entry.getValue()).close();  
                   }
               }
               streams.clear();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			fileLock.unlock();
		}
	}
	
	private String currentDirectory()
	{
		String pathDir=LogFacade.formatTimestamp(102);
		// logDir is set by startLogging and already ends with '/', as LogFacade builds it.
		return logDir+pathDir+"/";
	};
	
	public void stop()
	{
		running=false;
	}
	
	//enqueue write log to logfile
	public void enqueue(int level,int filesliceType,String tag,String msg)
	{
		LogRecord record=new LogRecord();
		record.level=level;
		record.rotation=filesliceType;
		record.fileName=new String(tag);
		record.message=new String(msg);
		queueLock.lock();
		try
		{
			queue.add(record);
		}
		finally
		{
			queueLock.unlock();
		}
	};
	
	public void startLogging(String dir)
	{
		if(dir==null){return;}
        this.logDir=dir;
        // A second call only replaces logDir, because the thread is started once.
        if(worker==null)
        {
        	worker=new Thread(new LogWorker(this));
        	worker.start();
        	running=true;
        }
	}
}
