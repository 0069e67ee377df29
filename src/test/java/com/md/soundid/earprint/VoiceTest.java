/*
 * Checks the voice screens (the five shortcut slots and speed, the options and caller-ID lists,
 * the phone-number and service editors) by reading the strings the app writes into the headset
 * fields voiceMenuKeys, phoneBook and services. voiceMenuKeys holds four hex digits per slot with
 * the speed code at the end; waitForKeys() polls one slot, or with slot 10 the end. Phone books
 * are built by book() in stored form, where the test data shows '+' stored as D, '*' as A, and A
 * to E read back as "*#,+;". Service names are checked on the headset and in MainActivity after
 * restart().
 */
package com.md.soundid.earprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Jobs 15 to 19: voice shortcuts and speed, voice options, caller ID and the number editors. */
public class VoiceTest extends AppRun {

	@Test
	public void voiceShowsTheShortcutsAndWritesTheSpeed() throws Exception
	{
		start();
		openVoice();
		// The five slots must show these labels, in this order.
		int[] labels = { R.string.voice_option_2, R.string.voice_option_3, R.string.voice_option_4,
				R.string.voice_option_9, R.string.voice_option_1 };
		int[] slots = { R.id.ToggleButton_selection1, R.id.ToggleButton_selection2, R.id.ToggleButton_selection3,
				R.id.ToggleButton_selection4, R.id.ToggleButton_selection5 };
		for (int i = 0; i < 5; i++)
			assertEquals(main.get().getString(labels[i]), text(slots[i]).trim());
		assertTrue(((ToggleButton) view(R.id.ImageButton_SpeedMedium)).isChecked());
		// Fast writes speed code "03E8" at the end of the keys and unchecks medium.
		click(R.id.ImageButton_SpeedFast);
		waitForKeys("fast speed", 10, "03E8");
		assertTrue(((ToggleButton) view(R.id.ImageButton_SpeedFast)).isChecked());
		assertFalse(((ToggleButton) view(R.id.ImageButton_SpeedMedium)).isChecked());
		click(R.id.ImageButton_voicebutton);
		assertTrue(screen() instanceof VoiceCallerView);
	}

	@Test
	public void voiceMenuNeedsFirmware540() throws Exception
	{
		// With this firmware string the voice menu is refused with a dialog, the level screen
		// stays on with its toggle, and the meter keeps running.
		headset.firmware = "0005000300060010";
		start();
		openLevel();
		click(R.id.ImageButton_voice);
		dialog(R.string.alert_headset_voicemenu_title);
		assertTrue(screen() instanceof SoundLevelView);
		assertFalse(((ToggleButton) view(R.id.ImageButton_voice)).isChecked());
		assertTrue(((ToggleButton) view(R.id.ImageButton_level)).isChecked());
		runFor(1000);
		assertTrue(headset.meterOn);
	}

	@Test
	public void voiceOptionsWritePlainChoicesOrOpenTheEditors() throws Exception
	{
		// Only the second entry is filled, so option 10 later writes its shortcut at once instead
		// of opening an editor.
		headset.phoneBook = book("", "0612");
		start();
		openVoice();
		// Slot 2 opens the options with its current choice checked; a plain choice writes "0004"
		// into slot index 1 and returns to the voice screen.
		click(R.id.ToggleButton_selection2);
		assertTrue(((ToggleButton) view(R.id.ToggleButton_option3)).isChecked());
		click(R.id.ToggleButton_option5);
		waitForKeys("option 5 on slot 2", 1, "0004");
		assertTrue(screen() instanceof VoiceView);

		click(R.id.ToggleButton_selection3);
		// Option 10 uses the filled second entry, so "000B" lands in slot index 2 without an
		// editor.
		click(R.id.ToggleButton_option10);
		waitForKeys("work number on slot 3", 2, "000B");

		click(R.id.ToggleButton_selection3);
		// A check button or a service option opens an editor instead; cancel returns to the
		// options.
		click(R.id.ToggleButton_check9);
		assertTrue(screen() instanceof PhoneNumberView);
		pressBackToOptions();
		click(R.id.ToggleButton_option16);
		assertTrue(screen() instanceof ServiceNumberView);
	}

