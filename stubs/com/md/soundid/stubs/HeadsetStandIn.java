package com.md.soundid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * STAND-IN for the Bluetooth hearing headset, a device that cannot be had here. It is bonded to the
 * phone's adapter, turns A2DP on, and answers the AT lines the app writes on the RFCOMM socket with
 * reply lines ending in OK, or ERROR for what it does not know, from the state it keeps.
 */
public class HeadsetStandIn {
	public static final String ADDRESS = "00:14:9D:4A:21:07";

	/** The headset the phone is paired with, or null. */
	public static volatile HeadsetStandIn current;

	/** 0 idle, 1 call, 2 environment, 4 music. */
	public volatile int mode = 0;
	public volatile int phonePreset = 0x2290;
	public volatile int envPreset = 0x0032;
	public volatile int musicPreset = 0x0903;
	public volatile boolean envOn = false;
	/** 0 focused, 1 surround. */
	public volatile int envType = 1;
	public volatile boolean demo = false;
	public volatile boolean flash = false;
	public volatile boolean redLed = false;
	public volatile boolean greenLed = false;
	public final List<Integer> notes = Collections.synchronizedList(new ArrayList<Integer>());
	public volatile int notesPlayed = 0;
	public volatile int volumeRestores = 0;
	public volatile boolean meterOn = false;
	public volatile int soundLevel = 60;
	public volatile int batteryMillivolts = 3800;
	public volatile int dspVersion = 0x0102;
	/** PSKEY 0x2b2: major, minor, revision and device type, four hex digits each. */
	public volatile String firmware = "0005000400000010";
	/** PSKEY 0x292: eleven 4-character slots, the last one the voice speed. */
	public volatile String voiceMenuKeys = "000000010002000A00FF" + "00FF00FF00FF00FF00FF" + "05DC";
	/** PSKEY 0x2A8: nine lengths, three spare, then nine 16-digit numbers. */
	public volatile String phoneBook = "0".repeat(156);
	/** PSKEY 0x2B9: two name lengths, two spare, then two 32-digit hex names. */
	public volatile String services = "0".repeat(68);
	public volatile int factoryResets = 0;
	public volatile boolean refuseConnections = false;
	/** Every AT line received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private volatile InputStream m_fromPhone;

	/**
	 * Pairs a new headset with the phone: the adapter is switched on, the headset bonded and A2DP
	 * turned on.
	 */
	public static HeadsetStandIn pair()
	{
		HeadsetStandIn headset = new HeadsetStandIn();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
		current = headset;
		headset.setA2dp(true);
		return headset;
	}

	public void setA2dp(boolean on)
	{
		Context context = RuntimeEnvironment.getApplication();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(on);
	}

