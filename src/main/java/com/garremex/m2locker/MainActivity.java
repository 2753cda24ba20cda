/*
 * Main screen of the lock app. It binds BluetoothService, receives connection events and raw
 * incoming bytes through mReceiver, parses the device's framed replies in parseCmd, and updates
 * the lock, connection and auto-open icons from them. Three runnables on mHandler set the pace:
 * timerRun ticks once per second while connected to poll the lock and run the open and lock
 * countdowns; timerScanDevice ticks every 100 ms to reconnect to the last or a saved address;
 * reSendRun repeats the command registered by setResendCmd every 3 s until a listed reply arrives.
 * After a connect, replies chain from CMD_BD to the user-type reply, then clock sync and version
 * for masters or version alone for end users, and finally an open command unless config or
 * auto-open is pending. Static fields such as waitRespond, eedata, gAddress, active and the
 * instance pointer are shared with the other screens.
 */
package com.garremex.m2locker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garremex.m2locker.models.BluetoothService;
import com.garremex.m2locker.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Other activities reach this screen through getInstance() and through the public static fields
 * below. The fields are static, so their values outlive a single activity instance.
 */
public class MainActivity extends Activity {
	// Debugging
    private static final String TAG = "MainActivity";
    /**
     * Gates most Log.d calls, including timerRun's per-tick status line. reSendRun logs "Resend"
     * without checking it.
     */
    private static final boolean D = true;
    
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Passed to startActivityForResult by the backup-address dialog's scan button.
     * onActivityResult has a case only for REQUEST_ENABLE_BT. The chosen address reaches the
     * dialog field through the ACTION_BACKUP_BD branch of mReceiver.
     */
    private static final int REQUEST_SCAN_BACKUP = 2;
    private static final int PASSWORD_TO_NONE = 0;
    private static final int PASSWORD_TO_LIST = 1;
    private static final int PASSWORD_TO_CHANGE_BACKUP = 2;
    /**
     * Default lock countdown (mTimeout2) when no value is stored. It is counted in timerRun ticks
     * of one second, so the default is about 20 s.
     */
    private static final int IDLE_TIMEOUT = 20;
    /**
     * Records whether the adapter was already on in onCreate. When it is false, onDestroy turns
     * Bluetooth off again, undoing the enable() made here.
     */
    private boolean mBtEnable;
    /**
     * Delay in milliseconds between repeats in reSendRun. With the limit of five repeats, a
     * command gives up about 15 s after it was sent.
     */
    private static final int RESEND_TIME = 3000;
    private static final int DEVICE_SCAN_TIMEOUT = 600;	// 1 minute scan time (100ms per scan)
	// Command type
    private byte mUserType;
    /**
     * Set from byte 3 of the RSP_VERSION reply.
     */
    public static int mVersion = 0;
	/**
	 * Set in onCreate, cleared in onDestroy, and returned by getInstance, so other screens get
	 * null while no instance exists.
	 */
	private static MainActivity mThis = null;
	private BluetoothService mBluetoothService = null;
    /**
     * Filled from the service once initialize() succeeds. It is appended to CMD_OPEN, CMD_LOCK,
     * CMD_CHECK, CMD_BD and CMD_VERSION before writing.
     */
    private byte[] mMyAddress;
    /**
     * Counts timerScanDevice ticks. Scanning stops once the count reaches DEVICE_SCAN_TIMEOUT, and
     * every handler that restarts scanning resets it to 0.
     */
    private int mDeviceScanTimeOut;
    /**
     * True while timerScanDevice keeps rescheduling itself. The click handlers use it to treat a
     * second tap as "stop scanning".
     */
    private boolean mDeviceScaning;
    /**
     * -1 means the next scan attempt tries lastLink; values 0..maxIndex walk the saved gAddress
     * slots in turn. It is reset to -1 after each successful connect.
     */
    private int mScanIndex = -1;
    /**
     * mLockState is 0 for unknown, 1 closed (RSP_LOCK), 2 open (RSP_OPEN) and 3 open with warning
     * (RSP_WARNING). mTimeout1 and mTimeout2 are second counters for the auto-open delay and the
     * auto-lock delay.
     */
    private int mLockState, mTimeout1, mTimeout2;
    /**
     * mToggle flips on each scan tick to blink the icons. mReadingList routes incoming bytes into
     * eedata instead of parseCmd. mStartTimer arms the auto-open countdown in timerRun.
     */
    private boolean mToggle, mReadingList, mAutoOpen, mAutoClose, mStartTimer;
    private int mLinkedTimeout = 0;
    /**
     * Set by the config icon and cleared by the other buttons. While true, the RSP_VERSION reply
     * and a cancelled progress dialog open ConfigActivity instead of sending open, and the
     * auto-open countdown in timerRun pauses.
     */
    private boolean mToConfig = false;
	private ImageView imgConfig, imgAuto, imgLock, imgConnect, imgWeek[];
	private TextView tvTime, tvOpenTimer, tvLockTimer;
    private EditText mEtBackupBD;
    private ProgressDialog mProgressDialog;
    
    /**
     * Reply codes that end the current wait. parseCmd compares each incoming code against this
     * list.
     */
    byte[] respondCmd;
	/**
	 * Exact bytes that reSendRun writes again on each repeat.
	 */
	byte[] reSendCmd;
	public int resendCount;
    /**
     * True from setResendCmd until a matching reply, the fifth failed repeat, a cancelled progress
     * dialog, or the end of a list download. While it is set, setResendCmd ignores new commands
     * and timerRun skips its status query.
     */
    public static boolean waitRespond;
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Counts timerRun ticks since a list read started. At 15 ticks the read is abandoned with an
	 * error toast.
	 */
	int listUserTimer;
	/**
	 * 4*2048+8 = 8200 bytes. It is zeroed by listUser, filled by receiveBtData during a list read,
	 * and handed to ListActivity with eeindex as the count of valid bytes.
	 */
	public static byte[] eedata = new byte[4 * 2048 + 8];
	/**
	 * maxIndex is the highest saved address slot (-1 when none), and currentIndex is the slot
	 * written last. The ring in saveConnectedAddress keeps both in 0..9.
	 */
	public static int eeindex, maxIndex, currentIndex;
	/**
	 * Holds up to ten addresses, mirrored from preference keys "0".."9". Entries above maxIndex
	 * keep their empty or old values.
	 */
	public static String[] gAddress = { "", "", "", "", "", "", "", "", "", "" };
	/**
	 * A 17-character colon-separated address when valid. timerScanDevice and saveConnectedAddress
	 * check that length.
	 */
	public static String lastLink;	// Last connect device
    boolean mControlMode = false;
    /**
     * True between onStart and onStop. When it is false, parseCmd broadcasts password and backup
     * events for whichever screen is in front instead of showing its own dialogs.
     */
    public static boolean active = false;
	String myBD;
	/**
	 * Plain main-thread handler used only to post the long-press runnables. mHandler carries the
	 * timers.
	 */
	final Handler handler = new Handler();

	/**
	 * Long press on lock: open device list with the last connected device
	 */
	Runnable mLockLongPressed = new Runnable() {
		@Override
		public void run() {
			// Reads the address from preferences, not the static lastLink, so the value is
			// whatever was saved last. It is an empty string when nothing was saved.
			mControlMode = true;
			lastLink = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", 0)
					.getString("com.garremex.m2locker.LAST_DEVICE", "");
			DeviceListActivity.startActivity(MainActivity.this, lastLink);
		}
	};

	/**
	 * Long press on connect: open device list
	 */
	Runnable mConnectLongPressed = new Runnable() {
		@Override
		public void run() {
			// Same as the lock long press, but it passes an empty address instead of the last
			// device.
			mControlMode = true;
			DeviceListActivity.startActivity(MainActivity.this, "");
		}
	};
    
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHandler below has cases only for MESSAGE_CONNECT, MESSAGE_EXIT and
     * MESSAGE_DISABLE_SERVICE_EXIT. Any other what value passes through its switch with no effect.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_SCAN = 6;
    public static final int MESSAGE_CONNECT = 7;
    public static final int MESSAGE_EXIT = 8;
    public static final int MESSAGE_ENABLE_AIRMOUSE = 9;
    public static final int MESSAGE_DISABLE_AIRMOUSE = 10;
    public static final int MESSAGE_ENABLE_SERVICE = 11;
    public static final int MESSAGE_DISABLE_SERVICE = 12;
    public static final int MESSAGE_DISABLE_SERVICE_EXIT = 13;
    public static final int MESSAGE_SOCKET_CONNECT_FAIL = 14;

    // Key names received from the BluetoothService Handler
    public static final String TOAST = "toast";

