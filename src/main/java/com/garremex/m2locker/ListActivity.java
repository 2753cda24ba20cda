/*
 * Shows the users stored on a lock controller and sends add and delete commands to it through the
 * shared BluetoothService. onCreate takes a byte block from the launching Intent, list() cuts it
 * into 48-byte records and fills the adapter, and the refresh item asks MainActivity.listUser for
 * a new block. dialogAddUser checks the typed phone, address and name, packs a 45-byte command,
 * writes it and hands it to MainActivity.setResendCmd with the response codes it waits for. While
 * a command is out a spinner is shown; list() or some of the broadcasts handled by mReceiver hide
 * it again. The static mThis lets other classes reach the live instance.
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
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garremex.m2locker.models.BluetoothService;
import com.garremex.m2locker.models.MyBaseAdapter;
import com.garremex.m2locker.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ListActivity extends Activity
{
    /**
     * Raw user block from the launching Intent's "data" extra; list() reads it record by record.
     */
    byte[] data;
    private EditText mEtAddController;
    /**
     * Points at the address box of the add-user dialog opened last, so onActivityResult can write
     * a scanned address into it; null until dialogAddUser runs.
     */
    private EditText mEtAddUser;
    int userType;
    /**
     * At most one spinner exists at a time; showProgressDialog replaces or clears it.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Handed to MyBaseAdapter in onCreate; the rows list() builds each carry the keys type, bd,
     * phone, time and name.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no list screen
     * exists.
     */
    private static ListActivity mThis = null;
    
    MyBaseAdapter myBaseAdapter;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.user_list);
        getActionBar ().setDisplayHomeAsUpEnabled(true);
        
        mThis = this;
        Intent intent = getIntent ();
        data = intent.getByteArrayExtra ("data");
        // data_length is the count of valid bytes in data; without the extra it is 0 and list()
        // adds no rows.
        int eeindex = intent.getIntExtra ("data_length", 0);
        
        ListView lvDB = (ListView) findViewById (R.id.listView1);
        myBaseAdapter = new MyBaseAdapter (list);
        lvDB.setAdapter (myBaseAdapter);
        lvDB.setOnItemClickListener (new AdapterView.OnItemClickListener ()
        {
            @SuppressWarnings ("deprecation")
            public void onItemClick (AdapterView<?> parent, View view, int position, long id)
            {
                // highlight the selected row and show its buttons, hide them on the others
                int childcount = parent.getChildCount ();
                // getChildCount covers only the rows currently laid out, so only those are
                // restyled.
                for (int i = 0; i < childcount; i++)
                {
                    View myView = parent.getChildAt (i);
                    // Each row must be a LinearLayout whose third and fourth children are groups
                    // holding the time and delete buttons at index 0; any other row layout fails
                    // these casts.
                    ImageButton timeBtn = (ImageButton) ((ViewGroup) ((ViewGroup) myView)
						    .getChildAt (2)).getChildAt (0);
                    ImageButton delBtn = (ImageButton) ((ViewGroup) ((ViewGroup) myView)
						    .getChildAt (3)).getChildAt (0);
                    LinearLayout ll = (LinearLayout) myView;
                    if ( myView == view )
                    {
                        timeBtn.setVisibility (View.VISIBLE);
                        delBtn.setVisibility (View.VISIBLE);
                        ll.setBackgroundColor (Color.LTGRAY);
                    }
                    else
                    {
                        timeBtn.setVisibility (View.INVISIBLE);
                        delBtn.setVisibility (View.INVISIBLE);
                        ll.setBackgroundColor (Color.TRANSPARENT);
                    }
                }
            }
        });
        
        list (data, eeindex);
        // Paired with unregisterReceiver in onDestroy; the two calls must stay matched.
        registerReceiver (mReceiver, makeIntentFilter ());
    }
    
    @Override
    protected void onDestroy ()
    {
        // The receiver and any spinner are released before the window goes away.
        unregisterReceiver (mReceiver);
        showProgressDialog (false);
        mThis = null;
        super.onDestroy ();
    }
    
    /**
     * Request code for DeviceListActivity, started by the scan button of the add-user dialog.
     */
    private static final int REQUEST_SCAN_USER = 1;
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode )
        {
            case REQUEST_SCAN_USER:
                if ( resultCode == RESULT_OK )
                {
                    // Colons are dropped from the scanned address, e.g. 00:11:22:33:44:55 becomes
                    // 001122334455, which passes the 12-character check in dialogAddUser.
                    String temp = "";
                    if ( data.hasExtra ("ControllerAddress") )
                    {
                        for (char c : data.getStringExtra ("ControllerAddress").toCharArray ())
                        {
                            if ( c != ':' )
                                temp += c;
                        }
                        mEtAddController.setText (temp);
                    }
                    else if ( data.hasExtra ("UserAddress") )
                    {
                        for (char c : data.getStringExtra ("UserAddress").toCharArray ())
                        {
                            if ( c != ':' )
                                temp += c;
                        }
                        mEtAddUser.setText (temp);
                    }
                }
                break;
        }
        
        super.onActivityResult (requestCode, resultCode, data);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate (R.menu.list_menu, menu);
        // Platform icons replace whatever the menu resource sets.
        menu.findItem (R.id.item_add).setIcon (getResources().getDrawable (android.R.drawable.ic_menu_add));
        menu.findItem (R.id.item_refresh).setIcon (getResources().getDrawable (android.R.drawable.ic_menu_rotate));
        return super.onCreateOptionsMenu (menu);
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handle = false;
        
        // Every item, the home arrow included, is acted on only while BluetoothService reports
        // state 2; otherwise false is returned and the tap does nothing here.
        if ( BluetoothService.getInstance().getState() == 2 )
        {
            switch (item.getItemId ())
            {
                case android.R.id.home:
                    finish ();
                    overridePendingTransition(R.anim.slide_left_in,
                                              R.anim.slide_right_out);
                    handle = true;
                    break;
                case R.id.item_add:
                    dialogAddUser ();
                    handle = true;
                    break;
                case R.id.item_refresh:
                    // The rows are cleared at once so stale users are not shown; the spinner stays
                    // up until list() runs again, since list() ends by hiding it.
                    showProgressDialog (true);
                    myBaseAdapter.clear ();
                    MainActivity.getInstance().listUser ();
                    handle = true;
                    break;
            }
        }
        return handle;
    }
    
    public static ListActivity getInstance()
    {
        return mThis;
    }
    
    /**
     * Rebuilds all rows from 48-byte records read at offsets 0, 48, 96 and so on while the offset
     * is below ee_index; for ee_index 96 that is two users. Per record: byte 0 type, 1 to 5 time,
     * 6 phone length, 7 to 15 phone, 16 to 21 address, 22 name length, 23 to 47 name.
     */
    public void list (byte[] data, int ee_index)
    {
        myBaseAdapter.clear ();
        
        // Scratch buffers reused for every record; each is turned into a String before the next
        // record overwrites it.
        byte[] bd = new byte[6];
        byte[] phone = new byte[9];
        byte[] time = new byte[5];
        byte[] name = new byte[25];
        
        int j, k, l, m;
        
        // each user record is 48 bytes long
        for (int i = 0; i < ee_index; i += 48)
        {
            // The type byte is stored as its signed decimal text, e.g. 0x81 gives "-127".
            String type = data[i] + "";
            // Used below as a character count on the hex text of the nine phone bytes, so the fill
            // after the number is cut off; e.g. 5 keeps the first five hex characters.
            int phoneLength = data[i + 6];
            byte namelen = data[i + 22];
            
            for (j = 0; j < 6; j++)
                bd[j] = data[i + 16 + j];
            for (k = 0; k < 9; k++)
                phone[k] = data[i + 7 + k];
            for (l = 0; l < 5; l++)
                time[l] = data[i + 1 + l];
            for (m = 0; m < 25; m++)
                name[m] = data[i + 23 + m];
            
            String sBd = Utils.byteArrayToBDHex (bd);
            String sPhone = Utils.byteArrayToHex (phone);
            sPhone = sPhone.substring (0, phoneLength);
            String sTime = Utils.byteArrayToHex (time);
            // Only the first ten characters of the time text are kept.
            sTime = sTime.substring (0, 10);
            // The name bytes that the length byte counts are decoded with the default charset;
            // the zero fill after them is left out.
            String sName = new String (name, 0, Math.min (namelen, name.length));
            
            HashMap<String, String> item = new HashMap<String, String> ();
            item.put ("type", type);
            item.put ("bd", sBd);
            item.put ("phone", sPhone);
            item.put ("time", sTime);
            item.put ("name", sName);
            
            myBaseAdapter.add (item);
        }
        
        // Ends the spinner of a refresh even when no records were read.
        showProgressDialog (false);
    }
    
    /**
     * Builds the add-user form; its OK button is rewired in onShow so that a failed check can keep
     * the dialog open.
     */
    private void dialogAddUser ()
    {
        View view = getLayoutInflater().inflate (R.layout.dialog_add_user, null);
        
        TextView textView1 = (TextView) view.findViewById (R.id.textView1);
        textView1.setText (getResources().getString (R.string.textview_enter_user_bd));
        EditText editText1 = (EditText) view.findViewById (R.id.editText1);
        // Stored in the field so a scan result lands in this dialog's address box.
        mEtAddUser = editText1;
        
        TextView textView2 = (TextView) view.findViewById (R.id.textView3);
        textView2.setText (getResources().getString (R.string.textview_enter_user_phone));
        EditText editText2 = (EditText) view.findViewById (R.id.editText2);
        
        TextView textView3 = (TextView) view.findViewById (R.id.textView4);
        textView3.setText (getResources().getString (R.string.textview_enter_user_name));
        EditText editText3 = (EditText) view.findViewById (R.id.editText3);
        
        Button scanBtn = (Button) view.findViewById (R.id.button1);
        scanBtn.setText (getResources().getString (R.string.scan));
        scanBtn.setOnClickListener (new View.OnClickListener ()
        {
            
            @Override
            public void onClick (View v)
            {
                Intent serverIntent = new Intent (ListActivity.this, DeviceListActivity.class);
                serverIntent.putExtra ("address", "ScanUser");
                // The chosen address comes back in onActivityResult under REQUEST_SCAN_USER.
                startActivityForResult (serverIntent, REQUEST_SCAN_USER);
            }
        });
        
        // A separate TextView serves as title so its size, color and centering can be set.
        TextView myTitle = new TextView (getApplicationContext ());
        myTitle.setText (getResources().getString (R.string.title_dialog_add_user));
        myTitle.setTextSize (getResources().getDimension (R.dimen.dialog_title_text_size));
        myTitle.setTextColor (Color.rgb (0, 0x94, 0xff));
        myTitle.setGravity (Gravity.CENTER);
        
        // Both buttons get null listeners and the dialog cannot be cancelled: the negative button
        // just closes it, and the positive one gets a real listener once the dialog is shown.
        final AlertDialog d = new AlertDialog.Builder (this)
									.setView (view)
									.setCustomTitle (myTitle)
									.setPositiveButton (android.R.string.ok, null)
									.setNegativeButton (android.R.string.cancel, null)
									.setCancelable (false)
									.create ();
        
        final EditText editText_bd = editText1;
        final EditText editText_phone = editText2;
        final EditText editText_username = editText3;
        
        
        d.setOnShowListener (new DialogInterface.OnShowListener ()
        {
            
            @Override
            public void onShow (DialogInterface dialog)
            {
                Button bn = d.getButton (DialogInterface.BUTTON_NEGATIVE);
                bn.setTextSize (getResources().getDimension (R.dimen.dialog_yes_no_text_size));
                
                Button b = d.getButton (AlertDialog.BUTTON_POSITIVE);
                b.setTextSize (getResources().getDimension (R.dimen.dialog_yes_no_text_size));
                // A listener set on the button itself replaces the dialog's own click handling, so
                // the dialog closes only through d.dismiss() at the end of this method.
                b.setOnClickListener (new View.OnClickListener ()
                {
                    
                    @Override
                    public void onClick (View view)
                    {
                        // check phone number
                        for (char c : editText_phone.getText().toString().toCharArray ())
                        {
                            // Only characters 0x30 to 0x39 pass. The first other character shows
                            // an error and keeps the dialog open.
                            if ( c < 0x30 || c > 0x39 )
                            {
                                dialogShowMessage (getResources().getString (R.string.message_phone_number_error));
                                return;
                            }
                        }
                        
                        String sPhone = editText_phone.getText().toString();
                        int phoneLength = sPhone.length ();
                        // The typed length is kept for b[3]; an odd count gets a trailing 0 so
                        // hexToByteArray gets an even count, e.g. 12345 becomes 123450 while
                        // phoneLength stays 5.
                        if ( phoneLength % 2 == 1 )
                            sPhone += "0";
                        
                        // Empty input or more than 18 characters after padding is refused.
                        if ( sPhone.length () == 0 || sPhone.length () > 18 )
                        {
                            dialogShowMessage (getResources().getString (R.string.message_phone_number_error));
                            return;
                        }
                        
                        // check Bluetooth Address
                        String sBd = "";
                        for (char c : editText_bd.getText().toString().toCharArray ())
                        {
                            // && binds tighter than ||, so characters 0x30 to 0x3a, 0x41 to 0x46
                            // and 0x61 to 0x66 pass and the first other one stops the check; ':'
                            // lies in the first range and is dropped rather than copied.
                            if ( c < 0x30 || c > 0x3a && c < 0x41 || c > 0x46 &&
                                 c < 0x61 || c > 0x66 )
                            {
                                dialogShowMessage (getResources().getString (R.string.message_bd_address_invalid));
                                return;
                            }
                            else if ( c != ':' )
                                sBd += c;
                        }
                        
                        // Exactly 12 characters must remain once colons are removed, so
                        // 00:11:22:33:44:55 and 001122334455 both pass.
                        if ( sBd.length () != 12 )
                        {
                            dialogShowMessage (getResources().getString (R.string.message_bd_address_length_error));
                            return;
                        }
                        
                        
                        // check user name
                        String sName = editText_username.getText().toString();
                        // The limit is on encoded bytes in the default charset, matching the
                        // 25-byte name field; a name with multibyte characters can fail with fewer
                        // than 25 characters.
                        if ( sName.length () == 0 || sName.getBytes ().length > 25 )
                        {
                            dialogShowMessage (getResources().getString (R.string.message_name_error));
                            return;
                        }
                        
                        // build the add-user command
                        byte[] bd = Utils.hexToByteArray (sBd);
                        byte[] phone = Utils.hexToByteArray (sPhone);
                        byte[] name = sName.getBytes ();
                        // Command layout: bytes 0 to 2 a fixed header, 3 the typed phone length, 4
                        // to 12 phone, 13 to 18 address, 19 name byte count, 20 to 44 name; 3 + 1
                        // + 9 + 6 + 1 + 25 = 45.
                        byte[] b = new byte[45];
                        b[0] = (byte) 0xc2;
                        b[1] = 0x05;
                        b[2] = (byte) 0xfa;
                        b[3] = (byte) phoneLength;
                        
                        // Phone data shorter than nine bytes is filled with zeros.
                        for (int i = 0; i < 9; i++)
                        {
                            if ( i >= phone.length )
                                b[i + 4] = 0x00;
                            else
                                b[i + 4] = phone[i];
                        }
                        
                        // Reads six address bytes, relying on the 12-character check above.
                        for (int i = 0; i < 6; i++)
                            b[i + 13] = bd[i];
                        b[19] = (byte) name.length;
                        // The name is copied and zero-filled up to 25 bytes.
                        for (int i = 0; i < 25; i++)
                        {
                            if ( i >= name.length )
                                b[i + 20] = 0x00;
                            else
                                b[i + 20] = name[i];
                        }
                        
                        // Nothing is written unless the state is 2, yet the dialog still closes
                        // below in both cases.
                        if ( BluetoothService.getInstance().getState() == 2 )
                        {
                            BluetoothService.getInstance().write (b);
                            showProgressDialog (true);
                            // MainActivity gets the command together with the response codes that
                            // answer it, added or address already present.
                            MainActivity.getInstance().setResendCmd (b, new byte[]
						    { GeneralDefine.RSP_ADDED, GeneralDefine.RSP_BD_EXIST });
                        }
                        
                        d.dismiss ();
                    }
                });
            }
        });
        d.show ();
    }
    
    /**
     * Asks to confirm a delete and, on OK while the state is 2, writes the ready-made command b
     * unchanged; phone only appears in the question text.
     */
    public void dialogDeleteUser (final byte[] b, String phone)
    {
        View view = getLayoutInflater().inflate (R.layout.dialog_delete_user, null);
        TextView textView = (TextView) view.findViewById (R.id.textView1);
        textView.setText (getResources().getString (R.string.textview_delete) + phone + " ?");
        
        TextView myTitle = new TextView (getApplicationContext ());
        myTitle.setText (getResources().getString (R.string.title_dialog_delete_user));
        myTitle.setTextSize (getResources().getDimension (R.dimen.dialog_title_text_size));
        myTitle.setTextColor (Color.rgb (0, 0x94, 0xff));
        myTitle.setGravity (Gravity.CENTER);
        
        final AlertDialog d = new AlertDialog.Builder (this)
									.setView (view)
									.setCustomTitle (myTitle)
									.setPositiveButton (android.R.string.ok, null)
									.setNegativeButton (android.R.string.cancel, null)
									.setCancelable (false)
									.create ();
        d.setOnShowListener (new DialogInterface.OnShowListener ()
        {
            
            @Override
            public void onShow (DialogInterface dialog)
            {
                Button bn = d.getButton (DialogInterface.BUTTON_NEGATIVE);
                bn.setTextSize (getResources().getDimension (R.dimen.dialog_yes_no_text_size));
                
                
                Button bp = d.getButton (AlertDialog.BUTTON_POSITIVE);
                bp.setTextSize (getResources().getDimension (R.dimen.dialog_yes_no_text_size));
                bp.setOnClickListener (new View.OnClickListener ()
                {
                    
                    @Override
                    public void onClick (View view)
                    {
                        if ( BluetoothService.getInstance().getState() == 2 )
                        {
                            // Logs the outgoing command as hex to standard output.
                            System.out.println (Utils.byteArrayToHex (b));
                            BluetoothService.getInstance().write (b);
                            showProgressDialog (true);
                            // RSP_DELETED is the only response registered for this command; the
                            // ACTION_RSP_DELETED branch of mReceiver then shows the done message.
                            MainActivity.getInstance().setResendCmd (b, new byte[]
						    { GeneralDefine.RSP_DELETED });
                        }
                        d.dismiss ();
                    }
                });
            }
        });
        d.show ();
    }
    
    /**
     * Shows a message with a single OK button that only closes it; used for failed checks and for
     * command results.
     */
    private void dialogShowMessage (String message)
    {
        View view = getLayoutInflater().inflate (R.layout.dialog_message, null);
        TextView textView = (TextView) view.findViewById (R.id.textView1);
        textView.setText (message);
        
        final AlertDialog d = new AlertDialog.Builder (this)
									.setView (view)
									.setCancelable (false)
									.setPositiveButton (android.R.string.ok, null)
									.create ();
        
        d.setOnShowListener (new DialogInterface.OnShowListener ()
        {
            
            @Override
            public void onShow (DialogInterface dialog)
            {
                Button b = d.getButton (AlertDialog.BUTTON_POSITIVE);
                b.setTextSize (getResources().getDimension (R.dimen.dialog_yes_no_text_size));
                b.setOnClickListener (new View.OnClickListener ()
                {
                    
                    @Override
                    public void onClick (View view)
                    {
                        d.dismiss ();
                    }
                });
            }
        });
        d.show ();
    }
    
    /**
     * Like dialogShowMessage, but OK also finishes the activity.
     */
    private void dialogShowMessageFinish (String message)
    {
        View view = getLayoutInflater().inflate (R.layout.dialog_message, null);
        TextView textView = (TextView) view.findViewById (R.id.textView1);
        textView.setText (message);
        
        final AlertDialog d = new AlertDialog.Builder (this)
									.setView (view)
									.setCancelable (false)
									.setPositiveButton (android.R.string.ok, null)
									.create ();
        
        d.setOnShowListener (new DialogInterface.OnShowListener ()
        {
            @Override
            public void onShow (DialogInterface dialog)
            {
                Button b = d.getButton (AlertDialog.BUTTON_POSITIVE);
                b.setTextSize (getResources().getDimension (R.dimen.dialog_yes_no_text_size));
                b.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View view)
                    {
                        d.dismiss ();
                        finish ();
                    }
                });
            }
        });
        d.show ();
    }
    
    /**
     * Each response action hides the spinner and shows its own message; a command error only hides
     * the spinner.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ( "com.garremex.m2locker.ACTION_RSP_DELETED".equals (action) )
            {
                showProgressDialog (false);
                dialogShowMessage (getResources().getString (R.string.message_user_deleted));
            }
            else if ( "com.garremex.m2locker.ACTION_RSP_SET_ACCESS".equals (action) )
            {
                showProgressDialog (false);
                dialogShowMessage (getResources().getString (R.string.message_access_time_set));
            }
            else if ( "com.garremex.m2locker.ACTION_RSP_USER_EXIST".equals (action) )
            {
                showProgressDialog (false);
                dialogShowMessage (getResources().getString (R.string.message_user_exist));
            }
            else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals (action) )
            {
                BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                SharedPreferences deviceData = getSharedPreferences ("com.garremex.m2locker.DEVICE_DATA", MODE_PRIVATE);
                // Only the loss of the device saved as last device counts; other disconnects are
                // ignored.
                if ( device.getAddress().equals (deviceData.getString ("com.garremex.m2locker.LAST_DEVICE", "")) )
                {
                    // When TimeActivity is open the list closes at once; otherwise the user
                    // confirms the message and OK then finishes the list.
                    if ( TimeActivity.getInstance() == null )
                    {
                        dialogShowMessageFinish (getResources().getString (R.string.message_connection_lost));
                    }
                    else
                    {
                        finish ();
                    }
                }
                
            }
            else if ( "com.garremex.m2locker.ACTION_COMMAND_ERROR".equals (action) )
            {
                showProgressDialog (false);
            }
            
        }
        
    };
    
    /**
     * Holds exactly the five actions onReceive tests for.
     */
    private static IntentFilter makeIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        
        intentFilter.addAction (BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction ("com.garremex.m2locker.ACTION_RSP_DELETED");
        intentFilter.addAction ("com.garremex.m2locker.ACTION_RSP_SET_ACCESS");
        intentFilter.addAction ("com.garremex.m2locker.ACTION_RSP_USER_EXIST");
        intentFilter.addAction ("com.garremex.m2locker.ACTION_COMMAND_ERROR");
        
        return intentFilter;
    }
    
    /**
     * Any shown spinner is dismissed first, so at most one exists; false only clears it and does
     * nothing when none is shown.
     */
    public void showProgressDialog (boolean show)
    {
        if ( mProgressDialog != null )
        {
            mProgressDialog.dismiss ();
            mProgressDialog = null;
        }
        
        if ( show )
        {
            mProgressDialog = Utils.createProgressDialog (ListActivity.this);
            mProgressDialog.show ();
        }
    }
    
}
