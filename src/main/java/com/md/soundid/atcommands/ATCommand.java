/*
 * Describes one AT command for a headset link and runs it over a pair of byte streams. execCommand
 * fills the %n placeholders in the template, drains pending input, and sends the command through
 * sendCommand. It then reads lines with getResponse, which calls readLine, until a line ends in OK
 * or ERROR. Only the first response line is used: it is cut by strip, optionally given a 0x
 * prefix, and cut to leftKeep characters. It is then returned as a Boolean, an Integer (hex or
 * decimal, minus mask) or a String, according to returnType. Instances are built once, as the
 * fixed table in ATCommands.
 */
package com.md.soundid.atcommands;

import com.md.soundid.utils.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ATCommand {
	static final String TAG = "AT_COMMAND";
	private String title;
	private String commandString;
	private int nbParam;
	private String paramTitle;
	private int returnType;
	private String returnTitle;
	/**
	 * Subtracted from the parsed integer, not ANDed; zero means no adjustment.
	 */
	private int mask;
	/**
	 * Number of leading characters removed from the first response line before any other
	 * processing.
	 */
	private int strip;
	/**
	 * When set, prefixes the trimmed first line with 0x, which makes the integer parse read it as
	 * hexadecimal.
	 */
	private boolean add0x;
	/**
	 * Maximum length kept from the first line after strip and the 0x prefix; zero keeps
	 * everything.
	 */
	private int leftKeep;
	private int commandId;

	/**
	 * Picks the conversion at the end of execCommand.
	 */
	public static final int RETURN_VOID = 0;
	public static final int RETURN_INT = 1;
	public static final int RETURN_TEXT = 2;

	/**
	 * Each id equals the index of its entry in ATCommands.atCommands, from 0 to 42.
	 */
	public static final int COMMAND_ECHO = 0;
	public static final int COMMAND_MODE = 1;
	public static final int COMMAND_STATE_QUERY = 2;
	public static final int COMMAND_OFF = 3;
	public static final int COMMAND_SET_PRESET = 4;
	public static final int COMMAND_READ_PRESET = 5;
	public static final int COMMAND_LOAD_SOUND_LM = 6;
	public static final int COMMAND_READ_SOUND_LM = 7;
	public static final int COMMAND_UNLOAD_SOUND_LM = 8;
	public static final int COMMAND_RESET = 9;
	public static final int COMMAND_SET_FLASH_MODE = 10;
	public static final int COMMAND_READ_FLASH_MODE = 11;
	public static final int COMMAND_SET_DEMO = 12;
	public static final int COMMAND_READ_DEMO = 13;
	public static final int COMMAND_SET_ENV_MODE_STATUS = 14;
	public static final int COMMAND_READ_ENV_MODE_STATUS = 15;
	public static final int COMMAND_SET_ENV_MODE_TYPE = 16;
	public static final int COMMAND_READ_ENV_MODE_TYPE = 17;
	public static final int COMMAND_SET_AUDIO_NOTES = 18;
	public static final int COMMAND_PLAY_AUDIO_NOTES = 19;
	public static final int COMMAND_RESET_AUDIO_NOTES = 20;
	public static final int COMMAND_SET_LEDS = 21;
	public static final int COMMAND_READ_BATTERY = 22;
	public static final int COMMAND_READ_PSKEY = 23;
	public static final int COMMAND_READ_DSP_VERSION = 24;
	public static final int COMMAND_RESET_AUDIO_VOLUME = 25;
	public static final int COMMAND_READ_ENV_MODE_STATUS_V1 = 26;
	public static final int COMMAND_READ_ENV_MODE_TYPE_V1 = 27;
	public static final int COMMAND_READ_DEMO_V1 = 28;
	public static final int COMMAND_READ_FLASH_MODE_V1 = 29;

	public static final int COMMAND_READ_GLOBAL_STATE = 30;
	public static final int COMMAND_READ_PHONE_PRESET = 31;
	public static final int COMMAND_SET_PHONE_PRESET = 32;
	public static final int COMMAND_READ_EM_PRESET = 33;
	public static final int COMMAND_SET_EM_PRESET = 34;
	public static final int COMMAND_READ_A2DP_PRESET = 35;
	public static final int COMMAND_SET_A2DP_PRESET = 36;

	public static final int COMMAND_SET_VMK = 37;
	public static final int COMMAND_READ_VMK = 38;
	public static final int COMMAND_SET_PBK = 39;
	public static final int COMMAND_READ_PBK = 40;
	public static final int COMMAND_SET_SERVICES = 41;
	public static final int COMMAND_READ_SERVICES = 42;

	/**
	 * new String throws NullPointerException on a null argument, so every string must be non-null;
	 * the table passes "" when there is none.
	 */
	public ATCommand(int id, String title, String commandString, int nbParam, String paramTitle, int returnType,
			String returnTitle, int mask, int strip, boolean add0x, int leftKeep) {
		commandId = id;
		this.title = new String(title);
		this.commandString = new String(commandString);
		this.nbParam = nbParam;
		this.paramTitle = new String(paramTitle);
		this.returnType = returnType;
		this.returnTitle = new String(returnTitle);
		this.mask = mask;
		this.strip = strip;
		this.add0x = add0x;
		this.leftKeep = leftKeep;
	}

	public String getTitle() {
		return title;
	}

	public String getCommandString() {
		return commandString;
	}

	public int getNbParam() {
		return nbParam;
	}

	public String getParamTitle() {
		return paramTitle;
	}

	public int getReturnType() {
		return returnType;
	}

	public String getReturnTitle() {
		return returnTitle;
	}

	public int getMask() {
		return mask;
	}

	public int getStrip() {
		return strip;
	}

	public boolean getAdd0x() {
		return add0x;
	}

	public int getLeftKeep() {
		return leftKeep;
	}

	/**
	 * The carriage return terminates the command. The bytes use the platform default charset, and
	 * the 100 ms pause gives the device time before the reply is read.
	 */
	private static void sendCommand(OutputStream os, String command) throws IOException {
		String s = command + "\r";
		os.write(s.getBytes());
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

	}

	/**
	 * Reads one byte at a time up to a newline, and the newline is dropped. A carriage return
	 * stays in the line until getResponse trims it. Null means the stream ended with nothing read,
	 * and a partial final line is still returned.
	 */
	public static String readLine(InputStream is, boolean debug) throws IOException {
		StringBuffer results = new StringBuffer();
		boolean eol = false;
		boolean eos = false;
		while ((!eol) && (!eos)) {
			int inputChar = is.read();
			if (inputChar == '\n')
				eol = true;
			else if (inputChar == -1)
				eos = true;
			else
				results.append((char) inputChar);
		}
		return ((eos) && (results.length() == 0)) ? null : (results.toString());
	}

	/**
	 * Collects every line until one ends in ERROR, which returns null, or in OK. Bytes left over
	 * from an earlier exchange would become response[0], which is why execCommand drains first.
	 * A stream that ends before either throws an IOException.
	 */
	public static String[] getResponse(InputStream is, boolean debug) throws IOException {
		String[] response = null;

		Vector<String> lines = new Vector<String>();
		while (true) {
			String line = readLine(is, debug);
			if (line != null) {
				line = line.trim();
				lines.addElement(line);
				if (debug)
					MyLog.d(TAG, "Got line : " + line);
				// ERROR is tested first, so a line ending in ERROR never reaches the OK branch.
				if (line.endsWith("ERROR")) {
					return response;
				}
				if (line.endsWith("OK")) {
					if (lines.size() > 0) {
						response = new String[lines.size()];
						for (int i = 0; i < lines.size(); i++) {
							response[i] = lines.elementAt(i);
							// Only the final line can end in OK here, because the loop returns at
							// the first such line; for example "0x12OK" becomes "0x12", and a bare
							// "OK" becomes "".
							if (response[i].endsWith("OK"))
								response[i] = response[i].substring(0, response[i].length() - 2);
						}
					}

					return response;
				}
			} else
				throw new IOException("Stream ended before OK or ERROR");
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

	}

	public Object execCommand(OutputStream os, InputStream is, String[] param, boolean debug) throws IOException {
		// Runs only when the command takes no parameters and none are given, or when at least
		// nbParam values are supplied; a null param for a command that needs values returns null
		// without sending anything.
		if (((param != null) || (nbParam == 0)) && ((param == null) || (nbParam <= param.length))) {
			if (debug)
				MyLog.d(TAG, title);
			String s = new String(commandString);
			// String.replace swaps every occurrence, so %1 used twice gets the same value both
			// times.
			for (int i = 1; i <= nbParam; i++)
				s = s.replace("%" + i, param[i - 1]);

			long start = System.nanoTime();
			int available = is.available();

			// Drain any pending input before sending the command
			while (available > 0 && available < 1024) {
				MyLog.w(TAG, ">>> execCommand-1: avilable=" + available);
				MyLog.w(TAG, ">>> execCommand-2: read=" + is.read());
				available = is.available();
			}

			MyLog.d(TAG, "execCommand-3: avilable=" + available);

			sendCommand(os, s);

			if (debug)
				MyLog.d(TAG, "Sent command " + s);
			String[] response = getResponse(is, debug);
			long end = System.nanoTime();
			// Nanoseconds divided by one million gives milliseconds, and the time includes the
			// drain.
			long duree = (end - start) / (1000 * 1000); // ms
			MyLog.d(TAG, "SPPSendReceiveTime=" + duree + " ms");

			if (response == null)
				return null;
			// Remove prefix, if any...
			if ((strip > 0) && (response[0].length() > strip))
				response[0] = response[0].substring(strip);

			// Add 0x prefix if needed
			if ((add0x && !response[0].startsWith("0x")) && (response[0].length() > 0)) {
				response[0] = "0x" + response[0];
			}

			// Keep only X leftmost characters
			if ((leftKeep > 0) && (response[0].length() > leftKeep))
				response[0] = response[0].substring(0, leftKeep);

			MyLog.d(TAG, "After processing : " + response[0]);

			// A void command reports true once OK arrives, whatever the line holds.
			if (returnType == RETURN_VOID)
				return new Boolean(true);
			if (returnType == RETURN_INT) {
				if (response[0].length() == 0)
					return null;
				int val = 0;
				try {
					if (response[0].startsWith("0x"))
						val = Integer.parseInt(response[0].substring(2), 16);
					else
						val = Integer.parseInt(response[0]);
				} catch (Exception e) {
					MyLog.e(TAG, "Error parsing Integer value : " + val, e);
					return null;
				}
				// Apply mask, if any...
				if (mask != 0)
					val -= mask;
				if (debug)
					MyLog.d(TAG, "Integer value : " + val);
				return new Integer(val);
			}
			// Any other returnType falls through to null.
			if (returnType == RETURN_TEXT)
				return new String(response[0]);

		}
		return null;
	}

}
