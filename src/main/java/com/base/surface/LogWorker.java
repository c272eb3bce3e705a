/*
 * Background loop that drains the LogWriter queue. It pops records under queueLock, writes each
 * one outside the lock, closes open files whenever the queue is empty, and exits once stop has
 * been called and the queue is empty.
 */
package com.base.surface;

class LogWorker implements Runnable
{
	final LogWriter owner;
	int writeCount;
	LogWorker(LogWriter owner)
	{
		this.owner=owner;
		writeCount=0;
	}
	@Override
	public void run() 
	{
		while(true)
		{
			try
			{
				while(true)
				{
					LogRecord record=null;
					owner.queueLock.lock();
					try 
					{
						 if(!owner.running&&owner.queue.size()==0)
						 {
							 break;
						 }
						 if(owner.queue.size()>0)
						 {
							 record=(LogRecord)owner.queue.removeFirst();
						 }
					}
					finally
					{
						owner.queueLock.unlock();
					}
					if(record!=null)
					{
						owner.writeRecord(record);
						// Because of the post-increment, the sleep happens on the 12th consecutive
						// write (count 11 > 10), and counting then restarts.
						if(this.writeCount++>10)
						{
							this.writeCount=0;
							Thread.sleep(2);
						}
					}
					else 
					{
						this.writeCount=0;
						owner.closeStreams();
						Thread.sleep(30);
					}
				}
			}
			catch (Exception e)
			{
				// keep the worker alive after an error
				e.printStackTrace();
				continue;
			}
			owner.closeStreams();
			return;
		}
	}
}
