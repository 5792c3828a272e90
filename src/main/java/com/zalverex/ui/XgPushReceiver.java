/*
 * Handles push SDK callbacks: every result is logged, and some also update app-wide state in
 * MyApp. Register and unregister outcomes drive the xg_reg_status flag. Notification payloads are
 * parsed as JSON. A shown notification with a non-negative "sid" is appended to a per-user list
 * saved under "notifys_" plus the user id, and a positive "sid" is also added to the saved system
 * data.
 */
package com.zalverex.ui;

import android.content.Context;

import com.zalverex.common.Base;
import com.zalverex.common.Json;
import com.zalverex.common.JsonArray;
import com.zalverex.common.MyApp;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

/**
 * ClassName: XgPushReceiver <br/>
 * Function: 信鸽推送接收器. <br/>
 */
public class XgPushReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "XgPushReceiver";

	/**
	 * Static, so shared by every receiver instance. It is overwritten with the payload's "d"
	 * string by each clicked notification and by each shown one whose sid is non-negative.
	 */
	public static String show_title = "";// 显示用的标题描述

	@Override
	/**
	 * Function: 注册结果. <br/>
	 */
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			MyApp.xg_reg_status = true;
			String token = message.getToken();
			text = message + "注册成功：" + token;
		} else {
			MyApp.xg_reg_status = false;
			text = message + "注册失败，错误码：" + errorCode;
		}
		MyApp.log(LogTag, text);
	}

	@Override
	/**
	 * Function: 反注册结果. <br/>
	 */
	public void onUnregisterResult(Context context, int errorCode) {
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			// A failed unregister leaves the flag as it was; only success clears it.
			MyApp.xg_reg_status = false;
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		MyApp.log(LogTag, text);
	}

	@Override
	/**
	 * Function: 设置标签结果. <br/>
	 */
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		MyApp.log(LogTag, text);
	}

	@Override
	/**
	 * Function: 删除标签结果. <br/>
	 */
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		MyApp.log(LogTag, text);
	}

	@Override
	/**
	 * Function: 应用收到消息. <br/>
	 */
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();
		MyApp.log(LogTag, text);

	}

	@Override
	/**
	 * Function: 通知被打开. <br/>
	 */
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		String text = "通知被打开 :" + message;
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Here show_title is taken from "d" on every click, with no sid condition as in the shown
		// callback.
		Json json = Json.parse(customContent);
		show_title = json.str("d");

		MyApp.log(LogTag, text);

	}

	@Override
	/**
	 * Function: 消息展示. <br/>
	 */
	public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
		String text = "已展示通知 :" + notifiShowedRlt;

		// 获取自定义key-value
		String customContent = notifiShowedRlt.getCustomContent();
		if (Base.isEmpty(customContent) == false) {
			Json json = Json.parse(customContent);
			// A sid of -1 or lower skips storing. A sid of 0 is stored in the user list only, and
			// a positive sid is also added to open_notifys.
			if (json.num("sid") > -1) {
				show_title = json.str("d");

				// 消息存入当前用户的本地通知列表
				JsonArray arr_jsons = JsonArray.parse(Json.parse_jarr(MyApp.get("notifys_" + MyApp.user.str("user_id"))));
				arr_jsons.add(json);
				MyApp.set("notifys_" + MyApp.user.str("user_id"), arr_jsons.to_str());

				if (json.num("sid") > 0) {
					// 消息入系统数据
					String open_notifys = MyApp.system_data.str("open_notifys");
					if (Base.isEmpty(open_notifys)) {
						// Each appended sid is followed by a comma, so the string starts and ends
						// with one and every id sits between commas.
						open_notifys = ",";
					}
					open_notifys += json.num("sid") + ",";

					MyApp.system_data.set("open_notifys", open_notifys);
					// The updated system data is serialised and saved at once, so the stored copy
					// matches the in-memory one.
					MyApp.set("system_data", MyApp.system_data.toString());
				}
			}
		}
		MyApp.log(LogTag, text);
		MyApp.log(LogTag, "customContent:" + customContent);
	}
}
