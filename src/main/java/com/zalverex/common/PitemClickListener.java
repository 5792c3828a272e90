/*
 * List item listener that passes only the clicked position to onclick, dropping parent, view and
 * row id; constructor values stay in params.
 */
package com.zalverex.common;

import android.view.View;
import android.widget.AdapterView;

public abstract class PitemClickListener implements AdapterView.OnItemClickListener {
	Object[] params;
	public PitemClickListener(Object... the_params){
		params = the_params;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onclick(position);
	}
	
	public abstract void onclick(int position);
}
