/*
 * Drives the main screen and the services through Robolectric against the lock on the phone's
 * socket. Each test checks what the lock received (by opcode, through got), what the screen shows
 * and what is saved. Each test starts from the fresh statics and lock that AppTestBase sets up.
 * Most tests call master() and connect() first, then act through clicks and let time pass with
 * Phone.run so that the app's timers fire.
 */
package com.garremex.m2locker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.garremex.m2locker.models.BluetoothService;
import com.garremex.m2locker.stubs.LockStandIn;
import com.garremex.m2locker.stubs.Phone;
import com.garremex.m2locker.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Calendar;

/**
 * The main screen's jobs: start, connect, open and lock, timers, refusals, the link itself.
 */
public class ConnectJobsTest extends AppTestBase {

	@Test
	public void logoOpensMainAfterOneSecondOrAtATouch() {
		// The logo waits about a second: nothing has started at 900 ms, MainActivity has started
		// by 1100 ms, and the logo is finishing.
		ActivityController<LogoActivity> timed = Robolectric.buildActivity(LogoActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(timed.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(timed.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(timed.get().isFinishing());

		LogoActivity touched = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// A touch starts MainActivity at once, and the timer must not start it a second time
		// within the next 2 s.
		touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(MainActivity.class.getName(), shadowOf(touched).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(touched).getNextStartedActivity());
	}

	@Test
	public void connectingFromTheListSavesTheLockAndShowsTheMastersState() throws Exception {
		master();
		MainActivity main = connect();
		assertEquals(2, BluetoothService.getInstance().getState());
		// The first command the lock receives is CMD_BD followed by the phone's own six address
		// bytes.
		assertArrayEquals(Utils.btyeArrayCombine(GeneralDefine.CMD_BD, Phone.ADDRESS_BYTES), lock.got.get(0));
		// The lock's address is saved both as the last device and under key "0".
		assertEquals(Phone.LOCK, prefs(GeneralDefine.DEVICE_DATA).getString(GeneralDefine.LAST_DEVICE, ""));
		assertEquals(Phone.LOCK, prefs(GeneralDefine.DEVICE_DATA).getString("0", ""));
		assertEquals(Color.RED, titleColor(main));
		assertEquals(string(R.string.textview_access_time), text(main, R.id.textView8));
		assertEquals(R.drawable.icon_star, icon(main, R.id.imageView7));
		assertEquals(R.drawable.icon_open, icon(main, R.id.imageView11));
		assertEquals(R.drawable.icon_connected, icon(main, R.id.imageView10));
		// the lock's answers are taken from this app alone, not from others' broadcasts
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Every receiver for ACTION_BT_RECEIVE must be registered as not exported.
			if (w.getIntentFilter().hasAction(GeneralDefine.ACTION_BT_RECEIVE)) assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags);
		}
		// the spinner closed on the lock's answers, and nothing is resent
		assertNull(dialog());
		// Ten seconds on there is still only one opcode 0x08 command and no command-error toast.
		Phone.run(10000);
		assertEquals(1, got(0x08).size());
		assertFalse(string(R.string.message_command_error).equals(toast()));
	}

	@Test
	public void longPressesOpenTheDeviceList() throws Exception {
		MainActivity main = startMain();
		main.findViewById(R.id.imageView10).performLongClick();
		Phone.settle();
		// A long press on the connect icon opens the list with an empty address. A long press on
		// the lock icon passes the saved last device, so that lock is listed first.
		assertEquals("", shadowOf(main).getNextStartedActivity().getStringExtra("address"));
		prefs(GeneralDefine.DEVICE_DATA).edit().putString(GeneralDefine.LAST_DEVICE, Phone.LOCK).commit();
		main.findViewById(R.id.imageView11).performLongClick();
		Phone.settle();
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Phone.LOCK, list.getStringExtra("address"));
	}

	@Test
	public void lockIconReconnectsToTheLastLockAfterADisconnect() throws Exception {
		master();
		MainActivity main = connect();
		// Tapping the connect icon while connected drops the link.
		main.findViewById(R.id.imageView10).performClick();
		Phone.run(1000);
		assertEquals(0, BluetoothService.getInstance().getState());
		assertEquals(R.drawable.icon_disconnected, icon(main, R.id.imageView10));
		// A new lock is plugged in with the master record again, and the lock icon alone then
		// reconnects to the saved address.
		lock = Phone.plugLock();
		master();
		main.findViewById(R.id.imageView11).performClick();
		Phone.run(2000);
		assertEquals(2, BluetoothService.getInstance().getState());
		assertEquals(1, got(0x08).size());
	}

