package com.lorvotia.android.disney.education;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvotia.android.disney.education.login.LoginActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as a user does: from the launcher, following the activities it starts.
 *  Server users are served by the stand-in server (stubs/server) that the build starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.ClearableTabHost.class)
public abstract class AppDriver {

	/** Robolectric's TabActivity hands out a bare TabHost (no TabWidget) whose clearAllTabs fails;
	 *  on a device it drops the tabs. */
	@Implements(android.widget.TabHost.class)
	public static class ClearableTabHost extends ShadowTabHost {
		/**
		 * Empties the shadow's own list of specs, so later addTab calls start from none, as on a
		 * device.
		 */
		@Implementation
		protected void clearAllTabs() {
			((java.util.List<?>) ReflectionHelpers.getField(this, "tabSpecs")).clear();
		}
	}

	/** MetaDataCenter is built once per class loader, by the first test's app at its start; each later
	 *  test's app gets its own, as a new process would. */
	private static boolean started;

	@Before
	public void startProcess() throws Exception {
		if (!started) {
			started = true;
			return;
		}
		// A fresh instance goes in through the private constructor and field, so no earlier test's
		// state reaches this one; renaming that field breaks this only at run time.
		Constructor<MetaDataCenter> c = MetaDataCenter.class.getDeclaredConstructor();
		c.setAccessible(true);
		Field f = MetaDataCenter.class.getDeclaredField("singleleton");
		f.setAccessible(true);
		f.set(null, c.newInstance());
	}

	/** Every MediaPlayer the app made, in order (a test gives the clips their length). */
	protected final java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new java.util.ArrayList<org.robolectric.shadows.ShadowMediaPlayer>();

	@Before
	public void recordPlayers() {
		// The listener is static, so each test sets its own, pointing at its own list.
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Taps, then runs meanwhile while the player the tap made is still being prepared (it waits in
	 *  its constructor, on the app's worker thread); once let go, that player must end unplayed. */
	protected void tapThenWhilePreparing(View tapped, Runnable meanwhile) {
		final CountDownLatch go = new CountDownLatch(1);
		final AtomicBoolean held = new AtomicBoolean();
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(shadow);
			// Only the first player made after the tap is held; any later one passes straight
			// through.
			if (!held.getAndSet(true))
				try {
					// Blocks the creating thread, the app's worker, until meanwhile has run.
					go.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		});
		// The held player will sit at this index, e.g. with 2 players before the tap it is
		// players.get(2).
		int made = players.size();
		tapped.performClick();
		waitFor(() -> players.size() > made);
		meanwhile.run();
		go.countDown();
		waitFor(() -> players.get(made).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.END);
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent());
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// The caller's intent is changed in place to name the app's activity.
		intent.setClassName("com.lorvotia.android.disney.education", cls.getName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts one of a TabActivity's tabs as its LocalActivityManager does (Robolectric's TabHost starts
	 *  none): the host as parent, created and resumed, its window's views shown in the host's tab content. */
	public static <T extends Activity> T startTab(Activity host, Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(host, cls));
		// The parent is set before create, so the tab sees its host from onCreate on.
		shadowOf(c.get()).setParent(host);
		// setup() is not used, since it would also make the tab visible in a window of its own;
		// here its decor view goes under the host instead.
		T activity = c.create().start().postCreate(null).resume().get();
		((ViewGroup) host.findViewById(android.R.id.tabcontent)).addView(activity.getWindow().getDecorView());
		return activity;
	}

	/** Builds the activity that {@code from} started last, as the system would. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Each call takes the next started intent off the queue, so two calls in a row build two
		// different activities.
		assertNotNull("no activity started", intent);
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void waitFor(Callable<Boolean> condition) {
		// Gives up after 15 s; each round runs the queued main-looper work, checks, then sleeps 20
		// ms so worker threads can progress.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				if (condition.call()) return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	public static LoginActivity typeLogin(String user, String password) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}

	public static HomeActivity login(String user, String password) {
		final LoginActivity login = typeLogin(user, password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return login.isFinishing(); }
		});
		// The login finishes itself once accepted; the Home it started is then built.
		return (HomeActivity) next(login);
	}

	/** The texts shown under a view, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden view adds nothing for itself or anything below it; a visible empty TextView
		// still adds a blank line.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The shown AlertDialog with that message, or null (other screens' dialogs may come and go meanwhile). */
	public static AlertDialog shownDialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/** Lets that much time pass on the main looper. */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** The pager's page on screen, or null. */
	public static View shownPage(android.support.v4.view.ViewPager vp) {
		// A second of looper time lets a smooth scroll's animation run out.
		idle(1000);
		// frames after a smooth scroll: the scroll ends and the pager settles its pages
		vp.computeScroll();
		vp.computeScroll();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
		return null;
	}

	/** The drawable resource an ImageView shows, or another view's background was made from. */
	public static int drawnFrom(View v) {
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
