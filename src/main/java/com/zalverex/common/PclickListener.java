/*
 * Click listener that forwards every click to the no-argument onclick; constructor values stay in
 * params.
 */
package com.zalverex.common;

import android.view.View;

public abstract class PclickListener implements View.OnClickListener{
	public Object[] params;
	public PclickListener(){
	}
	public PclickListener(Object... the_params){
		params = the_params;
	}
	@Override
	public void onClick(View v) {
		onclick();
	}
	
	public abstract void onclick();

}
