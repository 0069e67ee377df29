package com.md.soundid.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * STAND-IN part of the headset: Robolectric's Bluetooth device, whose RFCOMM sockets, standard or
 * insecure, are each a new socket handed to the paired HeadsetStandIn.
 */
@Implements(BluetoothDevice.class)
public class ShadowHeadsetDevice extends ShadowBluetoothDevice {
	@RealObject
	BluetoothDevice m_device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
	{
		return openSocket();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocket(int port)
	{
		return openSocket();
	}

	private BluetoothSocket openSocket()
	{
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		HeadsetStandIn.current.attach(socket, m_device);
		return socket;
	}
}
