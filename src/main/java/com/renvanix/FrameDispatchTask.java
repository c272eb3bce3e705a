/*
 * Runs the manager's worker loop while the manager's running flag is set. Each pass takes the
 * oldest queued frame under the manager's queue lock and hands it to the manager after unlocking;
 * with no frame queued, it asks the display to redraw. An idle pass sleeps 3 ms, and a long run of
 * busy passes yields 1 ms.
 */
package com.renvanix;

import android.util.Log;

class FrameDispatchTask implements  Runnable{

	final ScreenShareManager manager;
	
	 FrameDispatchTask(ScreenShareManager ref)
	    {
	        manager = ref;
	    }
	
	/**
	 * Counts busy passes: it is reset to 1 on every idle pass and after each yield, so starting
	 * from 1 the 1 ms sleep comes on the 21st busy pass in a row.
	 */
	int idleCount = 1;
	 public void run()
	    {
	     while (manager.running)
	        {
	            try
	            {
	                FramePdu pdu = null;

	                manager.queueLock.lock();
	                try
	                {
	                    if (0 < manager.pduQueue.size())
	                    {
	                        pdu = (FramePdu)manager.pduQueue.removeFirst();
                            Log.e("ScreenShareManager","mListFramepdu size = "+manager.pduQueue.size());
	                    }
	                }
	                finally
	                {
	                    manager.queueLock.unlock();
	                }

	                boolean doSomething;

	                if (null != pdu)
	                {
	                    processFrame(pdu);
	                    doSomething = true;
	                }
	                else if (null != manager.display)
	                {
	                    doSomething = manager.display.redraw();
	                }
	                else
	                {
	                    doSomething = false;
	                }

	                if (!doSomething)
	                {
	                    Thread.sleep(3);

	                    idleCount = 1;
	                   
	                }
	                else
	                {

	                    if ((idleCount++) > 20)
	                    {
	                        idleCount = 1;

	                        Thread.sleep(1);
	                    }
	                }
	            }
	            catch (Exception ex)
	            {
                    // Exceptions are printed and the loop goes on, so one failing frame does not
                    // end the worker.
                    ex.printStackTrace();
	            }
	        }
	    }
	 
   private void processFrame(FramePdu pdu)
   {
    	   manager.handleSessionData(pdu.data, pdu.length);

       pdu.data = null;
       pdu.length = 0;
   }
}
