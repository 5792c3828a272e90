// Stand-in for the Tencent XG push SDK: the look of a pushed notification, kept as it is given.
package com.tencent.android.tpush;

import android.net.Uri;

public class XGBasicPushNotificationBuilder {
	int icon;
	Uri sound;
	int defaults;
	int flags;
	long[] vibrate;

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setSound(Uri sound) {
		this.sound = sound;
	}

	public void setDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}
}
