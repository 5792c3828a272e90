/*
 * Dialog button listener that dismisses the dialog before passing the chosen item index to
 * onclick; constructor values stay in params.
 */
package com.zalverex.common;

import android.content.DialogInterface;

public abstract class PdialogListener implements DialogInterface.OnClickListener{
	Object[] params;
	public PdialogListener(Object... the_params){
		params = the_params;
	}
	@Override
	public void onClick(DialogInterface dialog, int item) {
		dialog.dismiss();
		onclick(item);
	}
	
	public abstract void onclick(int item);

}
