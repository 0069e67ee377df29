/*
 * Handles an incoming-SMS broadcast by decoding the intent's PDUs into messages and storing the
 * joined body and sender in static fields of MainActivity. It first records whether Bluetooth is
 * on and reads whether audio goes over A2DP and the current audio mode. Only when MainActivity's
 * SMS switch is set, both Bluetooth checks pass and the mode is normal does it ask the
 * MainActivity instance to speak a new-SMS announcement.
 */
package com.md.soundid.earprint.sms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.md.soundid.earprint.MainActivity;
import com.md.soundid.earprint.R;

import java.util.Set;

public class SMSReceiver extends BroadcastReceiver {
	
    /**
     * Overwritten on each broadcast; it is true only when a default adapter exists and reports
     * STATE_ON.
     */
    public static boolean BT;
    BluetoothAdapter mBluetoothAdapter;

    private AudioManager aManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            		BT = true;
            } else {
            		BT = false;
            }
        } else  {
        		BT = false;
	    }
        if (BT) {
        		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		    if (pairedDevices.iterator().hasNext()) {
		        BluetoothDevice device = pairedDevices.iterator().next();
		        device.getAddress();
		    }
        }
        aManager = null;
        aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean isOnBT = aManager.isBluetoothA2dpOn();
        int audioMode = aManager.getMode();
        
        SmsMessage[] msgs;
        
        final Object[] pdus;
        // The pdus extra holds one byte array per message part, so a long SMS yields several
        // entries.
        pdus = (Object[]) bundle.get("pdus");
        msgs = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }

        // The first PDU supplies the sender; the bodies of all the parts are joined in order.
        MainActivity.sms_rec_text = msgs[0].getMessageBody();
        for (int i = 1; i < msgs.length; i++)
            MainActivity.sms_rec_text += msgs[i].getMessageBody();
        MainActivity.sms_rec_address = msgs[0].getDisplayOriginatingAddress();
        
        // The received text is stored in every case; e.g. with Bluetooth on but audio not routed
        // over A2DP, or during a call, nothing is spoken.
        if (MainActivity.btn_sms_on && BT && isOnBT) {
        		if (audioMode == AudioManager.MODE_NORMAL) {
            		String s_newSMS = context.getString(R.string.speech_sms_new);
            		MainActivity.getMainInstance().myTextToSpeech(s_newSMS, MainActivity.sms_rec_address, MainActivity.sms_rec_text);
            }
        }
        
    }
}
