/*
 * Thread that starts itself from its constructor; the varargs form sets params before start, so an
 * overriding run sees them.
 */
package com.zalverex.common;

public class Pthread extends Thread
{
	public Object[] params = null;
	public Pthread()
	{
		start();
	}
	
	public Pthread(Object... ps)
	{
		params = ps;
		start();
	}
}
