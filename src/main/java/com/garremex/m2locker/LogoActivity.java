/*
 * Shows a splash layout, then opens MainActivity when a one-second timer ends or on the first
 * touch-down, whichever comes first. Either path finishes this activity so it leaves the back
 * stack.
 */
package com.garremex.m2locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;

public class LogoActivity extends Activity {

	CountDownTimer count;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logo);
		
		// Single-shot timer: the interval equals the total time, so onTick has no work and only
		// onFinish matters.
		count = new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) { }
			public void onFinish() {
				Intent intent1 = new Intent(LogoActivity.this, MainActivity.class);
        		startActivity(intent1);
				overridePendingTransition(R.anim.a2, R.anim.a1);    	
				finish();
			}
		};
		count.start();
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Cancelled first so the timer cannot launch MainActivity a second time.
			count.cancel();
			
			Intent intent1 = new Intent(LogoActivity.this, MainActivity.class);
    		startActivity(intent1);
			overridePendingTransition(R.anim.a2, R.anim.a1);
			finish();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		count.cancel();
		super.onDestroy();
	}

	
}
