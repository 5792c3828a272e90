// Stand-in for the Tencent XG push SDK: a message received by the app.
package com.tencent.android.tpush;

public class XGPushTextMessage {
	protected final String title;
	protected final String content;
	protected final String customContent;

	public XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "title:" + title + ", content:" + content + ", customContent:" + customContent;
	}
}
