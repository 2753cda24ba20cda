/*
 * Runs the master's jobs end to end: first-time setup, settings, the password-guarded user list
 * with its add, delete and time buttons, changing the backup phone and the password, a backup
 * taking over, and losing the link. Each test connects through AppTestBase and then drives
 * ConfigActivity, ListActivity or TimeActivity through clicks and dialog fields. It then checks
 * both the screens and the records and password the lock ends up with.
 */
package com.garremex.m2locker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garremex.m2locker.models.BluetoothService;
import com.garremex.m2locker.stubs.LockStandIn;
import com.garremex.m2locker.stubs.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The jobs of setup, settings and the master's user list.
 */
public class MasterJobsTest extends AppTestBase {
	/**
	 * Ann's address, which the list shows as 01:02:03:04:05:06.
	 */
	static final byte[] ANN = {1, 2, 3, 4, 5, 6};
	/**
	 * Only set by openList, so only the tests that call it can read it.
	 */
	ConfigActivity config;

	/** The master connected, the settings open, the password given and the user list shown. */
	ListActivity openList(byte[] ann) throws Exception {
		master();
		// Ann's record goes after the master's, so she is row 1.
		lock.records.add(ann);
		connect();
		config = config();
		config.findViewById(R.id.button1).performClick();
		ok("1234");
		// The list is the activity that ConfigActivity started after the right password was given.
		return (ListActivity) Phone.follow(config);
	}

	static View row(ListActivity list, int i) {
		ListView view = (ListView) list.findViewById(R.id.listView1);
		// populateItems lays the rows out, and the click then shows that row's buttons.
		shadowOf(view).populateItems();
		view.performItemClick(view.getChildAt(i), i, i);
		return view.getChildAt(i);
	}

	static View button(View row, int child) {
		// Returns the view inside the row's child-th group: child 2 is the time button and child 3
		// is the delete button.
		return ((ViewGroup) ((ViewGroup) row).getChildAt(child)).getChildAt(0);
	}

	@Test
	public void firstConnectSetsUpTheMasterPasswordAndBackupPhone() throws Exception {
		// There is no master record, so connecting starts setup: the new password twice, then the
		// backup phone.
		MainActivity main = connect();
		ok("secret", "secret");
		assertEquals("secret", lock.password);
		AlertDialog backup = dialog();
		backup.findViewById(R.id.button1).performClick();	// Scan
		pick(Phone.follow(main));
		// Scan fills the field with the picked device's address, without colons.
		assertEquals("001122AABBCC", ((EditText) backup.findViewById(R.id.editText1)).getText().toString());
		ok("A1B2C3D4E5F6");
		// The backup's address lands in bytes 16 to 21 of the lock's second record, and the first
		// record's type byte is 1.
		assertArrayEquals(bytes(0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6), Arrays.copyOfRange(lock.records.get(1), 16, 22));
		assertEquals(1, lock.records.get(0)[0]);
		assertEquals(Color.RED, titleColor(main));
	}

