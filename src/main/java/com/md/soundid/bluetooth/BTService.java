package com.md.soundid.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.md.soundid.atcommands.ATCommand;
import com.md.soundid.atcommands.ATCommands;
import com.md.soundid.earprint.MainActivity;
import com.md.soundid.earprint.SplashScreen;
import com.md.soundid.utils.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Holds at most one headset socket at a time. A ConnectPairedDeviceThread searches and connects,
 * then a ConnectedThread serves AT commands. Results and state changes go back through the
 * caller's Handler.
 */
public class BTService
{
    public static final String TAG = "BTService";
    private static final String PREFIX_ADDR_SOUNDID = "00:14:9D";
    // Standard SerialPortService ID
    private static final UUID SerialPortServiceClass_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Service has been stopped */
	private boolean m_bServiceStopped = true;

    /** The local BT adapter */
    private BluetoothAdapter mBluetoothAdapter;

    /** The BT connected device */
	private BluetoothDevice m_soundIdDevice = null;

    /** The connection sockets*/
    private BluetoothSocket mmSocket;

    /** The connection streams */
    private OutputStream mmOutStream;
    private InputStream mmInStream;

    /** Reference to the Context */
    private Context mContext;

    /** Handler to callback the caller */
    private Handler mCallerHandler;
    /** Handler to use by caller to send orders */
    private Handler mCommunicationHandler;

    /** Tells if a tryConnect() is running */
    private boolean tryConnectIsActive = false;

    /** Current BT status  */
    private int mState;

    /**
     * Indexed by the STATE_ constants, so the order must follow values 0 to 6.
     */
    public static final String[] STATE_TITLES = {"No Bluetooth", "Bluetooth Disabled", "Bluetooth Enabled",
                                                 "Discoverying", "Connecting", "Connected", "Disconnected"};
    /** Bluetooth states */
	public static final int STATE_NO_BLUETOOTH = 0;
	public static final int STATE_DISABLED = 1;
    public static final int STATE_IDLE = 2;
    public static final int STATE_FINDING = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;

    /** Messages or results send to the caller */
    public static final int MESSAGE_STATE_CHANGED = 0;
    public static final int MESSAGE_FIND_STARTED = 1;
    public static final int MESSAGE_FIND_FINISHED = 2;
    public static final int MESSAGE_CNX_FAILED = 3;
    public static final int MESSAGE_CNX_LOST = 4;
    public static final int MESSAGE_COMMAND = 5;
    public static final int MESSAGE_RESULT = 6;

    /** The cached headset address for connection */
    public static String lastBtAdd = "";

    /** Counter of tryConnect() entries */
    public static int tryConnectCntr = 0;

    /** Maximum number of consecutive tryConnect() step */
    public static final int TRY_CONNECT_MAX = 8;

    /** Indicates that the BT is being restarted */
    public static boolean rebootBT_InProgress = false;

    /** Indicates that a headset reboot msg has to be displayed */
    public static boolean rebootHeadsetMsg = false;

    /** Indicates that permission message asking to restart BT shall be displayed on main activity */
    public static boolean BtRestartPermissionMsg = false;

    /** Requests a BT restart before the next connection attempt. */
	public static boolean restartBluetooth = false;

    /**
     *  Thread trying to connect to the device.
     *  This is the first step in the connection process.
     */
    private ConnectPairedDeviceThread mConnectThread = null;

    /**
     *  This is the second step where communication with the device
     *  can be made.
     */
	private ConnectedThread mConnectedThread;

