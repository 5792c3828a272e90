/*
 * Receiver that calls MyApp.app.startAM and, only while MyApp.xg_reg_status is false, calls
 * MyApp.xg_reg again.
 */
package com.zalverex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalverex.common.MyApp;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MyApp.app.startAM();
		if (!MyApp.xg_reg_status) {
			MyApp.xg_reg();
		}
	}
}
