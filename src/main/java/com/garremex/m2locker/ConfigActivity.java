/*
 * Provides the settings screen for a Bluetooth locker link: it stores auto-open, auto-close and
 * two timeout values in shared preferences, and offers master-only actions (user list, backup
 * address, password change) over the BluetoothService link. Checkbox and seek bar listeners write
 * preferences directly, while the action buttons build byte commands, write them only when
 * BluetoothService reports state 2, show a progress dialog and pass the command plus expected
 * response codes to MainActivity.setResendCmd. Replies come back as broadcasts to mReceiver, which
 * hides the progress dialog, shows result messages or opens follow-up dialogs. Two gated actions
 * first ask for a password and resume once the acceptance broadcast arrives.
 */
package com.garremex.m2locker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garremex.m2locker.models.BluetoothService;
import com.garremex.m2locker.utils.Utils;

/**
 * Activity holding the configuration UI; a single live instance is exposed through the static
 * mThis so other classes can reach it, and it listens for device responses through a receiver
 * registered for its whole lifetime.
 */
@SuppressWarnings("deprecation")
public class ConfigActivity extends Activity {
	
	// Debugging
	private static final String TAG = "ConfigActivity";
	private static final boolean D = true;
	
	/**
	 * Allowed timeout ranges in seconds; the seek bars store offsets from the minimum, so bar 1
	 * runs 0..29 and bar 2 runs 0..59.
	 */
	public static final int MIN_TIMEOUT1 = 1;
	public static final int MIN_TIMEOUT2 = 1;
	public static final int MAX_TIMEOUT1 = 30;
	public static final int MAX_TIMEOUT2 = 60;			
	/**
	 * Defaults returned by the preference reads in setupInitialValue when nothing has been saved
	 * yet.
	 */
	public static final boolean DEFAULT_AUTOOPEN = false;
	public static final boolean DEFAULT_AUTOCLOSE = false;
	public static final int DEFAULT_TIMEOUT1 = 10;
	public static final int DEFAULT_TIMEOUT2 = 20;
	
	/**
	 * Views bound in setupComponent; the timeout text views show the value in seconds with the
	 * cfg_sec suffix.
	 */
	private CheckBox mCheckBoxAuto;
	private CheckBox mCheckBoxAutoClose;
	private SeekBar mSeekTimeout1;
	private SeekBar mSeekTimeout2;
	private TextView mTextViewTimeout1;
	private TextView mTextViewTimeout2;	
	/**
	 * In-memory copies of the stored settings; the seek listener updates mTimeout1 and mTimeout2
	 * while dragging and writes them to preferences on release.
	 */
	private boolean mAutoOpen;
	private boolean mAutoClose;
	private int mTimeout1;
	private int mTimeout2;
	
	/**
	 * The list, backup and password buttons are shown only for a master user at state 2, and
	 * hidden otherwise and on disconnect of the last device.
	 */
	private Button mButtonList;
	private Button mButtonChangeBackup;
	private Button mButtonChangePassword;
	private Button mButtonUserGuide;
	private LinearLayout mLayoutButtons;
	private TextView mTextViewAppVersion;
	private TextView mTextViewFirmwareVersion;
	
	/**
	 * Points at the address field of whichever backup-address dialog is open, so the receiver can
	 * fill in a scanned address; null when no such dialog is open.
	 */
	private EditText mEtBackupBD;
	
	/**
	 * At most one progress dialog exists at a time; showProgressDialog replaces or removes it.
	 */
	private ProgressDialog mProgressDialog;
	
	// password
	static boolean mPasswordEntered;	// for this link: MainActivity clears it on each connect
	/**
	 * Targets for a pending password check, read when the acceptance broadcast arrives to decide
	 * which action to continue.
	 */
	private static final int PASSWORD_TO_NONE = 0;
	private static final int PASSWORD_TO_LIST = 1;
	private static final int PASSWORD_TO_CHANGE_BACKUP = 2;
	/**
	 * Starts at 0 (PASSWORD_TO_NONE) as an int field default, in which case an acceptance only
	 * sets mPasswordEntered and opens nothing.
	 */
	private int mEnterPasswordTo;
	

	// this
	private static ConfigActivity mThis = null;

	
	/**
	 * The order matters: views must be bound before initial values are set, and listeners are
	 * attached only afterwards so the initial setChecked and setProgress calls do not trigger
	 * preference writes or broadcasts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		mThis = this;
              
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        setupComponent();
        setupInitialValue();
        setupListener();
        // Register the BroadcastReceiver
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)	{
        	// The flag form of registerReceiver is used from API 33 on; RECEIVER_NOT_EXPORTED
        	// blocks broadcasts from other apps, while protected system broadcasts such as
        	// ACL_DISCONNECTED are still delivered.
        	this.registerReceiver(mReceiver, makeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else	{
        	this.registerReceiver(mReceiver, makeIntentFilter());
        }
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
	}
	
	@Override
	protected void onResume() {		
		// Refreshes firmware text and master button visibility each time the screen returns, since
		// the link state or user type may have changed while another activity was in front; the
		// logic mirrors the end of setupInitialValue.
		if(BluetoothService.getInstance().getState() == 2)	{
			mTextViewFirmwareVersion.setText(""+MainActivity.mVersion);
			// MainActivity.getInstance() is consulted only inside the state 2 branch, which
			// assumes MainActivity is alive while the link is in that state.
			if(MainActivity.getInstance().getUserType() == GeneralDefine.TYPE_MASTER)	{				
				mButtonList.setVisibility(View.VISIBLE);
				mButtonChangeBackup.setVisibility(View.VISIBLE);
				mButtonChangePassword.setVisibility(View.VISIBLE);
			}
			else	{	
				mButtonList.setVisibility(View.GONE);
				mButtonChangeBackup.setVisibility(View.GONE);
				mButtonChangePassword.setVisibility(View.GONE);
			}
		}
		else	{			
			mTextViewFirmwareVersion.setText("FW : Unknow");
			mButtonList.setVisibility(View.GONE);
			mButtonChangeBackup.setVisibility(View.GONE);
			mButtonChangePassword.setVisibility(View.GONE);
		}	
				
		super.onResume();
	}	
	
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	/**
	 * Clears the static instance and unregisters the receiver registered in onCreate, so
	 * broadcasts stop reaching a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mThis = null;
        this.unregisterReceiver(mReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)	{
		// The action bar up arrow closes this screen with a reverse slide animation, matching the
		// forward animation used when opening other screens.
		if(item.getItemId() == android.R.id.home)	{
			finish();
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns null before onCreate and after onDestroy, so callers must check for null.
	 */
	public static ConfigActivity getInstance()	{
		return mThis;
	}
	