	/**
	 * Builds the screen only when an adapter exists. Without one it toasts and finishes before
	 * binding or registering, and onDestroy detects that case by asking for the adapter again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mThis = this;		// Get instance
        // Get local Bluetooth adapter
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (btAdapter == null) {
            Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
        	// enable() returns before the radio is on. Scanning in timerScanDevice checks
        	// isEnabled() on each tick, so connect attempts simply wait until the adapter is up.
        	if (!btAdapter.isEnabled()) {
        		mBtEnable = false;
        		btAdapter.enable();
        	} else {
        		mBtEnable = true;
        	}
        	
            // Get our BluetoothService via its LocalBinder
            final Intent bindIntent = new Intent(this, BluetoothService.class);
            // mBluetoothService stays null until onServiceConnected assigns it, and that callback
            // also starts the first scan.
            bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
            
            // Initialize out text
            tvTime = (TextView) findViewById(R.id.textView8);
            tvOpenTimer = (TextView) findViewById(R.id.textView1);
            tvLockTimer = (TextView) findViewById(R.id.textView2);
                        
            // Initialize imgConfig button with a listener that for click events
            imgConfig = (ImageView) findViewById(R.id.imageView8);
            // When connected, opens ConfigActivity at once. Otherwise it restarts scanning with
            // mToConfig set, so the RSP_VERSION reply that follows the connect handshake opens
            // ConfigActivity instead of the lock.
            imgConfig.setOnClickListener(new View.OnClickListener(){
                @Override
				public void onClick(View v) {
                	mToConfig = true;
                	if ( mBluetoothService.getState() == 2) {	// Connected
	                	Intent it = new Intent(MainActivity.this,ConfigActivity.class);
	                	startActivity(it);
	    				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                	} else {
        				// The restart order is reset the tick counter, drop any queued tick, clear
        				// the flag, then queue one tick. Removing first keeps a single
        				// timerScanDevice chain running.
        				mDeviceScanTimeOut = 0;
        				mHandler.removeCallbacks(timerScanDevice);
        				mDeviceScaning = false;
        				mHandler.postDelayed(timerScanDevice, 100);
                	}
                }
            });
            
            // Initialize imgAuto button with a listener that for click events
            imgAuto = (ImageView) findViewById(R.id.imageView9);
            // Toggles the auto-open mode. A tap while scanning or armed stops both and resets the
            // icons; otherwise it arms mStartTimer and starts a scan, so timerRun's countdown runs
            // once the link is up.
            imgAuto.setOnClickListener(new View.OnClickListener(){
                @Override
				public void onClick(View v) {
                	mToConfig = false;
                	if (mDeviceScaning || mStartTimer) {
                		mHandler.removeCallbacks(timerScanDevice);
                		mDeviceScaning = false;
                		mStartTimer = false;
						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open));
						imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
					} else {
						// Cleared so the first command after the connect handshake is not rejected
						// by setResendCmd.
						waitRespond = false;
						mStartTimer = true;
						mDeviceScanTimeOut = 0;
						mHandler.removeCallbacks(timerScanDevice);
						mDeviceScaning = false;
						mHandler.postDelayed(timerScanDevice, 100);
	                }
                }
            });

            // Initialize lock button with a listener that for click events
            imgLock = (ImageView) findViewById(R.id.imageView11);
            // A tap during a plain scan (not auto-open) stops the scan. Otherwise it disarms
            // auto-open, and when connected toggles the lock by its known state; with no
            // connection it starts a scan.
            imgLock.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View arg0) {
            		mToConfig = false;
                	if (mDeviceScaning && mStartTimer == false)	{
                		mHandler.removeCallbacks(timerScanDevice);
                		mDeviceScaning = false;
						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open));
						imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
                	} else {
        				mStartTimer = false;
        				
	                	if ( mBluetoothService.getState() == 2) {	// Connected
	                		// Cleared first so that setResendCmd below accepts the new command
	                		// even if an older one is still pending.
	                		waitRespond = false;
		        			if ( mLockState == 1) {	// Closed
								mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_OPEN, mMyAddress));
								// Either RSP_OPEN or RSP_ACCESS_DENIED ends the wait. States 0 and
								// 3 send nothing.
								setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_OPEN, mMyAddress), new byte[] {GeneralDefine.RSP_OPEN, GeneralDefine.RSP_ACCESS_DENIED});
		    				} else {
		    					if ( mLockState == 2) {	// Opened
		    						mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_LOCK, mMyAddress));
		    	        			setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_LOCK, mMyAddress), new byte[] {GeneralDefine.RSP_LOCK});
		    					}
		    				}
	        			}
	        			else {
	        				mDeviceScanTimeOut = 0;
	        				mHandler.removeCallbacks(timerScanDevice);
	        				mDeviceScaning = false;
	        				mHandler.postDelayed(timerScanDevice, 100);
	        			}
                	}
            	}
            });
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            imgLock.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	handler.post(mLockLongPressed);
                	return true;
                }
            });
            
            //Setup connect button
            imgConnect = (ImageView) findViewById(R.id.imageView10);
            // Disconnects when connected and opens the device list when idle. In the connecting
            // state (1) a tap does nothing.
            imgConnect.setOnClickListener(new View.OnClickListener(){
                @Override
				public void onClick(View v) {
					if ( mBluetoothService.getState() == 2) {	// Connected
						mBluetoothService.stop();
					}
					else if ( mBluetoothService.getState() == 0) {	// Idle
						DeviceListActivity.startActivity(MainActivity.this, "");
	            	}
                }
            });
            imgConnect.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	handler.post(mConnectLongPressed);
                	return true;
                }
            });
                        
    		// Labels run Sunday to Saturday. In setAccessTimeUI, bit 1<<i of the day mask drives
    		// imgWeek[i].
    		TextView day[] = new TextView[7];
    		day[0]= (TextView) findViewById(R.id.textView9);
    		day[0].setText(this.getResources().getString(R.string.textview_sunday));
    		day[1]= (TextView) findViewById(R.id.textView10);
    		day[1].setText(this.getResources().getString(R.string.textview_monday));
    		day[2]= (TextView) findViewById(R.id.textView11);
    		day[2].setText(this.getResources().getString(R.string.textview_tuesday));
    		day[3]= (TextView) findViewById(R.id.textView12);
    		day[3].setText(this.getResources().getString(R.string.textview_wednesday));
    		day[4]= (TextView) findViewById(R.id.textView13);
    		day[4].setText(this.getResources().getString(R.string.textview_thursday));
    		day[5]= (TextView) findViewById(R.id.textView14);
    		day[5].setText(this.getResources().getString(R.string.textview_friday));
    		day[6]= (TextView) findViewById(R.id.textView15);
    		day[6].setText(this.getResources().getString(R.string.textview_saturday));
    		
            imgWeek = new ImageView[7];
            imgWeek[0] = (ImageView) findViewById(R.id.imageView1);
            imgWeek[1] = (ImageView) findViewById(R.id.imageView2);
            imgWeek[2] = (ImageView) findViewById(R.id.imageView3);
            imgWeek[3] = (ImageView) findViewById(R.id.imageView4);
            imgWeek[4] = (ImageView) findViewById(R.id.imageView5);
            imgWeek[5] = (ImageView) findViewById(R.id.imageView6);
            imgWeek[6] = (ImageView) findViewById(R.id.imageView7);
            
            // Reset idle imageView
    		setIcons(0, 0, false);

    		// The flag form exists from API 33. RECEIVER_NOT_EXPORTED stops other apps from
    		// delivering to this receiver, while system broadcasts such as ACL disconnects still
    		// arrive.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    			registerReceiver(mReceiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    		} else {
    			registerReceiver(mReceiver, makeIntentFilter());
    		}
    		if ( D ) Log.d(TAG, "onCreate");
        }
	}//end of onCreate(Bundle savedInstanceState)

	/**
	 * Restarts timerRun one second after the screen becomes visible. timerRun reschedules itself
	 * only while connected, so its chain may have ended earlier.
	 */
	@Override
	protected void onStart() {		
		super.onStart();
		active = true;
		mHandler.removeCallbacks(timerRun);
		mHandler.postDelayed(timerRun, 1 * 1000);
		
		BluetoothAdapter.getDefaultAdapter();
		if ( D ) Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
	    super.onResume();

    	// Reloads saved addresses and auto-open settings each time the screen returns, so changes
    	// made on other screens take effect.
    	SharedPreferences deviceData = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", Activity.MODE_PRIVATE);
    	lastLink = deviceData.getString("com.garremex.m2locker.LAST_DEVICE", "");
    	maxIndex = deviceData.getInt("", -1);
    	currentIndex = deviceData.getInt("com.garremex.m2locker.CURRENT_INDEX", -1);
    	// Loops up to the stored maxIndex, which is -1 when nothing is saved (no slot read) and at
    	// most 9 after saveConnectedAddress, so it stays within gAddress.
    	for ( int i = 0; i <= deviceData.getInt("", -1); i++) {
    		gAddress[i] = deviceData.getString(i + "", "");
    	}
    	setupAutoOpenData();
    	
    	if (D) Log.d(TAG, "onResume");
	 }

    @Override
	protected void onPause() {
        if(D) Log.d(TAG, "onPause");
        super.onPause();
	}

