// Stand-in for the WeChat SDK, a sign-in and share service that is not rebuilt: the handle
// keeps the app id it is registered with, and nothing is sent anywhere.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static String registered_app_id;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				registered_app_id = appId;
				// Always true here; the real SDK registers with installed WeChat.
				return true;
			}
		};
	}
}