	/**
	 * Binds layout views to fields; must run first because every later setup step uses these
	 * references.
	 */
	private void setupComponent()	{
		mCheckBoxAuto = (CheckBox) findViewById(R.id.checkBox1);
		mCheckBoxAutoClose = (CheckBox) findViewById(R.id.checkBox2);
		mSeekTimeout1 = (SeekBar) findViewById(R.id.seekBar1);
		mSeekTimeout2 = (SeekBar) findViewById(R.id.seekBar2);
		mTextViewTimeout1 = (TextView) findViewById(R.id.textView3);
		mTextViewTimeout2 = (TextView) findViewById(R.id.textView4);		
		mButtonList = (Button) findViewById(R.id.button1);
		mButtonChangeBackup = (Button) findViewById(R.id.button2);
		mButtonChangePassword = (Button) findViewById(R.id.button3);
		mButtonUserGuide = (Button) findViewById(R.id.button4);		
		mLayoutButtons = (LinearLayout) findViewById(R.id.linearLayout_config_buttons);
		mTextViewAppVersion = (TextView) findViewById(R.id.textView5);		
		mTextViewFirmwareVersion = (TextView) findViewById(R.id.textView6);
	}
	
	/**
	 * Loads stored settings, or the DEFAULT_ constants if absent, and pushes them into the views,
	 * then fills the version texts and button visibility.
	 */
	private void setupInitialValue()	{
        // The same preferences file is opened in both listeners, so reads here see their committed
        // writes.
        SharedPreferences cfgData = getSharedPreferences("", MODE_PRIVATE);
        
        // mode
        mAutoOpen = cfgData.getBoolean("com.garremex.m2locker.CFG_DATA_AUTOOPEN", DEFAULT_AUTOOPEN);
		mAutoClose = cfgData.getBoolean("com.garremex.m2locker.CFG_DATA_AUTOCLOSE", DEFAULT_AUTOCLOSE);
		
		// timeout1
		mTimeout1 = cfgData.getInt("com.garremex.m2locker.CFG_DATA_TIMEOUT1", DEFAULT_TIMEOUT1);
        
		// timeout2
		mTimeout2 = cfgData.getInt("com.garremex.m2locker.CFG_DATA_TIMEOUT2", DEFAULT_TIMEOUT2);

		// Seek bar max is the span of the range, because progress is stored as an offset from the
		// minimum.
		mSeekTimeout1.setMax(MAX_TIMEOUT1 - MIN_TIMEOUT1);
		mSeekTimeout2.setMax(MAX_TIMEOUT2 - MIN_TIMEOUT2);

        // set init current value to view
        mCheckBoxAuto.setChecked(mAutoOpen);
        // Example: the default timeout1 of 10 gives progress 9, and onProgressChanged adds
        // MIN_TIMEOUT1 back to get 10.
        mSeekTimeout1.setProgress(mTimeout1 - MIN_TIMEOUT1);
        mSeekTimeout2.setProgress(mTimeout2 - MIN_TIMEOUT2);
        
        // init enable/disable
        mSeekTimeout1.setEnabled(mAutoOpen);

        // checkbox autoclose
        mCheckBoxAutoClose.setChecked(mAutoClose);
        
        // textview
        mTextViewTimeout1.setText(""+ mTimeout1 + getResources().getString(R.string.cfg_sec));
        // Builds label text like "20" plus the cfg_sec string.
        mTextViewTimeout2.setText(""+ mTimeout2 + getResources().getString(R.string.cfg_sec));
        
        // If the package lookup throws NameNotFoundException, the app version text is left empty.
        try {
			mTextViewAppVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName.toString());
		} catch (PackageManager.NameNotFoundException e) {
			mTextViewAppVersion.setText("");
			e.printStackTrace();
		}
        
