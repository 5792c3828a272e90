/*
 * Covers the waiting screen of an account that is registered but not yet in a home. It
 * pre-registers a home and edits its name and code, joins a partner's home by code, and chooses
 * among homes that share a code. It also deletes the account and logs out. wait_as seeds the user,
 * logs it in on the waiting path and blocks until the title shows the inactive state. pre_register
 * and enter_code open their panel by its link before typing.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;

public class RegWaitTest extends AppTest {

	/**
	 * sex is passed to the store as given; the tests use 2 and 1.
	 */
	private RegWaitActivity wait_as(String login_id, int sex) {
		store.add_user(login_id, "pw", sex);
		login_waiting(login_id, "pw");
		RegWaitActivity wait = launch(RegWaitActivity.class);
		await(() -> "未激活".equals(text(wait, R.id.title)));
		return wait;
	}

	/**
	 * Ends by awaiting the success toast, so callers read the store only after the save has gone
	 * through.
	 */
	private void pre_register(RegWaitActivity wait, String domain, String name) {
		click(wait, R.id.tv_waituser_reglove_link);
		type(wait, R.id.edt_domain, domain);
		type(wait, R.id.edt_webname, name);
		click(wait, R.id.btn_waitreg_submit);
		await_toast("小窝预注册成功");
	}

	/**
	 * Does not wait: the caller decides what comes next, whether an error dialog or a new screen.
	 */
	private void enter_code(RegWaitActivity wait, String code) {
		click(wait, R.id.tv_waituser_inputcode_link);
		type(wait, R.id.edt_code, code);
		click(wait, R.id.btn_submit_code);
	}

	@Test
	public void waitingAccountPreRegistersItsHomeAndChangesItsCode() {
		RegWaitActivity wait = wait_as("amyli", 2);
		pre_register(wait, "amyhome", "艾米的家");
		assertEquals("待激活", text(wait, R.id.title));
		assertEquals("艾米的家", text(wait, R.id.tv_waitlove_webname));
		// The shown code must match the one the store generated when the home was pre-registered.
		String code = store.love(store.user("amyli").love_id).code;
		assertEquals(code, text(wait, R.id.tv_waitlove_code));
		// Copying puts the exact code text on the system clipboard.
		click(wait, R.id.tv_waitlove_copy_code);
		ClipboardManager clip = (ClipboardManager) wait.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clip.getText().toString());

		click(wait, R.id.tv_waitlove_uplink);
		type(wait, R.id.edt_webname, "我们的家");
		click(wait, R.id.btn_waitreg_submit);
		await_toast("小窝修改成功");
		assertEquals("我们的家", store.love(store.user("amyli").love_id).name);

		click(wait, R.id.tv_waitlove_upcode_link);
		type(wait, R.id.edt_code, "520520");
		click(wait, R.id.btn_submit_code);
		// The screen shows the new code first; the store check follows once the view has updated.
		await(() -> "520520".equals(text(wait, R.id.tv_waitlove_code)));
		assertEquals("520520", store.love(store.user("amyli").love_id).code);
	}

	@Test
	public void partnersCodeJoinsTheHomeAndBothSeeItActive() {
		RegWaitActivity amy = wait_as("amyli", 2);
		pre_register(amy, "amyhome", "艾米的家");
		String code = store.love(store.user("amyli").love_id).code;
		// The code is read first, and the process is then ended so that bobby's login starts from
		// a clean app state.
		end_process();

		RegWaitActivity bob = wait_as("bobby", 1);
		// A wrong code brings up a dialog; after it is dismissed the real code is entered in the
		// same panel.
		enter_code(bob, "000000");
		answer(AlertDialog.BUTTON_POSITIVE);
		enter_code(bob, code);
		Qlv77Activity home = next(bob, Qlv77Activity.class);
		assertEquals("艾米的家", text(home, R.id.title));
		// Joining a home ends the temporary login used on the waiting path.
		assertEquals(false, User.isLoginTemp());
		end_process();

		// Now paired, amy logging in on the waiting path is sent straight on to the home screen.
		login_waiting("amyli", "pw");
		RegWaitActivity again = launch(RegWaitActivity.class);
		next(again, Qlv77Activity.class);
		assertEquals("amyli", MyApp.user.str("login_id"));
	}

	@Test
	public void severalHomesWithTheCodeAreChosenFromAList() {
		// Two homes are built by hand with the same code 1314. Each gets an id of 900 plus the
		// current home count, so the two ids differ, and each is tied to its owner both ways
		// through f and love_id.
		for (String[] owner : new String[][] { { "carol", "carolhome" }, { "dianа", "dianahome" } }) {
			Store.User u = store.add_user(owner[0], "pw", 2);
			Store.Love l = new Store.Love();
			l.id = 900 + store.loves.size();
			l.domain = owner[1];
			l.name = owner[1];
			l.code = "1314";
			l.f = u.id;
			u.love_id = l.id;
			store.loves.add(l);
		}
		RegWaitActivity bob = wait_as("bobby", 1);
		// A code shared by several homes leads to a list instead of joining at once.
		enter_code(bob, "1314");
		RegLoveListActivity list = next(bob, RegLoveListActivity.class);
		ListView rows = (ListView) view(list, R.id.lv_data);
		assertEquals(2, rows.getAdapter().getCount());
		// Picks the second row; after confirmation the session's home is dianahome.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		next(list, Qlv77Activity.class);
		assertEquals("dianahome", MyApp.love.str("n"));
	}

	@Test
	public void accountIsDeletedAfterTwoConfirmations() {
		RegWaitActivity wait = wait_as("amyli", 2);
		// Deletion takes two positive answers in a row before the account is gone and the login
		// screen opens.
		click(wait, R.id.tv_waituser_deleteme_link);
		answer(AlertDialog.BUTTON_POSITIVE);
		answer(AlertDialog.BUTTON_POSITIVE);
		next(wait, LoginActivity.class);
		assertNull(store.user("amyli"));
		assertEquals(false, User.isLoginTemp());
	}

	@Test
	public void menuLogsOut() {
		RegWaitActivity wait = wait_as("amyli", 2);
		click(wait, R.id.action);
		// Item 2 of the action menu is logout, which still asks for confirmation.
		choose(2);
		answer(AlertDialog.BUTTON_POSITIVE);
		next(wait, LoginActivity.class);
		assertEquals(false, User.isLoginTemp());
	}
}
