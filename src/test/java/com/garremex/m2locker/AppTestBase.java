package com.garremex.m2locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garremex.m2locker.stubs.LockStandIn;
import com.garremex.m2locker.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The phone with a lock stand-in on its socket, and what a user sees and does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final byte[] OTHER = {0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
	LockStandIn lock;
	ActivityController<MainActivity> mainController;

	@Before
	public void setUp() throws Exception {
		// The app's statics outlive an activity, as in one process; each test is a new process.
		MainActivity.waitRespond = false;
		MainActivity.lastLink = "";
		MainActivity.maxIndex = -1;
		Arrays.fill(MainActivity.gAddress, "");
		ReflectionHelpers.setStaticField(ConfigActivity.class, "mPasswordEntered", false);
		for (Class<?> c : new Class<?>[] {MainActivity.class, ConfigActivity.class, ListActivity.class, TimeActivity.class}) {
			ReflectionHelpers.setStaticField(c, "mThis", null);
		}
		lock = Phone.start();
	}

	@After
	public void tearDown() {
		lock.interrupt();
	}

	/** The phone is the lock's master, password 1234. */
	void master() {
		lock.password = "1234";
		lock.records.add(LockStandIn.record(1, Phone.ADDRESS_BYTES, "", "Master"));
	}

	MainActivity startMain() throws Exception {
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		Phone.settle();
		return mainController.get();
	}

	/** Starts the app, taps the connect icon and picks the lock. */
	MainActivity connect() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.imageView10).performClick();
		pick(Phone.follow(main));
		Phone.run(2000);
		return main;
	}

	static void pick(Activity deviceList) throws Exception {
		ListView list = (ListView) deviceList.findViewById(R.id.new_devices);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Phone.settle();
	}

	/** ConfigActivity in front of MainActivity. */
	ConfigActivity config() throws Exception {
		mainController.pause().stop();
		return Robolectric.buildActivity(ConfigActivity.class).setup().get();
	}

	/** The dialog shown last, spinners aside. */
	static AlertDialog dialog() {
		return last(false);
	}

	/** The text of the message shown last. */
	static String message() {
		return ((TextView) last(true).findViewById(R.id.textView1)).getText().toString();
	}

	private static AlertDialog last(boolean message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& !(message && d.findViewById(R.id.editText1) != null)) return (AlertDialog) d;
		}
		return null;
	}

	/** Fills the last dialog's fields in order and taps OK. */
	static AlertDialog ok(String... texts) throws Exception {
		Phone.settle();
		return ok(dialog(), texts);
	}

	static AlertDialog ok(AlertDialog d, String... texts) throws Exception {
		Phone.settle();	// a dialog's buttons get their listeners once it has shown
		for (int i = 0; i < texts.length; i++) {
			((EditText) d.findViewById(new int[] {R.id.editText1, R.id.editText2, R.id.editText3}[i])).setText(texts[i]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(1000);
		return d;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int titleColor(Activity a) {
		return ((TextView) a.getWindow().getDecorView().findViewById(Resources.getSystem()
				.getIdentifier("action_bar_title", "id", "android"))).getCurrentTextColor();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The commands the lock got with this opcode, in order. */
	List<byte[]> got(int opcode) {
		List<byte[]> l = new java.util.ArrayList<byte[]>();
		synchronized (lock.got) {
			for (byte[] m : lock.got) if (m[1] == (byte) opcode) l.add(m);
		}
		return l;
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}
}