	@Test
	public void callerIdListsTheNumbersAndOpensTheirEditor() throws Exception
	{
		// Entry 0 holds "+33*1" and entry 6 a full 15 characters; caller ID must list both as
		// readable numbers.
		headset.phoneBook = book("D33A1", "", "", "", "", "", "0123456789ABCDE");
		start();
		openVoice();
		click(R.id.ImageButton_voicebutton);
		assertTrue(text(R.id.ToggleButton_option9).endsWith("+33*1"));
		assertTrue(text(R.id.ToggleButton_option15).endsWith("0123456789*#,+;"));
		click(R.id.ToggleButton_option15);
		assertEquals(String.format(main.get().getString(R.string.phone_number_prefix), main.get().getString(R.string.voice_option_15)),
				text(R.id.TextView_number));
		assertEquals("0123456789*#,+;", text(R.id.edit_phone_number));
	}

	@Test
	public void phoneNumberEditorWritesTheNumberAndSetsTheShortcut() throws Exception
	{
		start();
		openVoice();
		click(R.id.ToggleButton_selection1);
		// With an empty book, option 10 opens the editor; Done stores length 5 at index 1 of the
		// length part and the digits in entry 1, at 12 + 16 = 28.
		click(R.id.ToggleButton_option10);
		((EditText) view(R.id.edit_phone_number)).setText("+33*1");
		click(R.id.ToggleButton_Phone_Done);
		waitForKeys("work shortcut on slot 1", 0, "000B");
		assertEquals('5', headset.phoneBook.charAt(1));
		assertEquals("D33A100000000000", headset.phoneBook.substring(28, 44));
		assertTrue(screen() instanceof VoiceView);
	}

	@Test
	public void phoneNumberEditorClearsRefusesOrCancels() throws Exception
	{
		headset.phoneBook = book("0612");
		// Slots 0 and 2 hold code 000A and slot 1 holds 0000; ten codes are followed by speed
		// 05DC.
		headset.voiceMenuKeys = "000A0000000A00FF00FF" + "00FF00FF00FF00FF00FF" + "05DC";
		start();
		openVoice();
		click(R.id.ImageButton_voicebutton);
		click(R.id.ToggleButton_option9);
		((EditText) view(R.id.edit_phone_number)).setText("12a");
		click(R.id.ToggleButton_Phone_Done);
		dialog(R.string.alert_field_title);
		assertTrue(screen() instanceof PhoneNumberView);
		click(R.id.ToggleButton_Phone_Cancel);
		assertTrue(screen() instanceof VoiceCallerView);

		click(R.id.ToggleButton_option9);
		((EditText) view(R.id.edit_phone_number)).setText("");
		click(R.id.ToggleButton_Phone_Done);
		waitFor("number and shortcuts cleared", new Callable<Boolean>() {
			public Boolean call() {
				return headset.phoneBook.charAt(0) == '0' && headset.voiceMenuKeys.startsWith("00FF000000FF");
			}
		});
		assertTrue(screen() instanceof VoiceView);
	}

	@Test
	public void serviceEditorWritesNameNumberAndShortcut() throws Exception
	{
		start();
		openVoice();
		// A letter in the number brings the fields alert; after a valid number, slot index 4 gets
		// "0012".
		saveService(R.id.ToggleButton_selection5, R.id.ToggleButton_option17, "Taxi", "12x");
		dialog(R.string.alert_fields_title);
		((EditText) view(R.id.edit_phone_number)).setText("0800");
		click(R.id.ToggleButton_Phone_Done);
		waitForKeys("service 2 on slot 5", 4, "0012");
		// Service 2's name length sits at index 1 of services and its name at 36, two hex digits
		// per char; its number goes to phone-book entry 8, at 12 + 8 * 16 = 140, with its length
		// at index 8.
		assertEquals('4', headset.services.charAt(1));
		assertEquals("54617869", headset.services.substring(36, 44));
		assertEquals("4", headset.phoneBook.substring(8, 9));
		assertEquals("0800", headset.phoneBook.substring(140, 144));
		assertEquals("Taxi", main.get().m_sServiceName2);

		click(R.id.ToggleButton_selection5);
		click(R.id.ToggleButton_number17);
		((EditText) view(R.id.edit_service_name)).setText("City Pharmacy24h");
		assertEquals("City Pharmacy24", text(R.id.edit_service_name));
		((EditText) view(R.id.edit_service_name)).setText("");
		click(R.id.ToggleButton_Phone_Done);
		waitForKeys("shortcut to the cleared service", 4, "00FF");
		assertEquals('0', headset.services.charAt(1));
	}

