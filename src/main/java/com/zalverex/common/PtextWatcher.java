/*
 * Text watcher base that only stores constructor arguments in params; the watcher callbacks are
 * left to subclasses.
 */
package com.zalverex.common;

import android.text.TextWatcher;

public abstract class PtextWatcher implements TextWatcher{
	public Object[] params;
	public PtextWatcher(){
	}
	public PtextWatcher(Object... the_params){
		params = the_params;
	}
}