	/** The headset serves a socket the phone opened to it, or refuses it. */
	void attach(BluetoothSocket socket, final BluetoothDevice device)
	{
		ShadowBluetoothSocket shadow = shadowOf(socket);
		if (refuseConnections || !device.getAddress().equals(ADDRESS)) {
			shadow.setConnectException(new IOException("connection refused"));
			try {
				socket.close();
			} catch (IOException e) {
			}
			return;
		}
		// The phone's writes are delivered at once, as on a radio link, instead of waiting for the
		// pipe's one-second poll.
		final PipedInputStream fromPhone = new PipedInputStream();
		try {
			shadow.setOutputStream(new PipedOutputStream(fromPhone) {
				public void write(byte[] b, int off, int len) throws IOException {
					super.write(b, off, len);
					flush();
				}
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final OutputStream toPhone = shadow.getInputStreamFeeder();
		m_fromPhone = fromPhone;
		Thread thread = new Thread("headset") {
			public void run() {
				StringBuilder line = new StringBuilder();
				try {
					for (int c = fromPhone.read(); c != -1; c = fromPhone.read()) {
						if (c == '\r') {
							toPhone.write(answer(line.toString()).getBytes());
							toPhone.flush();
							line.setLength(0);
						} else if (c != '\n') {
							line.append((char) c);
						}
					}
				} catch (IOException e) {
					// the link is gone
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** The link drops: the headset stops reading, so the phone's next write fails. */
	public void dropLink() throws IOException
	{
		if (m_fromPhone != null)
			m_fromPhone.close();
	}

	synchronized String answer(String command)
	{
		received.add(command);
		String value;
		try {
			value = reply(command);
		} catch (RuntimeException e) {
			value = null;
		}
		if (value == null)
			return "ERROR\r\n";
		return value.length() == 0 ? "OK\r\n" : value + "\r\nOK\r\n";
	}

	/** The value line of a reply, "" for OK alone, or null for ERROR. */
	private String reply(String command)
	{
		if (command.startsWith("AT+BE="))
			return "+BE:" + command.substring(6);
		if (command.startsWith("AT+BTC=")) {
			String[] p = command.substring(7).split(",");
			return btc(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		}
		if (command.equals("AT+BSR="))
			return "+BSR:" + (mode == 1 ? 6 : mode == 4 ? 13 : 3);
		if (command.equals("AT+BOFF=0"))
			return "";
		if (command.startsWith("AT+BCPS=")) {
			setPreset(mode == 0 ? 1 : mode, Integer.parseInt(command.substring(8)));
			return "";
		}
		if (command.equals("AT+BSLM=0") || command.equals("AT+BSLM=1")) {
			meterOn = command.endsWith("0");
			return "";
		}
		if (command.equals("AT+BSLM=2"))
			return meterOn ? String.format("+BSLM:%02X00", soundLevel) : null;
		if (command.equals("AT+BBR="))
			return String.format("+BBR:%04X", batteryMillivolts);
		if (command.equals("AT+BDVR="))
			return String.format("+BDVR:%04X", dspVersion);
		if (command.startsWith("AT+BKR=")) {
			String value = readKey(command.substring(7).toUpperCase());
			return value == null ? null : "+BKR:" + value;
		}
		if (command.startsWith("AT+BKS=")) {
			String[] p = command.substring(7).split(",", 2);
			return writeKey(p[0].toUpperCase(), p[1]);
		}
		return null;
	}

	private String btc(int n, int a, int b)
	{
		switch (n) {
			case 5: notes.add(a); return "";
			case 6: notesPlayed += notes.size(); return "";
			case 7: notes.clear(); return "";
			case 15:
				if (a == 0)
					return masked(n, envOn ? 1 : 0);
				envOn = (b == 0);
				if (envOn && mode == 0)
					mode = 2;
				else if (!envOn && mode == 2)
					mode = 0;
				return "";
			case 16:
				if (a == 0)
					return masked(n, envType);
				envType = b;
				return "";
			case 17:
				if (a == 0)
					return masked(n, demo ? 1 : 0);
				demo = (b == 1);
				return "";
			case 18:
				if (a == 0)
					return masked(n, flash ? 1 : 0);
				flash = (b == 1);
				return "";
			case 19:
				factoryResets++;
				envOn = false;
				envType = 1;
				demo = false;
				flash = false;
				if (mode == 2)
					mode = 0;
				return "";
			case 20: return String.format("%04X", presetOf(mode));
			case 21: redLed = (a == 1); greenLed = (b == 1); return "";
			case 25: volumeRestores++; return "";
			case 27: return Integer.toHexString(mode);
			case 30:
				return String.format("GS:%d,%d%d%d%d,%04X,%04X,%04X", mode, envOn ? 0 : 1, envType, demo ? 1 : 0,
						flash ? 1 : 0, phonePreset, envPreset, musicPreset);
			case 31:
			case 32:
			case 33:
				int presetMode = (n == 31) ? 1 : (n == 32) ? 2 : 4;
				if (a == 0)
					return String.format("%04X", presetOf(presetMode));
				setPreset(presetMode, b);
				return "";
		}
		return null;
	}

	/** Reads of a setting answer its command number followed by the value byte, e.g. 1501. */
	private static String masked(int n, int value)
	{
		return String.format("%d%02X", n, value);
	}

	private int presetOf(int m)
	{
		return m == 1 ? phonePreset : m == 4 ? musicPreset : envPreset;
	}

	private void setPreset(int m, int value)
	{
		if (m == 1)
			phonePreset = value;
		else if (m == 4)
			musicPreset = value;
		else
			envPreset = value;
	}

	private String readKey(String key)
	{
		if (key.equals("2B2"))
			return firmware;
		if (key.equals("292"))
			return voiceMenuKeys;
		if (key.equals("2A8"))
			return phoneBook;
		if (key.equals("2B9"))
			return services;
		return null;
	}

	private String writeKey(String key, String value)
	{
		if (key.equals("292") && value.length() == 44)
			voiceMenuKeys = value;
		else if (key.equals("2A8") && value.length() == 156)
			phoneBook = value;
		else if (key.equals("2B9") && value.length() == 68)
			services = value;
		else
			return null;
		return "";
	}
}
