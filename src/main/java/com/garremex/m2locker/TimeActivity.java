/*
 * Edits one access schedule for a paired device. onCreate decodes a five-byte hex time record into
 * seven weekday boxes and start and end pickers, and OK packs the choices back into a 14-byte
 * command that it writes through BluetoothService. Hours and minutes travel as packed decimal
 * digits, with the tens as flag bits 0x10 to 0x40 and the units in the low four bits. While the
 * screen is open, a receiver watches for the last saved device dropping its link and then shows a
 * message that closes the screen. The static instance reference lives from onCreate to onDestroy.
 */
package com.garremex.m2locker;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garremex.m2locker.models.BluetoothService;
import com.garremex.m2locker.utils.Utils;

public class TimeActivity extends Activity{

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null when no screen is
	 * open.
	 */
	private static TimeActivity mThis = null;
	
	/**
	 * Index 0 is Sunday through index 6 Saturday, and the index is also the bit position in the
	 * day mask.
	 */
	CheckBox checkDays[] = new CheckBox[7];
	TimePicker timeStart;
	TimePicker timeEnd;
	Button btnOK;
	Button btnCancel;
	/**
	 * Device address as passed in; OK reads its first 17 characters and expects colon-separated
	 * form.
	 */
	private String bd = "";
	private String time = "";
  
