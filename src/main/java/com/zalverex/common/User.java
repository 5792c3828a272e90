/*
 * Keeps the signed-in account, its linked couple record and a pending temporary account as three
 * shared Json objects on MyApp, mirrors each to storage under the keys user, love and user_temp,
 * and answers login and ownership checks against them. into reloads all three from storage.
 * set_user, set_love and set_user_temp copy chosen fields from a server reply into memory and
 * store the whole reply. logout empties memory and the stored keys.
 */
package com.zalverex.common;

public class User extends Json {

	public static void into() {
		MyApp.user.copy(parse(MyApp.get("user")));
		MyApp.love.copy(parse(MyApp.get("love")));
		MyApp.user_temp.copy(parse(MyApp.get("user_temp")));
	}

	public String user_id() {
		// A missing user_id reads as 0, so the result is the string "0", never an empty string.
		return new StringBuilder(String.valueOf(num("user_id", 0))).toString();
	}

	public String love_id() {
		return new StringBuilder(String.valueOf(num("love_id", 0))).toString();
	}

	public String token() {
		return str("token");
	}

	public boolean is_user_null() {
		// An id below 1 counts as no account.
		return num("user_id") < 1;
	}

	public boolean is_love_null() {
		// The couple record keeps its key under id, not love_id, because that is the field
		// set_love copies.
		return num("id") < 1;
	}

	public void save(String key) {
		MyApp.set(key, toString());
	}

	public static boolean isLogin() {
		// Login here means a non-empty token; user_id is not checked.
		return MyApp.user != null && !Base.isEmpty(MyApp.user.str("token"));
	}

	public static boolean isLoginTemp() {
		return MyApp.user_temp != null
				&& !Base.isEmpty(MyApp.user_temp.str("token"));
	}

	/**
	 * type picks the comparison: love checks love_id, user1 checks user_id, user2 accepts either
	 * user_id or love_user_id. Any other type, or no login, gives false. The comparisons are on
	 * strings, and type must not be null.
	 */
	public static boolean IsMe(String item_id, String type) {
		boolean result = false;
		MyApp.log("isMe", "item_id:" + item_id + " type:" + type);
		if (isLogin()) {
			if (type.equals("love")) {
				result = (MyApp.user.str("love_id").equals(item_id));
			} else if (type.equals("user1")) {
				result = (MyApp.user.str("user_id").equals(item_id));
			} else if (type.equals("user2")) {
				result = (MyApp.user.str("user_id").equals(item_id) || MyApp.user
						.str("love_user_id").equals(item_id));
			}
		}
		return result;
	}

	public static void set_user(Json user) {
		// A reply whose user_id is below 1 is ignored, so memory and storage stay unchanged.
		if (user.num("user_id") >= 1) {
			MyApp.user.copy(user, "user_id", "login_id", "nickname", "head",
					"sex", "qlv_domain", "d_o_love", "love_id",
					"love_user_id", "token", "love_style");
			MyApp.setStoredValue("last_login_id", user.str("login_id"));
			MyApp.set("user", user.toString());
			// The method works on a copy of user_data and writes it back only after every field is
			// set.
			Json user_data1 = new Json();
			if (MyApp.user_data != null) {
				user_data1.copy(MyApp.user_data);
			} else {
				MyApp.user_data = new Json();
			}
			user_data1.set("user_id", user.num("user_id"));
			user_data1.set("is_update", (long) 0);
			// Only refreshed when am_space_time is already stored. A missing am_time in the input
			// gives 3.
			if (user_data1.num("am_space_time") > 0) {
				user_data1.set("am_space_time", user.num("am_time", 3));
			}
			// photo_wh must have exactly two parts split by *, for example 640*480. Anything else
			// is reset from MyApp.photo_wh.
			if (user_data1.str("photo_wh").split("\\*").length != 2) {
				user_data1.set("photo_wh", new StringBuilder(
						String.valueOf(MyApp.photo_wh[0])).append("*")
						.append(MyApp.photo_wh[1]).toString());
			}
			MyApp.user_data.copy(user_data1);
			MyApp.save_data("user_data", user_data1);
		}
	}

	public static void set_love(Json love) {
		if (love.num("id") >= 1) {
			MyApp.love.copy(love, "id", "m", "f", "n", "h", "d", "bc", "pc",
					"nc");
			MyApp.set("love", love.toString());
		}
	}

	public static void set_user_temp(Json user) {
		if (user.num("user_id") >= 1) {
			MyApp.user_temp.copy(user, "user_id", "login_id", "nickname",
					"sex", "love_id", "love_head", "webname", "domain",
					"reg_time", "code", "token");
			MyApp.set("user_temp", user.toString());
		}
	}

	public static void logout() {
		// The push tag is named after the home, so it goes before the user is cleared.
		MyApp.xg_reg_un();
		if (MyApp.user_data != null) {
			MyApp.user_data.clear();
			// An empty object is stored in place of the old data.
			MyApp.save_data("user_data", new Json());
		}
		MyApp.user.clear();
		MyApp.user_temp.clear();
		MyApp.love.clear();
		MyApp.set("user", null);
		MyApp.set("user_temp", null);
		MyApp.set("love", null);
	}
}
