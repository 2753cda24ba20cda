/*
 * Shows the user guide layout with an Up arrow, and Up finishes the screen.
 */
package com.garremex.m2locker;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * The user guide text, with Up back to the settings.
 */
public class UserGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userguide);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// This is set after finish so that this slide replaces the default closing animation.
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		}
		return super.onOptionsItemSelected(item);
	}
}