	/**
	 * ListActivity.getInstance() must return a live activity. time is the user's hex time record.
	 */
	public static void startActivity(String bd, String time) {
        // The extras keyed "bd" and "time" are read back in onCreate.
        Intent intent = new Intent(ListActivity.getInstance(), TimeActivity.class);
        intent.putExtra("bd", bd);
        intent.putExtra("time", time);
        ListActivity.getInstance().startActivity(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        
        setContentView(R.layout.activity_time);
        
        Intent intent = getIntent();
        bd = intent.getStringExtra("bd");
        time = intent.getStringExtra("time");
        // The record must decode to at least five bytes: day mask, start hour, start minute, end
        // hour, end minute.
        byte[] bt = Utils.hexToByteArray(time);
        System.out.println(time+" "+bt[0] + " " + bt[1] + " "+ bt[2] +" " + bt[3] +" " + bt[4]);
        
        checkDays[0] = (CheckBox) findViewById(R.id.checkBox1);
        checkDays[1] = (CheckBox) findViewById(R.id.checkBox2);
        checkDays[2] = (CheckBox) findViewById(R.id.checkBox3);
        checkDays[3] = (CheckBox) findViewById(R.id.checkBox4);
        checkDays[4] = (CheckBox) findViewById(R.id.checkBox5);
        checkDays[5] = (CheckBox) findViewById(R.id.checkBox6);
        checkDays[6] = (CheckBox) findViewById(R.id.checkBox7);

        checkDays[0].setText(getResources().getString(R.string.checkbox_sunday));
        checkDays[1].setText(getResources().getString(R.string.checkbox_monday));
        checkDays[2].setText(getResources().getString(R.string.checkbox_tuesday));
        checkDays[3].setText(getResources().getString(R.string.checkbox_wednesday));
        checkDays[4].setText(getResources().getString(R.string.checkbox_thursday));
        checkDays[5].setText(getResources().getString(R.string.checkbox_friday));
        checkDays[6].setText(getResources().getString(R.string.checkbox_saturday));
        
        TextView t1 = (TextView) findViewById(R.id.textView1);
        TextView t2 = (TextView) findViewById(R.id.textView2);
        t1.setText(getResources().getString(R.string.textview_from));
        t2.setText(getResources().getString(R.string.textview_to));

        int bit;
        int j =0;
        int hh=0,mh=0,hl=0,ml=0;
        
        // decode day mask and the tens/units bits of start and end time
        for(bit=1;bit<=64;bit=bit*2){
        	// Bit 1 maps to checkDays[0] and bit 64 to checkDays[6]; j counts loop passes in step
        	// with bit.
        	if((bt[0]&bit)!=0) checkDays[j].setChecked(true);
        	// Hours: bits 1 to 8 add their own value, 16 adds 10, 32 adds 20, and 64 is ignored;
        	// e.g. 0x23 gives 20+2+1 = 23.
        	if((bt[1]&bit)!=0) if(bit==16) hh=hh+10; else if(bit==32) hh=hh+20; else if(bit<=32) hh=hh+bit;
        	// Minutes also accept 64 as 40, so 0x47 gives 40+4+2+1 = 47.
        	if((bt[2]&bit)!=0) if(bit==16) mh=mh+10; else if(bit==32) mh=mh+20; else if(bit==64) mh=mh+40; else mh=mh+bit;
        	if((bt[3]&bit)!=0) if(bit==16) hl=hl+10; else if(bit==32) hl=hl+20; else if(bit<=32) hl=hl+bit;
        	if((bt[4]&bit)!=0) if(bit==16) ml=ml+10; else if(bit==32) ml=ml+20; else if(bit==64) ml=ml+40; else if(bit<=64) ml=ml+bit;
        	j++;
        }
        
        timeStart = (TimePicker) findViewById(R.id.timePicker1);
        timeStart.setIs24HourView(true);
        timeStart.setCurrentHour(hh);
        timeStart.setCurrentMinute(mh);

        timeEnd = (TimePicker) findViewById(R.id.timePicker2);
        timeEnd.setIs24HourView(true);
        timeEnd.setCurrentHour(hl);
        timeEnd.setCurrentMinute(ml);
        
    	btnOK = (Button) findViewById(R.id.button2);
        btnOK.setText( android.R.string.ok);

        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Layout: three fixed header bytes, the six address bytes at 3 to 8, the day mask
				// at 9, then start hour, start minute, end hour and end minute at 10 to 13. The
				// array starts zeroed, which the additions below rely on.
				byte[] sd = new byte[14];
				String input = "";
		        // Drops the colons from a 17-character address, leaving the hex digits that become
		        // the address bytes.
		        for(int i=0;i<17;i++){
		        	if(bd.charAt(i)!=':') input = input + ""+ bd.charAt(i);
		        }
		        // This local shadows the bd field for the rest of the handler.
		        byte[] bd = Utils.hexToByteArray(input);
		        sd[0] = ((byte)0xC2);
		        sd[1] = ((byte)0x10);
		        sd[2] = ((byte)0xEF);
		        // At most twelve hex digits remain, so at most six bytes land at indices 3 to 8.
		        for(int i=0;i<bd.length;i++) {
		        	sd[i+3] = bd[i];
		        }
			    byte bit = 1;
		        // Rebuilds the mask in the same order as the decode: Sunday adds 1 and Saturday
		        // adds 64.
		        for(int i=0;i<7;i++){
		        	if(checkDays[i].isChecked()) sd[9] = (byte) (sd[9] + bit);
		        	bit = (byte) (bit * 2);
		        }
		        
		        int hh = timeStart.getCurrentHour();
		        int mh = timeStart.getCurrentMinute();
		        int hl = timeEnd.getCurrentHour();
		        int ml = timeEnd.getCurrentMinute();
		        
		        // Reverse of the decode: tens become flag bits and the remainder is added as
		        // units; e.g. 23 sets 0x20, leaves 3, and gives 0x23.
		        if(hh>=20) { sd[10] = ((byte)(sd[10]|(byte)0x20)); hh = hh-20;}
		        if(hh>=10) { sd[10] = ((byte)(sd[10]|(byte)0x10)); hh = hh-10;}
		        sd[10] = ((byte)(sd[10]+(byte)hh));
		        
		        // Minutes may need 40, 20 and 10 in turn: 59 sets 0x40 and 0x10, leaves 9, and
		        // gives 0x59.
		        if(mh>=40) { sd[11] = ((byte)(sd[11]|(byte)0x40)); mh = mh-40;}
		        if(mh>=20) { sd[11] = ((byte)(sd[11]|(byte)0x20)); mh = mh-20;}
		        if(mh>=10) { sd[11] = ((byte)(sd[11]|(byte)0x10)); mh = mh-10;}
		        sd[11] = ((byte)(sd[11]+(byte)mh));
		        
		        // The end time uses the same packing into bytes 12 and 13.
		        if(hl>=20) { sd[12] = ((byte)(sd[12]|(byte)0x20)); hl = hl-20;}
		        if(hl>=10) { sd[12] = ((byte)(sd[12]|(byte)0x10)); hl = hl-10;}
		        sd[12] = ((byte)(sd[12]+(byte)hl));
		        
		        if(ml>=40) { sd[13] = ((byte)(sd[13]|(byte)0x40)); ml = ml-40;}
		        if(ml>=20) { sd[13] = ((byte)(sd[13]|(byte)0x20)); ml = ml-20;}
		        if(ml>=10) { sd[13] = ((byte)(sd[13]|(byte)0x10)); ml = ml-10;}
		        sd[13] = ((byte)(sd[13]+(byte)ml));
        
		        // Sends only when the service state equals 2; otherwise nothing is written and the
		        // screen still closes.
		        if (BluetoothService.getInstance().getState() == 2) {
		            System.out.println(Utils.byteArrayToHex(sd));
		        	BluetoothService.getInstance().write(sd);
		        	// remember the command for resending
		        	MainActivity.getInstance().setResendCmd(sd, new byte[] {GeneralDefine.RSP_SET_ACCESS});
		        	// The progress dialog belongs to ListActivity because this screen finishes
		        	// right after.
		        	ListActivity.getInstance().showProgressDialog(true);
		        }
				
				
				TimeActivity.this.finish();				
			}
        });
		
        btnCancel = (Button) findViewById(R.id.button1);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				TimeActivity.this.finish();
    			}
        });
		
        // Register for broadcasts on Bluetooth ACL disconnection
        registerReceiver(mReceiver, makeIntentFilter());
        
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver stays registered for the
        // activity's whole life.
        unregisterReceiver(mReceiver);
        mThis = null;
        super.onDestroy();
    }
    
    public static TimeActivity getInstance() {
        return mThis;
    }

    //********************************************************************************
    // Broadcast handler
    //********************************************************************************
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a link drop from the device saved as last used triggers the dialog; other
            // devices are ignored.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	
    	    	SharedPreferences settings = getSharedPreferences("com.garremex.m2locker.DEVICE_DATA", Activity.MODE_PRIVATE);
    	    	String addr = settings.getString("com.garremex.m2locker.LAST_DEVICE","");
    	    	if(device.getAddress().equals(addr)) dialogShowMessageFinish(getResources().getString(R.string.message_connection_lost));
            }
        }
    };
    
    //********************************************************************************
    // Dialog of generic message
    //********************************************************************************
    
	private void dialogShowMessageFinish(String msg) {
        
    	LayoutInflater inflater = getLayoutInflater();
    	View view = inflater.inflate(R.layout.dialog_message, null);
        TextView text = (TextView) view.findViewById(R.id.textView1);
        text.setText(msg);
    	
        // Not cancelable, so the OK button is the only way out, and it always leads to finish.
        final AlertDialog d = new AlertDialog.Builder(TimeActivity.this)
        				   .setView(view)
        				   .setCancelable(false)
			               .setPositiveButton(android.R.string.ok, null)
			               .create();

	    // The button exists only once the dialog is shown, so its listener is replaced here. The
	    // builder's null listener would just dismiss without finishing.
	    d.setOnShowListener(new DialogInterface.OnShowListener() {
	          @Override
	          public void onShow(DialogInterface dialog) {

	              Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
	              b.setTextSize(getResources().getDimension(R.dimen.dialog_yes_no_text_size));
	              b.setOnClickListener(new View.OnClickListener() {

	                  @Override
	                  public void onClick(View view) {
	                      d.dismiss();
				        	TimeActivity.this.finish();
	                  }	   
	              });
	          }
	      });
	    
        d.show();
	}
	
    //********************************************************************************
    // Intent filters
    //********************************************************************************
    private static IntentFilter makeIntentFilter() {
        // Only ACL disconnection is watched; connection events are not delivered to this receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                
        return intentFilter;
    }
	
	
	

	
	
}
