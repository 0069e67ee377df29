/*
 * Checks ATCommands entries against an in-memory peer. Each test builds a Peer, runs execCommand
 * on one entry, and checks the value returned and the bytes sent. The Peer's output makes the
 * reply readable only after the command's closing carriage return. The tests cover replies turned
 * into numbers, text and booleans, and null on ERROR or an unparsable answer. They also cover an
 * IOException when input ends early, nothing sent when there are too few parameters, and old bytes
 * drained before sending.
 */
package com.md.soundid.atcommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/** Job 24's reply rules: how execCommand sends a command and turns the reply into a value. */
public class ATCommandTest {

	/** The far end of the link: stale bytes wait before the command, the reply comes after it. */
	static class Peer {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final OutputStream out;
		byte[] pending;
		int pos;

		Peer(String stale, final String reply)
		{
			pending = stale.getBytes();
			out = new OutputStream() {
				public void write(int b) {
					sent.write(b);
					// A carriage return ends a command line, so only then does the reply become
					// readable; pos is reset so the reply is read from its first byte.
					if (b == '\r') {
						pending = reply.getBytes();
						pos = 0;
					}
				}
			};
		}

		final InputStream in = new InputStream() {
			public int read() {
				return pos < pending.length ? pending[pos++] : -1;
			}

			public int available() {
				return pending.length - pos;
			}
		};

		Object exec(int id, String... params) throws IOException
		{
			return ATCommands.atCommands[id].execCommand(out, in, params, false);
		}
	}

	static Object reply(int id, String reply, String... params) throws IOException
	{
		return new Peer("", reply).exec(id, params);
	}

	@Test
	public void replyIsStrippedGivenItsHexPrefixCutAndLessItsMask() throws IOException
	{
		// The reply 3C00 gives 60, which is hex 3C.
		assertEquals(60, reply(ATCommand.COMMAND_READ_SOUND_LM, "+BSLM:3C00\r\nOK\r\n"));
		assertEquals("0005000400000010", reply(ATCommand.COMMAND_READ_PSKEY, "+BKR:0005000400000010\r\nOK\r\n", "2b2"));
		assertEquals("+BKR", reply(ATCommand.COMMAND_READ_PSKEY, "+BKR\r\nOK\r\n", "2b2"));
		assertEquals(2, reply(ATCommand.COMMAND_MODE, "0x2\r\nOK\r\n"));
		assertEquals(0x2290, reply(ATCommand.COMMAND_READ_PRESET, "2290OK\r\n"));
		// Both flash-mode results equal the hex reply less 0x1800: 0x1801 gives 1 and 0x1700 gives
		// -0x100.
		assertEquals(1, reply(ATCommand.COMMAND_READ_FLASH_MODE, "1801\r\nOK\r\n"));
		assertEquals(-0x100, reply(ATCommand.COMMAND_READ_FLASH_MODE, "1700\r\nOK\r\n"));
		assertEquals(3, reply(ATCommand.COMMAND_STATE_QUERY, "+BSR:3\r\nOK\r\n"));
		assertEquals(Boolean.TRUE, reply(ATCommand.COMMAND_RESET, "OK\r\n"));
	}

	@Test
	public void errorOrAnUnreadableNumberGivesNull() throws IOException
	{
		assertNull(reply(ATCommand.COMMAND_READ_BATTERY, "ERROR\r\n"));
		assertNull(reply(ATCommand.COMMAND_READ_BATTERY, "+BBR:XYZ\r\nOK\r\n"));
		assertNull(reply(ATCommand.COMMAND_READ_PRESET, "OK\r\n"));
	}

	@Test(timeout = 5000, expected = IOException.class)
	public void linkEndingBeforeOkOrErrorIsAnIOException() throws IOException
	{
		// The reply has neither OK nor ERROR, and read then returns -1; the timeout fails the test
		// if execCommand loops instead of throwing.
		reply(ATCommand.COMMAND_READ_BATTERY, "+BBR:0E");
	}

	@Test
	public void tooFewParametersSendNothing() throws IOException
	{
		Peer peer = new Peer("", "OK\r\n");
		assertNull(peer.exec(ATCommand.COMMAND_SET_LEDS, "1"));
		assertNull(ATCommands.atCommands[ATCommand.COMMAND_SET_DEMO].execCommand(peer.out, peer.in, null, false));
		assertEquals(0, peer.sent.size());
	}

	@Test
	public void staleInputIsDrainedAndParametersFilledIn() throws IOException
	{
		Peer peer = new Peer("+BBR:0E74\r\nOK\r\n", "+BBR:0ED8\r\nOK\r\n");
		// The stale 0E74 would read as 3700, so 3800 (hex 0ED8) shows that the stale reply was
		// discarded.
		assertEquals(3800, peer.exec(ATCommand.COMMAND_READ_BATTERY));
		peer = new Peer("", "OK\r\n");
		// The third parameter is ignored: only the two the command takes go into the line.
		assertEquals(Boolean.TRUE, peer.exec(ATCommand.COMMAND_SET_LEDS, "1", "0", "extra"));
		assertEquals("AT+BTC=21,1,0\r", peer.sent.toString());
	}
}