	/**
	 * With active false, parseCmd switches to broadcasts for password and backup events.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        if(D) Log.d(TAG, "onStop");
        active = false;
    }

	/**
	 * Tears down in reverse of setup: receiver, all three timers, the pending wait, the service
	 * binding, the link. Bluetooth itself is turned off only if this activity turned it on.
	 */
	@Override
    protected void onDestroy() {
        if(D) Log.d(TAG, "onDestroy");
        // Without an adapter onCreate never registered mReceiver or bound the service, and
        // unregisterReceiver and unbindService throw IllegalArgumentException for those.
        if (BluetoothAdapter.getDefaultAdapter() == null) {	// onCreate finished before registering or binding
        	mThis = null;
        	super.onDestroy();
        	return;
        }
        unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(timerScanDevice);
        mHandler.removeCallbacks(timerRun);
        mHandler.removeCallbacks(reSendRun);
        waitRespond = false;
        unbindService(mServiceConnection);
        if ( mBluetoothService != null )
        	mBluetoothService.stop();
        mBluetoothService = null;
        
        if ( mBtEnable == false) {
        	BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        	btAdapter.disable();
        }
        mThis=null;
        super.onDestroy();
    }

	// Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Stores the service, arms auto-open if it is enabled, and queues the first scan tick 100
        // ms later. Because that tick runs after this callback returns on the main thread,
        // mMyAddress is already filled when it first connects; if initialize fails, the activity
        // finishes instead.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
    		mStartTimer = mAutoOpen;		// Start DeviceScan timer if it is working
			mDeviceScanTimeOut = 0;
    		mHandler.removeCallbacks(timerScanDevice);
    		mDeviceScaning = false;
    		mHandler.postDelayed(timerScanDevice, 100);
            if (!mBluetoothService.initialize()) {
                Toast.makeText(mThis, "Unable to initialize BluetoothLeService", Toast.LENGTH_SHORT).show();
				finish();
            } else {
            	mMyAddress = mBluetoothService.getMyAddress();
            }
        }
        
        // The system calls this only when the service's process is lost unexpectedly.
        // unbindService in onDestroy does not trigger it.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothService = null;
            Log.i(TAG, "BluetoothLeService disconnected");
        }
    };
    
	/**
	 * Any result other than RESULT_OK for the enable request finishes the activity. Other request
	 * codes fall through to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
	        // When the request to enable Bluetooth returns
	        if (resultCode != Activity.RESULT_OK) {
	            // User did not enable Bluetooth or an error occurred
	            Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	            finish();
	        }
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * Access timer, retry scan function
     */
   	private final Runnable timerRun = new Runnable() {
        // Runs after each tick. The idle state (0) resets user type, lock state, icons and
        // countdowns, and does not reschedule. The connected state (2) runs the countdowns,
        // queries the lock, and reschedules in one second. The connecting state (1) does neither,
        // so the chain stops until onStart or a connect broadcast restarts it.
        @Override
		public void run() {
     		if (D) Log.d(TAG, "BT State = " + mBluetoothService.getState() + " Wait Respond = " + waitRespond + "  AutoOpen = "
     			+ mAutoOpen + " StartTimer = " + mStartTimer + " Timeout1 = " + mTimeout1 + " Timeout2 = " + mTimeout2);
    		// setupAutoOpenData restores both countdowns to their stored values, so the next
    		// connection starts them fresh.
    		if( mBluetoothService.getState() == 0) {	// Idle
    			mLinkedTimeout = 0;
    			waitRespond = false;
    			mUserType = GeneralDefine.TYPE_UNKNOW;
    			mLockState = 0;
    			showProgressDialog(false);
    			setIcons( mUserType, mLockState, false);
    			setActionBarTextColor(Color.WHITE);
				imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open));
				setupAutoOpenData();
    		} else { 
        		if( mBluetoothService.getState() == 2) {	// Connected
        			setIcons( mUserType, mLockState, true);
        			// Countdowns apply only to master and end-user links. Other types only get the
        			// icons and the status query.
        			if ( (mUserType == GeneralDefine.TYPE_MASTER) || (mUserType == GeneralDefine.TYPE_END_USER)) {
        				// Worked example with mTimeout1=10 and mTimeout2=20: ten ticks bring
        				// mTimeout1 to 0 and send open while the lock is closed. Once RSP_OPEN
        				// sets state 2, twenty further ticks bring mTimeout2 to 0, which sends
        				// lock. That is about 30 s plus reply time.
        				if ((mAutoOpen == true) && mStartTimer && (mToConfig == false)) {
        					if( mTimeout1 > 0) mTimeout1--;
        					if( mLockState == 2) {
        						if ( mTimeout1 == 0 ) mTimeout2--;
        					}
        					else {
        						if ( mLockState == 1) {
                					if ( mTimeout1 == 0 ) {
                						mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_OPEN, mMyAddress));
		            					setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_OPEN, mMyAddress), new byte[] {GeneralDefine.RSP_OPEN, GeneralDefine.RSP_ACCESS_DENIED});
                					}
        						}
        					}
        					// Reaching zero disarms auto-open and sends lock. When ConfigActivity
        					// is not open, it also drops the link, and with auto-close set it
        					// closes this screen.
        					if ( mTimeout2 == 0) {
        						mStartTimer = false;
        						mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_LOCK, mMyAddress));
            					setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_LOCK, mMyAddress), new byte[] {GeneralDefine.RSP_LOCK});
            					if ( ConfigActivity.getInstance() == null) {
	        						mBluetoothService.stop();
	        						if( mAutoClose) finish();
            					}
        					}
        					// Green while the open delay is still running; red once it has expired
        					// and the lock countdown is in charge.
        					if( mTimeout1 > 0)
        						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open_green));
        					else
        						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open_red));
        				}
        				else { 
        					// Manual mode. While the lock is open, mTimeout2 counts down to an
        					// automatic lock and disconnect; while it is closed, mTimeout2 is
        					// reloaded from settings, so each opening gets the full delay (20 s by
        					// default).
        					if ( mLockState == 2) {
        						if ( mTimeout2 > 0) {
		        					mTimeout2--;
		        					if ( mTimeout2 == 0) {
		        						mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_LOCK, mMyAddress));
		            					setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_LOCK, mMyAddress), new byte[] {GeneralDefine.RSP_LOCK});
		            					if ( ConfigActivity.getInstance() == null) {
		           							mBluetoothService.stop();
			        						if( mAutoClose) finish();
		            					}
		        					}
        						}
        					}
        					else {
        						if ( mLockState == 1 ) {
        							SharedPreferences cfgData = getSharedPreferences("", 0);
        			        		mTimeout2 = cfgData.getInt("com.garremex.m2locker.CFG_DATA_TIMEOUT2", IDLE_TIMEOUT);
        						}
        					}
        				}
        				tvOpenTimer.setText(mTimeout1 + "");
        				tvLockTimer.setText(mTimeout2 + "");
        			}
        			// Polls the lock with CMD_CHECK once per tick, but not while waitRespond is
        			// set.
        			if ( !waitRespond )		// Send query
        				mBluetoothService.write(Utils.btyeArrayCombine(GeneralDefine.CMD_CHECK, mMyAddress));
        			mHandler.postDelayed(this, 1 * 1000);
        		}
        	}
    		
    		// This watchdog runs on every tick. 15 ticks without the list-done frame give up the
    		// read, dismiss the progress dialog and show the command error.
    		if ( mReadingList) {
        		listUserTimer++;
            	if ( listUserTimer >= 15 ) {
    				mReadingList = false;
    				showProgressDialog(false);
  	          		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_command_error), Toast.LENGTH_SHORT).show();
            	}
    		}    			
	   	}
   	};
   	
    /**
     * Scan device function
     */
   	private final Runnable timerScanDevice = new Runnable() {
        // Each tick runs while the link is not connected and fewer than 600 ticks have passed.
        // When the adapter is on, not discovering and the service is not already connecting, it
        // stops the service and starts one connect attempt. The attempt goes to lastLink first,
        // then to the gAddress slots in rotation, and the icons blink meanwhile.
        @Override
		public void run() {
        	if( ( mBluetoothService.getState() != 2) &&
        		( mDeviceScanTimeOut < DEVICE_SCAN_TIMEOUT))	{
        		mDeviceScanTimeOut++;
        		mDeviceScaning = true;
        		if ( BluetoothAdapter.getDefaultAdapter().isEnabled() && !BluetoothAdapter.getDefaultAdapter().isDiscovering() ) {
        			if ( BluetoothService.getInstance().getState() != 1) {
        				BluetoothService.getInstance().stop();
        				// Example trace: mScanIndex -1 with a valid lastLink connects there, and
        				// the index becomes 0. Later attempts use slots 0,1,..,maxIndex, and index
        				// maxIndex+1 wraps back to 0. With an invalid lastLink the first attempt
        				// only moves the index to 0.
        				if ( ( mScanIndex < 0 ) && ( MainActivity.lastLink.length() == 17)) {	// Full address length
        					BluetoothService.getInstance().connectToAddress(MainActivity.lastLink);
        				}else {
        					if ( mScanIndex >= 0 ) {
        						if ( mScanIndex > maxIndex ) mScanIndex = 0;
        						BluetoothService.getInstance().connectToAddress(MainActivity.gAddress[mScanIndex]);
        					}
        				}
        				mScanIndex++;
        			}
        		}
        		// mToggle flips every 100 ms, so the icons alternate at that rate. The auto icon
        		// blinks green and red when auto-open is armed; otherwise the lock icon blinks.
        		mToggle = !mToggle;
        		if ( mStartTimer) {
					imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
					if ( mToggle) {
						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open_green));
					}else {
						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open_red));
					}
        		} else {
					imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open));
					if ( mToggle) {
						imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock));
					} else {
						imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
					}
        		}
        		mHandler.postDelayed(this, 100);
        	}
        	// After 600 ticks (about one minute) no new tick is queued. This resets the icons and
        	// clears the scanning flag.
        	if (mDeviceScanTimeOut >= DEVICE_SCAN_TIMEOUT)	{
        		mDeviceScaning = false;
				imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open));
				imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
            }
	    	// Once connected, the first condition fails and no tick is queued, so clearing the
	    	// flag marks the scan chain as finished.
	    	if( ( BluetoothService.getInstance().getState() == 2)) mDeviceScaning = false;
        }
    };

   	/**
     * Resend bluetooth command if no response
     */
   	private final Runnable reSendRun = new Runnable() {
        // The first run comes RESEND_TIME after setResendCmd. Runs at 3, 6, 9, 12 and 15 s rewrite
        // the command, and the fifth gives up with a broadcast and toast. The run already queued
        // for 18 s then finds waitRespond false and removes itself.
        @Override
		public void run() {
        	if ( waitRespond) {
        		// Resetting eeindex makes a resent list request refill eedata from the start
        		// instead of appending to a partial download.
        		eeindex = 0;
        		Log.d(TAG, "Resend");
				mBluetoothService.write( reSendCmd);
				mHandler.postDelayed(this, RESEND_TIME);
	   	    	resendCount++;
	   	    	if ( resendCount >= (5 )) {
   	    			waitRespond = false;
	   				showProgressDialog(false);
	   		      	Intent intent = new Intent("com.garremex.m2locker.ACTION_COMMAND_ERROR");
	   		      	sendBroadcast(intent);
	   				Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_command_error), Toast.LENGTH_SHORT).show();
	   	    	}
        	}
        	else {
        		mHandler.removeCallbacks(this);
			}
		}
	};
	
   /**
    * Bound to the main looper, because the field is created with the activity. Besides these
    * messages it carries timerRun, timerScanDevice and reSendRun.
    */
   private final Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
            // Opens the device list with the address stored in the current slot when it is a full
            // 17-character address; otherwise the address passed is empty.
            case MESSAGE_CONNECT:{
    			Intent intentConnect = new Intent(MainActivity.this,DeviceListActivity.class);
    			SharedPreferences deviceData = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", Activity.MODE_PRIVATE);
    			if ( deviceData.getString(deviceData.getInt("com.garremex.m2locker.CURRENT_INDEX", 0) + "", "").length() == 17) {
    				intentConnect.putExtra("address", deviceData.getString(deviceData.getInt("com.garremex.m2locker.CURRENT_INDEX", 0) + "", ""));
    				startActivity(intentConnect);
    			} else {
    				intentConnect.putExtra("address", "");
    				startActivity(intentConnect);
    			}
            }break;
			case MESSAGE_EXIT: {
				finish();
			}break;
			// Closes the other screens through their static instances before finishing this one.
			case MESSAGE_DISABLE_SERVICE_EXIT: {
				if (DeviceListActivity.da != null) DeviceListActivity.da.finish();
				if (ListActivity.getInstance() != null) ListActivity.getInstance().finish();
				if (TimeActivity.getInstance() != null) TimeActivity.getInstance().finish();
				finish();
			}break;
            }
        }
    };
    
    /**
     * Get version command
     */
    int mVersionCount;
    private final Runnable versionCountClear = new Runnable() {
        @Override
		public void run() {
			mVersionCount = 0;
    	}
    };
    
	/**
	 * Get command respond
	 * @param cmds	Return bytes
	 */
	private void parseCmd( byte[] cmds) {
		// A valid frame has at least 3 bytes, starts with M2LOCK_HEAD, and carries the reply code
		// in byte 1 with its bitwise complement in byte 2. For example, code 0x06 must be followed
		// by 0xF9. Anything else is dropped silently.
		if (( cmds.length >= 3) && (cmds[0] == GeneralDefine.M2LOCK_HEAD) &&
			( cmds[1] == (byte) ~cmds[2])) {
    		// The match runs before the switch, so a reply that ends the wait has already cleared
    		// waitRespond when its case queues the next command with setResendCmd.
    		if (waitRespond) {
				for (int respond : respondCmd) {
					if ( respond == cmds[1]) {
						showProgressDialog(false);
	    	    		waitRespond = false;
						break;
					}
				}
    		}    			
			// The RSP_USER_TYPE, RSP_BD_EXIST and RSP_VERSION cases read cmds[3], so those replies
			// carry at least four bytes.
			switch( cmds[1]) {
			case GeneralDefine.RSP_LOCK: {	// Lock closed
				mLockState = 1;
			}break;
			case GeneralDefine.RSP_OPEN: {	// Lock opened
				mLockState = 2;
			}break;
			case GeneralDefine.RSP_WARNING: {	// Lock opened warning
				mLockState = 3;
			}break;
			case GeneralDefine.RSP_ADDED: {	// User added
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_user_added), Toast.LENGTH_SHORT).show();
				listUser();
			}break;
			// Answers the device's request for this phone's address. No resend is tracked for it.
			case GeneralDefine.RSP_ASK_BD: {
				mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_BD, mMyAddress));
			}break;
			// Shows the dialog here when this screen is visible; otherwise it broadcasts, so the
			// screen in front can ask instead.
			case GeneralDefine.RSP_ASK_MASTER_PW: {	// Set master password
				mControlMode = true;
				if (active) {
					dialogEnterMasterPassword();
				}
				else {
			        Intent intent = new Intent(GeneralDefine.ACTION_RSP_ASK_MASTER_PW);
			        sendBroadcast(intent);
				}
			}break;
			case GeneralDefine.RSP_ASK_BK_BD: {	// Set backup bd
				if (active) {
					dialogEnterBackupBD();
				}
				else {
			        Intent intent = new Intent(GeneralDefine.ACTION_RSP_ASK_BK_BD);
			        sendBroadcast(intent);
				}
			}break;
			// The same frame also feeds setAccessTimeUI, which draws only when it is exactly 9
			// bytes. The title colour marks the type: red for master, yellow for backup, white for
			// end user, unchanged for controller.
			case GeneralDefine.RSP_USER_TYPE: {	// User type and access time
				mUserType = cmds[3];
				switch( mUserType) {
					case GeneralDefine.TYPE_MASTER: {
						setActionBarTextColor(Color.RED);
						setAccessTimeUI(cmds);
						// Master links sync the device clock first. The RSP_SET_RTC reply then
						// asks for the version, which leads to the open command in the RSP_VERSION
						// case.
						sendCurrentTime();
						tvLockTimer.setVisibility(View.VISIBLE);
					}break;
					// A backup user has to confirm with the master password. The dialog waits for
					// another RSP_USER_TYPE or for RSP_PW_ERROR.
					case GeneralDefine.TYPE_BACKUP: {
						setActionBarTextColor(Color.YELLOW);
						dialogBackupEnterPassword();
						setAccessTimeUI(cmds);
						tvLockTimer.setVisibility(View.INVISIBLE);
					}break;
					case GeneralDefine.TYPE_CONTROLLER: {
						setAccessTimeUI(cmds);
					}break;
					case GeneralDefine.TYPE_END_USER: {
						setActionBarTextColor(Color.WHITE);
						setAccessTimeUI(cmds);
						tvLockTimer.setVisibility(View.VISIBLE);
						mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_VERSION, mMyAddress));
						setResendCmd( GeneralDefine.CMD_VERSION, new byte[] {GeneralDefine.RSP_VERSION});
					}break;
					// Unknown types drop the link. Setting TYPE_UNKNOW makes the message dialog
					// finish the activity when it is dismissed.
					default: {
						mUserType = GeneralDefine.TYPE_UNKNOW;
						mBluetoothService.stop();
			             dialogShowMessage(this.getResources().getString(R.string.message_unauthorized));
					}break;
				}
			}break;
			case GeneralDefine.RSP_PW_ERROR: {	// Password error
				if (active) {
					dialogShowMessage(getResources().getString(R.string.message_password_error));
					showProgressDialog(false);
				}
				else {
			        Intent intent = new Intent(GeneralDefine.ACTION_RSP_PW_ERROR);
			        sendBroadcast(intent);
				}
			}break;
			// parseCmd runs only when mReadingList is false, so this case handles a list-done
			// frame that arrives outside a read and hands over whatever eedata holds.
			case GeneralDefine.RSP_LIST_DONE: {	// List done
				mReadingList = false;
				parseData(eedata);
			}break;
			case GeneralDefine.RSP_BK_IS_MASTER: {	// Backup bd error
				if (active) {
					dialogShowMessage(getResources().getString(R.string.message_backup_invalid));
					showProgressDialog(false);
					dialogEnterBackupBD();
				}
				else {
			        Intent intent = new Intent(GeneralDefine.ACTION_RSP_BK_IS_MASTER);
			        sendBroadcast(intent);
				}
			}break;
			case GeneralDefine.RSP_PW_SAVED: {	// Password saved
				if (active) {
					dialogShowMessage(getResources().getString(R.string.message_password_saved));
					showProgressDialog(false);
				}
				else {
			        Intent intent = new Intent(GeneralDefine.ACTION_RSP_PW_SAVED);
			        sendBroadcast(intent);
				}
			}break;
			// Backup users ignore the denial. Everyone else gets a message, an unknown lock state
			// and a dropped link.
			case GeneralDefine.RSP_ACCESS_DENIED: {	// No access
				if ( mUserType != GeneralDefine.TYPE_BACKUP) {
					dialogShowMessage(getResources().getString(R.string.message_cant_access));
					mLockState = 0;
					mBluetoothService.stop();
				}
			}break;
			// After a delete or an access change, the user list is read again so ListActivity
			// shows the device's current data.
			case GeneralDefine.RSP_DELETED: {
				sendBroadcast(new Intent(GeneralDefine.ACTION_RSP_DELETED));
				listUser();
			}break;
			case GeneralDefine.RSP_SET_ACCESS: {		//Set Access
        		Intent intent = new Intent("com.garremex.m2locker.ACTION_RSP_SET_ACCESS");
        		sendBroadcast(intent);
				listUser();
			}break;
			// Reply to sendCurrentTime; asks for the version next, just as the end-user branch
			// does directly.
			case GeneralDefine.RSP_SET_RTC: {
				mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_VERSION, mMyAddress));
				setResendCmd( GeneralDefine.CMD_VERSION, new byte[] {GeneralDefine.RSP_VERSION});
			}break;
			case GeneralDefine.RSP_PW_ACP_TO_CFG: {
				sendBroadcast(new Intent(GeneralDefine.ACTION_RSP_PW_ACP_TO_CFG));
			}break;
			case GeneralDefine.RSP_BK_CHANGED: {
				sendBroadcast(new Intent(GeneralDefine.ACTION_RSP_BK_CHANGED));
			}break;
			// Byte 3 selects which "already exists" broadcast to send. Other values only dismiss
			// the progress dialog.
			case GeneralDefine.RSP_BD_EXIST: {	// Backup bd or user exist
				if ( cmds[3] == GeneralDefine.TYPE_BACKUP) {
					sendBroadcast(new Intent("com.garremex.m2locker.ACTION_RSP_BACKUP_EXIST"));
				} else if ( cmds[3] == GeneralDefine.TYPE_END_USER) {
					sendBroadcast(new Intent("com.garremex.m2locker.ACTION_RSP_USER_EXIST"));
				}
				showProgressDialog(false);
			}break;
			// Last step of the connect handshake. With mToConfig set it opens ConfigActivity;
			// otherwise it sends open unless auto-open is armed, in which case timerRun's
			// countdown opens the lock later.
			case GeneralDefine.RSP_VERSION: {	// Version
				mVersion = cmds[3];				
				if ( mToConfig ) {
                	Intent it = new Intent(MainActivity.this,ConfigActivity.class);
                	startActivity(it);
    				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				} else {
					if (( mAutoOpen && mStartTimer) == false) {
						mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_OPEN, mMyAddress));
						setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_OPEN, mMyAddress), new byte[] {GeneralDefine.RSP_OPEN, GeneralDefine.RSP_ACCESS_DENIED});
					}
				}
			}break;
			// The device asked for a repeat, so the service sends its own last write again.
			case GeneralDefine.RSP_RESEND: {	// Need resend
				mBluetoothService.reSend();
			}break;
			}// end switch
		}
	}

	/**
	 * Show access days and time
	 */
	private void setAccessTimeUI( byte[] time){
		// Reads the 9-byte user-type frame. Byte 4 is the day mask, and bytes 5 to 8 are the start
		// hour, start minute, end hour and end minute. Each time byte is summed by bit weight:
		// 0x01..0x08 add 1, 2, 4 and 8, 0x10 adds 10, 0x20 adds 20, and 0x40 adds 40 for the
		// minute bytes only. Frames of any other length leave the icons and text as they were.
		if ( time.length == 9 ) {
			int startHour, startMins, endHour, endMins;
			String finalTime;
			
			startHour = startMins = endHour = endMins = 0;
	        // j doubles from 0x01 to 0x40 across seven passes, so each byte is read bit by bit and
	        // bit 0x80 is never looked at.
	        for ( int i = 0, j = 1; i <= 6; i++) {
	        	if (( time[4] & j) != 0)
	    			imgWeek[i].setImageDrawable(getResources().getDrawable(R.drawable.icon_star));
	        	else
	    			imgWeek[i].setImageDrawable(getResources().getDrawable(R.drawable.icon_star_off));
	        	
	        	// Example: time[5] = 0x13 sets bits 0x01, 0x02 and 0x10, giving 1+2+10 = 13. The j
	        	// <= 0x20 test makes bit 0x40 count nothing in the hour bytes.
	        	if (( time[5] & j) != 0) {
	        		if ( j == 0x10 ) {
	        			startHour += 10;
	        		}
	        		else
	        		{
	        			if ( j == 0x20 ) {
	        				startHour += 20;
	        			}
	        			else if ( j <= 0x20 ) {
	        				startHour += j;
	        			}
	        		}
	        	}
	        	
	        	// Example: time[6] = 0x45 sets bits 0x01, 0x04 and 0x40, giving 1+4+40 = 45, so
	        	// this pair shows 13:45.
	        	if (( time[6] & j) != 0) {
	        		if ( j == 0x10 ) {
	        			startMins += 10;
	        		}
	        		else
	        		{
	        			if ( j == 0x20 ) {
	        				startMins += 20;
	        			}
	        			else
	        			{
	        				if ( j == 0x40 ) {
	        					startMins += 40;
	        				}
	        				else {
	        					startMins += j;
	        				}
	        			}
	        		}
	        	}
	        	
	        	if (( time[7] & j) != 0) {
	        		if ( j == 0x10 ) {
	        			endHour += 10;
	        		}
	        		else
	        		{
	        			if ( j == 0x20 ) {
	        				endHour += 20;
	        			}
	        			else if ( j <= 0x20 ) {
	        				endHour += j;
	        			}
	        		}
	        	}
	        	
	        	if (( time[8] & j) != 0) {
	        		if ( j == 0x10 ) {
	        			endMins += 10;
	        		}
	        		else
	        		{
	        			if ( j == 0x20 ) {
	        				endMins += 20;
	        			}
	        			else
	        			{
	        				if ( j == 0x40 ) {
	        					endMins += 40;
	        				}
	        				else if ( j <= 0x40 ) {
	        					endMins += j;
	        				}
	        			}
	        		}
	        	}
	        	
	        	// The text is rebuilt on every pass, but only the seventh pass has every bit
	        	// summed, so its result is what stays on screen.
	        	finalTime = "";
	        	// Equal start and end times, for example all zero, show the plain access-time
	        	// string instead of a range.
	        	if (( startHour == endHour) && (startMins == endMins))
	        		finalTime = this.getResources().getString(R.string.textview_access_time);
	        	else{
		        	// Prefixing "0" and keeping the last two characters pads to two digits: 5
		        	// becomes "05", while 13 gives "013" and keeps "13".
		        	String nb = "0" + startHour;
	    			finalTime += nb.substring(nb.length() - 2);
	    			finalTime +=":";
		        	nb = "0" + startMins;
	    			finalTime += nb.substring(nb.length() - 2);
	    			finalTime +="~";
		        	nb = "0" + endHour;
	    			finalTime += nb.substring(nb.length() - 2);
	    			finalTime +=":";
		        	nb = "0" + endMins;
	    			finalTime += nb.substring(nb.length() - 2);
	        	}
	        	tvTime.setText( finalTime);
	        	
	        	// Moves to the next bit for the day icon and for all four time bytes at once.
	        	j *= 2;	// for the next bit
	        }
		}
	}
	
	/**
	 * Update lock and connection icons
	 * @param lockerState	Lock state
	 * @param btState		True if connected
	 */
	private void setIcons( int userType, int lockerState, boolean btState) {
        // States 1 to 4 select closed, open, warning and denied icons; any other value, including
        // 0, shows the unknown icon.
        switch (lockerState) {
        	case 1:
    			imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock));
    			break;
        	case 2:
    			imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_open));
    			break;
        	case 3:
    			imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_open_warning));
    			break;
        	case 4:
    			imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_denied));
    			break;
        	default:
    			imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
    			break;
    	}
        if ( btState)
			imgConnect.setImageDrawable(getResources().getDrawable(R.drawable.icon_connected));
        else
			imgConnect.setImageDrawable(getResources().getDrawable(R.drawable.icon_disconnected));
	}
	
	/**
	 * Sends the phone's clock as a 10-byte frame. After the header and the command byte with its
	 * complement come year (two digits), month, day, a weekday bit, hour, minute and second. Each
	 * value is stored as two decimal digits, tens in the high nibble and units in the low nibble.
	 * The reply RSP_SET_RTC ends the wait.
	 */
	private void sendCurrentTime() {
		int bits;
		
		Calendar c = Calendar.getInstance(); 
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int week = c.get(Calendar.DAY_OF_WEEK);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		
		// Last 2 digits
		year %= 100;
		
		// set year
		byte[] b = new byte[10];
		b[0] = (byte) 0xc2; 
		b[1] = (byte) 0x0f; 
		b[2] = (byte) 0xf0; 
		// Each tens weight j that fits is subtracted and adds j*1.6, which moves the tens into the
		// high nibble: 10→16, 20→32, 40→64, 80→128. For year 24, 20 fits (+32), the 4 left adds 4,
		// and the byte becomes 36 = 0x24.
		for ( int j = 80; j >= 10; j /= 2) {
			if ( year >= j) {
				year -= j;
				b[3] += j * (16 / 10.0);
			}
		}
		b[3] += year;
		
		// set month
		if ( month >= 10) {
			// Months 10 to 12 set 0x10 and keep the units, so December becomes 0x12.
			month -= 10;
			bits = 0x10;
		} else
		{
			bits = 0;
		}
		b[4] = (byte) bits;
		b[4] += month;
		
		// set day
		for ( int j = 20; j >= 10; j /= 2) {
			// Day 31: 20 fits (+32), the 11 left takes 10 (+16), and the 1 left gives 49 = 0x31.
			if ( day >= j) {
				day -= j;
				b[5] += j * (16 / 10.0);
			}
		}
		b[5] += day;
		
		// set week
		b[6] = 0x01;
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Doubling week-1 times gives 0x01 for
		// Sunday up to 0x40 for Saturday, the same bit order as the day mask in setAccessTimeUI.
		for ( int j = week; j > 1; j--) {
			b[6] *= 2;
		}
		
		// set hours
		for ( int j = 20; j >= 10; j /= 2) {
			// Hour 23: 20 fits (+32), the 3 left gives 35 = 0x23.
			if ( hours >= j) {
				hours -= j;
				b[7] += j * (16 / 10.0);
			}
		}
		b[7] += hours;
		
		// set minutes
		for ( int j = 40; j >= 10; j /= 2) {
			// Minute 59: 40 fits (+64), 19 takes 10 (+16), and the 9 left gives 89 = 0x59. Seconds
			// use the same steps.
			if ( minutes >= j) {
				minutes -= j;
				b[8] += j * (16 / 10.0);
			}
		}
		b[8] += minutes;

		// set seconds
		for ( int j = 40; j >= 10; j /= 2) {
			if ( seconds >= j) {
				seconds -= j;
				b[9] += j * (16 / 10.0);
			}
		}
		b[9] += seconds;
		// Runs inside parseCmd after the user-type reply has cleared waitRespond, so setResendCmd
		// accepts this frame.
		mBluetoothService.write(b);
		setResendCmd(b, new byte[] {GeneralDefine.RSP_SET_RTC});
	}
	
	/**
	 * listUser(): list user finger
	 */
	public void listUser() {
    	// A read already running is not restarted. Progress shows on ListActivity when that screen
    	// exists, otherwise here; the counters and eedata are reset before the request goes out.
    	if ( !mReadingList) {
			if (ListActivity.getInstance() != null) {
				ListActivity.getInstance().showProgressDialog(true);				
			}
    		else {
    			showProgressDialog( true);
    		}
			listUserTimer = 0;
    		mReadingList = true;
	     	eeindex = 0;
			for ( int i = 0; i < eedata.length; i++) {
				eedata[i] = 0;
			}
			// The 4-byte request is the header, the list command with its complement, and the
			// current user type.
			byte[] b = new byte[4];
			b[0] = (byte) 0xc2;
			b[1] = 0x06;
			b[2] = (byte) ~b[1];
			b[3] = mUserType;
	        mBluetoothService.write(b);
	        // The empty reply list means parseCmd never ends this wait. The download ends when
	        // receiveBtData sees the list-done frame and clears waitRespond, or when reSendRun
	        // gives up.
	        setResendCmd( b, new byte[] {});
    	}    			
	}
	
	/**
	 * Delivers the downloaded bytes with eeindex as their length: by broadcast when no
	 * ListActivity instance exists, otherwise by a direct call on it.
	 */
	private void parseData( byte[] data) {
		showProgressDialog(false);
    	if ( ListActivity.getInstance() == null) {
	        Intent intent = new Intent("com.garremex.m2locker.ACTION_LIST_ACTIVITY");
	        intent.putExtra("data", data);
	        intent.putExtra("data_length", eeindex);
	        sendBroadcast(intent);			
    	}else {
			ListActivity.getInstance().list( data, eeindex);
			ListActivity.getInstance().showProgressDialog(false);
    	}
	}
    /**
     * Loop if UART can't get respond     
     * @param cmd			Command to resend
     * @param respond		Waiting respond
     */
    public void setResendCmd( byte[] cmd, byte[] respond) {
		// The first pending command wins, and later calls are dropped until the wait ends. Callers
		// that must send regardless clear waitRespond before calling.
		if ( !waitRespond) {
			resendCount = 0;
			reSendCmd = cmd;
			respondCmd = respond;
			waitRespond = true;
			mHandler.removeCallbacks(reSendRun);
			mHandler.postDelayed(reSendRun, RESEND_TIME);
    	}
    }

    /** 
     * Confirm change backup dialog
     */
    private void dialogBackupEnterPassword () {
       	// Asks a backup user for the master password. A password of 1 to 14 characters is framed
       	// as header, command byte, complement, a byte count and the password bytes, so "abc" makes
       	// a 7-byte frame.
       	View view = this.getLayoutInflater().inflate(R.layout.dialog_backup_replace, null);
		
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText( this.getResources().getString(R.string.textview_enter_master_password));
		
		//Text
		final EditText editText = (EditText) view.findViewById(R.id.editText1);

		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText( this.getResources().getString(R.string.title_dialog_backup_replace));
        myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
        myTitle.setTextColor(0xff0094ff);
		myTitle.setGravity(Gravity.CENTER);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCustomTitle(myTitle)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.setCancelable(false)
		.create();
		// The buttons exist only once the dialog is shown, so their listeners are replaced here.
		// Replacing the default ones keeps the dialog open after invalid input instead of
		// dismissing it.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
			public void onShow(DialogInterface dialog) {
		        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		        button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
		            	showProgressDialog(false);
		            	alertDialog.dismiss();
		            }
		        });
		        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View view) {
		                String password = editText.getText().toString();
		                // The limit is checked on characters, while the length byte carries the
		                // byte count from getBytes(); multibyte characters make the two differ.
		                if ( (password.length() == 0) || (password.length() > 14)) {
	                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_password_invalid), Toast.LENGTH_SHORT).show();
			             	editText.setText("");
		                } else {		                
	                		byte[] pw = password.getBytes();
	                		byte[] b = new byte[4 + pw.length];
	                		b[0] = (byte) 0xc2;
	                		b[1] = 0x0c;
	                		b[2] = (byte) ~b[1];
	                		b[3] = (byte) pw.length;
	                		for ( int i = 0; i < pw.length; i++) {
	                			b[4 + i] = pw[i];
	                		}
		                	if ( mBluetoothService.getState() == 2) {
		                		mBluetoothService.write( b);
			        			showProgressDialog(true);
		                		// Another RSP_USER_TYPE means the password was accepted;
		                		// RSP_PW_ERROR ends the wait too and shows the password error.
		                		setResendCmd(b, new byte[] {GeneralDefine.RSP_USER_TYPE, GeneralDefine.RSP_PW_ERROR});		                			
		                	}
		                	alertDialog.dismiss();
		            	}
		            }

		        });		        
		    }
		});

	      alertDialog.show();
	}

    /** 
     * Enter password dialog
     */
    private void dialogEnterPassword () {
       	View view = this.getLayoutInflater().inflate(R.layout.dialog_password, null);
		
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText( this.getResources().getString(R.string.textview_enter_password));
		
		//Text
		final EditText editText = (EditText) view.findViewById(R.id.editText1);

		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText( this.getResources().getString(R.string.title_dialog_password));
        myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
        myTitle.setTextColor(0xff0094ff);
		myTitle.setGravity(Gravity.CENTER);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCustomTitle(myTitle)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.setCancelable(false)
		.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
			public void onShow(DialogInterface dialog) {
		        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		        button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
		            	showProgressDialog(false);
		            	alertDialog.dismiss();
		            }
		        });
		        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View view) {
		                String password = editText.getText().toString();
		                if ( (password.length() == 0) || (password.length() > 14)) {
	                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_password_invalid), Toast.LENGTH_SHORT).show();
			             	editText.setText("");
		                } else {		                
	                		byte[] pw = password.getBytes();
	                		byte[] b = new byte[4 + pw.length];
	                		b[0] = (byte) 0xc2;
	                		b[1] = 0x12;
	                		b[2] = (byte) ~b[1];
	                		b[3] = (byte) pw.length;
	                		for ( int i = 0; i < pw.length; i++) {
	                			b[4 + i] = pw[i];
	                		}
		                	if ( mBluetoothService.getState() == 2) {
		                		mBluetoothService.write( b);
			        			showProgressDialog(true);
		                		setResendCmd(b, new byte[] {GeneralDefine.RSP_PW_ACP_TO_CFG, GeneralDefine.RSP_PW_ERROR});		                			
		                	}
		                	alertDialog.dismiss();
		            	}
		            }

		        });		        
		    }
		});

	      alertDialog.show();
	}

    /*                        change master user password                                        */
    /*********************************************************************************************/
    /** 
     * Set master password dialog
     */
    private void dialogEnterMasterPassword () {
       	// Sets the master password when the device asks for one. The dialog has no cancel button
       	// and cannot be cancelled, so it stays until two matching passwords of 1 to 14 characters
       	// are entered.
       	View view = this.getLayoutInflater().inflate(R.layout.dialog_master_password, null);
		
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText( this.getResources().getString(R.string.textview_enter_password));
		
		//Text
		final EditText editText1 = (EditText) view.findViewById(R.id.editText1);

		textView = (TextView) view.findViewById(R.id.textView3);
		textView.setText( this.getResources().getString(R.string.textview_confirm_password));
		
		//Text
		final EditText editText2 = (EditText) view.findViewById(R.id.editText2);

		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText( this.getResources().getString(R.string.title_dialog_master_password));
        myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
        myTitle.setTextColor(0xff0094ff);
		myTitle.setGravity(Gravity.CENTER);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCustomTitle(myTitle)
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(false)
		.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
			public void onShow(DialogInterface dialog) {
		        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		        button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));

		        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View view) {
		                String password1 = editText1.getText().toString();
		                String password2 = editText2.getText().toString();
		                if ( (password1.length() == 0) || (password1.length() > 14)) {
	                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_password_invalid), Toast.LENGTH_SHORT).show();
			             	editText1.setText("");
			             	editText2.setText("");
		                } else {
			               // A mismatch clears both fields and keeps the dialog open.
			               if ( !password1.equals(password2) ) {
			            	    Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_confirm_password_error), Toast.LENGTH_SHORT).show();
					             	editText1.setText("");
					             	editText2.setText("");
			               }
			               else {	                               
		                		byte[] pw = password1.getBytes();
		                		byte[] b = new byte[4 + pw.length];
		                		b[0] = (byte) 0xc2;
		                		b[1] = 0x09;
		                		b[2] = (byte) ~b[1];
		                		b[3] = (byte) pw.length;
		                		for ( int i = 0; i < pw.length; i++) {
		                			b[4 + i] = pw[i];
		                		}
			                	if ( mBluetoothService.getState() == 2) {
			                		mBluetoothService.write( b);
			                		// Unlike the other password dialogs, no progress dialog is
			                		// shown while waiting for RSP_PW_SAVED.
			                		setResendCmd(b, new byte[] {GeneralDefine.RSP_PW_SAVED});		                			
			                	}
			                	alertDialog.dismiss();
			               }
		            	}
		            }

		        });		        
		    }
		});

	      alertDialog.show();
	}

    /**                             Enter backup BD                                             /
    /*********************************************************************************************/
    private void dialogEnterBackupBD () {
       	// Asks for the backup device's address, typed in or picked through the scan button.
       	View view = this.getLayoutInflater().inflate(R.layout.dialog_backup_bd, null);
		
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText( this.getResources().getString(R.string.textview_enter_backup_bd));
		
		//Text
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		// Kept in a field so mReceiver can write a scanned address into it. Both closing paths set
		// it back to null, and the receiver ignores addresses while it is null.
		mEtBackupBD = editText;

		TextView myTitle = new TextView(getApplicationContext());
		Button scanBtn = (Button) view.findViewById(R.id.button1);
		scanBtn.setText(this.getResources().getString(R.string.scan));
		scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
    			Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
    			serverIntent.putExtra("address", "ScanBackup");
                startActivityForResult(serverIntent, REQUEST_SCAN_BACKUP);
            }
        });
		
		myTitle.setText( this.getResources().getString(R.string.title_dialog_backup_bd));
        myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
        myTitle.setTextColor(0xff0094ff);
		myTitle.setGravity(Gravity.CENTER);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCustomTitle(myTitle)
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(false)
		.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
			public void onShow(DialogInterface dialog) {
		        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		        button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View v) {
		            	showProgressDialog(false);
		            	mEtBackupBD = null;
		            	alertDialog.dismiss();
		            }
		        });
		        button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {
		            @Override
					public void onClick(View view) {
		                String bdaddr = "";
		                for ( char cc : editText.getText().toString().toCharArray()) {
		                	// The range '0'..':' covers the digits and the colon only. Colons are
		                	// dropped, hex letters of either case are kept, and any other
		                	// character aborts with a toast.
		                	if ( ( (cc >= '0') && (cc <= ':')) || ((cc >= 'A') && (cc <= 'F')) || ((cc >= 'a') && (cc <= 'f'))) {
			                	if ( cc != ':')
									bdaddr += cc;
		                	} else {
		                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_bd_address_invalid), Toast.LENGTH_SHORT).show();
		                		return;
		                	}
		                }
		                // "00:11:22:33:44:55" reduces to 12 hex digits, which become 6 bytes. Any
		                // other count shows a length error and keeps the dialog open.
		                if ( bdaddr.length() == 12) {	// BD address length
		                	byte[] b = Utils.hexToByteArray( bdaddr);
		                	byte[] d = new byte[3 + 6];
			                d[0] = (byte) 0xc2;
			                d[1] = 0x0a;
			                d[2] = (byte) ~d[1];
		                	for ( int i = 0; i < 6; i++)
		                		d[i + 3] = b[i];
		                	if ( mBluetoothService.getState() == 2) {
		                		mBluetoothService.write( d);
			        			showProgressDialog(true);
		                		// RSP_BK_CHANGED accepts the address. RSP_BK_IS_MASTER makes
		                		// parseCmd show an error and open this dialog again.
		                		setResendCmd(d, new byte[] {GeneralDefine.RSP_BK_CHANGED, GeneralDefine.RSP_BK_IS_MASTER});		                			
		                	}
		                	mEtBackupBD = null;
		                	alertDialog.dismiss();
		                } else {
                    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_bd_address_length_error), Toast.LENGTH_SHORT).show();
		                }
		            }
		        });		        
		    }
		});

		alertDialog.show();
	}

    /**
     * Show message dialog
     */
    private void dialogShowMessage (String message) {
       	// Shows one message with an OK button.
       	View view = this.getLayoutInflater().inflate(R.layout.dialog_message, null);
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText( message);
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setView(view)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null)
		.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
			public void onShow(DialogInterface dialog) {
		        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
		        button.setOnClickListener(new View.OnClickListener() {

		            @Override
					public void onClick(View view) {
		            	alertDialog.dismiss();
		            	// Finishes the activity whenever mUserType is TYPE_UNKNOW at dismissal,
		            	// including after timerRun's idle reset.
		            	if ( mUserType == GeneralDefine.TYPE_UNKNOW) finish();
		            }

		        });
		    }
		});

	      alertDialog.show();
	}
    
	/**
     * Process broadcast
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The action tests are separate ifs, not an else chain, so each branch checks its own
        // action and the order does not matter.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.garremex.m2locker.ACTION_BACKUP_BD".equals(action)) {
            	// A scanned backup address is used only while the backup dialog is open. Colons
            	// are stripped to the digits-only form the dialog accepts.
            	if ( mEtBackupBD == null) return;
            	String bdaddr = "";
            	if (intent.hasExtra("BackupAddress")) {
		            for ( char cc : intent.getStringExtra("BackupAddress").toCharArray()) {
		            	if ( cc != ':')
							bdaddr += cc;
		            }
		            mEtBackupBD.setText(bdaddr);
            	}
	        }
            // Only the saved last device's ACL disconnect drops the service link and warns;
            // disconnects from other devices are ignored.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
   				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	SharedPreferences deviceData = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", MODE_PRIVATE);
            	if (device.getAddress().equals(deviceData.getString( "com.garremex.m2locker.LAST_DEVICE", ""))) {
            		mBluetoothService.stop();
        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_connection_lost), Toast.LENGTH_SHORT).show();
   				}
            }

            // Starts the connect handshake. It records the address in the ring, reloads the
            // countdowns, resets the scan rotation, and sends CMD_BD expecting RSP_USER_TYPE or
            // RSP_ASK_MASTER_PW. The first timerRun tick is queued after 100 ms.
            if ("com.garremex.m2locker.ACTION_BT_CONNECTED".equals(action)) {
            	String address = intent.getStringExtra("com.garremex.m2locker.EXTRA_ADDRESS");
            	ConfigActivity.mPasswordEntered = false;
            	saveConnectedAddress(address);
            	setupAutoOpenData();
            	mScanIndex = -1;
				mBluetoothService.write( Utils.btyeArrayCombine(GeneralDefine.CMD_BD, mMyAddress));
				setResendCmd( Utils.btyeArrayCombine(GeneralDefine.CMD_BD, mMyAddress), new byte[] {GeneralDefine.RSP_USER_TYPE, GeneralDefine.RSP_ASK_MASTER_PW});
    			showProgressDialog(true);
				mHandler.removeCallbacks(timerRun);
				mHandler.postDelayed(timerRun, 100);
            }
            if ("com.garremex.m2locker.ACTION_BT_CONNECTING".equals(action)) {
    			showProgressDialog(true);
            }
            if ("com.garremex.m2locker.ACTION_BT_CONNECT_FAIL".equals(action)) {
    			showProgressDialog(false);
            }
            if ("com.garremex.m2locker.ACTION_BT_CONNECT_LOST".equals(action)) {
            }
            // Every raw chunk from the service goes through receiveBtData, which decides between
            // the list buffer and parseCmd.
            if ("com.garremex.m2locker.ACTION_BT_RECEIVE".equals(action)) {
            	byte[] buffer = intent.getByteArrayExtra("com.garremex.m2locker.EXTRA_BYTE_ARRAY");
            	receiveBtData( buffer);
            }
	        if ("com.garremex.m2locker.ACTION_CHANGE_AUTOOPEN".equals(action)) {
	        	setupAutoOpenData();
	        }
	        if ("com.garremex.m2locker.ACTION_CHANGE_AUTOCLOSE".equals(action)) {
	        	setupAutoOpenData();
	        }
            // setPairingConfirmation exists from API 19. Only a request from the device the
            // service is connecting to is confirmed; other devices are left to the system.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
   				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (Build.VERSION.SDK_INT >= 19 && mBluetoothService != null && device.getAddress().equals(mBluetoothService.getAddress())) {
                	device.setPairingConfirmation(true);
   				}
            }
        }
    };
    
    /**
     * Intent filter
     */
    private static IntentFilter makeIntentFilter() {
        // Must list every action that mReceiver tests; an action missing here never reaches it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction( "com.garremex.m2locker.ACTION_BACKUP_BD");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_CHANGE_AUTOOPEN");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_CHANGE_AUTOCLOSE");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_BT_CONNECTED");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_BT_CONNECTING");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_BT_CONNECT_FAIL");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_BT_CONNECT_LOST");
        intentFilter.addAction( "com.garremex.m2locker.ACTION_BT_RECEIVE");
        return intentFilter;
    }

    public int getUserType() {
    	return mUserType;
    }
    
    /**
     * Process display or cancel="progress dialog" according to "value"
     * @param value		If true, process display
     */
    public void showProgressDialog( boolean value) {
    	// Any open dialog is dismissed first, so at most one exists. With true, a fresh one is
    	// created and shown.
    	if ( mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
		if ( value) {
			mProgressDialog = Utils.createProgressDialog( this);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
	    	    	// Cancelling while connecting stops the scan and resets the icons; if config
	    	    	// was requested, ConfigActivity opens anyway. Cancelling in any other state
	    	    	// only drops the pending wait, and reSendRun then stops on its next run.
	    	    	if ( mBluetoothService.getState() == 1) {
	    				mHandler.removeCallbacks(timerScanDevice);
	    				mDeviceScaning = false;
						imgAuto.setImageDrawable(getResources().getDrawable(R.drawable.icon_auto_open));
						imgLock.setImageDrawable(getResources().getDrawable(R.drawable.icon_lock_unknow));
						if ( mToConfig ) {
							mToConfig = false;
		                	Intent it = new Intent(MainActivity.this,ConfigActivity.class);
		                	startActivity(it);
		    				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
						}
	    	    	} else {
	    	    		if ( waitRespond) waitRespond = false;
	    	    	}
				}
			});
			mProgressDialog.show();
		}
	}

    /**
     * Save the connected address in the device list
     * @param bd	Bluetooth address
     */
    private void saveConnectedAddress( String bd) {
    	// Only full 17-character addresses are stored. The last device is always updated, but the
    	// ten-slot ring grows only for an address not already in it.
    	if (bd.length() == 17) {
	    	SharedPreferences deviceData = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", MODE_PRIVATE);
	    	deviceData.edit().putString( "com.garremex.m2locker.LAST_DEVICE", bd).commit();
	    	lastLink = bd;
	    	maxIndex = deviceData.getInt("", -1);
			boolean inIndex = false;
	
			for ( int i = 0; i <= maxIndex; i++) {
		    	if ( deviceData.getString( i + "", "").equals(bd)) {
		    		inIndex = true;
		    	}
			}
			// Example: from none saved (-1, -1), the first address goes to slot 0. With ten saved
			// (9, 9), an eleventh pushes maxIndex to 10 and back to 9, and currentIndex wraps from
			// 10 to 0, overwriting the oldest slot.
			if ( inIndex == false) {
	    		maxIndex++;
	    		currentIndex++;
	    		if ( maxIndex > (10 - 1) ) {
	    			maxIndex = 10 - 1;
		    		if ( currentIndex > (10 - 1) )	currentIndex = 0;
	    		}
		    	deviceData.edit().putString( currentIndex + "", bd).commit();
		    	// Save maxIndex and current index
		    	deviceData.edit().putInt("", maxIndex).commit();
		    	deviceData.edit().putInt("com.garremex.m2locker.CURRENT_INDEX", currentIndex).commit();
		    	// Refreshes the in-memory copy so timerScanDevice rotates over the new slot at
		    	// once.
		    	for ( int i = 0; i <= deviceData.getInt("", -1); i++) {
		    		gAddress[i] = deviceData.getString(i + "", "");
		    	}
	    	}
    	}
	}
    
	/**
	 * Splits incoming chunks during a list read. The 3-byte list-done frame ends the read, other
	 * 3- or 4-byte valid frames are dropped, and everything else is appended to eedata. Outside a
	 * read, each chunk goes to parseCmd.
	 */
	private void receiveBtData( byte[] buffer ) {
    	if ( mReadingList) {
    		// The wait is cleared here because the list request registered no reply codes, so
    		// parseCmd would never end it.
    		if ((buffer.length == 3) && ( buffer[0] == GeneralDefine.M2LOCK_HEAD) &&
    				( buffer[1] == GeneralDefine.RSP_LIST_DONE) && ( buffer[2] == (byte) ~buffer[1])) {
    			mReadingList = false;
  				waitRespond = false;
    			parseData( eedata);
				Intent intent = new Intent("com.garremex.m2locker.ACTION_RSP_LIST_DONE");
				sendBroadcast(intent);
    		} else {	// Regular data
    			// Status replies that arrive during the download have this frame shape and are
    			// skipped. Any data chunk with the same shape is skipped as well.
    			if ( ((buffer.length == 3) || (buffer.length == 4)) && 	// Valid length
      				 (buffer[0] == GeneralDefine.M2LOCK_HEAD) && (buffer[1] == (byte) ~buffer[2]) ) {	// Valid data
        		} else {
		        	// Copying stops at the end of eedata, so bytes past 8200 are discarded and
		        	// eeindex never exceeds the buffer length.
		        	for ( int i = 0; ( i < buffer.length) && ( eeindex < eedata.length); i++) {
		        		eedata[eeindex] = buffer[i];
		        		eeindex++;
		        	}
        		}
    		}
    	}
    	else {
			parseCmd( buffer);
    	}
	}
    
    /**
     * Get instance of this activity
     */
    public static MainActivity getInstance() {
    	// Null before onCreate and after onDestroy.
    	return mThis;
    }

    /**
     * setupAutoOpenData
     */
    private void setupAutoOpenData() {
		// Defaults are auto-open off, a 10 s open delay, a 20 s lock delay and auto-close off.
		// Called on resume, on connect, on every idle tick and on the settings broadcasts, so both
		// countdowns restart from their full values.
		SharedPreferences cfgData = getSharedPreferences("", 0);
		mAutoOpen = cfgData.getBoolean("com.garremex.m2locker.CFG_DATA_AUTOOPEN", false);
		mTimeout1 = cfgData.getInt("com.garremex.m2locker.CFG_DATA_TIMEOUT1", 10);
		mTimeout2 = cfgData.getInt("com.garremex.m2locker.CFG_DATA_TIMEOUT2", IDLE_TIMEOUT);
		mAutoClose = cfgData.getBoolean("com.garremex.m2locker.CFG_DATA_AUTOCLOSE", false);
        // The auto icon and open timer show only with auto-open enabled; the lock timer text is
        // refreshed in both cases.
        if ( mAutoOpen) {
        	tvOpenTimer.setText(mTimeout1 + "");
        	tvLockTimer.setText(mTimeout2 + "");
			imgAuto.setVisibility(View.VISIBLE);
			tvOpenTimer.setVisibility(View.VISIBLE);
        }
        else {
        	tvLockTimer.setText(mTimeout2 + "");
			imgAuto.setVisibility(View.INVISIBLE);
			tvOpenTimer.setVisibility(View.INVISIBLE);
        }        	
    }
    /**
     * Looks up the framework's action-bar title view by its internal resource name. When the id or
     * the view is missing, the colour is left unchanged.
     */
    private void setActionBarTextColor( int color) {
        int actionBarTitleId = Resources.getSystem().getIdentifier(
            "action_bar_title", "id", "android");
        
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTextColor(color);
            }
        }
    }
}
