/*
 * Checks home search both from the home screen's panel and on the search screen itself. One test
 * opens a found home. The other covers prefilling the key and the rejection of keys that are too
 * short or contain a quote.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.zalverex.AppTest;

import org.junit.Test;

public class SearchLoveTest extends AppTest {

	@Test
	public void homesAreFoundByNameFromTheHomesPanelAndOpened() {
		// The names are set on the returned home records after creation, and the search matches
		// against them.
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2").name = "海边小屋";
		store.add_couple("other", "carl", "pw", "dora", "pw").name = "山里人家";
		login("adam", "pw1");
		Qlv77Activity home = launch(Qlv77Activity.class);
		type(home, R.id.et_search_user_key, "山里");
		click(home, R.id.btn_search_user);
		SearchLoveActivity search = next(home, SearchLoveActivity.class);
		ListView found = (ListView) view(search, R.id.lv_detail);
		await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.getAdapter().getView(0, null, found).findViewById(R.id.tv_web_name).performClick();
		// Only the second home matches 山里, and tapping its name opens its page with love_id passed
		// as a string.
		assertEquals("" + store.loves.get(1).id, next(search, IndexUserActivity.class).getIntent().getStringExtra("love_id"));
	}

	@Test
	public void loginPrefillsTheSearchAndShortOrRefusedKeysAreNotSent() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2");
		// key_text prefills the field, and the search type starts on the user-name option.
		SearchLoveActivity search = launch(SearchLoveActivity.class, "key_text:adam");
		assertEquals("adam", text(search, R.id.et_search));
		assertEquals("用户名", text(search, R.id.tv_s_type));
		// One character is rejected before sending, and so is a key with a quote.
		type(search, R.id.et_search, "a");
		click(search, R.id.but_search);
		await_toast("关键字至少需要2位!");
		type(search, R.id.et_search, "ad'am");
		click(search, R.id.but_search);
		await_toast("关键字至少包含受限字符!");
		// A lower-case key with an ampersand and spaces still finds the mixed-case nickname, so
		// the no-data label stays hidden.
		store.user("eve").nickname = "Eve & Co";
		type(search, R.id.et_search, "e & c");
		click(search, R.id.but_search);
		ListView found = (ListView) view(search, R.id.lv_detail);
		await(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		assertEquals(View.GONE, view(search, R.id.tv_no_data).getVisibility());
	}
}
