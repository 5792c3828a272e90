// Stand-in for the WeChat SDK (served by no registry reached here): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);
}