	@Test
	public void lockIconOpensAndLocksAndTheCheckRefreshesIt() throws Exception {
		master();
		MainActivity main = connect();
		// The master's connect leaves the lock open. Each lock-icon tap toggles it, and the icon
		// follows.
		assertEquals(GeneralDefine.RSP_OPEN, lock.lockState);
		main.findViewById(R.id.imageView11).performClick();
		Phone.run(1500);
		assertEquals(GeneralDefine.RSP_LOCK, lock.lockState);
		assertEquals(R.drawable.icon_lock, icon(main, R.id.imageView11));
		main.findViewById(R.id.imageView11).performClick();
		Phone.run(1500);
		assertEquals(R.drawable.icon_open, icon(main, R.id.imageView11));
		// The state is changed on the lock side only, so the app's periodic check must pick up the
		// warning within 1.5 s.
		lock.lockState = GeneralDefine.RSP_WARNING;
		Phone.run(1500);
		assertEquals(R.drawable.icon_open_warning, icon(main, R.id.imageView11));
	}

	@Test
	public void openLockLocksItselfAfterTimeout2AndClosesTheApp() throws Exception {
		// Sets timeout 2 to 4 s and turns on auto close. After 4 s the open lock is locked, the
		// link is dropped and MainActivity is finishing.
		prefs("").edit().putInt(GeneralDefine.CFG_DATA_TIMEOUT2, 4).putBoolean(GeneralDefine.CFG_DATA_AUTOCLOSE, true).commit();
		master();
		MainActivity main = connect();
		assertEquals(GeneralDefine.RSP_OPEN, lock.lockState);
		assertFalse(main.isFinishing());
		Phone.run(4000);
		assertEquals(GeneralDefine.RSP_LOCK, lock.lockState);
		assertEquals(0, BluetoothService.getInstance().getState());
		assertTrue(main.isFinishing());
	}

