/*
 * Drives LoginActivity and the screens it leads to through the shared AppDriver helpers. It checks
 * the demo and server logins, the empty-field and wrong-password cases, saved credentials, the
 * language toggle, the forgotten-password dialog and the replacement of the bundled banner by the
 * server's. Toast checks poll with waitFor because the server replies arrive on background work.
 */
package com.lorvotia.android.disney.education.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorvotia.android.disney.education.AppDriver;
import com.lorvotia.android.disney.education.HomeActivity;
import com.lorvotia.android.disney.education.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppDriver {

	@Test
	public void demoLogsInToHome() {
		HomeActivity home = login("demo", "demo");
		assertTrue(texts(home.getWindow().getDecorView()).contains("Lily Demo"));
	}

	@Test
	public void emptyFieldDoesNothing() {
		// An empty password must neither close the screen nor start another one.
		LoginActivity login = typeLogin("demo", "");
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedLoginRefillsFields() {
		LoginActivity login = start(LoginActivity.class);
		((CheckBox) login.findViewById(R.id.saveLoginInfo)).setChecked(true);
		((EditText) login.findViewById(R.id.email)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("demo");
		login.findViewById(R.id.loginBtn).performClick();
		// A successful login finishes the screen; the saved checkbox stores the fields read by the
		// next start.
		assertTrue(login.isFinishing());

		LoginActivity again = start(LoginActivity.class);
		assertEquals("demo", text(again, R.id.email));
		assertEquals("demo", text(again, R.id.password));
	}

	/**
	 * Waits for any toast text, so callers reset the toasts first when an earlier one could
	 * already satisfy the wait.
	 */
	private static void waitForToast() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
		});
	}

	@Test
	public void serverUserLogsInWithOwnProfile() {
		HomeActivity home = login("lily.chen@school.example", "lily2024");
		assertEquals("Lily Chen", text(home, R.id.name_label));
		assertTrue(new File(home.getCacheDir(), "me.json").exists());
	}

	@Test
	public void wrongPasswordStaysWithError() {
		LoginActivity login = typeLogin("lily.chen@school.example", "wrong");
		waitForToast();
		assertEquals(login.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void languageButtonSwitchesScreen() {
		LoginActivity login = start(LoginActivity.class);
		assertEquals("登录", text(login, R.id.loginBtn));
		login.findViewById(R.id.languageBtn).performClick();
		assertEquals("Log in", text(login, R.id.loginBtn));
		login.findViewById(R.id.languageBtn).performClick();
		assertEquals("登录", text(login, R.id.loginBtn));
	}

	/**
	 * The dialog's content view is the e-mail field; the text is set and the positive button
	 * pressed, and the dialog is returned to the caller.
	 */
	private static AlertDialog forgetDialog(LoginActivity login, String email) {
		login.findViewById(R.id.forgetBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void forgotPasswordAsksServerForKnownMailOnly() {
		LoginActivity login = start(LoginActivity.class);
		// A blank address of two spaces sends no request, so no toast appears.
		forgetDialog(login, "  ");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertNull("an empty e-mail sends nothing", ShadowToast.getTextOfLatestToast());

		forgetDialog(login, "lily.chen@school.example");
		waitForToast();
		assertEquals(login.getString(R.string.CheckYourMail), ShadowToast.getTextOfLatestToast());

		// Clears the success toast so the next wait sees only the reply for the unknown address.
		ShadowToast.reset();
		forgetDialog(login, "nobody@school.example");
		waitForToast();
		assertEquals(login.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
	}

	private static int bannerWidth(ImageView banner) {
		return ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void bannerFromServerReplacesBundledOne() {
		final LoginActivity login = start(LoginActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { // the logos in the cache, the server's 320 px banner shown at half size
				return new File(login.getCacheDir(), "stepup.jpg").exists()
						&& bannerWidth((ImageView) login.findViewById(R.id.adView)) == 160;
			}
		});
		// With the cached banner removed, switching the language redraws the screen and falls back
		// to the bundled 96 px banner.
		new File(login.getCacheDir(), "banner.jpg").delete();
		login.findViewById(R.id.languageBtn).performClick();
		assertEquals("the bundled banner", 96, bannerWidth((ImageView) login.findViewById(R.id.adView)));
	}
}
