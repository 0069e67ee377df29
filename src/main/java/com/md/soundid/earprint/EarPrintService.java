/*
 * Connects an Android activity to one headset through a BTService and keeps the headset's settings
 * in fields. BTService reports state changes, search results and AT command results to mHandler.
 * mHandler updates the fields and passes connection, mode, reset and start-screen events to the
 * single OnEarPrintConnectionListener. Settings are read or changed through sendStandardCommand,
 * which numbers each command and queues it on the BTService communication handler only while
 * connected. Once connected, a Timer runs checkMode every 2000 ms: it fetches the firmware
 * version, checks the device type, polls the global state and chooses the start screen. When no
 * headset is reachable, findHeadset shows a progress or alert dialog and asks BTService to search
 * again, and destroyService stops the whole chain.
 */
package com.md.soundid.earprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.md.soundid.atcommands.ATCommand;
import com.md.soundid.atcommands.ATCommands;
import com.md.soundid.bluetooth.BTService;
import com.md.soundid.earprint.ui.AndroidUtil;
import com.md.soundid.utils.MyLog;

import java.io.Serializable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class describes the Earprint service
 * 
 */
public class EarPrintService {

    /**
     * Request code passed to startActivityForResult in createService and matched in
     * InitBT_ActivityResult, so the answer to the Bluetooth enable prompt can be told apart from
     * other activity results.
     */
    private static final int REQUEST_ENABLE_BT = 678482;

    // Debug
    public static final String TAG = "EarPrintService";

    float m_test = 3.6f;
    /**
     * Drives checkMode and is non-null exactly while polling runs. startCheckMode creates at most
     * one, and stopCheckMode cancels it and sets it back to null.
     */
    Timer m_TimerRefresh;
    /**
     * Bound to the thread that builds this object, like mHandler, but it only carries posted
     * Runnables. Code running on the Timer thread goes through it to show or dismiss dialogs.
     */
    Handler m_Handler = new Handler();

    //set once the service has been asked to stop
    private boolean m_bServiceStopRequest = false;
    //true until the start screen has been chosen
    private boolean m_bLaunchTime = true;
    //first headset detection
    private boolean m_bFirstHeadsetDetection = true;
    //just after the connection com
    private boolean m_bJustAfterReconnection = false;
    //Bt service : Create and start the service
    private BTService m_BtService = null;
    //main activity
    private Activity m_context = null;
    //firmware version
    private FirmVersion m_firmVer = null;
    /**
     * Copy of m_firmVer.major, -1 until a 16-character firmware reply has been parsed. checkMode
     * treats -1 like a missing version and keeps asking for it.
     */
    private int m_firmLineVer = -1;
    //headset global state
    private int m_HeadsetMode = -1;
    /**
     * True while the phone's audio mode is MODE_IN_CALL. It is refreshed on each checkMode tick or
     * set through setCallMode, and when true the start screen is the personal one.
     */
    private boolean m_bCallMode = false;
    /**
     * One preset per headset mode, each -1 until read. getSoundPreset, sendSoundPreset and the
     * COMMAND_READ_PRESET reply pick one by m_HeadsetMode. Every mode other than CALL and A2DP
     * uses the environment-mode preset.
     */
    private int m_PhoneSoundPreset = -1;
    private int m_EnvModeSoundPreset = -1;
    private int m_A2DPSoundPreset = -1;
    /**
     * Volts from a millivolt reply divided by 1000, e.g. 3700 becomes 3.7f; -1 until read.
     */
    private float m_BatteryLevel = -1;
    private int m_sound_level = -1;
    /**
     * Each setting with an _ok partner keeps that flag false until a reply or the global state
     * fills it. checkMode waits for all four flags before it chooses the start screen.
     */
    private boolean m_bEnvModeStatus = false;
    private boolean m_bEnvModeStatus_ok = false;
    private int m_EnvModeType = -1;
    private boolean m_bEnvModeType_ok = false;
    private boolean m_bDemoMode = false;
    private boolean m_bDemoMode_ok = false;
    private boolean m_bFlashMode = false;
    private boolean m_bFlashMode_ok = false;
    private String m_sHeadsetShortcuts = "";
    private String m_sHeadsetPhoneNumber = "";
    /**
     * Volatile, so a read on a thread other than the one running handleMessage sees the latest
     * stored reply.
     */
    private volatile String m_sHeadsetServices = "";
    /**
     * Set by checkDeviceType from the firmware version. When true, the first checkMode tick after
     * a reconnection asks for the VMK string.
     */
    private boolean m_bVoiceMenuAllowed = true;
    /**
     * Set by sendEnvModeStatus, and cleared by the COMMAND_SET_ENV_MODE_STATUS reply or by
     * resetDefaultVariableValues. While true, setHeadsetMode still stores the mode but does not
     * notify the listener.
     */
    private boolean m_bWaitMode = false;

    //Command Id
    private int m_CurrentCommandId = 0;
    /**
     * Reference number of the latest reply. m_CurrentCommandId counts references handed out, so
     * getCommandsWaiting reports the difference between the two.
     */
    private int m_LastCommandId = 0;
    //Progress Dialogbox
    private ProgressDialog m_ProgressDialog = null;
    //Dialog Box Alert messages
    private AlertDialog m_Dialog = null;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Who to talk with
    private OnEarPrintConnectionListener m_onEarPrintHeadsetConnectionListener = null;

    /**
     * Interface which should be implemented by the applications using
     * EarPrintService, in order to receive the earprint connection events
     */
    public interface OnEarPrintConnectionListener {
        /**
         * Will be called each time connection state changed
         */
        void onEarPrintConnection(int connectionState);

        /**
         * Called from setHeadsetMode with the validated mode, except while an environment status
         * change is waiting for its reply.
         */
        void onEarPrintNewHeadsetMode(int headsetMode);

        /**
         * Receives the Boolean carried by the COMMAND_RESET reply, which sendResetFactory queues
         * last.
         */
        void onEarPrintResetDone(boolean bResult);

        /**
         * Called once per launch from checkMode on the Timer thread; the second argument is true
         * only when the tools screen is chosen.
         */
        void onEarPrintStartScreen(MainActivity.EarPrintScreen screen, boolean needConnectedAlert);
    }