	@Test
	public void serviceNameOfThirteenCharactersIsReadOnTheNextLaunch() throws Exception
	{
		start();
		openVoice();
		// A 13-character name is stored with length 'D', one hex digit, and must read back after
		// restart.
		saveService(R.id.ToggleButton_selection3, R.id.ToggleButton_option16, "City Pharmacy", "0800111222");
		waitForKeys("service 1 on slot 3", 2, "0011");
		assertEquals('D', headset.services.charAt(0));
		assertEquals("City Pharmacy", restart().m_sServiceName1);
	}

	@Test
	public void serviceIsSavedAfterAMusicStart() throws Exception
	{
		// Mode 4 is set before start; the service must still be saved and read back after restart.
		headset.mode = 4;
		start();
		openVoice();
		saveService(R.id.ToggleButton_selection5, R.id.ToggleButton_option17, "Taxi", "0123");
		waitForKeys("service 2 on slot 5", 4, "0012");
		assertEquals("Taxi", restart().m_sServiceName2);
	}

	@Test
	public void phoneBookAndServiceStringsAreReadAsWritten() throws Exception
	{
		headset.phoneBook = book("D33A1", "", "", "", "", "", "", "", "0123456789ABCDE");
		start();
		MainActivity activity = main.get();
		// Set directly so getPhoneNumberAt reads the preset book; lowercase "a" converts to 0 and
		// "F" to 15.
		activity.m_sHeadsetPhoneNumber = headset.phoneBook;
		assertEquals("+33*1", activity.getPhoneNumberAt(0));
		assertEquals("", activity.getPhoneNumberAt(1));
		assertEquals("0123456789*#,+;", activity.getPhoneNumberAt(8));
		assertEquals(0, activity.convertToDec("a"));
		assertEquals(15, activity.convertToDec("F"));

		openVoice();
		click(R.id.ImageButton_voicebutton);
		click(R.id.ToggleButton_option9);
		PhoneNumberView phone = (PhoneNumberView) screen();
		// formatNumber pads to 16 characters, and decoding its first 7 gives "+12*,0;", so p and w
		// come back as ',' and ';'; convertToHexa covers only 0 to 15.
		assertEquals("D12AC0E000000000", phone.formatNumber("+12*p0w"));
		assertEquals("F", phone.convertToHexa(15));
		assertEquals("", phone.convertToHexa(16));
		assertEquals("+12*,0;", activity.decodeNumber(phone.formatNumber("+12*p0w").substring(0, 7)));

		activity.setService("Taxi", 0);
		activity.setService("Bus", 1);
		assertEquals("Taxi", activity.getService(0));
		assertEquals("Bus", activity.getService(1));
		// Each name is 32 hex digits, two per char and zero-padded; two names after a 4-digit head
		// make 68 characters.
		assertEquals("4162" + String.format("%028d", 0), activity.formatServiceName("Ab"));
		assertEquals(68, activity.m_sHeadsetServices.length());
	}

