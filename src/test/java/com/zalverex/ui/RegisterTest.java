/*
 * Walks both registration paths from the login screen. The couple form rejects identical and
 * invalid ids, then succeeds and lands logged in as the woman's account. The single form enforces
 * the 4 to 20 length and then moves to the waiting screen.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;
import com.zalverex.common.User;

import org.junit.Test;

public class RegisterTest extends AppTest {

	private RegisterActivity open_register() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.btn_reg);
		return next(login, RegisterActivity.class);
	}

	@Test
	public void coupleRegistersTogetherThenLogsInAsTheWoman() {
		RegisterActivity reg = open_register();
		click(reg, R.id.btn_link_reg_qlv77);
		type(reg, R.id.edt_domain, "sweet");
		type(reg, R.id.edt_m_acc_id, "adam");
		type(reg, R.id.edt_m_acc_pwd, "pw1");
		// The same id for both accounts is rejected first, then one with a symbol; a mix of
		// Chinese and Latin letters is accepted.
		type(reg, R.id.edt_f_acc_id, "adam");
		type(reg, R.id.edt_f_acc_pwd, "pw2");
		click(reg, R.id.btn_reg_qlv77);
		await_toast("先生帐号和女士帐号不能相同!");
		type(reg, R.id.edt_f_acc_id, "eve!");
		click(reg, R.id.btn_reg_qlv77);
		await_toast("女士帐号只为能数字、字母或汉字!");
		type(reg, R.id.edt_f_acc_id, "夏娃eve");
		click(reg, R.id.btn_reg_qlv77);
		// Declining the dialog after registration still goes on to the home, logged in with the
		// woman's id.
		answer(AlertDialog.BUTTON_NEGATIVE);
		Qlv77Activity home = next(reg, Qlv77Activity.class);
		assertEquals("sweet", text(home, R.id.title));
		assertEquals("夏娃eve", MyApp.user.str("login_id"));
		assertEquals(store.user("夏娃eve").love_id, MyApp.love.num("id"));
	}

	@Test
	public void singlePersonRegistersAndWaits() {
		RegisterActivity reg = open_register();
		click(reg, R.id.btn_link_reg_user);
		type(reg, R.id.edt_login_id, "amy");
		type(reg, R.id.edt_password, "pw123");
		click(reg, R.id.btn_reg_user);
		// "amy" has three characters and fails; "amyli" has five and passes.
		await_toast("帐号长度必须为4-20位!");
		type(reg, R.id.edt_login_id, "amyli");
		click(reg, R.id.radio_male);
		click(reg, R.id.btn_reg_user);
		RegWaitActivity wait = next(reg, RegWaitActivity.class);
		await(() -> "未激活".equals(text(wait, R.id.title)));
		assertEquals(1, store.user("amyli").sex);
		// The single account reaches only the waiting screen, not a full login.
		assertEquals(false, User.isLogin());
	}
}
