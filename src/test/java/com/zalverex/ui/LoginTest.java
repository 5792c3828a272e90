/*
 * Covers the login screen. A wrong password gives a toast the first time and an offer the second
 * time; the offer's positive button opens home search with the typed id. A correct login opens the
 * home and remembers the id for the next login screen, and an account without an active home goes
 * to the waiting screen. log_in types the id and password and presses the login button.
 */
package com.zalverex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;

import com.zalverex.AppTest;
import com.zalverex.common.MyApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private void log_in(LoginActivity login, String id, String password) {
		((EditText) view(login, R.id.edt_name)).setText(id);
		((EditText) view(login, R.id.edt_pwd)).setText(password);
		click(login, R.id.btn_login);
	}

	@Test
	public void accountOpensItsHomeAndWrongPasswordsAreRefused() {
		store.add_couple("ourhome", "adam", "pw1", "eve", "pw2").name = "我们的家";
		LoginActivity login = launch(LoginActivity.class);
		// Typed text is dark on the light screen.
		assertTrue(Color.red(((EditText) view(login, R.id.edt_name)).getCurrentTextColor()) < 128);
		log_in(login, "adam", "wrong");
		await(() -> "用户名或密码不正确！".equals(ShadowToast.getTextOfLatestToast()));
		// The toast is cleared so that the second wrong try is judged by the dialog alone.
		ShadowToast.reset();
		log_in(login, "adam", "wrong");
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("adam", next(login, SearchLoveActivity.class).getIntent().getStringExtra("key_text"));

		log_in(login, "adam", "pw1");
		Qlv77Activity home = next(login, Qlv77Activity.class);
		assertEquals("我们的家", text(home, R.id.title));
		// The id is stored as last_login_id and is filled in when the login screen opens again.
		assertEquals("adam", MyApp.getStoredValue("last_login_id"));
		assertEquals("adam", text(launch(LoginActivity.class), R.id.edt_name));
	}

	@Test
	public void accountWithoutAnActiveHomeWaits() {
		store.add_user("single", "pw", 1);
		LoginActivity login = launch(LoginActivity.class);
		log_in(login, "single", "pw");
		assertNotNull(next(login, RegWaitActivity.class));
		// A temporary user record with an id is kept for the waiting screen.
		assertTrue(MyApp.user_temp.num("user_id") > 0);
	}
}