	@Test
	public void shortcutSpeedAndFieldRules() throws Exception
	{
		start();
		openVoice();
		MainActivity activity = main.get();
		activity.changeShortcut("0011", 2);
		// Only characters 8 to 12, slot index 2, change to "0011".
		assertEquals("000000010011000A00FF", activity.m_sHeadsetShortcuts.substring(0, 20));
		VoiceView voice = (VoiceView) screen();
		assertEquals(VoiceView.SPEED_SLOW, voice.getSpeed("07D0"));
		assertEquals(VoiceView.SPEED_MEDIUM, voice.getSpeed("05DC"));
		assertEquals(VoiceView.SPEED_FAST, voice.getSpeed("03E8"));
		// An unknown speed code reads as slow, and changeSpeed with an unknown value writes
		// medium's 05DC.
		assertEquals(VoiceView.SPEED_SLOW, voice.getSpeed("1234"));
		// Codes 0003 and 0006 share one label, and the lowercase "000a" is not matched.
		assertEquals(activity.getString(R.string.voice_option_6), voice.convertShortcut("0003"));
		assertEquals(activity.getString(R.string.voice_option_6), voice.convertShortcut("0006"));
		assertEquals(activity.getString(R.string.voice_option_7), voice.convertShortcut("0013"));
		assertEquals("Unknown", voice.convertShortcut("000a"));
		voice.changeSpeed(VoiceView.SPEED_FAST);
		assertTrue(activity.m_sHeadsetShortcuts.endsWith("03E8"));
		voice.changeSpeed(7);
		assertTrue(activity.m_sHeadsetShortcuts.endsWith("05DC"));

		click(R.id.ImageButton_voicebutton);
		click(R.id.ToggleButton_option9);
		PhoneNumberView phone = (PhoneNumberView) screen();
		EditText number = (EditText) view(R.id.edit_phone_number);
		// Both editors accept empty input and up to 15 of the digits, "*#,+;" and p, P, w, W; 16
		// characters, other letters and spaces fail.
		String[][] cases = { { "", "true" }, { "0123456789*#,+;", "true" }, { "pPwW", "true" },
				{ "0123456789012345", "false" }, { "12a", "false" }, { "1 2", "false" } };
		for (String[] c : cases) {
			number.setText(c[0]);
			assertEquals(c[0], Boolean.parseBoolean(c[1]), phone.isFieldValid());
		}
		activity.setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_ServiceNumber, 7);
		ServiceNumberView service = (ServiceNumberView) screen();
		number = (EditText) view(R.id.edit_phone_number);
		for (String[] c : cases) {
			number.setText(c[0]);
			assertEquals(c[0], Boolean.parseBoolean(c[1]), service.isFieldValid());
		}
	}

	/** A phone book of nine numbers, given in their stored form (digits and A to E). */
	static String book(String... numbers)
	{
		// Nine length digits, one hex digit each, then "000", then each number cut or zero-padded
		// to 16, for 156 characters in all.
		StringBuilder lengths = new StringBuilder();
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 9; i++) {
			String n = i < numbers.length ? numbers[i] : "";
			lengths.append(Integer.toHexString(n.length()).toUpperCase());
			digits.append((n + "0000000000000000").substring(0, 16));
		}
		return lengths + "000" + digits;
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private void pressBackToOptions() throws Exception
	{
		click(R.id.ToggleButton_Phone_Cancel);
		assertTrue(screen() instanceof VoiceOptionsView);
	}

	/** Opens the service editor from a slot and a service choice, fills it in and taps Done. */
	private void saveService(int selection, int option, String name, String number) throws Exception
	{
		click(selection);
		click(option);
		((EditText) view(R.id.edit_service_name)).setText(name);
		((EditText) view(R.id.edit_phone_number)).setText(number);
		click(R.id.ToggleButton_Phone_Done);
	}

	private void waitForKeys(String what, final int slot, final String code) throws Exception
	{
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() {
				String keys = headset.voiceMenuKeys;
				// Slot 10 means the speed code at the end; any other slot is four hex digits at 4
				// * slot, so slot 2 reads characters 8 to 12.
				return slot == 10 ? keys.endsWith(code) : keys.substring(4 * slot, 4 * slot + 4).equals(code);
			}
		});
	}
}
