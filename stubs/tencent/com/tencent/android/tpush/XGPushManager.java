// Stand-in for the Tencent XG push SDK: no push service is reached. Each call succeeds at once
// and answers through the app's XGPushBaseReceiver, as the SDK does.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class XGPushManager {
	static final HashMap<Integer, XGBasicPushNotificationBuilder> builders = new HashMap<Integer, XGBasicPushNotificationBuilder>();

	public static void registerPush(Context context, String account) {
		// The token is a name-based UUID of the account's bytes, so an account always gets the
		// same token here, whereas the SDK takes its token from its push service.
		feedback(context, "register", "token", UUID.nameUUIDFromBytes(account.getBytes()).toString());
	}

	public static void unregisterPush(Context context) {
		feedback(context, "unregister", "tag", null);
	}

	public static void setTag(Context context, String tag) {
		feedback(context, "set_tag", "tag", tag);
	}

	public static void deleteTag(Context context, String tag) {
		feedback(context, "delete_tag", "tag", tag);
	}

	public static void setPushNotificationBuilder(Context context, int id, XGBasicPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	private static void feedback(final Context context, String type, String key, String value) {
		final Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName());
		intent.putExtra("type", type).putExtra("code", XGPushBaseReceiver.SUCCESS).putExtra(key, value);
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
