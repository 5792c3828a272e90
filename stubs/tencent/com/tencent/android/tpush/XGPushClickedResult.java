// Stand-in for the Tencent XG push SDK: a notification the user has opened.
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
	public XGPushClickedResult(String title, String content, String customContent) {
		super(title, content, customContent);
	}
}