    /**
     * Constructor. Prepares a new BT session.
     * @param context  The UI Activity Context
     * @param handler  A Handler to send messages back to the UI Activity
     */
    public BTService(Context context, Handler handler)
    {
        MyLog.w(TAG, "BTService()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        m_bServiceStopped = true;
        mCallerHandler = handler;
        mContext = context;
        mState = STATE_NO_BLUETOOTH;
        if (mBluetoothAdapter != null)
        {
            // With no adapter the state stays STATE_NO_BLUETOOTH.
            mState = mBluetoothAdapter.isEnabled() ? STATE_IDLE : STATE_DISABLED;
        }
   }

	/**
	 * Set the current state to the new state
	 * @param	newState	The new state
	 */
    private synchronized void setState(int newState)
    {
    	MyLog.i(TAG, ">>>*** +++SYNCHRONIZED: setState(" + newState + ")");
    	mState = newState;
        sendMsg(MESSAGE_STATE_CHANGED, newState);
    	MyLog.i(TAG, ">>>*** ---SYNCHRONIZED: setState(" + newState + ")");
    }

    public void setEnabled()
    {
    	// This sends no MESSAGE_STATE_CHANGED and takes no monitor.
    	mState = STATE_IDLE;
    }

    /**
     * Return the current connection state. */
    public synchronized int getState()
    {
    	MyLog.i(TAG, "*** SYNCHRONIZED: getState(), state = " + mState);
        return mState;
    }

    public void waitAllMessageSended()
    {
        MyLog.w(TAG, "++waitAllMessageSended()");
        if(mConnectedThread != null)
            mConnectedThread.waitAllMessageSended();
        MyLog.w(TAG, "--waitAllMessageSended()");
    }

    /**
     * Start this service.
     */
    public synchronized void start()
    {
        MyLog.w(TAG, "*** +++SYNCHRONIZED: Service started");
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Registers the receiver again on the current context.
        setContext(mContext);
        MyLog.w(TAG, "*** ---SYNCHRONIZED: Service started");
    }

    public synchronized void setContext(Context context)
    {
    	MyLog.w(TAG, "*** +++SYNCHRONIZED: setContext() " + String.valueOf(context));
    	Context old_context = mContext;
    	mContext = context;

    	if(mContext != null)
    	{
    	    // Register for broadcasts when a device is discovered
	        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	        mContext.registerReceiver(mReceiver, filter);

	        // Register for broadcasts when discovery has finished
	        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	        mContext.registerReceiver(mReceiver, filter);

	        // Register for broadcasts when discovery has started
	        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	        mContext.registerReceiver(mReceiver, filter);
	    }

    	// The old context is unregistered only after the new one is registered, and only when they
    	// differ.
    	if(old_context != null && old_context != mContext)
    	    old_context.unregisterReceiver(mReceiver);

        MyLog.w(TAG, "*** ---SYNCHRONIZED: setContext() " + String.valueOf(context));
    }


    /**
     * Stop all threads.
     * Call this when BT service is not required anymore.
     */
    public synchronized void stop()
    {
    	MyLog.w(TAG, "+++SYNCHRONIZED: stop() ");
        stopThreads();

        // The context is nulled after unregistering so a second stop does not unregister again.
        // Unregistering an unknown receiver throws IllegalArgumentException.
        if(mContext != null)
        {
            // Unregister broadcast listeners
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }
   		MyLog.w(TAG, "Service stopped");
        setState(STATE_IDLE);
    	MyLog.w(TAG, "---SYNCHRONIZED: stop() ");
    }

    /**
     *  Stop all threads.
     *  Call this when BT service is not required anymore.
     *  Kills the application when a BT restart is ongoing or when
     *  the connection thread does not end in time.
     */
    public void newStop()
    {
        MyLog.w(TAG, "+++newStop() ");
        tryConnectCntr = 0;   // Reset the number of tries
        boolean restartApp = false; // Should the application be restarted ?

        // Because of a previously ongoing restart. Kill the application
        if(rebootBT_InProgress)
        {
            int cntr = 0;
            // Polled every 200 ms with no upper bound. The process is then killed unconditionally,
            // so nothing below runs.
            while(rebootBT_InProgress)
            {
                cntr++;
                MyLog.i(TAG, "waiting in newStop(), because restart-BT is alreay in progress ...: " + cntr);
                try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            MyLog.e(TAG, "*********** killing app ... ****************");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // The connection thread is still running. Wait at most 12 sec !!!
        if(mConnectThread != null)
        {
            MyLog.w(TAG, "+" + "stopConnectThread" + "1");
            // This assumes a stuck connect. It is cleared only when tryConnectIsActive drops
            // within the wait.
            restartApp = true;
            mConnectThread.m_StopThread = true;
            // 30 polls × 400 ms = 12 s. restartApp stays true only if TryConnect is still active
            // at every poll.
            for(int cntr = 0; cntr < 30; cntr++)
            {
                if(tryConnectIsActive == false)
                {
                    MyLog.w(TAG, "break: tryConnectIsActive: " + tryConnectIsActive);
                    restartApp = false;
                    break;
                }
                MyLog.w(TAG, "waiting in newStop(): " + cntr);
                try { Thread.sleep(400); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            mConnectThread = null;
            MyLog.w(TAG, "-" + "stopConnectThread" + "1");
        }

        // Stop the connected thread
        if(mConnectedThread != null)
        {
            MyLog.w(TAG, "+" + "stopConnectedThread" + "2");
            mConnectedThread.cancel();
            mConnectedThread = null;
            MyLog.w(TAG, "-" + "stopConnectedThread" + "2");
        }

        // Stop listening
        if(mContext != null)
        {
            // Unregister broadcast listeners
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
        }

        MyLog.w(TAG, "Service stopped");
        // The field is written directly instead of through setState. newStop is not synchronized,
        // and setState would block while TryConnect holds the service monitor.
        mState = STATE_IDLE;
        sendMsg(MESSAGE_STATE_CHANGED, STATE_IDLE);

        // The app shall be restarted to make the BT connectable again
        // This will be done at the end because the process is killed
        // immediately !
        if(restartApp)
        {
            // Inform main activity that a restart has to be done
            if(MainActivity.getMainInstance() != null)
                MainActivity.getMainInstance().setRestartBTMsg(true);
            else if(SplashScreen.getMainInstance() != null)
                SplashScreen.getMainInstance().setRestartBTMsg(true);
            // killProcess does not return, so the UI flag above must be set first.
            MyLog.e(TAG, "*********** killing app ... ****************");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        MyLog.w(TAG, "---newStop() ");
    }

    /**
     * Stop all threads
     */
    public void stopThreads()
    {
    	MyLog.w(TAG, "++stopThreads()");
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null)
        {
        	MyLog.w(TAG, "++" + "stopConnectThread" + "_1");
            mConnectThread.cancel();
            mConnectThread = null;
        	MyLog.w(TAG, "--" + "stopConnectThread" + "_1");
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
        	MyLog.w(TAG, "++" + "stopConnectedThread" + "_2");
            mConnectedThread.cancel();
            mConnectedThread = null;
        	MyLog.w(TAG, "--" + "stopConnectedThread" + "_2");
        }
    	MyLog.w(TAG, "--stopThreads()");
    }

    /**
     * Return informations about the adapter and the headset
     */
    public String getInfo()
    {
        String res = "";
        // Requires an adapter, which is not available in STATE_NO_BLUETOOTH.
        res += "Adapter name : " + mBluetoothAdapter.getName() + "\n";
        res += "Adapter address : " + mBluetoothAdapter.getAddress() + "\n";
        res += "Enabled : " + mBluetoothAdapter.isEnabled() + "\n";

        if (m_soundIdDevice == null)
            res += "No headset found !\n";
        else
        {
            res += "Headset name : " + m_soundIdDevice.getName() + "\n";
            res += "Headset address : " + m_soundIdDevice.getAddress() + "\n";
        }
        return res;
    }

    public boolean isHeadsetFound()
    {
    	return (m_soundIdDevice != null);
    }

    /**
     * Returns the handler to use to communicate with the BT.
     * This handler can only be used when the communcation is established with the headset.
     */
    public Handler getCommunicationHandler()
    {
        // Stays null until the connected thread has built its handler.
        return mConnectedThread == null ? null : mConnectedThread.getHandler();
    }

    public synchronized void find(int delay)
    {
        MyLog.w(TAG, "*** +++SYNCHRONIZED: find()");

        // Change current state
        setState(STATE_FINDING);

        // Cancel any thread attempting to make a connection
        stopThreads();

        // Launch connect searching process with delay
        mConnectThread = new ConnectPairedDeviceThread(delay);
        mConnectThread.start();

        MyLog.w(TAG, "*** ---SYNCHRONIZED: find()");
    }


	/*****************************************
     * Does nothing.
	 *****************************************/
	public synchronized void connect()
	{
	}

    /**
     *  Connection to the device.
     *  This will only try to connect to a unique device.
     */
 	synchronized boolean TryConnect(BluetoothDevice device)
 	{
 		boolean res = false;
 		MyLog.i(TAG, "*** +++SYNCHRONIZED: TryConnect() device = " + device.getAddress());

        // A second connect is refused while a socket is held. No MESSAGE_CNX_FAILED is sent on
        // this path.
        if(mmSocket != null)
        {
            MyLog.w(TAG, "A device is already connected!");
            MyLog.i(TAG, "*** ---SYNCHRONIZED: TryConnect()");
            return false;
        }
        // newStop polls this flag from another thread to decide whether to kill the process. It
        // must be cleared on every return path after this point.
        tryConnectIsActive = true;
        BluetoothSocket tmp = null;

        // Get a socket for a connection with the
        // given BluetoothDevice

        try
        {
            // The socket kind depends on the counter's parity, and the counter is raised once per
            // search run. Run 1 uses the standard socket, run 2 the insecure one, and so on. All
            // devices tried within one run use the same kind. If the insecure call throws, the
            // standard socket is tried instead.
            MyLog.w(TAG, ">>> tryConnectCntr: " + tryConnectCntr);

            // Alternate between the insecure and the standard socket
            if((tryConnectCntr % 2) == 0)
            {
                MyLog.w(TAG, ">>> using reflection createInsecureRfcommSocket, tryConnectCntr: " + tryConnectCntr);
                // The device is replaced by the adapter's own object for the same address. That
                // object is the one stored in m_soundIdDevice on success.
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());
                Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                tmp = (BluetoothSocket) m.invoke(device, 3);
            }
            else
            {
                MyLog.w(TAG, ">>> using standard methodcreate - RfcommSocketToServiceRecord, tryConnectCntr: " + tryConnectCntr);
                tmp = device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
            }
        }
        catch (Exception e)
        {
            MyLog.e(TAG, "create() new connection method failed1", e);
            try
            {
                MyLog.w(TAG, "trying old connection method ...");
                tmp = device.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
            }
            catch (Exception e1)
            {
                mmSocket = null;
                MyLog.e(TAG, "create() old connection method failed", e1);
                // This flag must be reset on this early return too. Otherwise newStop would wait
                // the full 12 s and then kill the process.
                tryConnectIsActive = false;
                MyLog.i(TAG, "*** ---SYNCHRONIZED: TryConnect()");
                return res;
            }
        }

        boolean connectResult = false;

        // Make a connection to the BluetoothSocket
        try
        {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            tmp.connect();
            connectResult = true;
            tryConnectCntr = 0;
            // The socket and device are stored only after connect() returns, so mmSocket stays
            // null for the whole blocking call. This method holds the service monitor during that
            // call, so getState, setState, stop and find block until it returns.
            mmSocket = tmp;
            m_soundIdDevice = device;

            MyLog.i(TAG, "DEVICE CONNECTED!");
        }
        catch (IOException e)
        {
            MyLog.e(TAG, "Could not connect", e);
            try
            {
                tmp.close();
            }
            catch (IOException e2)
            {
                MyLog.e(TAG, "close() of failed socket failed", e2);
            }
        }

        if (connectResult)
        {
            // Manage the connection in a separate thread
            connected();
        }
        else
        {
            // This goes through sendMsg, so the failure is not reported once a stop has been
            // requested.
            connectionFailed();
        }
         // Reached on both success and failure.
         tryConnectIsActive = false;
     	 MyLog.i(TAG, "*** ---SYNCHRONIZED: TryConnect()");
         return connectResult;
 	}


    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     */
    private synchronized void connected()
    {
        // Clearing mConnectThread here means the m_StopThread = true set after a successful
        // connect does not silence later messages such as MESSAGE_FIND_FINISHED. It also means a
        // later stopThreads will not cancel the finished search thread.
        MyLog.w(TAG, "+++SYNCHRONIZED: connected()");

        // Forget the thread that completed the connection
        if (mConnectThread != null)
            mConnectThread = null;

        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread();
        mConnectedThread.start();

        MyLog.w(TAG, "---SYNCHRONIZED: connected()");
    }

    /***********************************************************
     * Execute a bluetooth command
     * No UI task must be called here !!!
     * Return value can be from Integer, Boolean, String or
     * null when an error occured
     ***********************************************************/
    public Object execCommand(ATCommand at, String[] param, boolean debug)
    {
        Object result;
    	MyLog.d(TAG,"execCommand=" + at.toString());

    	// mState is read without the monitor. A null result means either "not connected" or "I/O
    	// failed".
    	if(mState != STATE_CONNECTED)
    	{
    		result = null;
    		return result;
    	}

    	try
    	{
        	result = at.execCommand(mmOutStream, mmInStream, param, debug);
    	}
    	catch (IOException ioe)
    	{
    		MyLog.e(TAG, "Could not execute command", ioe);
    		connectionLost();
    		result = null;
    	}

        return result;
    }

    /**
     * Immediate close connection to the device
     */
    private void closeConnection()
    {
    	MyLog.d(TAG,"closeConnection");
		if(mmSocket != null)
		{
	    	if(mmInStream != null)
			{
		        // Close the socket in
		        try
		        {
		    		mmInStream.close();
		        }
		        catch (Exception e)
		        {
		            MyLog.e(TAG, "close() of connect inStream failed", e);
		        }
	    		mmInStream = null;
			}


	    	if(mmOutStream != null)
			{
		        // Close the socket out
		        try
		        {
		        	mmOutStream.close();
		        }
		        catch (Exception e)
		        {
		            MyLog.e(TAG, "close() of connect outStream failed", e);
		        }
		        mmOutStream = null;
			}

			// Close the socket
			try
			{
			    mmSocket.close();
	        }
	        catch (Exception e2)
	        {
	            MyLog.e(TAG, "close() of connect socket failed", e2);
	        }

			mmSocket = null;

			// Both states are sent so the caller sees the drop and then the idle state. Nothing is
			// sent when no socket was held.
			setState(STATE_DISCONNECTED);
			setState(STATE_IDLE);
		}
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed()
    {
        MyLog.w(TAG, "Connection failed");

        // Send a failure message back to the Activity
        sendMsg(MESSAGE_CNX_FAILED);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost()
    {
        MyLog.w(TAG, "Connection lost");
        closeConnection();
        // closeConnection already sent STATE_IDLE when a socket was held, so the caller may get it
        // twice.
        setState(STATE_IDLE);

        // Send a lost message back to the Activity
        sendMsg(MESSAGE_CNX_LOST);
    }

   /*****************************************
    * Restart Bluetooth adapter
    *****************************************/
   private void restartBT()
   {
       MyLog.w(TAG, ">>> initial BT state: " + mBluetoothAdapter.getState());
       // A disabled adapter is left as is, and the restart flags are not touched.
       if(mBluetoothAdapter.isEnabled())
       {
           // Flag the restart as in progress
           rebootBT_InProgress = true;
           // Disable the bluetooth
           mBluetoothAdapter.disable();
           // Wait for the state to become OFF
           while(mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF)
           {
               MyLog.w(TAG, ">>> waiting for turning OFF, BT state: " + mBluetoothAdapter.getState());
               try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
           }
           MyLog.w(TAG, ">>> BT state: " + mBluetoothAdapter.getState());

           try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

           // Enable the bluetooth
           mBluetoothAdapter.enable();
           // Wait for the state to become ON
           while(mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
           {
               MyLog.w(TAG, ">>> waiting for turning ON, BT state: " + mBluetoothAdapter.getState());
               try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
           }
           // newStop waits on this flag. It drops only after the adapter has gone fully OFF and
           // back ON, each polled every 300 ms.
           rebootBT_InProgress = false;

           // No more restart permission has to be asked
           BtRestartPermissionMsg = false;

           // Inform main activity that a restart was done
            if(MainActivity.getMainInstance() != null)
                MainActivity.getMainInstance().setRestartBTMsg(false);
            else if(SplashScreen.getMainInstance() != null)
                SplashScreen.getMainInstance().setRestartBTMsg(false);
       }
       MyLog.w(TAG, ">>> final BT state: " + mBluetoothAdapter.getState());
   }

    /**
     * Sends a message to the caller.
     * @param   msg The message id.
     */
    private void sendMsg(int   msg)
    {
        MyLog.d(TAG, "sendMsg(): Msg:" + msg);
        // While a connect thread exists with its stop flag set, every message to the caller is
        // dropped, including state changes. newStop clears mConnectThread after setting that
        // flag, so its STATE_IDLE message still goes out.
        if((mConnectThread != null) && (mConnectThread.m_StopThread == true))
        {
            MyLog.w(TAG, "****EXIT sendMsg() beacuse m_StopThread is TRUE");
            return;
        }
        // Send a message back to the Activity
        mCallerHandler.obtainMessage(msg).sendToTarget();
    }

    private void sendMsg(int   msg, int param)
    {
        MyLog.d(TAG, "sendMsg(): Msg:" + msg);
        if((mConnectThread != null) && (mConnectThread.m_StopThread))
        {
            MyLog.w(TAG, "****EXIT sendMsg() beacuse m_StopThread is TRUE");
            return;
        }
        // Send a message back to the Activity
        mCallerHandler.obtainMessage(msg, param, -1).sendToTarget();
    }

    /**
     * Paired device pairing.
     * This thread tries to connect to the cached
     * connection. If it is not OK, it will try to connect
     * to all paired SoundID devices. If any is OK, the connection
     * is cached.
     */
    private class ConnectPairedDeviceThread extends Thread
    {
        private static final String TAG = "BTService > ConnectPairedDevThread";

        /** Signals that a stop was requested */
        private volatile boolean m_StopThread = false;

        /** Signals that the discovery has ended */
        private boolean m_bEndOfDiscover = false;

        /** First Connection Delay */
        private int m_delay = 0;

        /** Wait before connecting to further devices */
        private boolean secondDelay = false;

        /** The device list */
        ArrayList<BluetoothDevice> m_DevList = null;

        ConnectPairedDeviceThread(int delay)
        {
            m_delay = delay;

            // Be sure to have an empty device list
            synchronized (this)
            {
                m_DevList = new ArrayList<BluetoothDevice>();
            }
        }

        public void run()
        {
            MyLog.d(TAG, "++run()");
            int cntr = 0;

            // Cancel any ongoing discovery
            mBluetoothAdapter.cancelDiscovery();

            // Restart BT to reinitialize it
            if(restartBluetooth)
            {
                // The flag is consumed once. This run only cycles the adapter and reports
                // MESSAGE_FIND_FINISHED, and the caller must call find again. The counter reset
                // makes the next search start with the standard socket.
                MyLog.w(TAG, "BT restart will begin");
                restartBluetooth = false;
                restartBT();
                rebootHeadsetMsg = true;
                tryConnectCntr = 0;
                sendMsg(MESSAGE_FIND_FINISHED);
                return; // ===>>> Simply exit the thread because we'll start again later
            }

            secondDelay = false;
            tryConnectCntr++;
            MyLog.d(TAG, "tryConnectCntr: " + tryConnectCntr);
            // The counter survives across runs and is reset only on success, on newStop and on a
            // BT restart. Runs 1 to 7 try to connect. Run 8 gives up, resets the counter and asks
            // the UI for a restart permission.
            if(tryConnectCntr >= TRY_CONNECT_MAX)
            {
                // Inform the caller of the failure
                // so that it can request a restart
                // of the bluetooth
                tryConnectCntr = 0;
                // UI dialog box
                BtRestartPermissionMsg = true;
                // Indicates the end of connection
                sendMsg(MESSAGE_FIND_FINISHED);
                return; // ===>>> Simply exit the thread because we did our best
            }


            // Delay connect attempt
            if(m_delay > 0)
            {
                // The stop flag is not checked during this first delay.
                try
                {
                    MyLog.d(TAG, "Connect delay: " + m_delay);
                    Thread.sleep(m_delay);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            MyLog.d(TAG, "Connect thread started");

            // Loop to find all devices
            try
            {
                synchronized (this)
                {
                    // The search holds this thread object's monitor, which addDevice and
                    // endOfDiscovery also need. Those calls wait until the search leaves this
                    // block. cancel takes no monitor, so a caller holding the service monitor
                    // does not wait for the search while the search waits in TryConnect.
                    m_soundIdDevice = null;

                    // Checks if any paired devices
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    // With no bonded devices the run reports MESSAGE_FIND_FINISHED without any
                    // attempt.
                    if(pairedDevices.size() > 0)
                    {
                        // Loop through paired devices
                        if(!lastBtAdd.equals(""))
                        {
                            // First try the last connected device
                            for(BluetoothDevice device : pairedDevices)
                            {
                                if(m_StopThread)
                                    break;

                                String add = device.getAddress();

                                MyLog.d(TAG, "dev address = " + add + " last add = " + lastBtAdd);
                                // The cached address is compared trimmed and case-insensitively.
                                // It is tried even if it lacks the SoundID prefix.
                                if(add != null && add.trim().equalsIgnoreCase(lastBtAdd.trim()))
                                {
                                    MyLog.d(TAG, "trying to connect to last dev: " + add);

                                	// Set once the cached device has been tried. From then on,
                                	// every further device in this run is preceded by the 1 s
                                	// pause.
                                	secondDelay = true;
                                    if(TryConnect(device) == true)
                                    {
                                        MyLog.d(TAG, "connected to last dev successfully!");
                                        // Memorize current device
                                        lastBtAdd = add;
                                        // Inform mainActivity to update persistent data
                                        if(MainActivity.getMainInstance() != null)
                                            MainActivity.getMainInstance().setLastBtAdd(lastBtAdd);
                                        // mConnectThread was already cleared by connected(), so
                                        // this message is not suppressed by the stop flag set
                                        // next.
                                        sendMsg(MESSAGE_FIND_FINISHED);
                                        m_StopThread = true;
                                        return;
                                    }
                                }
                            }
                        }
                        MyLog.w(TAG, "failed to connect to last dev!");
                        for(BluetoothDevice device : pairedDevices)
                        {
                            if(m_StopThread)
                                break;

                            // Checks if paired device is a SOUND-ID
                            String add = device.getAddress();

                            // Addresses are uppercased first, so PREFIX_ADDR_SOUNDID must stay
                            // uppercase.
                            if(add != null && add.toUpperCase().startsWith(PREFIX_ADDR_SOUNDID))
                            {
                                // Skip the last device, it was already tried above
                                if(add.trim().equalsIgnoreCase(lastBtAdd.trim()))
                                    continue; // ===>> Immediately continue the loop

                                // Wait before a further connection attempt
                                if(secondDelay)
                                {
                                    // 10 × 100 ms gives the 1 s pause. The stop flag is checked
                                    // every 100 ms, so a stop request ends the run within one
                                    // step.
                                    for(cntr=0; cntr<10; cntr++)
                                    {
                                        if(m_StopThread)
                                            break;
                                        try
                                        {
                                            MyLog.d(TAG, "second delay: " + cntr);
                                            Thread.sleep(100);
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                   if(m_StopThread)
                                       break;
                                }

                                // Try to connect
                                MyLog.d(TAG, "trying to connect to new dev: " + add);

                                if(TryConnect(device) == true)
                                {
                                    MyLog.d(TAG, "connected to new dev successfully!");
                                    // Memorize current device
                                    lastBtAdd = add;
                                    // Inform mainActivity to update persistent data
                                    if(MainActivity.getMainInstance() != null)
                                        MainActivity.getMainInstance().setLastBtAdd(lastBtAdd);
                                    sendMsg(MESSAGE_FIND_FINISHED);
                                    m_StopThread = true;
                                    return;
                                }
                            }
                        }

                        // Display connection has failed for all obtained devices
                        MyLog.w(TAG, "failed to connect to new dev(s)!");
                    }
                }
                // Tell the caller the search has completed
                sendMsg(MESSAGE_FIND_FINISHED);
            }
	        catch (Exception e)
            {
                MyLog.e(TAG, "run", e);
                e.printStackTrace();
            }
            finally
            {
                MyLog.d(TAG, "Connect thread stopped");
            }
	        MyLog.d(TAG, "--run()");
        }

        public synchronized void addDevice(BluetoothDevice  dev)
        {
            MyLog.i(TAG, "*** +++SYNCHRONIZED: addDevice() dev=" + dev.getAddress());

            // Devices arriving after a stop request are ignored.
            if(m_StopThread == false)
                m_DevList.add(dev);

            MyLog.i(TAG, "*** --SYNCHRONIZED: addDevice()");
        }

        public synchronized void endOfDiscovery()
        {
            MyLog.i(TAG, "*** +++SYNCHRONIZED: endOfDiscovery()");
            m_bEndOfDiscover = true;
            MyLog.i(TAG, "*** ---SYNCHRONIZED: endOfDiscovery()");
        }

        public void cancel()
        {
            MyLog.i(TAG, "*** +++SYNCHRONIZED: cancel()");
            // The flag is set before the socket is closed, so the search loops and sendMsg see the
            // stop first.
            m_StopThread = true;
            closeConnection();
            MyLog.i(TAG, "*** ---SYNCHRONIZED: cancel()");
        }
    }


    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread
    {
      	private static final String TAG = "BTService > ConnectedThread";

      	Handler mCommunicationHandler = null;

        public ConnectedThread()
        {
        	MyLog.d(TAG, "ConnectedThread()");
            try
            {
                // The streams are stored in the service fields, which execCommand and
                // closeConnection share. On failure both are nulled and the socket is closed and
                // cleared, so run() reports the failure and a later TryConnect can connect again.
                mmInStream = mmSocket.getInputStream();
                mmOutStream = mmSocket.getOutputStream();
            }
            catch (IOException e)
            {
                mmInStream = null;
            	mmOutStream = null;
            	MyLog.e(TAG, "temp sockets not created", e);
            	try
            	{
            		mmSocket.close();
            	}
            	catch (IOException e2)
            	{
            		MyLog.e(TAG, "close() of connect socket failed", e2);
            	}
            	mmSocket = null;
            }
        }

        /** Returns the handler for this thread */
        public Handler getHandler()
        {
            return mCommunicationHandler;
        }

        /**
         * Cancel the connected thread
         */
        public void cancel()
        {
        	MyLog.d(TAG, "cancel()");
       		BTService.this.closeConnection();
       		if (mCommunicationHandler != null)
       			mCommunicationHandler.getLooper().quit();
        }

        /**
         *  Call this method to log the result
         * @param result Result to dump, may be an integer, a string, a boolean or null in case
         *               there were an error during execution of last command
         */
        public void dumpResult(Object result)
        {
            if (result == null) MyLog.d(TAG, "Got an error !");
            else
            {
                if (result.getClass() == String.class) MyLog.d(TAG, "Got string result : " + result);
                if (result.getClass() == Integer.class) MyLog.d(TAG, "Got integer result : " + result);
                if (result.getClass() == Boolean.class) MyLog.d(TAG, "Got boolean result : " + result);
            }
        }

        /***********************************************************
         * Convert a command result to a string
         * @param result Execution result, may be an integer, a string or null in case
         *               there were an error during execution of last command
         ***********************************************************/
        private String castResult(Object result)
        {
            if (result == null)
                return "Error !!!";
            else
                return result.toString();
        }

        public void waitAllMessageSended()
        {
            MyLog.d(TAG, "++waitAllMessageSended()");
            // With no handler yet, this returns immediately without the extra wait.
            if(mCommunicationHandler != null)
            {
                try
                {
                    // hasMessages sees only queued commands, not the one being handled. The fixed
                    // 400 ms wait follows for that.
                    while(mCommunicationHandler.hasMessages(MESSAGE_COMMAND) == true)
                    {
                        Thread.sleep(20);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    Thread.sleep(400);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            MyLog.d(TAG, "--waitAllMessageSended()");
        }

        public void run()
        {
            MyLog.d(TAG, "++run()");
            MyLog.d(TAG, "Connected thread started");

            try
            {
                // Just in case
                if((mmInStream == null) || (mmOutStream == null) || (mmSocket == null))
                {
                    // The socket connected, but the caller still gets MESSAGE_CNX_FAILED and no
                    // looper is started.
                    connectionFailed();
                    return;
                }

                MyLog.d(TAG, "Connected thread: state=" + mState);
                // STATE_CONNECTED is published before the command handler exists.
                // getCommunicationHandler can still return null right after this message.
                setState(STATE_CONNECTED);

                // ************
                // WARNING: All call to handleMessage()
                // shall be done in this connectedThread
                // ************
                Looper.prepare();

                // Create a new handler
                mCommunicationHandler = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        Bundle b;

                        switch (msg.what)
                        {
                            // An at command has to be executed
                            case MESSAGE_COMMAND:
                                MyLog.d(TAG, "Communication thread received a command");
                                b = msg.getData();
                                Object result = null;

                                // Keep command reference
                                int commandRef = b.getInt("commandRef");

                                try
                                {
                                    // Local copies keep this call working if closeConnection nulls
                                    // the fields from another thread mid-command.
                                    OutputStream os = mmOutStream;
                                    InputStream is = mmInStream;
                                    if (os != null && is != null)
                                    {
                                        // The sender's bundle must carry commandId as an index
                                        // into ATCommands.atCommands. Missing int keys read as 0.
                                        // An exception other than IOException leaves Looper.loop
                                        // and ends this thread.
                                        result = ATCommands.atCommands[b.getInt("commandId")].execCommand(os, is, b.getStringArray("param"), true);
                                    }
                                    else
                                    {
                                        MyLog.e(TAG, "Could not execute command because connexion closed!");
                                    }
                                }
                                catch (IOException ioe)
                                {
                                    MyLog.e(TAG, "Could not execute command", ioe);
                                    // No MESSAGE_RESULT is sent for this command. The caller gets
                                    // MESSAGE_CNX_LOST instead.
                                    connectionLost();
                                    break;
                                }
                                // The result is an Integer, Boolean, String or null, which all
                                // pass the Serializable cast.
                                dumpResult(result);
                                // Store result in bundle
                                b.putSerializable("result", (Serializable) result);
                                // The request's own bundle is sent back, with commandRef, so the
                                // caller can match the result to its request.
                                b.putInt("commandRef", commandRef);
                                Message msgBack = mCallerHandler.obtainMessage(MESSAGE_RESULT);
                                msgBack.setData(b);
                                mCallerHandler.sendMessage(msgBack);
                                break;
                        }
                    }
                };  // end of mCommunicationHandler

                // ************
                // WARNING: All call to handleMessage()
                // shall be done in this connectedThread
                // ************
                Looper.loop();
            }
            catch(Exception e)
            {
                // Reached when handleMessage throws. The looper has stopped, so no further
                // commands are handled.
                MyLog.e(TAG, "handleMessage() crashed!");
                e.printStackTrace();
            }
            finally
            {
                MyLog.d(TAG,  "Connected thread stopped");
            }

            MyLog.d(TAG, "--run()");
        }
    }

    /*****************************************
     * The BroadcastReceiver we register
     * for BluetoothAdapter.startDiscovery()
     *****************************************/
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	MyLog.w(TAG, "onReceive");
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object and its info from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        		String add = device.getAddress();

        		MyLog.i(TAG, "DEV_FOUND = " + add);
                if (add != null && add.toUpperCase().startsWith(PREFIX_ADDR_SOUNDID))
                {
                	// Only prefixed addresses are forwarded, and only while a search thread
                	// exists.
                	if(mConnectThread != null)
                		mConnectThread.addDevice(device);
                }
            }
            // When discovery is finished, inform the connect thread
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
            	if(mConnectThread != null)
            		mConnectThread.endOfDiscovery();
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                 // This is dropped like any other message while a stop is pending.
                 sendMsg(MESSAGE_FIND_STARTED);
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {
                // Nothing to do
            }
        }
    };
}
