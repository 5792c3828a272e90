// Stand-in for the Tencent XG push SDK (served by no registry reached here): the receiver side.
// It turns the stand-in's broadcasts into the SDK's callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps a broadcast's "type" extra to one abstract callback, building its argument from the
 * "token", "tag", "title", "content" and "custom_content" extras; a missing "code" counts as
 * SUCCESS, and a missing or unknown type calls nothing.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final int SUCCESS = 0;
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = "" + intent.getStringExtra("type");
		int code = intent.getIntExtra("code", SUCCESS);
		String tag = intent.getStringExtra("tag");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String custom = intent.getStringExtra("custom_content");
		if (type.equals("register")) {
			onRegisterResult(context, code, new XGPushRegisterResult(intent.getStringExtra("token")));
		} else if (type.equals("unregister")) {
			onUnregisterResult(context, code);
		} else if (type.equals("set_tag")) {
			onSetTagResult(context, code, tag);
		} else if (type.equals("delete_tag")) {
			onDeleteTagResult(context, code, tag);
		} else if (type.equals("text")) {
			onTextMessage(context, new XGPushTextMessage(title, content, custom));
		} else if (type.equals("showed")) {
			onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
		} else if (type.equals("clicked")) {
			onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom));
		}
	}
}