    /**
     * The Handler that gets information back from the BTService
     */
    private final Handler mHandler = new Handler() {
        // Runs on the looper of the thread that built this object, receiving BTService's state
        // changes, search events and command results. Any exception raised while handling, such as
        // a failed cast or a reply string too short to parse, is caught at the end. It is logged
        // and the message is dropped.
        @Override
        public void handleMessage(Message msg) {
            MyLog.d(TAG, "> handleMessage, msg=" + msg.what);
            try {
                switch (msg.what) {

                // BtService message type : State Changed
                case BTService.MESSAGE_STATE_CHANGED:
                    // The listener sees every state change first, before the connected or
                    // disconnected handling below.
                    MyLog.w(TAG, "MESSAGE_STATE_CHANGED : " + BTService.STATE_TITLES[msg.arg1]);
                    if (m_onEarPrintHeadsetConnectionListener != null) {
                        m_onEarPrintHeadsetConnectionListener.onEarPrintConnection(msg.arg1);
                    }
                    switch (msg.arg1) {
                    // We have a connection with the headset
                    case BTService.STATE_CONNECTED:
                        debug("Connected to the headset");
                        // The state is read again because it may have changed since the message
                        // was queued; only a service that is still connected starts polling.
                        if (m_BtService.getState() == BTService.STATE_CONNECTED) {
                            //check the Headset mode
                            m_bJustAfterReconnection = true;
                            startCheckMode();
                            //close the 'Detecting Headset' if opened
                            stopDetectingProgress();
                            // Reset so that a later search starts with the "detecting" progress
                            // texts rather than the "not detected" ones.
                            m_bFirstHeadsetDetection = true;
                        }
                        break;
                    // We are disconnected
                    case BTService.STATE_DISCONNECTED:
                        // Polling stops before anything else, so checkMode queues no more commands
                        // for the lost link.
                        stopCheckMode();

                        //Wait 1,5 seconds after the disconnection
                        MyLog.w(TAG, "+++disconnected delay!");
                        try {
                            // Blocks this handler's thread for 1500 ms, so any message queued
                            // behind this one also waits that long.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        MyLog.w(TAG, "---disconnected delay!");
                        break;
                    }
                    break;
                // BtService message type : Find started
                case BTService.MESSAGE_FIND_STARTED:
                    MyLog.i(TAG, "MESSAGE_FIND_STARTED");
                    debug("Discovering devices ...");
                    break;

                // BtService message type : Find finished
                case BTService.MESSAGE_FIND_FINISHED:
                    MyLog.i(TAG, "MESSAGE_FIND_FINISHED");
                    // Checks whether the search found the headset and, if not, starts another
                    // search.
                    findFinished();
                    break;

                // BtService message type : Connection failure
                case BTService.MESSAGE_CNX_FAILED:
                    debug("Could not connect to the headset");
                    MyLog.w(TAG, "MESSAGE_CNX_FAILED");
                    // A new search starts only when BTService is idle; false delays it by 2000 ms.
                    if (m_BtService.getState() == BTService.STATE_IDLE) {
                        MyLog.i(TAG, "Bluetooth is enabled");
                        findHeadset(false);
                    }
                    break;

                // BtService message type : Connection lost
                case BTService.MESSAGE_CNX_LOST:
                    debug("Connection to the headset has been lost");
                    MyLog.w(TAG, "MESSAGE_CNX_LOST");
                    // Cached settings, firmware and command counters are cleared before searching,
                    // so nothing from the lost connection carries over to the next headset.
                    resetDefaultVariableValues();
                    findHeadset(false);
                    break;

                // BtService message type : command result
                case BTService.MESSAGE_RESULT:
                    //if we are not connected, ignored the message
                    if (m_BtService.getState() != BTService.STATE_CONNECTED) {
                        MyLog.w(TAG,
                                "Message receive when not connected, state="
                                        + m_BtService.getState());
                        break;
                    }
                    // commandId selects the ATCommands entry and the switch case below. commandRef
                    // is the number sendStandardCommand gave the command, and result is the parsed
                    // reply or null.
                    Bundle b = msg.getData();
                    int cmdId = b.getInt("commandId");
                    int commandRef = b.getInt("commandRef");
                    // Recording the reference makes getCommandsWaiting shrink as replies arrive.
                    m_LastCommandId = commandRef;
                    //warning delayed commands?
                    if (commandRef < m_CurrentCommandId - 2) {
                        // Logged when a reply lags more than two commands behind. For example,
                        // current 10 and reference 7 give 7 < 8 and "3 delayed commands!".
                        MyLog.w(TAG, (m_CurrentCommandId - commandRef)
                                + " delayed commands!");
                    }
                    //debug message
                    String commandTitle = ATCommands.atCommands[cmdId].getTitle();
                    Serializable result = b.getSerializable("result");
                    String msgRes;
                    // A null result is logged as "NULL" and skips the switch, so no cached field
                    // changes.
                    if (result == null) {
                        msgRes = "NULL";
                    } else {
                        msgRes = result.toString();
                    }
                    MyLog.i(TAG, "MESSAGE_RESULT - " + commandTitle + ": "
                            + msgRes);
                    debug(commandTitle + " : " + msgRes);

                    //list of the messages
                    if (result != null) {
                        switch (cmdId) {

                        // headset mode
                        case ATCommand.COMMAND_MODE:
                            // Expects an Integer; setHeadsetMode turns values outside the four
                            // known modes into UNKNOWN.
                            setHeadsetMode((Integer) result);
                            break;

                        // sound preset of the current mode
                        case ATCommand.COMMAND_READ_PRESET:
                            // The reply is filed under whichever mode is current when it arrives.
                            // A mode change between request and reply therefore puts it in another
                            // preset field.
                            if (m_HeadsetMode == HeadsetMode.CALL) {
                                m_PhoneSoundPreset = (Integer) result;
                            } else if (m_HeadsetMode == HeadsetMode.A2DP) {
                                m_A2DPSoundPreset = (Integer) result;
                            } else {
                                m_EnvModeSoundPreset = (Integer) result;
                            }
                            break;

                        // sound level
                        case ATCommand.COMMAND_READ_SOUND_LM:
                            m_sound_level = (Integer) result;
                            break;

                        // reset factory
                        case ATCommand.COMMAND_RESET:
                            Boolean bResult = (Boolean) result;
                            if (m_onEarPrintHeadsetConnectionListener != null) {
                                m_onEarPrintHeadsetConnectionListener
                                        .onEarPrintResetDone(bResult);
                            }
                            break;

                        // environment mode status
                        case ATCommand.COMMAND_READ_ENV_MODE_STATUS:
                            // For this read reply, 1 means on; the global state and
                            // sendEnvModeStatus use the opposite coding, where 0 means on.
                            m_bEnvModeStatus = ((Integer) result == 1);
                            m_bEnvModeStatus_ok = true;
                            break;

                        // environment mode type
                        case ATCommand.COMMAND_READ_ENV_MODE_TYPE:
                            m_EnvModeType = (Integer) result;
                            m_bEnvModeType_ok = true;
                            break;

                        // demo mode
                        case ATCommand.COMMAND_READ_DEMO:
                            m_bDemoMode = ((Integer) result == 1);
                            m_bDemoMode_ok = true;
                            break;

                        // flash mode
                        case ATCommand.COMMAND_READ_FLASH_MODE:
                            m_bFlashMode = ((Integer) result == 1);
                            m_bFlashMode_ok = true;
                            break;

                        // battery level in millivolts
                        case ATCommand.COMMAND_READ_BATTERY:
                            // Cast to float before dividing so the fraction survives: 3700 gives
                            // 3.7 instead of 3.
                            m_BatteryLevel = (float) ((Integer) result) / 1000;
                            break;

                        // environment mode status set
                        case ATCommand.COMMAND_SET_ENV_MODE_STATUS:
                            // The reply to sendEnvModeStatus ends the wait, so later mode changes
                            // reach the listener again.
                            m_bWaitMode = false;
                            break;

                        // firmware version
                        case ATCommand.COMMAND_READ_PSKEY:
                            String firmString = (String) result;
                            // The reply must be exactly 16 characters, four hex fields of four
                            // digits each. Any other length keeps the previous version, so
                            // checkMode keeps asking.
                            if (firmString.length() == 16) {
                                m_firmVer = new FirmVersion(
                                        firmString);
                                // Setting the line version lets checkMode move past the firmware
                                // request on its next tick.
                                m_firmLineVer = m_firmVer.major;
                            } else {
                                MyLog.e(TAG, "Wrong firmware result size != 16 !");
                            }
                            break;

                        // global state
                        case ATCommand.COMMAND_READ_GLOBAL_STATE:
                            //get the headset mode
                            m_HeadsetMode = Integer.parseInt(msgRes.substring(0,
                                    1));
                            //environment mode status
                            m_bEnvModeStatus = Integer.parseInt(msgRes.substring(2,
                                    3)) == 0;
                            // The global state reply is read by fixed character positions: 0 mode,
                            // 2 environment status (0 means on), 3 type, 4 demo, 5 flash. Three
                            // four-digit hex presets follow at 7-10, 12-15 and 17-20, and
                            // positions 1, 6, 11 and 16 are skipped. For example,
                            // "2,0110,000A,0014,001E" gives mode 2, status on, type 1, demo on,
                            // flash off and presets 10, 20 and 30.
                            m_bEnvModeStatus_ok = true;

                            //environment mode type
                            m_EnvModeType = Integer.parseInt(msgRes.substring(3,
                                    4));
                            m_bEnvModeType_ok = true;

                            //Demo Mode
                            int demoLineState = Integer.parseInt(msgRes.substring(4,
                                    5));
                            m_bDemoMode = (demoLineState == 1);
                            m_bDemoMode_ok = true;

                            //Flash Mode
                            int flashLineState = Integer.parseInt(msgRes.substring(5,
                                    6));
                            m_bFlashMode = (flashLineState == 1);
                            m_bFlashMode_ok = true;

                            //sound presets (hexadecimal)
                            m_PhoneSoundPreset = Integer.parseInt(msgRes.substring(7,
                                    11), 16);
                            m_EnvModeSoundPreset = Integer.parseInt(msgRes.substring(12,
                                    16), 16);
                            m_A2DPSoundPreset = Integer.parseInt(msgRes.substring(17,
                                    21), 16);

                            // Called after every field is filled, so the listener sees the new
                            // presets. updateModeState inside it then sets the environment status
                            // from the mode whenever m_HeadsetMode is not -1, replacing the value
                            // read at position 2.
                            setHeadsetMode(m_HeadsetMode);

                            MyLog.i(TAG, "m_HeadsetMode - "
                                    + m_HeadsetMode);
                            MyLog.i(TAG, "m_bEnvModeStatus - "
                                    + m_bEnvModeStatus);
                            MyLog.i(TAG, "m_EnvModeType - "
                                    + m_EnvModeType);
                            MyLog.i(TAG, "m_bDemoMode - "
                                    + m_bDemoMode);
                            MyLog.i(TAG, "m_bFlashMode - "
                                    + m_bFlashMode);
                            MyLog.i(TAG,
                                    "m_PhoneSoundPreset - "
                                            + m_PhoneSoundPreset);
                            MyLog.i(TAG, "m_EnvModeSoundPreset - "
                                    + m_EnvModeSoundPreset);
                            MyLog.i(TAG, "m_A2DPSoundPreset - "
                                    + m_A2DPSoundPreset);

                            break;

                        // phone sound preset
                        case ATCommand.COMMAND_READ_PHONE_PRESET:
                            m_PhoneSoundPreset = (Integer) result;
                            break;
                        // environment mode sound preset
                        case ATCommand.COMMAND_READ_EM_PRESET:
                            m_EnvModeSoundPreset = (Integer) result;
                            break;
                        // A2DP sound preset
                        case ATCommand.COMMAND_READ_A2DP_PRESET:
                            m_A2DPSoundPreset = (Integer) result;
                            break;
                        // headset shortcuts
                        case ATCommand.COMMAND_READ_VMK:
                            // Here and in the next two cases, the raw reply text is cached in this
                            // object and also copied into the MainActivity instance when one
                            // exists.
                            m_sHeadsetShortcuts = msgRes;
                            if (MainActivity.getMainInstance() != null) {
                                MainActivity.getMainInstance().m_sHeadsetShortcuts = msgRes;
                            }
                            break;
                        // headset phone number
                        case ATCommand.COMMAND_READ_PBK:
                            m_sHeadsetPhoneNumber = msgRes;
                            if (MainActivity.getMainInstance() != null) {
                                MainActivity.getMainInstance().m_sHeadsetPhoneNumber = msgRes;
                            }
                            break;
                        // headset services
                        case ATCommand.COMMAND_READ_SERVICES:
                            m_sHeadsetServices = msgRes;
                            if (MainActivity.getMainInstance() != null) {
                                MainActivity.getMainInstance().m_sHeadsetServices = msgRes;
                            }
                            break;
                        }
                    }
                    break;
                }

            } catch (Exception ex) {
                // Covers failed casts, number parsing and short reply strings from every case
                // above; the failure is only logged.
                MyLog.e(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
    };

    //
    // Constructor
    //

    public EarPrintService(Activity context) {
        // The activity is stored before createService runs, because the dialogs that method may
        // show are built on m_context.
        MyLog.d(TAG, "EarPrintService()");
        //instance of the main activity
        if (context == null)
            throw new IllegalArgumentException(
                    "context: must be not null!");
        m_context = context;

        // create the service
        createService(context);
    }

    /**
     * Replaces the activity used for dialogs and system services and gives BTService the new
     * application context. The existing BTService is kept, not recreated.
     */
    public void setMainActivity(Activity context) {
        MyLog.d(TAG, "setMainActivity()");
        //instance of the main activity
        if (context == null)
            throw new IllegalArgumentException(
                    "context: must be not null!");
        m_context = context;
        if (m_BtService != null) {
            m_BtService.setContext(m_context.getApplicationContext());
        }
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null stops all
     * callbacks.
     */
    public void setEarPrintConnectionListener(OnEarPrintConnectionListener listener) {
        m_onEarPrintHeadsetConnectionListener = listener;
    }

    /**
     * Commands numbered but not yet answered; for example, 12 handed out and reply 9 received
     * gives 3. Both counters restart at 0 in resetDefaultVariableValues.
     */
    public int getCommandsWaiting() {
        return m_CurrentCommandId - m_LastCommandId;
    }

    /**
     * Returns every cached headset value to its unknown default; the connection-lost case calls
     * it. setHeadsetMode(-1) runs before m_bWaitMode is cleared, so a pending wait also suppresses
     * that callback. m_bLaunchTime and m_bVoiceMenuAllowed keep their values, so a start screen
     * already chosen is not chosen again after reconnecting.
     */
    protected void resetDefaultVariableValues() {
        MyLog.d(TAG, "resetDefaultVariableValues()");
        m_firmVer = null;
        m_firmLineVer = -1;
        setHeadsetMode(-1);
        m_bCallMode = false;
        m_PhoneSoundPreset = -1;
        m_EnvModeSoundPreset = -1;
        m_A2DPSoundPreset = -1;
        m_BatteryLevel = -1;
        m_sound_level = -1;
        m_bEnvModeStatus = false;
        m_bEnvModeStatus_ok = false;
        m_EnvModeType = -1;
        m_bEnvModeType_ok = false;
        m_bDemoMode = false;
        m_bDemoMode_ok = false;
        m_bFlashMode = false;
        m_bFlashMode_ok = false;
        m_bWaitMode = false;
        //command ID
        m_CurrentCommandId = 0;
        m_LastCommandId = 0;
        //Headset handsfree information
        m_sHeadsetShortcuts = "";
        m_sHeadsetPhoneNumber = "";
        m_sHeadsetServices = "";
    }

    // The onActivityResult() method is called by the activity manager 
    // when another activity you had launched returns a result.

    public boolean InitBT_ActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Meant to be called from the activity's onActivityResult. Request codes other than
        // REQUEST_ENABLE_BT fall through and return true.
        boolean success = true;
        MyLog.d(TAG, "> onActivityResult");

        switch (requestCode) {

        // User has been prompted to enable Bluetooth
        case REQUEST_ENABLE_BT:
            // If accepted, BTService is told Bluetooth is on and the first search starts with no
            // delay. If refused, a toast and a blocking alert appear, whose OK button finishes the
            // activity and kills the process. false is returned at once, without waiting for that
            // click.
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is enabled
                m_BtService.setEnabled();
                findHeadset(true);
            } else {
                Toast.makeText(m_context, "Could not enable bluetooth!", Toast.LENGTH_SHORT)
                        .show();
                MyLog.e(TAG, "Could not enable bluetooth!");
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setMessage("Could not enable bluetooth!")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        m_context.finish();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                success = false;
            }
            break;
        }

        return success;
    }

    /**
     * Create and start the Bluetooth service
     */
    public void createService(Activity activity) {
        // Each call builds a new BTService on the application context and on mHandler, so its
        // events arrive in handleMessage. Only the state read right after start decides the next
        // step; any state other than the three tested here leads to no action.
        MyLog.d(TAG, "> createService");
        m_bServiceStopRequest = false;
        // Create a BtService object
        m_BtService = new BTService(activity.getApplicationContext(), mHandler);
        // Launch the service to initialize the bluetooth
        m_BtService.start();

        // Once the activity is opened, check for Bluetooth support
        if (m_BtService.getState() == BTService.STATE_NO_BLUETOOTH) {
            // Bluetooth is not supported by this device
            MyLog.e(TAG, "Bluetooth is not available!");
            // The only button finishes the activity and kills the process.
            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
            builder.setMessage("Bluetooth is not available on your phone!")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    m_context.finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

        } else if (m_BtService.getState() == BTService.STATE_DISABLED) {
            // Bluetooth is supported -> Check if it is enabled
            // Ask the user to enable Bluetooth, if necessary
            MyLog.i(TAG, "Enabling Bluetooth!");
            // The system prompt answers through the activity's onActivityResult, which has to
            // forward to InitBT_ActivityResult for the search to start.
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

        } else if (m_BtService.getState() == BTService.STATE_IDLE) {
            MyLog.i(TAG, "Bluetooth is enabled");
            findHeadset(true);
        }
    }

    /**
     * The order matters. Polling stops first so checkMode queues nothing more, and the stop flag
     * makes later findHeadset calls return at once. Then the dialogs close, and BTService drains
     * its queued messages before newStop. The first-detection flag and BTService.rebootHeadsetMsg
     * are reset so that a later createService starts from the initial dialogs.
     */
    public void destroyService() {
        MyLog.w(TAG, "++destroyService");
        stopCheckMode();

        m_bServiceStopRequest = true;

        //Stop everything (if some parallel thread are running!)
        stopDetectingProgress();

        if (m_Dialog != null) {
            m_Dialog.dismiss();
            m_Dialog = null;
        }

        if (m_BtService != null) {
            //make sure all messages was sent!
            m_BtService.waitAllMessageSended();
            //now stop the BT Service
            m_BtService.newStop();
        }

        //reset first headset detection
        m_bFirstHeadsetDetection = true;
        BTService.rebootHeadsetMsg = false;
        MyLog.w(TAG, "--destroyService");
    }

    //try to find the headet
    // bFirstLaunch true for the first search, otherwise the search is delayed
    protected void findHeadset(boolean bFirstLaunch) {
        // Each step that shows a dialog ends the call. With no matching paired device, and no
        // Bluetooth reboot in progress, an exit alert appears. With A2DP on while BTService wants
        // permission to restart Bluetooth, a restart alert appears. With A2DP off or a pending
        // reboot message, a try-again alert appears. Otherwise a progress dialog is shown and
        // BTService.find runs.
        if (m_bServiceStopRequest) {
            return;
        }

        MyLog.i(TAG, "> findHeadset");
        // An open alert blocks new searches. Every alert button below sets m_Dialog back to null,
        // and the retry buttons call findHeadset again.
        if (m_Dialog != null) {
            return;
        }

        if (checkPairedDevices() == false && !BTService.rebootBT_InProgress) {
            AlertDialog.Builder builder0 = new AlertDialog.Builder(m_context);
            builder0.setTitle(m_context.getString(R.string.alert_nopaireddevice_title));
            builder0.setMessage(m_context.getString(
                    R.string.alert_nopaireddevice, AndroidUtil.getAppVersion(m_context)))
                    .setCancelable(false).setNegativeButton(
                            m_context.getString(R.string.alert_exit),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    m_context.finish();
                                    m_Dialog = null;
                                }
                            });
            m_Dialog = builder0.create();
            m_Dialog.show();
            return;
        }

        if (isBtA2dpOn() && BTService.BtRestartPermissionMsg) {
            MyLog.d(TAG, "+++Restart BT Dialog Box");
            //close the already opened ProgressDialog Box
            if (m_ProgressDialog != null) {
                stopDetectingProgress();
            }

            // If m_context is null, no alert is shown here and execution continues to the next
            // step.
            if (m_context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setTitle(m_context.getString(R.string.alert_restart_bt_permission_title));
                builder.setMessage(
                        m_context.getString(R.string.alert_restart_bt_permission,
                                AndroidUtil.getAppVersion(m_context))).setCancelable(false)
                        .setPositiveButton(m_context.getString(R.string.alert_restart_bt_button),
                                new DialogInterface.OnClickListener() {
                                    // Setting tryConnectCntr to -1 makes the next progress dialog
                                    // show the Bluetooth restart texts instead of a trial count.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        m_Dialog = null;
                                        //allow the Bluetooth restart and retry the connection
                                        BTService.BtRestartPermissionMsg = false;
                                        BTService.restartBluetooth = true;
                                        BTService.tryConnectCntr = -1;
                                        findHeadset(true);
                                    }
                                })
                        .setNegativeButton(m_context.getString(R.string.alert_exit),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        m_context.finish();
                                        m_Dialog = null;
                                    }
                                });
                m_Dialog = builder.create();
                m_Dialog.show();
                return;
            }
            MyLog.d(TAG, "---Restart BT Dialog Box");
        }

        //is the ear print headset connected??
        if (!isBtA2dpOn() || BTService.rebootHeadsetMsg) {
            MyLog.d(TAG, "+++A2DP Off!");
            //close the already opened ProgressDialog Box
            if (m_ProgressDialog != null) {
                stopDetectingProgress();
            }

            if (m_context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                String title;
                String msg;
                // The reboot texts take priority whenever BTService has asked for them, even with
                // A2DP on.
                if (BTService.rebootHeadsetMsg) {
                    title = m_context.getString(R.string.alert_reboot_headset_title);
                    msg = m_context.getString(R.string.alert_reboot_headset,
                            AndroidUtil.getAppVersion(m_context));
                } else {
                    title = m_context.getString(R.string.alert_a2dp_notconnected_title);
                    msg = m_context.getString(R.string.alert_a2dp_notconnected,
                            AndroidUtil.getAppVersion(m_context));
                }
                builder.setTitle(title);

                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(m_context.getString(R.string.alert_tryagain),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        m_Dialog = null;
                                        BTService.rebootHeadsetMsg = false;
                                        // Try again clears the reboot request and the trial count,
                                        // so the next progress title shows no count.
                                        BTService.tryConnectCntr = 0;
                                        findHeadset(true);
                                    }
                                })
                        .setNegativeButton(m_context.getString(R.string.alert_exit),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        BTService.rebootHeadsetMsg = false;
                                        m_context.finish();
                                        m_Dialog = null;
                                    }
                                });
                m_Dialog = builder.create();
                m_Dialog.show();
                return;
            }
            MyLog.d(TAG, "---A2DP Off!");
        }

        MyLog.d(TAG, "A2DP ON");
        // If a progress dialog is already open during the first detection, the flag turns false
        // and the dialog closes. startDetectingProgress then reopens it with the "not detected"
        // texts.
        if (m_bFirstHeadsetDetection) {
            // close the already opened progress dialog
            if (m_ProgressDialog != null) {
                m_bFirstHeadsetDetection = false;
                stopDetectingProgress();
            }
        }

        //Start the prgress
        startDetectingProgress();
        // A positive count of 3 gives a title ending in ": 3/7)  ...", with 7 fixed. A negative
        // count, set by the restart button, shows the Bluetooth restart texts and resets the count
        // to 0. Zero leaves the titles as opened.
        if (m_ProgressDialog != null && BTService.tryConnectCntr != 0) {
            //show the number of connection trials, or the Bluetooth restart message
            String tryMsg = m_context.getString(R.string.alert_headset_detecting_title_try);
            String cntrMsg = BTService.tryConnectCntr + "/" + 7 + ")  ...";
            if (BTService.tryConnectCntr > 0) {
                m_ProgressDialog.setTitle(tryMsg + ": " + cntrMsg);
            } else {
                BTService.tryConnectCntr = 0;
                m_ProgressDialog.setTitle(m_context
                        .getString(R.string.alert_restart_bluetooth_title));
                m_ProgressDialog.setMessage(
                        m_context.getString(R.string.alert_restart_bluetooth));
            }
        }

        //if not first launch, delay the search
        m_BtService.find(bFirstLaunch ? 0 : 2000);
    }

    //List of devices found
    protected void findFinished() {
        // A search that ends without the headset starts another delayed search. The loop goes on
        // until the headset is found or findHeadset returns early on a stop request or an open
        // alert.
        MyLog.d(TAG, "> findFinished");
        if (!m_BtService.isHeadsetFound()) {
            // The headset was not found
            debug("Headset has not been found");
            findHeadset(false);

        } else {
            // The headset was found
            debug("Headset has been found");
        }
    }

    protected void debug(String s) {
        MyLog.d(TAG, s);
    }

    //
    // UI non AT command messages
    //
    public synchronized boolean sendStandardCommand(int commandId, String[] params) {
        // Synchronized because commands come from the Timer thread running checkMode and from
        // other callers. The reference is taken even when the command is then dropped, so
        // getCommandsWaiting also counts commands that never went out.
        m_CurrentCommandId++;
        Bundle bundle = new Bundle();
        bundle.putInt("commandId", commandId);
        bundle.putInt("commandRef", m_CurrentCommandId);
        bundle.putStringArray("param", params);
        Handler communicationHandler = m_BtService
                .getCommunicationHandler();
        boolean sent = false;
        // A command goes out only when BTService has a communication handler and reports
        // STATE_CONNECTED. Otherwise it is logged and false is returned.
        if (communicationHandler != null && m_BtService.getState() == BTService.STATE_CONNECTED) {
            MyLog.d(TAG,
                    "sendStandardCommand("
                            + ATCommands.atCommands[commandId].getTitle() + ") id="
                            + m_CurrentCommandId);
            Message msg = communicationHandler
                    .obtainMessage(BTService.MESSAGE_COMMAND);
            msg.setData(bundle);
            communicationHandler.sendMessage(msg);
            sent = true;
        } else {
            MyLog.e(TAG, "sendStandardCommand("
                    + ATCommands.atCommands[commandId].getTitle()
                    + ") IGNORED because no headset connected!");
        }
        return sent;
    }

    public void askFirmVersion() {
        // The argument goes to COMMAND_READ_PSKEY unchanged; handleMessage parses the 16-character
        // reply into m_firmVer.
        sendStandardCommand(ATCommand.COMMAND_READ_PSKEY, new String[] { "2b2" });
    }

    public FirmVersion getFirmVersion() {
        return m_firmVer;
    }

    public void askGlobalState() {
        sendStandardCommand(ATCommand.COMMAND_READ_GLOBAL_STATE, new String[] {});
    }

    public void askHeadsetMode() {
        sendStandardCommand(ATCommand.COMMAND_MODE, new String[] {});
    }

    public int getHeadsetMode() {
        return m_HeadsetMode;
    }

    /**
     * Every mode change passes through here: the mode and global state replies and
     * resetDefaultVariableValues. updateModeState and the listener therefore see each one.
     */
    public void setHeadsetMode(int mode) {
        MyLog.i(TAG, "HeadsetMode=" + mode);
        //check value to be sure it's one of the booked values
        if (mode != HeadsetMode.IDLE && mode != HeadsetMode.CALL && mode != HeadsetMode.EM
                && mode != HeadsetMode.A2DP) {
            mode = HeadsetMode.UNKNOWN;
        }
        m_HeadsetMode = mode;
        updateModeState();
        if (!m_bWaitMode && m_onEarPrintHeadsetConnectionListener != null) {
            m_onEarPrintHeadsetConnectionListener.onEarPrintNewHeadsetMode(mode);
        }
    }

    public void askSoundPreset() {
        sendStandardCommand(ATCommand.COMMAND_READ_PRESET, new String[] {});
    }

    /**
     * Same choice as the COMMAND_READ_PRESET reply: CALL, A2DP, or the environment-mode preset for
     * every other mode, UNKNOWN included.
     */
    public int getSoundPreset() {
        if (m_HeadsetMode == HeadsetMode.CALL) {
            return m_PhoneSoundPreset;
        } else if (m_HeadsetMode == HeadsetMode.A2DP) {
            return m_A2DPSoundPreset;
        }
        return m_EnvModeSoundPreset;
    }

    /**
     * The cache for the current mode is updated before sending, so getSoundPreset returns the new
     * value at once. The send*Preset methods below only send and leave their caches until a read
     * reply arrives.
     */
    public void sendSoundPreset(int value) {
        MyLog.i(TAG, "sendSoundPreset=" + value);
        if (m_HeadsetMode == HeadsetMode.CALL) {
            m_PhoneSoundPreset = value;
        } else if (m_HeadsetMode == HeadsetMode.A2DP) {
            m_A2DPSoundPreset = value;
        } else {
            m_EnvModeSoundPreset = value;
        }
        sendStandardCommand(ATCommand.COMMAND_SET_PRESET,
                new String[] { new Integer(value).toString() });
    }

    public void askPhoneSoundPreset() {
        sendStandardCommand(ATCommand.COMMAND_READ_PHONE_PRESET, new String[] {});
    }

    public int getPhoneSoundPreset() {
        return m_PhoneSoundPreset;
    }

    public void sendPhoneSoundPreset(int value) {
        sendStandardCommand(ATCommand.COMMAND_SET_PHONE_PRESET,
                new String[] { new Integer(value).toString() });
    }

    public void askEnvModeSoundPreset() {
        sendStandardCommand(ATCommand.COMMAND_READ_EM_PRESET, new String[] {});
    }

    public int getEnvModeSoundPreset() {
        return m_EnvModeSoundPreset;
    }

    public void sendEnvModeSoundPreset(int value) {
        sendStandardCommand(ATCommand.COMMAND_SET_EM_PRESET,
                new String[] { new Integer(value).toString() });
    }

    public void askA2DPSoundPreset() {
        sendStandardCommand(ATCommand.COMMAND_READ_A2DP_PRESET, new String[] {});
    }

    public int getA2DPSoundPreset() {
        return m_A2DPSoundPreset;
    }

    public void sendA2DPSoundPreset(int value) {
        sendStandardCommand(ATCommand.COMMAND_SET_A2DP_PRESET,
                new String[] { new Integer(value).toString() });
    }

    public void askBatteryLevel() {
        sendStandardCommand(ATCommand.COMMAND_READ_BATTERY, new String[] {});
    }

    public float getBatteryLevel() {
        return m_BatteryLevel;
    }

    public boolean sendEnableListenVolume(boolean enabled) {
        return sendStandardCommand(
                (enabled ? ATCommand.COMMAND_LOAD_SOUND_LM
                        : ATCommand.COMMAND_UNLOAD_SOUND_LM), new String[] {});
    }

    public void askListenVolume() {
        sendStandardCommand(ATCommand.COMMAND_READ_SOUND_LM, new String[] {});
    }

    public int getListenVolume() {
        return m_sound_level;
    }

    /**
     * Twenty-one note values, indexed 0 to 20 by num, each sent as decimal text; for example,
     * 0xA008 goes out as "40968". num 0 and 1 send their note followed by a fixed second value.
     * Values 2 to 20 set the note, play it, reset the notes and switch the LEDs: red for even num,
     * green for odd. Above 20 nothing is sent.
     */
    public void sendFindHeadsetForDelay(int num) {
        int[] note = { 0xA008, 0xB001, 0x8000, 0xA008, 0xA00B, 0xA010,
                0xA017, 0xA040, 0xA040, 0xA040, 0xA040, 0xA080, 0xA080,
                0xA080, 0xA080, 0xA080, 0xA0FF, 0xA0FF, 0xA0FF, 0xA0FF,
                0xA0FF };
        if (num == 0) {
            sendStandardCommand(ATCommand.COMMAND_SET_AUDIO_NOTES, new String[] { new Integer(
                    note[num]).toString() });
            sendStandardCommand(ATCommand.COMMAND_SET_AUDIO_NOTES,
                    new String[] { "37264" });
        } else if (num == 1) {
            sendStandardCommand(ATCommand.COMMAND_SET_AUDIO_NOTES, new String[] { new Integer(
                    note[num]).toString() });
            sendStandardCommand(ATCommand.COMMAND_SET_AUDIO_NOTES,
                    new String[] { "14849" });
        } else if (num <= 20) {
            sendStandardCommand(ATCommand.COMMAND_SET_AUDIO_NOTES, new String[] { new Integer(
                    note[num]).toString() });
            sendStandardCommand(ATCommand.COMMAND_PLAY_AUDIO_NOTES, new String[] {});
            sendStandardCommand(ATCommand.COMMAND_RESET_AUDIO_NOTES, new String[] {});
            sendLedStatus((num % 2 == 0), (num % 2 == 0 ? false : true));
        }
    }

    /**
     * Each LED is sent as "1" or "0", red first.
     */
    public void sendLedStatus(boolean redOn, boolean greenOn) {
        sendStandardCommand(ATCommand.COMMAND_SET_LEDS, new String[] {
                (redOn ? "1" : "0"), (greenOn ? "1" : "0") });
    }

    public void sendResetAudioVolume() {
        sendStandardCommand(ATCommand.COMMAND_RESET_AUDIO_VOLUME, new String[] {});
    }

    public void sendResetAudioNotes() {
        sendStandardCommand(ATCommand.COMMAND_RESET_AUDIO_NOTES, new String[] {});
    }

    //
    // Tools commands
    //
    public boolean isEnvMode() {
        return m_bEnvModeStatus;
    }

    /**
     * The status is coded inverted: true sends "0" and false "1", matching position 2 of the
     * global state. m_bWaitMode holds back mode callbacks until the reply arrives, and the cached
     * status changes without waiting for it.
     */
    public void sendEnvModeStatus(boolean activated) {
        MyLog.d(TAG, "sendEnvModeStatus= " + activated);
        m_bWaitMode = true;
        sendStandardCommand(ATCommand.COMMAND_SET_ENV_MODE_STATUS, new String[] { (activated ? "0"
                : "1") });
        //change the status directly
        m_bEnvModeStatus = activated;
    }

    /**
     * Here and in the next two setters, the cache is written right after queuing, even when
     * sendStandardCommand did not send the command.
     */
    public void sendEnvModeType(int state) {
        sendStandardCommand(ATCommand.COMMAND_SET_ENV_MODE_TYPE,
                new String[] { new Integer(state).toString() });
        m_EnvModeType = state;
    }

    public void sendLedFlashMode(boolean state) {
        sendStandardCommand(ATCommand.COMMAND_SET_FLASH_MODE,
                new String[] { (state ? "1" : "0") });
        m_bFlashMode = state;
    }

    public void sendDemoMode(boolean state) {
        sendStandardCommand(ATCommand.COMMAND_SET_DEMO,
                new String[] { (state ? "1" : "0") });
        m_bDemoMode = state;
    }

    /**
     * The four tools settings are queued first, so the reset follows them. Its reply reaches the
     * listener through onEarPrintResetDone.
     */
    public void sendResetFactory() {
        sendEnvModeStatus(false);
        sendEnvModeType(0);
        sendDemoMode(false);
        sendLedFlashMode(false);
        sendStandardCommand(ATCommand.COMMAND_RESET, new String[] {});
    }

    /**
     * Each reply sets its own _ok flag. The environment status flag is set by updateModeState, the
     * global state or askEnvModeStatus.
     */
    public void askToolsSettings() {
        sendStandardCommand(ATCommand.COMMAND_READ_ENV_MODE_TYPE, new String[] {});
        sendStandardCommand(ATCommand.COMMAND_READ_DEMO, new String[] {});
        sendStandardCommand(ATCommand.COMMAND_READ_FLASH_MODE, new String[] {});
    }

    public void askEnvModeStatus() {
        sendStandardCommand(ATCommand.COMMAND_READ_ENV_MODE_STATUS, new String[] {});
    }

    public void askVMK() {
        sendStandardCommand(ATCommand.COMMAND_READ_VMK, new String[] {});
    }

    public String getHeadsetShortcuts() {
        return m_sHeadsetShortcuts;
    }

    public void setHeadsetShortcuts(String temp) {
        m_sHeadsetShortcuts = temp;
    }

    public boolean getVoiceMenuAllowed() {
        return m_bVoiceMenuAllowed;
    }

    /**
     * Sends the string as a single parameter. m_sHeadsetShortcuts changes only through
     * setHeadsetShortcuts or a COMMAND_READ_VMK reply; setPBK and setServices behave the same for
     * their fields.
     */
    public void setVMK(String temp) {
        sendStandardCommand(ATCommand.COMMAND_SET_VMK, new String[] { temp });
    }

    public void askPBK() {
        sendStandardCommand(ATCommand.COMMAND_READ_PBK, new String[] {});
    }

    public String getHeadsetPhoneNumber() {
        return m_sHeadsetPhoneNumber;
    }

    public void setHeadsetPhoneNumber(String temp) {
        m_sHeadsetPhoneNumber = temp;
    }

    public void setPBK(String temp) {
        sendStandardCommand(ATCommand.COMMAND_SET_PBK, new String[] { temp });
    }

    public void askServices() {
        sendStandardCommand(ATCommand.COMMAND_READ_SERVICES, new String[] {});
    }

    public String getHeadsetServices() {
        return m_sHeadsetServices;
    }

    public void setHeadsetServices(String temp) {
        m_sHeadsetServices = temp;
    }

    public void setServices(String temp) {
        sendStandardCommand(ATCommand.COMMAND_SET_SERVICES, new String[] { temp });
    }

    public int getEnvModeType() {
        return m_EnvModeType;
    }

    public boolean isDemoMode() {
        return m_bDemoMode;
    }

    public boolean isFlashMode() {
        return m_bFlashMode;
    }

    //
    // CheckMode thread
    //

    protected void checkMode() {
        // Runs on the Timer thread every 2000 ms while connected. Until a firmware version is
        // known, it only asks for one. After that, the first tick since a reconnection checks the
        // device type and asks for VMK when allowed. Every tick refreshes the call mode and asks
        // for the global state, and the start screen is chosen once.
        MyLog.d(TAG, "checkMode()");
        // More than five unanswered commands only produce a log entry; the tick still queues its
        // commands.
        if (getCommandsWaiting() > 5) {
            MyLog.w(TAG, "checkMode delayed");
        }

        if (m_firmVer != null && m_firmLineVer != -1) {
            //it is just after reconnection (1. check)
            if (m_bJustAfterReconnection) {
                MyLog.d(TAG, "--->>> first checkMode() afetr connection");
                m_bJustAfterReconnection = false;
                // A failed check has already posted the incompatible or not-up-to-date alert.
                // destroyService then cancels this Timer and stops BTService.
                if (!checkDeviceType()) {
                    destroyService();
                    return;
                }
                if (m_bVoiceMenuAllowed) {
                    askVMK();
                }
            }

            //get Global State on the istart up
            if (m_bLaunchTime) {
                // askGlobalState runs here during launch, again when any tools flag is missing,
                // and once more below on every tick.
                askGlobalState();
            }

            //are all the tools settings received?
            boolean bToolsInfoReceived = false;
            if (m_bEnvModeStatus_ok
                    && m_bEnvModeType_ok
                    && m_bDemoMode_ok
                    && m_bFlashMode_ok) {
                bToolsInfoReceived = true;
            }

            if (!bToolsInfoReceived) {
                askGlobalState();
            }

            if (m_context != null) {
                // Refreshing call mode on each tick lets an ongoing call select the personal
                // screen.
                AudioManager am = (AudioManager) m_context.getSystemService(m_context.AUDIO_SERVICE);
                m_bCallMode = (am.getMode() == (AudioManager.MODE_IN_CALL));
            }

            //Send Get State to get current info
            askGlobalState();

            //update Mode State variable
            updateModeState();

            //choose the start screen
            MainActivity.EarPrintScreen screen = MainActivity.EarPrintScreen.EarPrintScreen_Tools;
            // The start screen waits for a mode other than -1, a read environment-mode preset and
            // all four tools flags; until then each tick asks again. Call mode, A2DP and
            // HeadsetMode.EM open the personal screen without animation, and any other mode opens
            // the tools screen with animation. m_bLaunchTime then turns false, so this happens
            // once.
            if (m_bLaunchTime && m_HeadsetMode != -1
                    && m_EnvModeSoundPreset != -1 && bToolsInfoReceived) {

                boolean bNeedAnimation = true;
                if (m_bCallMode) {
                    screen = MainActivity.EarPrintScreen.EarPrintScreen_Personal;
                    bNeedAnimation = false;
                } else if (m_HeadsetMode == HeadsetMode.A2DP) {
                    screen = MainActivity.EarPrintScreen.EarPrintScreen_Personal;
                    bNeedAnimation = false;
                } else if (m_HeadsetMode == HeadsetMode.EM) {
                    screen = MainActivity.EarPrintScreen.EarPrintScreen_Personal;
                    bNeedAnimation = false;
                } else {
                    //tools screen with animation
                }

                if (m_onEarPrintHeadsetConnectionListener != null) {
                    m_onEarPrintHeadsetConnectionListener
                            .onEarPrintStartScreen(screen, bNeedAnimation);
                }
                m_bLaunchTime = false;
            }
        } else {
            // Without a version nothing else is asked; once its reply is parsed, the next tick
            // moves on.
            askFirmVersion();
        }

    }

    /**
     * Derives the environment status from the mode, true only for HeadsetMode.EM, and marks it as
     * read. A mode of -1 leaves both the status and its flag unchanged.
     */
    protected void updateModeState() {
        MyLog.d(TAG, "++updateModeState() mode=" + m_HeadsetMode);

        if (m_HeadsetMode != -1) {
            m_bEnvModeStatus = (m_HeadsetMode == HeadsetMode.EM);
            m_bEnvModeStatus_ok = true;
        }

        MyLog.d(TAG, "--updateModeState() EnvModeStatus=" + m_bEnvModeStatus);
    }

    public void setCallMode(boolean inCall) {
        m_bCallMode = inCall;
    }

    /**
     * Cancelling ends future ticks, and setting the field to null lets startCheckMode create a new
     * Timer later.
     */
    protected void stopCheckMode() {
        MyLog.d(TAG, "stopCheckMode");
        if (m_TimerRefresh != null) {
            m_TimerRefresh.cancel();
            m_TimerRefresh = null;
        }
    }

    /**
     * Does nothing while a Timer exists, so repeated connected messages do not stack pollers. The
     * first tick runs immediately, then every 2000 ms.
     */
    protected void startCheckMode() {
        MyLog.d(TAG, "startCheckMode");
        if (m_TimerRefresh == null) {
            m_TimerRefresh = new Timer();
            m_TimerRefresh.schedule(new TimerTask() {
                public void run() {
                    checkMode();
                }
            }, 0, 2000);
        }
    }

    protected void startDetectingProgress() {
        MyLog.d(TAG, "startDetectingProgress()");
        // At most one progress dialog is open at a time, and it needs an activity; an open one is
        // left as it is.
        if (!(m_ProgressDialog == null && m_context != null)) {
            return;
        }
        if (m_bFirstHeadsetDetection) {
            m_ProgressDialog = ProgressDialog.show(m_context,
                    m_context.getString(R.string.alert_headset_detecting_title),
                    m_context.getString(R.string.alert_headset_detecting), true);

        } else {
            m_ProgressDialog = ProgressDialog.show(m_context,
                    m_context.getString(R.string.alert_headset_notdetected_title),
                    m_context.getString(R.string.alert_headset_notdetected,
                            AndroidUtil.getAppVersion(m_context)),
                    true);
        }

        // Cancelling the progress, for example with the back key, finishes the activity instead of
        // only closing the dialog.
        m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (m_context != null) {
                    m_context.finish();
                }
            }
        });

        m_ProgressDialog.setCancelable(true);
    }

    protected void stopDetectingProgress() {
        MyLog.d(TAG, "stopDetectingProgress()");
        if (m_ProgressDialog != null) {
            // Dismissal is posted through m_Handler, so callers on the Timer thread can use it.
            // The field is cleared at once, so a following startDetectingProgress opens a new
            // dialog while the old one is still being dismissed.
            final ProgressDialog progress = m_ProgressDialog;
            m_Handler.post(new Runnable() {
                public void run() {
                    progress.dismiss();
                }
            });
        }
        m_ProgressDialog = null;
    }

    public void askStateQuery() {
        sendStandardCommand(ATCommand.COMMAND_STATE_QUERY, new String[] {});
    }

    public int getHeadsetLineVersion() {
        return m_firmLineVer;
    }

    /**
     * Posted through m_Handler so it can be called from the Timer thread; the click listener does
     * nothing.
     */
    public void displayVoiceMenuAlertWindow() {
        m_Handler.post(new Runnable() {
            public void run() {
                AndroidUtil.DisplayImportantInformationDialog(m_context,
                        R.string.alert_headset_voicemenu_title,
                        R.string.alert_headset_voicemenu,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
            }
        });
    }

    /**
     * type 0 shows the alert_field texts and any other value the alert_fields texts. Both are
     * posted through m_Handler with a click listener that does nothing.
     */
    public void displayFieldAlert(final int type) {
        if (type == 0) {
            m_Handler.post(new Runnable() {
                public void run() {
                    AndroidUtil.DisplayImportantInformationDialog(m_context,
                            R.string.alert_field_title,
                            R.string.alert_field,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                }
            });
        } else {
            m_Handler.post(new Runnable() {
                public void run() {
                    AndroidUtil.DisplayImportantInformationDialog(m_context,
                            R.string.alert_fields_title,
                            R.string.alert_fields,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                }
            });
        }
    }

    /**
     * Needs m_firmVer, which checkMode ensures before calling. Sid5 device types must reach the
     * Sid5 minimum version and get the voice menu from the Sid5 _withVM version. SidSix types must
     * reach the SidSix minimum and always get the voice menu. Any other type is incompatible. Each
     * failure posts an alert whose button finishes the activity, and returns false.
     */
    private boolean checkDeviceType() {
        //check device type!
        boolean bDeviceCheckOK = false;
        if (m_firmVer.device == Settings.Sid5.TYPE_510
                || m_firmVer.device == Settings.Sid5.TYPE_512
                || m_firmVer.device == Settings.Sid5.TYPE_500) {
            //check firmware 5.3.6
            if (m_firmVer.major < Settings.Sid5.MAJOR
                    || (m_firmVer.major == Settings.Sid5.MAJOR
                            && m_firmVer.minor < Settings.Sid5.MINOR)
                    || (m_firmVer.major == Settings.Sid5.MAJOR
                            && m_firmVer.minor == Settings.Sid5.MINOR
                            && m_firmVer.rev < Settings.Sid5.REV)) {
                // The test compares major, minor and rev in that order against the minimum. With a
                // minimum of 2.1.4, version 2.0.9 fails on minor and 2.1.3 on rev, while 2.2.0
                // passes.
                showHeadsetNotUpToDate();
                return bDeviceCheckOK;
            }

            //voice menu from firmware 5.4.0
            if (m_firmVer.major >= Settings.Sid5.MAJOR_withVM
                    && (m_firmVer.major != Settings.Sid5.MAJOR_withVM
                            || m_firmVer.minor >= Settings.Sid5.MINOR_withVM)
                    && (m_firmVer.major != Settings.Sid5.MAJOR_withVM
                            || m_firmVer.minor != Settings.Sid5.MINOR_withVM
                            || m_firmVer.rev >= Settings.Sid5.REV_withVM)) {
                // The condition holds exactly when major, minor and rev together reach
                // MAJOR_withVM, MINOR_withVM and REV_withVM. A higher major satisfies both
                // bracketed clauses. An equal major needs minor at least MINOR_withVM, and an
                // equal major and minor need rev at least REV_withVM.
                m_bVoiceMenuAllowed = true;
            } else {
                m_bVoiceMenuAllowed = false;
            }

            bDeviceCheckOK = true;

        } else if (m_firmVer.device != Settings.SidSix.TYPE_SIX
                && m_firmVer.device != Settings.SidSix.TYPE_SIX2
                && m_firmVer.device != Settings.SidSix.TYPE_SIX3) {
            showHeadsetNotCompatible();
            return bDeviceCheckOK;

        } else {
            //check firmware 6.0.0
            if (m_firmVer.major < Settings.SidSix.MAJOR
                    || (m_firmVer.major == Settings.SidSix.MAJOR
                            && m_firmVer.minor < Settings.SidSix.MINOR)
                    || (m_firmVer.major == Settings.SidSix.MAJOR
                            && m_firmVer.minor == Settings.SidSix.MINOR
                            && m_firmVer.rev < Settings.SidSix.REV)) {
                showHeadsetNotUpToDate();
                return bDeviceCheckOK;
            }
            m_bVoiceMenuAllowed = true;
            bDeviceCheckOK = true;
        }
        return bDeviceCheckOK;
    }

    //
    // Connection state handling
    //

    public void showHeadsetNotUpToDate() {
        // Reads m_firmVer for the log and the message, so it must be set. The alert is built on
        // m_Handler's thread, and its button finishes the activity.
        MyLog.w(TAG, "Headset is not up to date : V" + m_firmVer.toString());
        m_Handler.post(new Runnable() {
            public void run() {
                String title = m_context.getResources().getString(
                        R.string.alert_headset_notuptodate_title);
                String msg = m_context.getResources().getString(
                        R.string.alert_headset_notuptodate,
                        AndroidUtil.getAppVersion(m_context),
                        m_firmVer.getSimpleVer());
                AndroidUtil.DisplayImportantInformationDialog(m_context,
                        title, msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                MyLog.w(TAG,
                                        "Not up to date validated => Close the app!!");
                                if (m_context != null) {
                                    m_context.finish();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Logs the device type number; the alert's button finishes the activity.
     */
    public void showHeadsetNotCompatible() {
        MyLog.w(TAG,
                "Headset is not compatible : " + m_firmVer.device);
        m_Handler.post(new Runnable() {
            public void run() {
                AndroidUtil.DisplayImportantInformationDialog(m_context,
                        R.string.alert_headset_incompatible_title,
                        R.string.alert_headset_incompatible,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                MyLog.w(TAG,
                                        "Headset is not compatible validated => Close the app!!");
                                if (m_context != null) {
                                    m_context.finish();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Asks AudioManager whether Bluetooth A2DP audio is on; findHeadset only starts a search while
     * this returns true.
     */
    public boolean isBtA2dpOn() {
        AudioManager aManager = (AudioManager) m_context
                .getSystemService(Context.AUDIO_SERVICE);
        return aManager.isBluetoothA2dpOn();
    }

    /**
     * Counts bonded devices whose upper-cased address starts with the fixed prefix and returns
     * true when at least one matches. An empty bonded set gives false.
     */
    public boolean checkPairedDevices() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        int noOfSoundDevices = 0;
        if (pairedDevices.size() > 0) {
            MyLog.d(TAG, "Number of paired devices : " + pairedDevices.size());
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // count the devices with the Sound ID address prefix
                String deviceAddress = device.getAddress();
                if (deviceAddress != null && deviceAddress.toUpperCase().startsWith("00:14:9D")) {
                    MyLog.w(TAG,
                            "This Sound ID device is paired with the phone, BT-Address: "
                                    + deviceAddress);
                    noOfSoundDevices++;
                }
            }
        }
        if (noOfSoundDevices > 0) {
            return true;
        } else {
            MyLog.w(TAG, "No Sound ID device is paired with the phone!");
            return false;
        }
    }

    //
    // Firmware version class
    //

    public class FirmVersion {

        public int major;    // firmware major version
        public int minor;    // firmware minor version
        public int rev;        // firmware revision version
        public int device;    // device type

        FirmVersion(int major, int minor, int rev, int device) {
            setVersion(major, minor, rev, device);
        }

        /**
         * Splits the reply into four hex fields of four digits: "000500030006000A" gives major 5,
         * minor 3, rev 6 and device 10. Non-hex digits throw, and the message handler catches the
         * exception.
         */
        FirmVersion(String ATResult) {
            int i = 0;
            major = Integer.parseInt(ATResult.substring(0, 4), 16);
            ++i;
            minor = Integer.parseInt(ATResult.substring(4, 8), 16);
            ++i;
            rev = Integer.parseInt(ATResult.substring(8, 12), 16);
            ++i;
            device = Integer.parseInt(ATResult.substring(12, 16), 16);
            ++i;
        }

        public void setVersion(int major, int minor, int rev, int device) {
            this.major = major;
            this.minor = minor;
            this.rev = rev;
            this.device = device;
        }

        /**
         * Version text without the device, e.g. "5.3.6"; toString adds " Device=10" for the same
         * example.
         */
        public String getSimpleVer() {
            return String.format("%d.%d.%d", major, minor, rev);
        }

        @Override
        public String toString() {
            return String.format("%d.%d.%d Device=%d", major, minor, rev, device);
        }
    };
}