	@Test
	public void autoIconRunsTimeout1ThenOpensThenTimeout2ThenLocks() throws Exception {
		// Turns on auto open with timeout 1 of 6 s and timeout 2 of 3 s. The test follows the
		// countdown in textView1.
		prefs("").edit().putBoolean(GeneralDefine.CFG_DATA_AUTOOPEN, true).putInt(GeneralDefine.CFG_DATA_TIMEOUT1, 6)
				.putInt(GeneralDefine.CFG_DATA_TIMEOUT2, 3).commit();
		master();
		MainActivity main = connect();
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView9).getVisibility());
		main.findViewById(R.id.imageView9).performClick();	// stop the timers
		Phone.run(1000);
		// While stopped, the count must hold for 8 s and the lock must stay locked.
		String stopped = text(main, R.id.textView1);
		Phone.run(8000);
		assertEquals(stopped, text(main, R.id.textView1));
		assertEquals(GeneralDefine.RSP_LOCK, lock.lockState);
		main.findViewById(R.id.imageView9).performClick();	// and start them again
		Phone.run(1000);
		assertEquals(R.drawable.icon_auto_open_green, icon(main, R.id.imageView9));
		// Restarting resumes from the held count, so one second later it is one less, for example
		// 4 becomes 3.
		assertEquals(Integer.parseInt(stopped) - 1, Integer.parseInt(text(main, R.id.textView1)));
		// After the remaining seconds the lock opens and the count reads 0. Four more seconds
		// cover the 3 s timeout 2, which locks the lock and drops the link.
		Phone.run(Integer.parseInt(stopped) * 1000);
		assertEquals(GeneralDefine.RSP_OPEN, lock.lockState);
		assertEquals("0", text(main, R.id.textView1));
		Phone.run(4000);
		assertEquals(GeneralDefine.RSP_LOCK, lock.lockState);
		assertEquals(0, BluetoothService.getInstance().getState());
	}

	@Test
	public void unknownPhoneIsToldUnauthorizedAndDisconnected() throws Exception {
		lock.password = "1234";
		// The master record holds another phone's address, so the lock does not know this phone.
		lock.records.add(LockStandIn.record(1, OTHER, "", "Master"));
		MainActivity main = connect();
		assertEquals(string(R.string.message_unauthorized), message());
		assertEquals(0, BluetoothService.getInstance().getState());
		// Closing the message finishes the main screen.
		ok();
		assertTrue(main.isFinishing());
	}

	@Test
	public void userOutsideTheAccessDaysCantOpen() throws Exception {
		master();
		byte[] user = LockStandIn.record(4, Phone.ADDRESS_BYTES, "", "Ann");
		// Sets every day bit except today's, with bit 0 as Sunday. On a Wednesday (day 4) this is
		// 0x7f & ~0x08 = 0x77.
		user[1] = (byte) (0x7f & ~(1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1)));
		lock.records.set(0, user);
		MainActivity main = connect();
		assertEquals(string(R.string.message_cant_access), message());
		assertEquals(0, BluetoothService.getInstance().getState());
		assertEquals(GeneralDefine.RSP_LOCK, lock.lockState);
		assertEquals(Color.WHITE, titleColor(main));
	}

	@Test
	public void masterConnectSetsTheLocksClockAndReadsItsVersion() throws Exception {
		master();
		lock.version = 7;
		Calendar now = Calendar.getInstance();
		connect();
		// The clock command (opcode 0x0f) is 10 bytes. Bytes 3 to 5 hold the BCD year, month and
		// day. Byte 6 holds a one-bit weekday. Bytes 7 to 9 hold the BCD hours, minutes and
		// seconds.
		byte[] t = got(0x0f).get(0);
		assertEquals(10, t.length);
		assertEquals(now.get(Calendar.YEAR) % 100, bcd(t[3]));
		assertEquals(now.get(Calendar.MONTH) + 1, bcd(t[4]));
		assertEquals(now.get(Calendar.DAY_OF_MONTH), bcd(t[5]));
		assertEquals(1 << (now.get(Calendar.DAY_OF_WEEK) - 1), t[6]);
		int seconds = bcd(t[7]) * 3600 + bcd(t[8]) * 60 + bcd(t[9]);
		int expected = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
		// A minute's margin allows for the time between reading now and sending the command.
		assertTrue(Math.abs(seconds - expected) < 60);
		assertEquals(7, MainActivity.mVersion);
		// The opcode 0x14 command must come after the clock command.
		assertTrue(lock.got.indexOf(got(0x14).get(0)) > lock.got.indexOf(t));
	}

	private static int bcd(byte b) {
		// Reads two BCD digits, for example 0x23 gives 2 * 10 + 3 = 23.
		return (b >> 4) * 10 + (b & 0x0f);
	}

	@Test
	public void unansweredCommandIsResentFiveTimesThenCommandError() throws Exception {
		master();
		MainActivity main = connect();
		// With a silent lock, one lock command plus five resends makes 6 writes within 16 s,
		// followed by the error toast.
		lock.silent = true;
		main.findViewById(R.id.imageView11).performClick();
		Phone.run(16000);
		assertEquals(6, got(0x01).size());
		assertEquals(string(R.string.message_command_error), toast());
	}

	@Test
	public void resendAnswerMakesTheServiceWriteTheLastCommandAgain() throws Exception {
		master();
		MainActivity main = connect();
		lock.silent = true;
		main.findViewById(R.id.imageView11).performClick();	// CMD_LOCK, and the checks wait
		Phone.settle();
		assertEquals(1, got(0x01).size());
		// This three-byte answer alone must make the app write the same lock command a second
		// time.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GeneralDefine.ACTION_BT_RECEIVE)
				.putExtra(BluetoothService.EXTRA_BYTE_ARRAY, bytes(0xc2, 0x97, 0x68)));
		Phone.settle();	// no time passes: the 3 s resend timer is not what writes it
		assertEquals(2, got(0x01).size());
	}

	@Test
	public void titleIsRedForAMasterAndWhiteOnceDisconnected() throws Exception {
		master();
		MainActivity main = connect();
		assertEquals(Color.RED, titleColor(main));
		main.findViewById(R.id.imageView10).performClick();
		Phone.run(1000);
		// Disconnecting turns the red master title white.
		assertEquals(Color.WHITE, titleColor(main));
	}

	@Test
	public void lockerServiceRunsInFrontTriesTheSavedLocksAndLetsThePhoneSleepOnceStopped() throws Exception {
		MainActivity main = startMain();
		Phone.run(500);
		main.findViewById(R.id.imageView11).performClick();	// the app's own scan stops
		// Fills the saved lock slots that the service reads: slot 0 is empty and slot 1 is the
		// lock, so the service must skip slot 0 and connect to slot 1.
		MainActivity.maxIndex = 1;
		MainActivity.gAddress[0] = "";
		MainActivity.gAddress[1] = Phone.LOCK;
		ServiceController<LockerService> controller = Robolectric.buildService(LockerService.class).create();
		LockerService service = controller.get();
		// The service must run in the foreground with this title and icon.
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("M2 Lock Service", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon_service_on, n.getSmallIcon().getResId());
		Phone.run(3500);
		assertEquals(2, BluetoothService.getInstance().getState());
		Phone.run(2000);	// its ticks go on while the lock is connected
		// Destroying the service must release the wake lock it took.
		controller.destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pairingRequestIsConfirmedForTheLockBeingConnectedAlone() throws Exception {
		master();
		connect();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.LOCK);
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:0B:0C:0D:0E:0F");
		for (BluetoothDevice d : new BluetoothDevice[] {device, other}) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		Phone.settle();
		// Only the lock being connected gets a pairing confirmation, and the other device's
		// confirmation stays unset.
		assertTrue(shadowOf(device).getPairingConfirmation());
		assertNull(shadowOf(other).getPairingConfirmation());
	}

	@Test
	public void invalidAddressLeavesTheServiceIdle() throws Exception {
		// An empty address and an address with five groups both fail checkBluetoothAddress, so
		// connectToAddress returns before changing any state.
		BluetoothService.getInstance().connectToAddress("");
		BluetoothService.getInstance().connectToAddress("00:11:22:33:44");
		Phone.settle();
		assertEquals(0, BluetoothService.getInstance().getState());
	}
}
