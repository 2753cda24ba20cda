/*
 * Runs as a foreground service that keeps the shared BluetoothService trying to reach a lock while
 * the device sleeps. onCreate puts up the notification, takes a partial wake lock and posts
 * timerRun after 3000 ms; timerRun then reposts itself on mHandlerTime, every 1700 ms while the
 * state is 2 and every 100 ms otherwise, stepping through MainActivity.gAddress. onDestroy removes
 * timerRun, releases the wake lock and leaves foreground. If no Bluetooth adapter exists the
 * service stops itself right after a toast.
 */
package com.garremex.m2locker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.garremex.m2locker.models.BluetoothService;

public class LockerService extends Service
{
    private static final String TAG = "LockerService";
    private static final boolean D = true;
    /**
     * Repost delay of runnable, in milliseconds.
     */
    private static final int INTV = 3000;
    
    private static final int NOTIFICATION_ID = 1;
    
    private PowerManager.WakeLock mWakeLock;
    private Notification notification;
    private Handler mHandlerTime = new Handler ();
    /**
     * Next slot of MainActivity.gAddress that timerRun tries; it wraps to 0 once past maxIndex.
     */
    private int mIndex = 0;
    
    @Override
    public IBinder onBind (Intent arg0)
    {
        // No binding is offered; the service is only started.
        return null;
    }
    
    private Handler handler = new Handler();
    /**
     * Runs of runnable in a row that saw state 1; reset whenever state 0 is seen.
     */
    private int connectingCount = 0;
    private final Runnable timerRun = new Runnable()
    {
        
        @Override
        public void run ()
        {
            mWakeLock.acquire();		
            if ( BluetoothService.getInstance().getState() == 2 )
            {
                mHandlerTime.postDelayed (this, 1700);
            }
            else
            {
                // cycle through the known addresses while not connected
                if ( BluetoothAdapter.getDefaultAdapter().isDiscovering () == false && BluetoothService
								.getInstance().getState() != 1 )
                {
                    // A new try starts only when no discovery runs and the state is not 1, and the
                    // old link is stopped first. With maxIndex 2 the order is 0, 1, 2, 0 and so
                    // on.
                    BluetoothService.getInstance().stop ();
                    if ( mIndex > MainActivity.maxIndex )
                        mIndex = 0;
                    BluetoothService.getInstance().connectToAddress (MainActivity.gAddress[mIndex]);
                    mIndex++;
                }
                
                // The short delay retries quickly outside state 2; the check above keeps a try
                // that is still in state 1 from being restarted.
                mHandlerTime.postDelayed (this, 100);
            }
        }
        
    };
    /**
     * Each run checks the state: 0 turns the adapter on or restarts discovery, 1 counts up and
     * turns the adapter off from the fifth run in a row, about 12 seconds after the first, and 2
     * does nothing; it reposts itself every INTV.
     */
    private final Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // check bluetooth connection state
            mWakeLock.acquire();
            
            Log.d (TAG, "State " + BluetoothService.getInstance().getState ());
            if ( BluetoothService.getInstance().getState () == 0 )
            {
                connectingCount = 0;
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();        
                if ( btAdapter.isEnabled () == false )
                {
                    btAdapter.enable ();
                } 
                else
                {
                    // A running discovery is cancelled so a fresh scan begins.
                    if ( btAdapter.isDiscovering () )
                        btAdapter.cancelDiscovery ();
                    btAdapter.startDiscovery ();
                }
            }
            else if ( BluetoothService.getInstance().getState () == 2 )
                ;
            else if ( BluetoothService.getInstance().getState () == 1 )
            {
                connectingCount++;
                if ( connectingCount >= 5 )
                {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    btAdapter.disable ();
                }
            }
            
            handler.postDelayed (this, INTV);
        }
    };
    
    
    
    @SuppressLint ("NewApi")
	@Override
    public void onCreate ()
    {
        Log.e ("MS", "onCreate");		
        super.onCreate ();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( btAdapter == null )
        {
            Toast.makeText (this, "Bluetooth is not available", Toast.LENGTH_LONG).show ();
            stopSelf ();
        } 
        else
        {
            
            // The current time cut to int serves as request code for this PendingIntent.
            int requestID = (int) System.currentTimeMillis();
            Intent it = new Intent (this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking a
            // new one.
            it.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP |
						    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity (this, requestID, it, 0);
            
            // Notification.Builder.build exists from Jelly Bean on; older systems take the
            // deprecated constructor path.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            {
                notification = new Notification.Builder (getApplicationContext())
										.setContentTitle ("M2 Lock Service")
										.setContentInfo ("Running")
										.setSmallIcon (R.drawable.icon_service_on)
										.setContentIntent (pendingIntent)
										.build ();
            }
            else
            {
                notification = new Notification(android.R.drawable.btn_star,
						    "Locker Service Started", System.currentTimeMillis());
                notification.setLatestEventInfo (this, "M2 Lock Service",
					    "Running", pendingIntent);
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            }
            
            
            
            startForeground (NOTIFICATION_ID, notification);
            
            mHandlerTime.postDelayed (timerRun, 3000);
            
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService (Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "M2 Lock Service");
            // Not counted, so the acquire of every tick keeps this one lock, released in onDestroy.
            mWakeLock.setReferenceCounted (false);
            mWakeLock.acquire();
            
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        Log.e ("MS", "onStartCommand");
        return super.onStartCommand (intent, flags, startId);
    }
    
    @Override
    public void onDestroy ()
    {
        Log.e ("MS", "onDestroy");
        mHandlerTime.removeCallbacks (timerRun);
        if ( mWakeLock != null )
            mWakeLock.release ();
        // false keeps the notification shown after leaving foreground.
        stopForeground (false);
        super.onDestroy ();
    }
    
    /**
     * On each found device, connects only if it is bonded, has the expected name and reports an
     * RSSI above -100; a missing RSSI reads as Short.MIN_VALUE and fails. Discovery is stopped
     * before connecting.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver ()
    {
        
        @Override
        @SuppressWarnings("deprecation")
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ( BluetoothDevice.ACTION_FOUND.equals (action) )
            {
                BluetoothDevice device =
	        			intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                short rssi = 
	        			intent.getShortExtra (BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Log.d (TAG, device.getName () + " RSSI:" + rssi + " " + device.getAddress ());
                // connect to a bonded locker that is close enough
                if ( device.getBondState () == BluetoothDevice.BOND_BONDED && 
                        device.getName ().equals ("Gigawin Locker") && rssi > -100 )
                {
                    
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();        
                    
                    if ( btAdapter.isDiscovering () )
                        btAdapter.cancelDiscovery ();
                    
                    BluetoothService.getInstance().connectToAddress (device.getAddress ());
                }
            }
        }
        
    };
}
