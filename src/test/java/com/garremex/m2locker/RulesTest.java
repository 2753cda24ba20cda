package com.garremex.m2locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.garremex.m2locker.stubs.LockStandIn;
import com.garremex.m2locker.stubs.Phone;
import com.garremex.m2locker.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The checks and conversions that the jobs rest on.
 */
public class RulesTest extends AppTestBase {

	@Test
	public void setupRefusesBadPasswordsAndBackupAddresses() throws Exception {
		connect();
		// Empty and 15-character passwords are refused and 14 characters pass; a confirmation that
		// differs has its own message.
		ok("", "");
		assertEquals(string(R.string.message_password_invalid), toast());
		ok("123456789012345", "123456789012345");
		assertEquals(string(R.string.message_password_invalid), toast());
		ok("abc", "abd");
		assertEquals(string(R.string.message_confirm_password_error), toast());
		// Coming after the three refusals, this proves none of them reached the lock.
		assertTrue(got(0x09).isEmpty());
		ok("12345678901234", "12345678901234");
		assertEquals("12345678901234", lock.password);
		ok("12:34:56:78:9G:00");
		assertEquals(string(R.string.message_bd_address_invalid), toast());
		ok("1234");
		assertEquals(string(R.string.message_bd_address_length_error), toast());
		assertTrue(got(0x0a).isEmpty());
		ok("11:22:33:44:55:66");	// this phone, the master
		assertEquals(string(R.string.message_backup_invalid), message());
		assertEquals(1, got(0x0a).size());
	}

	@Test
	public void addUserChecksThePhoneAddressAndName() throws Exception {
		master();
		connect();
		shadowOf(Robolectric.buildActivity(ListActivity.class).setup().get()).clickMenuItem(R.id.item_add);
		AlertDialog add = dialog();
		// Rows are address, phone, name and expected message, each breaking one field, such as a
		// 19-digit phone or a 26-letter name.
		String[][] wrong = {
				{"A1B2C3D4E5F6", "09-1", "Bob", string(R.string.message_phone_number_error)},
				{"A1B2C3D4E5F6", "", "Bob", string(R.string.message_phone_number_error)},
				{"A1B2C3D4E5F6", "1234567890123456789", "Bob", string(R.string.message_phone_number_error)},
				{"A1B2C3D4E5FG", "0912", "Bob", string(R.string.message_bd_address_invalid)},
				{"A1B2C3D4E5", "0912", "Bob", string(R.string.message_bd_address_length_error)},
				{"A1B2C3D4E5F6", "0912", "", string(R.string.message_name_error)},
				{"A1B2C3D4E5F6", "0912", "abcdefghijklmnopqrstuvwxyz", string(R.string.message_name_error)}};
		for (String[] w : wrong) {
			ok(add, w[0], w[1], w[2]);
			assertEquals(w[3], message());
		}
		assertTrue(got(0x05).isEmpty());
	}

	@Test
	public void listParsesEach48ByteRecord() {
		assertEquals(0, list(null).getCount());
		byte[] data = Utils.btyeArrayCombine(LockStandIn.record(1, Phone.ADDRESS_BYTES, "", "Master"),
				LockStandIn.record(4, new byte[] {(byte) 0xa1, 2, 3, 4, 5, 6}, "0912345", "Ann"));
		// Bytes 1 to 5 are the day mask and the start and end times; the "time" column shows them
		// as hex, so 41 00 00 00 47 gives "4100000047".
		data[48 + 1] = 0x41;
		data[48 + 5] = 0x47;
		ListView view = list(data);
		assertEquals(2, view.getCount());
		@SuppressWarnings("unchecked")
		HashMap<String, String> ann = (HashMap<String, String>) view.getAdapter().getItem(1);
		assertEquals("4", ann.get("type"));
		assertEquals("A1:02:03:04:05:06", ann.get("bd"));
		assertEquals("0912345", ann.get("phone"));
		assertEquals("4100000047", ann.get("time"));
		assertEquals("Ann", ann.get("name"));
	}

	private static ListView list(byte[] data) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("data", data);
		// Without data no length is set, and the activity must still show an empty list.
		if (data != null) intent.putExtra("data_length", data.length);
		return (ListView) Robolectric.buildActivity(ListActivity.class, intent).setup().get().findViewById(R.id.listView1);
	}
}
