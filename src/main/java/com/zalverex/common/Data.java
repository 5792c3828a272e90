/*
 * Maps a notification type to an icon: 4 and 5 share one, and 1 or any unlisted type gets the
 * system icon.
 */
package com.zalverex.common;

import com.zalverex.ui.R;

public class Data{
	public static int notify_ico(int type){
		int ico=R.drawable.notify_system;
		switch (type){
			case 1:break;
			case 2:ico=R.drawable.notify_user;break;
			case 3:ico=R.drawable.notify_follow;break;
			case 4:
			case 5:ico=R.drawable.notify_note;break;
			case 6:ico=R.drawable.notify_memorial_day;break;
		}
		return ico;
	}
}