	@Test
	public void settingsAreSavedAndAppliedToTheMainScreen() throws Exception {
		master();
		MainActivity main = connect();
		ConfigActivity c = config();
		assertEquals("1.0", text(c, R.id.textView5));
		assertEquals("3", text(c, R.id.textView6));
		SeekBar timeout2 = (SeekBar) c.findViewById(R.id.seekBar2);
		// Progress 4 shows and saves 5, which is the progress plus one.
		timeout2.setProgress(4);
		shadowOf(timeout2).getOnSeekBarChangeListener().onStopTrackingTouch(timeout2);
		assertEquals("5" + string(R.string.cfg_sec), text(c, R.id.textView4));
		((CheckBox) c.findViewById(R.id.checkBox1)).setChecked(true);
		Phone.settle();
		assertTrue(prefs("").getBoolean(GeneralDefine.CFG_DATA_AUTOOPEN, false));
		assertEquals(5, prefs("").getInt(GeneralDefine.CFG_DATA_TIMEOUT2, 0));
		// The main screen shows the auto icon and the new timeout without a restart.
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageView9).getVisibility());
		assertEquals("5", text(main, R.id.textView2));
	}

	@Test
	public void masterListsTheUsersAfterThePassword() throws Exception {
		ListActivity list = openList(LockStandIn.record(4, ANN, "0912345", "Ann"));
		// Row 0 is the master and row 1 is Ann. Tapping Ann's row shows both of her buttons.
		assertEquals(R.drawable.icon_master, icon(row(list, 0), R.id.imageView1));
		View ann = row(list, 1);
		assertEquals(2, ((ListView) list.findViewById(R.id.listView1)).getChildCount());
		assertEquals(R.drawable.icon_user, icon(ann, R.id.imageView1));
		assertEquals("Ann", ((TextView) ann.findViewById(R.id.textView1)).getText().toString().trim());
		assertEquals("0912345", ((TextView) ann.findViewById(R.id.textView2)).getText().toString());
		// The address is formatted from the record's bytes, with colons.
		assertEquals("01:02:03:04:05:06", ((TextView) ann.findViewById(R.id.textView3)).getText().toString());
		assertEquals(View.VISIBLE, button(ann, 2).getVisibility());
		assertEquals(View.VISIBLE, button(ann, 3).getVisibility());
		// a new link asks for the password again before listing
		MainActivity main = MainActivity.getInstance();
		main.findViewById(R.id.imageView10).performClick();
		Phone.run(1000);
		// A fresh lock is plugged in with the master record again, and the lock icon reconnects to
		// it.
		lock = Phone.plugLock();
		master();
		main.findViewById(R.id.imageView11).performClick();
		Phone.run(2000);
		Robolectric.buildActivity(ConfigActivity.class).setup().get().findViewById(R.id.button1).performClick();
		Phone.run(1000);
		// No opcode 0x06 command is sent until the password is given again on the new link.
		assertTrue(got(0x06).isEmpty());
		ok("1234");
		assertEquals(1, got(0x06).size());
	}

	static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addUserFromTheMenuWithAScannedAddress() throws Exception {
		ListActivity list = openList(LockStandIn.record(4, ANN, "0912345", "Ann"));
		shadowOf(list).clickMenuItem(R.id.item_add);
		AlertDialog add = dialog();
		add.findViewById(R.id.button1).performClick();	// Scan
		Activity scan = Phone.follow(list);
		pick(scan);
		// The scan's result is handed straight to onActivityResult with request code 1.
		list.onActivityResult(1, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		assertEquals("001122AABBCC", ((EditText) add.findViewById(R.id.editText1)).getText().toString());
		ok("A1B2C3D4E5F6", "0987654321", "Bob");
		assertEquals(string(R.string.message_user_added), toast());
		assertEquals(3, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
		byte[] bob = lock.records.get(2);
		// The phone number 0987654321 is stored as 10, then its digits two to a byte: 09 87 65 43
		// 21.
		assertArrayEquals(bytes(10, 0x09, 0x87, 0x65, 0x43, 0x21), Arrays.copyOfRange(bob, 6, 12));
		assertArrayEquals(bytes(0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6), Arrays.copyOfRange(bob, 16, 22));
		shadowOf(list).clickMenuItem(R.id.item_add);
		// Adding the same address again is refused, and both the list and the records stay at 3.
		ok("A1B2C3D4E5F6", "1", "Bobby");
		assertEquals(string(R.string.message_user_exist), message());
		assertEquals(3, lock.records.size());
	}

	@Test
	public void deleteButtonAsksThenDeletesTheUser() throws Exception {
		ListActivity list = openList(LockStandIn.record(4, ANN, "0912345", "Ann"));
		View ann = row(list, 1);
		// The master's row shows no delete button.
		assertEquals(View.INVISIBLE, button(((ListView) list.findViewById(R.id.listView1)).getChildAt(0), 3).getVisibility());
		button(ann, 3).performClick();
		assertEquals(string(R.string.textview_delete) + "0912345 ?", message());
		ok();
		// The command is CMD_DEL's bytes followed by Ann's six address bytes, as MyBaseAdapter
		// builds it.
		assertArrayEquals(bytes(0xc2, 0x07, 0xf8, 1, 2, 3, 4, 5, 6), got(0x07).get(0));
		assertEquals(string(R.string.message_user_deleted), message());
		assertEquals(1, lock.records.size());
		assertEquals(1, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void timeButtonShowsAndSetsTheUsersAccessDaysAndTimes() throws Exception {
		byte[] ann = LockStandIn.record(4, ANN, "0912345", "Ann");
		System.arraycopy(bytes(0x41, 0x08, 0x30, 0x23, 0x47), 0, ann, 1, 5);	// Sunday, Saturday, 08:30-23:47
		ListActivity list = openList(ann);
		button(row(list, 1), 2).performClick();
		TimeActivity time = (TimeActivity) Phone.follow(list);
		int[] days = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7};
		for (int i = 0; i < 7; i++) {
			// Day byte 0x41 sets only checkBox1 (Sunday) and checkBox7 (Saturday), and the pickers
			// show 08:30 and 23:47.
			assertEquals(i == 0 || i == 6, ((CheckBox) time.findViewById(days[i])).isChecked());
		}
		TimePicker start = (TimePicker) time.findViewById(R.id.timePicker1);
		TimePicker end = (TimePicker) time.findViewById(R.id.timePicker2);
		assertEquals(8, (int) start.getCurrentHour());
		assertEquals(30, (int) start.getCurrentMinute());
		assertEquals(23, (int) end.getCurrentHour());
		assertEquals(47, (int) end.getCurrentMinute());
		((CheckBox) time.findViewById(R.id.checkBox7)).setChecked(false);
		((CheckBox) time.findViewById(R.id.checkBox2)).setChecked(true);
		start.setCurrentHour(19);
		start.setCurrentMinute(59);
		time.findViewById(R.id.button2).performClick();
		Phone.run(1000);
		assertTrue(time.isFinishing());
		// Sunday and Monday give 0x01 | 0x02 = 0x03. The new start, 19:59, is written as 0x19,
		// 0x59, and the end stays 0x23, 0x47.
		assertArrayEquals(bytes(0x03, 0x19, 0x59, 0x23, 0x47), Arrays.copyOfRange(ann, 1, 6));
		assertEquals(string(R.string.message_access_time_set), message());
	}

	@Test
	public void masterChangesTheBackupPhone() throws Exception {
		master();
		lock.records.add(LockStandIn.record(2, OTHER, "", "Backup"));
		connect();
		ConfigActivity c = config();
		c.findViewById(R.id.button2).performClick();
		// An empty password gives the invalid-password toast.
		ok("");
		assertEquals(string(R.string.message_password_invalid), toast());
		ok("1234");
		AlertDialog change = dialog();
		change.findViewById(R.id.button1).performClick();	// Scan
		pick(Phone.follow(c));
		assertEquals("001122AABBCC", ((EditText) change.findViewById(R.id.editText1)).getText().toString());
		// X is not a hex digit, so this address is refused.
		ok("0A0B0C0D0E0X");
		assertEquals(string(R.string.message_bd_address_invalid), toast());
		// OTHER is already the backup, so the lock reports that it exists.
		ok("0A0B0C0D0E0F");
		assertEquals(string(R.string.message_backup_exist), message());
		c.findViewById(R.id.button2).performClick();
		ok("11:22:33:44:55:66");
		assertEquals(string(R.string.message_backup_invalid), message());
		ok("A1B2C3D4E5F6");
		assertEquals(string(R.string.message_backup_changed), message());
		// The new backup is written into the second record.
		assertArrayEquals(bytes(0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6), Arrays.copyOfRange(lock.records.get(1), 16, 22));
	}

	@Test
	public void masterChangesThePassword() throws Exception {
		master();
		connect();
		ConfigActivity c = config();
		c.findViewById(R.id.button3).performClick();
		ok("");
		assertEquals(string(R.string.message_password_invalid), toast());
		// A wrong password shows the error message and ends the change, so the button has to be
		// tapped again.
		ok("9999");
		assertEquals(string(R.string.message_password_error), message());
		c.findViewById(R.id.button3).performClick();
		ok("1234");
		// The new password and its confirmation must match.
		ok("abcd", "abce");
		assertEquals(string(R.string.message_confirm_password_error), toast());
		ok("abcd", "abcd");
		assertEquals(string(R.string.message_password_saved), message());
		assertEquals("abcd", lock.password);
	}

	@Test
	public void backupPhoneBecomesMasterWithTheMasterPassword() throws Exception {
		lock.password = "1234";
		lock.records.add(LockStandIn.record(1, OTHER, "", "Master"));
		lock.records.add(LockStandIn.record(2, Phone.ADDRESS_BYTES, "", "Backup"));
		MainActivity main = connect();
		// A yellow title marks the backup phone, which is then asked for the master password.
		assertEquals(Color.YELLOW, titleColor(main));
		ok("");
		assertEquals(string(R.string.message_password_invalid), toast());
		ok("1234");
		assertEquals(Color.RED, titleColor(main));
		// After the takeover the old master's record is gone, and the only record left is type 1.
		assertEquals(1, lock.records.size());
		assertEquals(1, lock.records.get(0)[0]);
	}

	@Test
	public void connectionLostClosesOrResetsEachScreen() throws Exception {
		ListActivity list = openList(LockStandIn.record(4, ANN, "0912345", "Ann"));
		TimeActivity.startActivity("01:02:03:04:05:06", "7F00000000");
		Activity time = Phone.follow(list);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.LOCK);
		// The system's ACL_DISCONNECTED broadcast for the lock is what drops the link here.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Phone.settle();
		assertEquals(0, BluetoothService.getInstance().getState());
		assertEquals(string(R.string.message_connection_lost), toast());
		// The settings screen hides its first button and resets the firmware text, and the list
		// closes at once.
		assertEquals(View.GONE, config.findViewById(R.id.button1).getVisibility());
		assertEquals("FW : Unknow", text(config, R.id.textView6));
		assertTrue(list.isFinishing());
		// The time screen stays until the connection-lost message is closed.
		assertFalse(time.isFinishing());
		assertEquals(string(R.string.message_connection_lost), message());
		ok();
		assertTrue(time.isFinishing());
	}

	@Test
	public void userGuideButtonShowsTheGuideAndUpGoesBack() throws Exception {
		ConfigActivity c = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		c.findViewById(R.id.button4).performClick();
		Activity guide = Phone.follow(c);
		// The guide's first view is its text.
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(string(R.string.user_guide), text.getText().toString());
		// Up in the action bar finishes the guide.
		shadowOf(guide).clickMenuItem(android.R.id.home);
		assertTrue(guide.isFinishing());
	}
}
