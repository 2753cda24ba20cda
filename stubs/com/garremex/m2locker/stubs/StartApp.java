package com.garremex.m2locker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garremex.m2locker.LogoActivity;
import com.garremex.m2locker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README: mvn -q test -Dtest=StartApp): does the phone's part, opens the app at its
 * launcher, connects to the lock stand-in through the device list as a user would, prints what
 * the main screen shows and saves it as target/main-screen.png. Its name keeps it out of the
 * plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		LockStandIn lock = Phone.start();
		lock.password = "1234";
		lock.records.add(LockStandIn.record(1, Phone.ADDRESS_BYTES, "", "Master"));

		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Phone.run(1000);
		Activity main = Phone.follow(logo);
		Phone.run(500);
		main.findViewById(R.id.imageView10).performClick();
		Activity list = Phone.follow(main);
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		Phone.run(3000);

		System.out.println("M2 Lock main screen");
		System.out.println("  title colour (red master, yellow backup, white user): "
				+ String.format("#%06X", 0xffffff & ((TextView) main.getWindow().getDecorView().findViewById(
						main.getResources().getIdentifier("action_bar_title", "id", "android"))).getCurrentTextColor()));
		System.out.println("  lock icon: " + icon(main, R.id.imageView11) + ", connect icon: " + icon(main, R.id.imageView10));
		System.out.println("  access time: " + text(main, R.id.textView8));
		System.out.println("  timers: open " + text(main, R.id.textView1) + ", lock " + text(main, R.id.textView2));

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen saved as " + png.getAbsolutePath());
	}

	private static String icon(Activity a, int id) {
		return a.getResources().getResourceEntryName(
				shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
