/*
 * Single worker thread that runs execute on queued parameter arrays, newest first. add puts an
 * array at the front, drops the oldest once size_limit entries are queued, and starts the thread
 * on first use. run polls every 100 ms while the queue is empty, and exit ends the loop and
 * discards pending work.
 */
package com.zalverex.common;

import java.util.LinkedList;

public abstract class PoolThread extends Thread
{
	private int size_limit = 20;
	private boolean running = true;
	private LinkedList<Object[]> threads = new LinkedList<Object[]>();
    public PoolThread()
    {
    }
    public PoolThread(int pool_size)
    {
    	size_limit = pool_size;
    }
    public abstract void execute(Object[] pms);
    @Override  
    public void run()
    {
    	while(running)
    	{
    		Object[] pms = null;
    		synchronized (threads)
    		{
    			if(threads.size() > 0)
				{
    				pms = threads.removeFirst();
				}	
    		}

   			if(pms != null)
   			{
   				execute(pms);
   			}
			else
			{
				try{
					Thread.sleep(100);
				}catch(Exception e){}
			}
		}
    }
    
    public void exit()
    {
    	running = false;
    	synchronized (threads){
			threads.clear();
		}
    }

    public void add(Object... params)
    {
    	synchronized (threads)
    	{
			if(threads.size() >= size_limit)
			{
				threads.removeLast();
			}
			// Arrays compare by identity, so this removes only the same array instance if it is
			// already queued.
			threads.remove(params);
			threads.addFirst(params);
    	}
    	if (!isAlive())
    	{
			start();
		}
    }
}
