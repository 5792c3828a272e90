// Stand-in for the Tencent XG push SDK: a notification the push service has shown.
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushTextMessage {
	public XGPushShowedResult(String title, String content, String customContent) {
		super(title, content, customContent);
	}
}
