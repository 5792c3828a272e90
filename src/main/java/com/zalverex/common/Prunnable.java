/*
 * Runnable that carries constructor arguments in params for subclasses; run does nothing unless
 * overridden.
 */
package com.zalverex.common;

public class Prunnable implements Runnable{
	protected Object[] params = null;
	public Prunnable(){
	}
	public Prunnable(Object... ps){
		params = ps;
	}
	public void run() {
	}

}