		// Firmware version comes from the static MainActivity.mVersion only at state 2; otherwise
		// a fixed unknown text is shown and master buttons stay hidden.
		if(BluetoothService.getInstance().getState() == 2)	{
			mTextViewFirmwareVersion.setText(""+MainActivity.mVersion);
			if(MainActivity.getInstance().getUserType() == GeneralDefine.TYPE_MASTER)	{				
				mButtonList.setVisibility(View.VISIBLE);
				mButtonChangeBackup.setVisibility(View.VISIBLE);
				mButtonChangePassword.setVisibility(View.VISIBLE);
			}
			else	{	
				mButtonList.setVisibility(View.GONE);
				mButtonChangeBackup.setVisibility(View.GONE);
				mButtonChangePassword.setVisibility(View.GONE);
			}
		}
		else	{			
			mTextViewFirmwareVersion.setText("FW : Unknow");
			mButtonList.setVisibility(View.GONE);
			mButtonChangeBackup.setVisibility(View.GONE);
			mButtonChangePassword.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both checkboxes, both seek bars and all four buttons share one listener each, which tells
	 * sources apart by view id.
	 */
	private void setupListener()	{
		mCheckBoxAuto.setOnCheckedChangeListener(check_auto_listener);
		mCheckBoxAutoClose.setOnCheckedChangeListener(check_auto_listener);
		mSeekTimeout1.setOnSeekBarChangeListener(seek_listener);
		mSeekTimeout2.setOnSeekBarChangeListener(seek_listener);
		mButtonList.setOnClickListener(button_click_listener);
		mButtonChangeBackup.setOnClickListener(button_click_listener);
		mButtonChangePassword.setOnClickListener(button_click_listener);
		mButtonUserGuide.setOnClickListener(button_click_listener);
	}

    /**
     * Stores the new checkbox value, commits it to preferences and then broadcasts a change
     * action; commit is synchronous, so any receiver reading the preference sees the new value.
     */
    private CompoundButton.OnCheckedChangeListener check_auto_listener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isCheck) {
                    
        	        // get SharePreference
        	        SharedPreferences cfgData = getSharedPreferences("", MODE_PRIVATE);

        	        switch(buttonView.getId())	{
        	        case R.id.checkBox1:
                        // set "is checked" to variable
                        mAutoOpen = isCheck;
                        // Timeout 1 is editable only while auto-open is checked; timeout 2 stays
                        // enabled regardless.
                        mSeekTimeout1.setEnabled(mAutoOpen);                        

                     // put variable to SharePreference   
                        cfgData.edit()
                        .putBoolean("com.garremex.m2locker.CFG_DATA_AUTOOPEN", mAutoOpen)
                        .commit();
                        
                        // Broadcast
                        Intent intent = new Intent("com.garremex.m2locker.ACTION_CHANGE_AUTOOPEN");
                        // Sent only after commit so the stored value is already updated when the
                        // action arrives.
                        sendBroadcast(intent);
        	        	break;
        	        case R.id.checkBox2:
        	            // set "is checked" to variable
        	            mAutoClose = isCheck;
        	                
        	            // put variable to SharePreference 	
        	            cfgData.edit()
        	            .putBoolean("com.garremex.m2locker.CFG_DATA_AUTOCLOSE", mAutoClose)
        	            .commit();
        	                
        	            // Broadcast
        	            Intent it = new Intent("com.garremex.m2locker.ACTION_CHANGE_AUTOCLOSE");
        	            // Same pattern as auto-open, with its own preference key and action name.
        	            sendBroadcast(it);
        	            break;
        	        default:
        	        	break;
        	        }
                }
    };


    /**
     * Tracks values live while dragging and persists them once on release, so a drag writes
     * preferences once instead of on every step.
     */
    private SeekBar.OnSeekBarChangeListener seek_listener =
            new SeekBar.OnSeekBarChangeListener() {

	    		@Override
	    		public void onStopTrackingTouch(SeekBar seekBar) {
	                
	                // get SharePreference
	                SharedPreferences cfgData = getSharedPreferences("", MODE_PRIVATE);

	    	        // Writes whichever mTimeout field onProgressChanged last set for this bar.
	    	        switch(seekBar.getId())	{
	    	        case R.id.seekBar1:
	                    // put variable to SharePreference
       	                cfgData.edit()
	                    .putInt("com.garremex.m2locker.CFG_DATA_TIMEOUT1", mTimeout1)
	                    .commit();
	                    break;
	    	        case R.id.seekBar2:
	                    // put variable to SharePreference
       	                cfgData.edit()
	                    .putInt("com.garremex.m2locker.CFG_DATA_TIMEOUT2", mTimeout2)
	                    .commit();
                        break;
	    	        default:
	    	        	break;
	    	        }
	    		}
	
	    		@Override
	    		public void onStartTrackingTouch(SeekBar seekBar) {
	    		}
	
	    		// Converts progress back to seconds and refreshes the label; this fires for
	    		// programmatic changes too, but persisting is left to onStopTrackingTouch.
	    		@Override
	    		public void onProgressChanged(SeekBar seekBar, int progress,
	    				boolean fromUser) {
		                    
	    	        switch(seekBar.getId())	{
	    	        case R.id.seekBar1:
	                    // change textview of timeout1                 
	                    mTimeout1 = progress + MIN_TIMEOUT1;
	                    mTextViewTimeout1.setText(""+ mTimeout1 + getResources().getString(R.string.cfg_sec));                    
	                    break;
	    	        case R.id.seekBar2:
	                    // change textview of timeout2                   
	                    mTimeout2 = progress + MIN_TIMEOUT2;
	                    mTextViewTimeout2.setText(""+ mTimeout2 + getResources().getString(R.string.cfg_sec));                   
	                    break;
	    	        default:
	    	        	break;
	    	        }
	    		}
    };
    
    /**
     * Handles the four action buttons; list and backup change are gated by mPasswordEntered, while
     * password change and user guide are not.
     */
    private View.OnClickListener button_click_listener =
    		new View.OnClickListener() {
	    	@Override
	        public void onClick(View v) {
    	        switch(v.getId())	{
    	        case R.id.button1:
    	        	// Without a prior acceptance, records the target and asks for the password;
    	        	// the receiver resumes the action when ACTION_RSP_PW_ACP_TO_CFG arrives.
    	        	if(mPasswordEntered == false)	{
        	        	mEnterPasswordTo = PASSWORD_TO_LIST;
    	        		dialogEnterPassword();
    	        	}
    	        	else	{
    	        		// The progress dialog shown here is dismissed by the receiver on
    	        		// ACTION_RSP_LIST_DONE or ACTION_COMMAND_ERROR.
    	        		showProgressDialog(true);
            	        MainActivity.getInstance().listUser();
    	        	}
    	        	break;
    	        case R.id.button2:
    	        	if(mPasswordEntered == false)	{
        	        	mEnterPasswordTo = PASSWORD_TO_CHANGE_BACKUP;
    	        		dialogEnterPassword();
    	        	}
    	        	else	{
    		        	dialogChangeBackupBD();
    	        	}
    	        
    	        	break;
    	        case R.id.button3:
    	        	// Password change asks for the old password; the device answers with
    	        	// ACTION_RSP_ASK_MASTER_PW, which opens dialogEnterMasterPassword for the new
    	        	// one.
    	        	dialogChangePassword();
    	        	break;
    	        case R.id.button4:
    	        	
    	        	Intent i = new Intent(ConfigActivity.this, UserGuideActivity.class);
    	        	startActivity(i);
    	        	overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    	        	
    	        	break;
    	        }
	    	}
    };
    
	/**
	 * Always dismisses any current dialog first, so calling with true replaces it and calling with
	 * false just hides it; safe to call when none is shown.
	 */
	public void showProgressDialog(boolean visibility)	{
		if(mProgressDialog != null)	{
			mProgressDialog.dismiss();
            mProgressDialog = null;
		}
		if(visibility)	{
			mProgressDialog = Utils.createProgressDialog(this);
			mProgressDialog.show();
		}
	}
    
	/**
	 * Sends the current password in a change-password command; the response codes handed to
	 * setResendCmd are either a request for the new master password or a password error.
	 */
	private void dialogChangePassword()	{
		// Creat the view for inflating
		View view = this.getLayoutInflater().inflate(R.layout.dialog_change_password, null);
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(getResources().getString(R.string.textview_enter_old_password));
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		// Creat the Title for the Dialog
		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText(getResources().getString(R.string.title_dialog_change_password));
		myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
		myTitle.setTextColor(Color.rgb(0, 148, 255));
		myTitle.setGravity(Gravity.CENTER);
		// Creat the Dialog
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).setCustomTitle(myTitle)			
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.create();
		// OK action for the dialog
		d.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            // Button listeners are attached in onShow because getButton returns buttons only
	            // after the dialog is shown, and replacing the click handler keeps the dialog open
	            // on invalid input instead of letting it auto-dismiss.
	            Button bn = d.getButton(DialogInterface.BUTTON_NEGATIVE);
	            bn.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	            bn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	d.dismiss();
	                }
	            });	        	
	        	Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
	        	b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	        	b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	String password = editText.getText().toString();	                	
	                	// Accepts 1 to 14 characters; empty or longer input shows a toast and
	                	// clears the field while the dialog stays open.
	                	if((password.length() == 0)||(password.length() > 14))	{
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_password_invalid), Toast.LENGTH_SHORT).show();
		                	editText.setText("");
		                }
		                else	{		                	
		                	// Frame layout: three fixed header bytes, one length byte, then the
		                	// password bytes from getBytes() in the platform default charset.
		                	// Example: "abc" gives 3 bytes and a 7-byte command with cmd[3] = 3.
		                	byte[] pw = password.getBytes();		                	
							byte[] cmd = new byte[pw.length + 4];
							cmd[0] = (byte) 0xc2;
							cmd[1] = (byte) 0x0E;
							cmd[2] = (byte) 0xF1;
							cmd[3] = (byte) pw.length;
							for(int i=0; i < pw.length ; i++)	{
								cmd[i+4] = pw[i];
							}
	                		// The command is written only at state 2, yet the dialog closes either
	                		// way, so at any other state the input is dropped without a message.
	                		if(BluetoothService.getInstance().getState() == 2)	{				
								BluetoothService.getInstance().write(cmd);
								showProgressDialog(true);
								// The expected response codes passed here correspond to the
								// ACTION_RSP_ASK_MASTER_PW and ACTION_RSP_PW_ERROR branches of
								// mReceiver.
								MainActivity.getInstance().setResendCmd(cmd, new byte[] {GeneralDefine.RSP_ASK_MASTER_PW, GeneralDefine.RSP_PW_ERROR});
	                		}
	                		d.dismiss();
		                }
	                }
	            });  
	        }
		});
		d.show();
	}
	
	/**
	 * Asks for the password that unlocks the gated actions; it uses the same frame layout as
	 * dialogChangePassword with different header bytes, and acceptance arrives as
	 * ACTION_RSP_PW_ACP_TO_CFG.
	 */
	private void dialogEnterPassword()	{
		// Creat the view for inflating
		View view = this.getLayoutInflater().inflate(R.layout.dialog_password, null);
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(getResources().getString(R.string.textview_enter_password));
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		// Creat the Title for the Dialog
		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText(getResources().getString(R.string.title_dialog_password));
		myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
		myTitle.setTextColor(Color.rgb(0, 148, 255));
		myTitle.setGravity(Gravity.CENTER);
		// Creat the Dialog
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).setCustomTitle(myTitle)			
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.create();
		// OK action for the dialog
		d.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            Button bn = d.getButton(DialogInterface.BUTTON_NEGATIVE);
	            bn.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	            bn.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Cancelling also hides any progress dialog, leaving the pending target
	                	// unchanged until the next attempt overwrites it.
	                	showProgressDialog(false);
	                	d.dismiss();
	                }
	            });	        	
	        	Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
	        	b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	        	b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	String password = editText.getText().toString();	                	
	                	if((password.length() == 0)||(password.length() > 14))	{
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_password_invalid), Toast.LENGTH_SHORT).show();
		                	editText.setText("");
		                }
		                else	{		                	
		                	byte[] pw = password.getBytes();		                	
							// Example: a 14-character ASCII password gives 14 bytes and an 18-byte
							// command with cmd[3] = 14.
							byte[] cmd = new byte[pw.length + 4];
							cmd[0] = (byte) 0xc2;
							cmd[1] = (byte) 0x12;
							cmd[2] = (byte) 0xED;
							cmd[3] = (byte) pw.length;
							for(int i=0; i < pw.length ; i++)	{
								cmd[i+4] = pw[i];
							}
	                		if(BluetoothService.getInstance().getState() == 2)	{				
								BluetoothService.getInstance().write(cmd);
								// The progress dialog stays up through acceptance; for the list
								// path it is later hidden by ACTION_RSP_LIST_DONE or
								// ACTION_COMMAND_ERROR.
								showProgressDialog(true);
								// Registers acceptance and error as the expected responses; an
								// error reaches the receiver's PW_ERROR branch, which shows a
								// message and hides the progress dialog.
								MainActivity.getInstance().setResendCmd(cmd, new byte[] {GeneralDefine.RSP_PW_ACP_TO_CFG, GeneralDefine.RSP_PW_ERROR});
	                		}
	                		d.dismiss();
		                }
	                }
	            });  
	        }
		});
		d.show();
	}
	
	/**
	 * Opened from the receiver when the device requests a master password; it has only an OK
	 * button and cannot be cancelled, so it closes only after a valid, confirmed entry.
	 */
	private void dialogEnterMasterPassword()	{
		// Creat the view for inflating
		View view = this.getLayoutInflater().inflate(R.layout.dialog_master_password, null);
		TextView textView1 = (TextView) view.findViewById(R.id.textView1);
		textView1.setText(getResources().getString(R.string.textview_enter_password));
		final EditText editText1 = (EditText) view.findViewById(R.id.editText1);
		TextView textView2 = (TextView) view.findViewById(R.id.textView3);
		textView2.setText(getResources().getString(R.string.textview_confirm_password));
		final EditText editText2 = (EditText) view.findViewById(R.id.editText2);
		// Creat the Title for the Dialog
		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText(getResources().getString(R.string.title_dialog_master_password));
		myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
		myTitle.setTextColor(Color.rgb(0, 148, 255));
		myTitle.setGravity(Gravity.CENTER);
		// Creat the Dialog
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).setCustomTitle(myTitle)			
				.setPositiveButton(android.R.string.ok, null)
				.setCancelable(false)
				.create();
		// OK action for the dialog
		d.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            Button bn = d.getButton(DialogInterface.BUTTON_NEGATIVE);
	            bn.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));	           
	        	Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
	        	b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	        	b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	String password1 = editText1.getText().toString();
	                	String password2 = editText2.getText().toString();
	                	// The first entry must be 1 to 14 characters; otherwise both fields are
	                	// cleared and an invalid-password toast appears.
	                	if((password1.length() != 0)&&(password1.length() <= 14))	{
	                		// Both entries must match exactly; a mismatch clears both fields and
	                		// shows a confirmation error.
	                		if(password1.equals(password2) == true)	{
	                			
			                	byte[] pw = password1.getBytes();		                	
								byte[] cmd = new byte[pw.length + 4];
								cmd[0] = (byte) 0xc2;
								cmd[1] = (byte) 0x09;
								cmd[2] = (byte) 0xF6;
								cmd[3] = (byte) pw.length;
								for(int i=0; i < pw.length ; i++)	{
									cmd[i+4] = pw[i];
								}
		                		if(BluetoothService.getInstance().getState() == 2)	{				
									BluetoothService.getInstance().write(cmd);
									// No progress dialog is shown here, and the expected
									// RSP_PW_SAVED reply is handled by the receiver, which shows
									// the saved message.
									MainActivity.getInstance().setResendCmd(cmd, new byte[] {GeneralDefine.RSP_PW_SAVED});
		                		}
		                		d.dismiss();

	                		}
	                		else	{
			                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_confirm_password_error), Toast.LENGTH_SHORT).show();
			                	editText1.setText("");
			                	editText2.setText("");	                			
	                		}
	                	}
	                	else	{
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_password_invalid), Toast.LENGTH_SHORT).show();
		                	editText1.setText("");
		                	editText2.setText("");
	                	}
	                }
	            });  
	        }
		});
		d.show();
	}
	
	// setup dialog with BackupAddress.
	private void dialogChangeBackupBD()	{
		// Creat the view for inflating
		View view = this.getLayoutInflater().inflate(R.layout.dialog_backup_bd, null);
		// Builds the backup-address change dialog, reached only after password acceptance; its
		// scan button and validation match dialogEnterBackupBD, with different command header
		// bytes and an extra BD_EXIST response.
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(getResources().getString(R.string.textview_enter_new_backup_bd));
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		// Publishing the field lets the receiver's ACTION_BACKUP_BD branch write a scanned address
		// into it while this dialog is open.
		mEtBackupBD = editText;
		
	    // scan button
	    Button scanBtn = (Button) view.findViewById(R.id.button1);
	    scanBtn.setText(getResources().getString(R.string.scan));
	    scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Launch the DeviceListActivity to see devices and do scan
				Intent intent = new Intent(ConfigActivity.this, DeviceListActivity.class);
				// DeviceListActivity is started with the string "ScanBackup" under the key
				// "address"; the receiver fills the field only while mEtBackupBD is still set.
				intent.putExtra("address", "ScanBackup");
		        startActivity(intent);
			}
		 });		
		// Creat the Title for the Dialog
		TextView myTitle = new TextView(getApplicationContext());
		myTitle.setText(getResources().getString(R.string.title_dialog_change_backup_bd));
		myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
		myTitle.setTextColor(Color.rgb(0, 148, 255));
		myTitle.setGravity(Gravity.CENTER);
		// Creat the Dialog
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).setCustomTitle(myTitle)			
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.create();							
		// OK action for the dialog
		d.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {	        	
	            Button bn = d.getButton(DialogInterface.BUTTON_NEGATIVE);
	            bn.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	            bn.setOnClickListener(new View.OnClickListener() {
	            	@Override
	                public void onClick(View v) {
	                	showProgressDialog(false);
	                	// Clearing the reference on cancel stops later ACTION_BACKUP_BD broadcasts
	                	// from writing into a closed dialog's field.
	                	mEtBackupBD = null;
	                	d.dismiss();
	                }
	            });	        	
	        	Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
	        	b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	        	b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	// Collects hex digits from the input, skipping colons, and rejects the
	                	// whole input at the first other character.
	                	String input = editText.getText().toString();
	                	String bdaddr = "";
	                	boolean okFlag = true;	                	
	                    for(char c: input.toCharArray())	{
	        	        	// Accepted ASCII ranges are 0x30..0x3A ('0'..'9' and ':'), 0x41..0x46
	        	        	// ('A'..'F') and 0x61..0x66 ('a'..'f').
	        	        	if(((c < 0x30)||(c > 0x3A))&&((c < 0x41)||(c > 0x46))&&((c < 0x61)||(c > 0x66)))	{
	                    		okFlag = false;
	        	        		break;
	        	        	}
	        	        	else	{
	    	                    // Colons are allowed anywhere and in any number, so
	    	                    // "AA:BB:CC:DD:EE:FF" and "AABBCCDDEEFF" both collect the same 12
	    	                    // digits.
	    	                    if(c != ':')	{
	    	                    	bdaddr = bdaddr + c;
	    	                    }
	        	        	}
	                    }
	                    if(okFlag == true)	{
	                    	// Exactly 12 hex digits are required; for example "AA:BB:CC" yields 6
	                    	// digits and shows the length error while the dialog stays open.
	                    	if(bdaddr.length() == 12)	{
	                    		
	                    		byte[] bd = Utils.hexToByteArray(bdaddr);
			                	// Nine-byte frame: three fixed header bytes, then cmd[3..8] taken
			                	// from the first six bytes returned by Utils.hexToByteArray.
			                	byte[] cmd = new byte[9];
			                	cmd[0] = (byte) 0xc2;
			                	cmd[1] = (byte) 0x13;
			                	cmd[2] = (byte) 0xEC;
			                	for(int i=0;i<6;i++)	{
			                		cmd[i+3] = bd[i];
			                	}
			                	if(BluetoothService.getInstance().getState() == 2)	{
									BluetoothService.getInstance().write(cmd);
									showProgressDialog(true);
									// Three expected responses map to the receiver's BK_CHANGED,
									// BACKUP_EXIST and BK_IS_MASTER branches.
									MainActivity.getInstance().setResendCmd(cmd, new byte[] {GeneralDefine.RSP_BK_CHANGED, GeneralDefine.RSP_BD_EXIST, GeneralDefine.RSP_BK_IS_MASTER});
			                	}
			                	// The reference is cleared whether or not the command was sent,
			                	// since the dialog closes here.
			                	mEtBackupBD = null;
			                	d.dismiss();
			                	
	                    	}
	                    	else	{
			                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_bd_address_length_error), Toast.LENGTH_SHORT).show();
	                    	}
	                    }
	                    else	{
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_bd_address_invalid), Toast.LENGTH_SHORT).show();
	                    }		                	
	                }
	            });
	        }
		});
		d.show();
	}
	
	// setup dialog with BackupAddress.
	private void dialogEnterBackupBD()	{
		// Creat the view for inflating
		View view = this.getLayoutInflater().inflate(R.layout.dialog_backup_bd, null);
		// Opened by the receiver when the device asks for a backup address, or again after a
		// BK_IS_MASTER rejection; this dialog is not marked non-cancelable.
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(getResources().getString(R.string.textview_enter_backup_bd));
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		// Same field hand-off as in dialogChangeBackupBD, letting a scan result fill this dialog.
		mEtBackupBD = editText;
		// Creat the Title for the Dialog
		TextView myTitle = new TextView(getApplicationContext());
	    // scan button
	    Button scanBtn = (Button) view.findViewById(R.id.button1);
	    scanBtn.setText(getResources().getString(R.string.scan));
	    scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(ConfigActivity.this, DeviceListActivity.class);
				intent.putExtra("address", "ScanBackup");
		        startActivity(intent);
			}
		 });
		myTitle.setText(getResources().getString(R.string.title_dialog_backup_bd));
		myTitle.setTextSize(getResources().getDimension(R.dimen.dialog_title_text_size));
		myTitle.setTextColor(Color.rgb(0, 148, 255));
		myTitle.setGravity(Gravity.CENTER);
		// Creat the Dialog
		final AlertDialog d = new AlertDialog.Builder(this).setView(view).setCustomTitle(myTitle)			
				.setPositiveButton(android.R.string.ok, null)
				.create();
		// OK action for the dialog
		d.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            Button bn = d.getButton(DialogInterface.BUTTON_NEGATIVE);
	            bn.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	            bn.setOnClickListener(new View.OnClickListener() {
	            	@Override
	                public void onClick(View v) {
	                	showProgressDialog(false);
	                	mEtBackupBD = null;
	                	d.dismiss();
	                }
	            });	        	
	        	Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
	        	b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	        	b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	String input = editText.getText().toString();
	                	String bdaddr = "";
	                	boolean okFlag = true;	                	
	                    for(char c: input.toCharArray())	{
	        	        	// Same character filter as dialogChangeBackupBD: hex digits in either
	        	        	// case and colons only.
	        	        	if(((c < 0x30)||(c > 0x3A))&&((c < 0x41)||(c > 0x46))&&((c < 0x61)||(c > 0x66)))	{
	                    		okFlag = false;
	        	        		break;
	        	        	}
	        	        	else	{
	    	                    if(c != ':')	{
	    	                    	bdaddr = bdaddr + c;
	    	                    }
	        	        	}
	                    }
	                    if(okFlag == true)	{
	                    	// Example: "00:11:22:33:44:55" collects "001122334455", 12 digits,
	                    	// which passes the length check.
	                    	if(bdaddr.length() == 12)	{
	                    		
	                    		byte[] bd = Utils.hexToByteArray(bdaddr);
			                	// Same 9-byte layout as the change command, with different header
			                	// bytes.
			                	byte[] cmd = new byte[9];
			                	cmd[0] = (byte) 0xc2;
			                	cmd[1] = (byte) 0x0A;
			                	cmd[2] = (byte) 0xF5;
			                	for(int i=0;i<6;i++)	{
			                		cmd[i+3] = bd[i];
			                	}
			                	if(BluetoothService.getInstance().getState() == 2)	{
									BluetoothService.getInstance().write(cmd);
									showProgressDialog(true);
									// Unlike the change command, no BD_EXIST response is expected
									// here; a master-address rejection reopens this dialog through
									// the receiver.
									MainActivity.getInstance().setResendCmd(cmd, new byte[] {GeneralDefine.RSP_BK_CHANGED, GeneralDefine.RSP_BK_IS_MASTER});
			                	}
			                	mEtBackupBD = null;
			                	d.dismiss();
	                    	}
	                    	else	{
			                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_bd_address_length_error), Toast.LENGTH_SHORT).show();
	                    	}
	                    }
	                    else	{
		                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_bd_address_invalid), Toast.LENGTH_SHORT).show();
	                    }		                	
	                }
	            });  
	        }
		});
		d.show();
	}
	
	/**
	 * Shows a non-cancelable message with one OK button; the button handler is attached in onShow,
	 * once getButton can return it.
	 */
	private void dialogShowMessage(String message)	{
		// Creat the view for inflating
		View view = this.getLayoutInflater().inflate(R.layout.dialog_message, null);
		TextView textView = (TextView) view.findViewById(R.id.textView1);
		textView.setText(message);
		// Creat the Dialog
		AlertDialog d = new AlertDialog.Builder(this).setView(view)			
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		// OK action for the dialog
		d.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	// The dialog passed to onShow is cast back, giving the inner click listener a
	        	// final reference to dismiss.
	        	final AlertDialog d = (AlertDialog) dialog;
	        	Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
	        	b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	        	b.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	d.dismiss();
	                }
	            });	        	
	        }
		});
		d.show();
	}
	
	/**
	 * Lists every action mReceiver handles; the literal strings and GeneralDefine constants must
	 * match what the senders use, or the matching branch never runs.
	 */
	private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garremex.m2locker.ACTION_LIST_ACTIVITY");
        intentFilter.addAction(GeneralDefine.ACTION_RSP_ASK_MASTER_PW);
        intentFilter.addAction(GeneralDefine.ACTION_RSP_ASK_BK_BD);
        intentFilter.addAction(GeneralDefine.ACTION_RSP_BK_IS_MASTER);
        intentFilter.addAction(GeneralDefine.ACTION_RSP_PW_ERROR);
        intentFilter.addAction(GeneralDefine.ACTION_RSP_PW_SAVED);
        intentFilter.addAction("com.garremex.m2locker.ACTION_RSP_BACKUP_EXIST");
        intentFilter.addAction(GeneralDefine.ACTION_RSP_BK_CHANGED);
        intentFilter.addAction(GeneralDefine.ACTION_RSP_PW_ACP_TO_CFG);
        intentFilter.addAction("com.garremex.m2locker.ACTION_COMMAND_ERROR");
        intentFilter.addAction("com.garremex.m2locker.ACTION_BACKUP_BD");
        intentFilter.addAction(GeneralDefine.ACTION_RSP_VERSION);
        intentFilter.addAction("com.garremex.m2locker.ACTION_RSP_LIST_DONE");
        // A system broadcast included so master buttons can be hidden when the remembered device
        // disconnects.
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return intentFilter;
    }
	
	// receive extra data with intent.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Dispatches on the action string; most response branches show a result message and hide
        // the progress dialog, while some open the next dialog in a flow.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(GeneralDefine.ACTION_RSP_ASK_MASTER_PW.equals(action))	{
            	dialogEnterMasterPassword();
            }
            else if(GeneralDefine.ACTION_RSP_ASK_BK_BD.equals(action))	{
            	dialogEnterBackupBD();
            }
            else if(GeneralDefine.ACTION_RSP_BK_IS_MASTER.equals(action))	{
                // The message dialog is shown first, then the entry dialog is opened on top, so
                // the user re-enters an address after the rejection.
                dialogShowMessage(getResources().getString(R.string.message_backup_invalid));
            	showProgressDialog(false);
            	dialogEnterBackupBD();
            }
            else if(GeneralDefine.ACTION_RSP_PW_ERROR.equals(action))	{
            	dialogShowMessage(getResources().getString(R.string.message_password_error));
            	showProgressDialog(false);
            }
            else if(GeneralDefine.ACTION_RSP_PW_SAVED.equals(action))	{
                dialogShowMessage(getResources().getString(R.string.message_password_saved));
            	showProgressDialog(false);
            }
            else if(GeneralDefine.ACTION_RSP_BK_CHANGED.equals(action))	{
                dialogShowMessage(getResources().getString(R.string.message_backup_changed));
            	showProgressDialog(false);
            }
            else if("com.garremex.m2locker.ACTION_RSP_LIST_DONE".equals(action))	{
            	showProgressDialog(false);
            }           
            else if("com.garremex.m2locker.ACTION_RSP_BACKUP_EXIST".equals(action))	{
                dialogShowMessage(getResources().getString(R.string.message_backup_exist));
            	showProgressDialog(false);
            }
            else if(GeneralDefine.ACTION_RSP_PW_ACP_TO_CFG.equals(action))	{
            	// Set before continuing, so later presses of the gated buttons skip the password
            	// prompt while the flag stays true.
            	mPasswordEntered = true;
            	if(mEnterPasswordTo == PASSWORD_TO_LIST)	{
                    // The progress dialog from dialogEnterPassword is still showing here and is
                    // hidden when the list result or a command error arrives.
                    MainActivity.getInstance().listUser();            		
            	}
            	else if(mEnterPasswordTo == PASSWORD_TO_CHANGE_BACKUP)	{
        	        // Continues the backup change; the progress dialog from the password step
        	        // stays up until a later response hides it.
        	        dialogChangeBackupBD();            		
            	}
            }
            else if(GeneralDefine.ACTION_RSP_VERSION.equals(action))	{
            	// this action needs no handling here
            }
            else if("com.garremex.m2locker.ACTION_COMMAND_ERROR".equals(action))	{
            	showProgressDialog(false);
            }
            else if("com.garremex.m2locker.ACTION_BACKUP_BD".equals(action))	{
            	// Ignored when no backup-address dialog is open.
            	if(mEtBackupBD != null)	{
            		String rspBD = "";
	            	if(intent.hasExtra("BackupAddress"))	{
	            		// Colons are stripped before filling the field, e.g. "00:11:22:33:44:55"
	            		// becomes "001122334455", which the dialog's OK check accepts.
	            		char[] char_bd_arrays = intent.getStringExtra("BackupAddress").toCharArray();
	            		for(char b : char_bd_arrays)	{
	            			if(b != ':')	{
	            				rspBD = rspBD + b;
	            			}
	            		}
	            		mEtBackupBD.setText(rspBD);
	            	}	
            	}	
            }
            else if("com.garremex.m2locker.ACTION_LIST_ACTIVITY".equals(action))	{
            	// Forwards the user list payload only when both extras are present; the length
            	// defaults to -1 if it cannot be read as an int.
            	if(intent.hasExtra("data")&& intent.hasExtra("data_length"))	{
            		Intent it = new Intent(context, ListActivity.class);
            		it.putExtra("data", intent.getByteArrayExtra("data"));
            		it.putExtra("data_length", intent.getIntExtra("data_length", -1));
            		startActivity(it);
            		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            	}
            }
            else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))	{
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	
            	// get last connected device
            	SharedPreferences deviceData = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", MODE_PRIVATE);
	         	// Falls back to an empty string when no last device has been stored.
	         	String lastDevice = deviceData.getString("com.garremex.m2locker.LAST_DEVICE", "");
            	
            	// verify LastDevice is same as BluetoothDevice.
            	if(device.getAddress().equals(lastDevice) == true)	{
            		mButtonList.setVisibility(View.GONE);
            		mButtonChangeBackup.setVisibility(View.GONE);
            		mButtonChangePassword.setVisibility(View.GONE);        		
            		mTextViewFirmwareVersion.setText("FW : Unknow");
            	}
            }
        }
    };

}
