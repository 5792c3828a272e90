/*
 * About screen that shows a fixed name and version first, then any cached about data. It then
 * fetches app info from the server and binds the name, the description and either an update link
 * or an up-to-date note.
 */
package com.zalverex.ui;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;

public class AboutActivity extends BaseActivity {
	@Override
	public void create() {
		layout(R.layout.about);
		set_text(R.id.title, "关于我们");
		set_text(R.id.tv_name, "情侣小窝");
		set_text(R.id.tv_version, "v3.5.1");
		load_cache_data("setting_about");
	}

	@Override
	public void onstart() {
		// The loading dialog appears only when nothing was cached.
		if (Base.isEmpty(cache_data)) {
			MyApp.dialog(context, "正在加载中...");
		}
		get_server_data("/m/qlv77_love_info.aspx?v=41");
		onstart_no_call = true;
	}

	@Override
	public void databand(Json json) {
		set_text(R.id.tv_name, json.str("name"));
		set_text(R.id.tv_show, json.str("desc"));
		// 41 matches the v=41 sent in the request. A server version of 42 or more turns the date
		// line into a link to UpdateApkActivity.
		if (json.num("version") > 41) {
			set_text(R.id.tv_date, "有新的版本，点击更新！");
			onclick(R.id.tv_date, UpdateApkActivity.class);
		} else {
			set_text(R.id.tv_date, "已是最新版本");
		}
	}
}
