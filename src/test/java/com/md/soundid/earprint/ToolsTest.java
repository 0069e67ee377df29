/*
 * Drives the app's Tools screen through AppRun's helpers and checks both the widgets and the
 * fields of the headset object that the app writes to. Each test calls start() first, sometimes
 * after presetting headset fields so the app reads them on connect. Clicks go through click() and
 * dialog(), and effects that arrive later are polled with waitFor(). Incoming SMS are built as raw
 * PDUs by pdu() and broadcast by receiveSms(), and what the text-to-speech engine said is read
 * back through spoken(). The contacts table of ContactsStandIn supplies the sender's name.
 */
package com.md.soundid.earprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.md.soundid.stubs.ContactsStandIn;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 14: the Tools screen, incoming SMS and the text-to-speech check. */
public class ToolsTest extends AppRun {
	/**
	 * Sender of every test SMS, and also the key under which tests put a contact name, so the
	 * spoken and toasted name can be matched.
	 */
	static final String SENDER = "+33612345678";

	@Test
	public void inCallStatusSetsLedFlashAndBlinksTheHeadset() throws Exception
	{
		start();
		// Turning in-call status on must blink the headset image on then off and set the LED flash
		// flag; the second click clears the flag again.
		click(R.id.checkbox_incallstatus);
		waitForImage(R.drawable.headset_on);
		waitForImage(R.drawable.headset_off);
		assertTrue(headset.flash);
		click(R.id.checkbox_incallstatus);
		waitFor("flash off", new Callable<Boolean>() {
			public Boolean call() {
				return !headset.flash;
			}
		});
		// After switching off, the image is expected to rest on the off drawable.
		assertEquals(R.drawable.headset_off, imageOf((ImageView) view(R.id.imageview_headset)));
	}

	@Test
	public void environmentModeIsSwitchedOnAndItsTypeChosen() throws Exception
	{
		start();
		// Switching environment mode on shows the surround toggle, checked by default; choosing
		// focused sets type 0 and unchecks surround.
		click(R.id.checkbox_em);
		assertTrue(view(R.id.checkbox_suround).isShown());
		assertTrue(((ToggleButton) view(R.id.checkbox_suround)).isChecked());
		click(R.id.checkbox_focused);
		waitFor("focused environment mode", new Callable<Boolean>() {
			public Boolean call() {
				return headset.envOn && headset.envType == 0;
			}
		});
		assertFalse(((ToggleButton) view(R.id.checkbox_suround)).isChecked());
		// Surround goes back on before environment mode is switched off, so the headset is
		// expected to end with type 1 and the mode off.
		click(R.id.checkbox_suround);
		click(R.id.checkbox_em);
		waitFor("environment mode off", new Callable<Boolean>() {
			public Boolean call() {
				return !headset.envOn && headset.envType == 1;
			}
		});
		assertFalse(view(R.id.checkbox_suround).isShown());
	}

	@Test
	public void toolsFollowTheHeadsetsEnvironmentModeWhenOpened() throws Exception
	{
		// Headset state is set before start() so the app reads it when connecting; mode 2 with
		// environment on and type 0 must show as focused.
		headset.mode = 2;
		headset.envOn = true;
		headset.envType = 0;
		start();
		click(R.id.ImageButton_tools);
		assertTrue(((ToggleButton) view(R.id.checkbox_em)).isChecked());
		assertTrue(((ToggleButton) view(R.id.checkbox_focused)).isChecked());
		assertFalse(((ToggleButton) view(R.id.checkbox_suround)).isChecked());
	}

	@Test
	public void findMyHeadsetCountsDownUntilClickedAgain() throws Exception
	{
		start();
		// While the count-down runs, the personal button is locked but Tools stays usable, and the
		// headset plays notes with the red LED on.
		startFindMyHeadset();
		final Button find = (Button) view(R.id.btn_find_headset);
		waitFor("18 seconds left", new Callable<Boolean>() {
			public Boolean call() {
				return find.getText().toString().equals("18 seconds") && headset.notesPlayed > 0 && headset.redLed;
			}
		});
		assertFalse(view(R.id.ImageButton_personal).isEnabled());
		assertTrue(view(R.id.ImageButton_tools).isEnabled());
		// A second click stops the search early: the label returns, the personal button unlocks,
		// and LEDs, notes and volume are reset on the headset.
		click(R.id.btn_find_headset);
		assertEquals(main.get().getString(R.string.label_tools_find_headset), find.getText().toString());
		assertTrue(view(R.id.ImageButton_personal).isEnabled());
		waitFor("LEDs, notes and volume reset", new Callable<Boolean>() {
			public Boolean call() {
				return !headset.redLed && !headset.greenLed && headset.notes.isEmpty() && headset.volumeRestores > 0;
			}
		});
	}

	@Test
	public void findMyHeadsetStopsOnACallAndRestoresEnvironmentMode() throws Exception
	{
		headset.mode = 2;
		headset.envOn = true;
		start();
		click(R.id.ImageButton_tools);
		// Starting the search pauses environment mode; a ringing call must stop the search and
		// switch environment mode back on.
		startFindMyHeadset();
		final Button find = (Button) view(R.id.btn_find_headset);
		waitFor("environment mode paused and the count-down shown", new Callable<Boolean>() {
			public Boolean call() {
				return !headset.envOn && find.getText().toString().endsWith(" seconds");
			}
		});
		TelephonyManager telephony = (TelephonyManager) main.get().getSystemService(Context.TELEPHONY_SERVICE);
		// Robolectric's TelephonyManager shadow passes the ringing state to the app's listeners.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		runFor(0);
		assertEquals(main.get().getString(R.string.label_tools_find_headset), find.getText().toString());
		waitFor("environment mode restored", new Callable<Boolean>() {
			public Boolean call() {
				return headset.envOn;
			}
		});

		// Turning environment mode off afterwards must reach both the headset and the service's
		// idle mode, and opening the level screen must not switch it back on.
		click(R.id.checkbox_em);
		waitFor("environment mode off, on the headset and in the app", new Callable<Boolean>() {
			public Boolean call() {
				return !headset.envOn && MainActivity.getEP_Service().getHeadsetMode() == HeadsetMode.IDLE;
			}
		});
		openLevel();
		assertFalse(headset.envOn);
	}

	@Test
	public void findMyHeadsetShowsABarPerStepAndEndsAfterTwentySeconds() throws Exception
	{
		start();
		startFindMyHeadset();
		final Button find = (Button) view(R.id.btn_find_headset);
		int[] bars = { R.drawable.tools_findme_bar1, R.drawable.tools_findme_bar2, R.drawable.tools_findme_bar3,
				R.drawable.tools_findme_bar4, R.drawable.tools_findme_bar5 };
		for (int step = 0; step < 5; step++) {
			// The texts checked are 20, 16, 12, 8 and 4 seconds, one per bar drawable; step 2, for
			// example, expects "12 seconds" with bar3.
			final String seconds = (20 - 4 * step) + " seconds";
			waitFor(seconds, new Callable<Boolean>() {
				public Boolean call() {
					return find.getText().toString().equals(seconds);
				}
			});
			assertEquals(bars[step], shadowOf(find.getBackground()).getCreatedFromResId());
		}
		// After the last step the label returns and the background is the blank drawable.
		waitFor("the end", new Callable<Boolean>() {
			public Boolean call() {
				return find.getText().toString().equals(main.get().getString(R.string.label_tools_find_headset));
			}
		});
		assertEquals(R.drawable.tools_findme_blank, shadowOf(find.getBackground()).getCreatedFromResId());
	}

	@Test
	public void setNewModeLocksTheControlsThatDoNotFit() throws Exception
	{
		start();
		ToolsView tools = (ToolsView) screen();
		// Each row gives a mode, then whether reset, in-call and environment are enabled, find is
		// shown and the SMS toggle is enabled; mode 5, for example, enables only reset.
		int[][] cases = { // mode, reset, in-call, environment, find shown, SMS
				{ 0, 1, 1, 1, 1, 1 }, { 2, 1, 1, 1, 1, 1 }, { 1, 0, 0, 0, 0, 0 }, { 4, 0, 0, 0, 0, 0 }, { 5, 1, 0, 0, 0, 0 } };
		for (int[] c : cases) {
			tools.setNewMode(c[0]);
			assertEquals(c[1] == 1, tools.m_btn_reset.isEnabled());
			assertEquals(c[2] == 1, tools.m_btn_incallstat.isEnabled());
			assertEquals(c[3] == 1, tools.m_btn_em.isEnabled());
			assertEquals(c[4] == 1, tools.m_btn_find_headset.isShown());
			assertEquals(c[5] == 1, ToolsView.m_btn_sms_onOff.isEnabled());
		}
		// Mode 2 checks the environment toggle; once the count-down runs, mode 0 keeps reset and
		// environment locked while find stays visible.
		tools.setNewMode(2);
		assertTrue(tools.m_btn_em.isChecked());
		tools.startCountDown();
		tools.setNewMode(0);
		assertFalse(tools.m_btn_reset.isEnabled());
		assertFalse(tools.m_btn_em.isEnabled());
		assertTrue(tools.m_btn_find_headset.isShown());
	}

	@Test
	public void factoryResetAfterTheQuestionResetsTheHeadsetAndCloses() throws Exception
	{
		headset.flash = true;
		start();
		// Reset asks first; OK must close the question, send one factory reset, clear the flash
		// flag and finish the activity.
		click(R.id.ImageButton_reset);
		Dialog question = dialog(R.string.alert_reset_title);
		question.findViewById(R.id.btn_ok).performClick();
		assertFalse(question.isShowing());
		waitFor("the app closed", new Callable<Boolean>() {
			public Boolean call() {
				return main.get().isFinishing();
			}
		});
		assertEquals(1, headset.factoryResets);
		assertFalse(headset.flash);
	}

	@Test
	public void smsReadingIsSavedRestoredAndPlaysTheLastMessage() throws Exception
	{
		start();
		// Switching SMS reading on starts the speech-data check, and only a passing result checks
		// the toggle.
		click(R.id.checkbox_Tools_sms);
		Intent check = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(main.get()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertTrue(((ToggleButton) view(R.id.checkbox_Tools_sms)).isChecked());

		// The choice must survive a restart; with no message received yet, play-last speaks the
		// no-message string.
		restart();
		assertTrue(((ToggleButton) view(R.id.checkbox_Tools_sms)).isChecked());
		click(R.id.ImageButton_Tools_play_last_sms);
		assertEquals(main.get().getString(R.string.speech_sms_no_msg), spoken().get(spoken().size() - 1));

		ContactsStandIn.contacts.put(SENDER, "Alice");
		receiveSms("Call me");
		// Earlier utterances stay in the list, so only those after this index belong to the
		// replay: the contact name somewhere, the body last.
		int before = spoken().size();
		click(R.id.ImageButton_Tools_play_last_sms);
		List<String> played = spoken().subList(before, spoken().size());
		assertTrue(played.contains("Alice"));
		assertEquals("Call me", played.get(played.size() - 1));
	}

	@Test
	public void incomingSmsIsSpokenWithTheContactsName() throws Exception
	{
		start();
		click(R.id.checkbox_Tools_sms);
		ContactsStandIn.contacts.put(SENDER, "Alice");
		// Two PDUs make one message, joined as "See you at 8"; index 1 of the speech is the
		// new-message announcement, and the toast names the contact.
		receiveSms("See you ", "at 8");
		List<String> spoken = spoken();
		assertEquals(main.get().getString(R.string.speech_sms_new), spoken.get(1));
		assertTrue(spoken.contains("Alice"));
		assertEquals("See you at 8", spoken.get(spoken.size() - 1));
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertTrue(toast.getText().toString().contains("Alice"));
	}

	@Test
	public void incomingSmsStaysSilentUnlessReadingIsOnOverBluetoothOutOfACall() throws Exception
	{
		start();
		// Each message arrives with one condition missing: reading off, Bluetooth off, A2DP off,
		// or a call in progress. The last message is still stored with its sender, yet nothing is
		// spoken.
		receiveSms("reading off");
		click(R.id.checkbox_Tools_sms);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		receiveSms("Bluetooth off");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		headset.setA2dp(false);
		receiveSms("A2DP off");
		headset.setA2dp(true);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setMode(AudioManager.MODE_IN_CALL);
		receiveSms("in a call");
		assertEquals("in a call", MainActivity.sms_rec_text);
		assertEquals(SENDER, MainActivity.sms_rec_address);
		assertTrue(spoken().isEmpty());
	}

	@Test
	public void failedSpeechCheckOffersTheSettingsAndCanStopAsking() throws Exception
	{
		start();
		click(R.id.checkbox_Tools_sms);
		Intent check = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// A failed check keeps the toggle off and offers the speech settings; OK opens that
		// settings activity.
		shadowOf(main.get()).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		Dialog dialog = dialog(R.string.tts_not_notavailable_title);
		assertFalse(((ToggleButton) view(R.id.checkbox_Tools_sms)).isChecked());
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("com.android.settings.TextToSpeechSettings",
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

		// Cancel only closes the dialog; ticking its checkbox stores false under isTTSAvailable,
		// after which the next click checks the toggle.
		click(R.id.checkbox_Tools_sms);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		click(R.id.checkbox_Tools_sms);
		ShadowDialog.getLatestDialog().findViewById(R.id.checkbox).performClick();
		assertFalse(main.get().getSharedPreferences("TTSAvailable", Context.MODE_PRIVATE).getBoolean("isTTSAvailable", true));
		click(R.id.checkbox_Tools_sms);
		assertTrue(((ToggleButton) view(R.id.checkbox_Tools_sms)).isChecked());
	}

	/** Clicks Find my headset and answers its question with OK. */
	private void startFindMyHeadset() throws Exception
	{
		click(R.id.btn_find_headset);
		// The count-down starts only after OK on the find-headset question.
		dialog(R.string.alert_find_headset_title).findViewById(R.id.btn_ok).performClick();
	}

	/** One message, sent in as many parts as there are texts. */
	private void receiveSms(String... parts) throws Exception
	{
		// One PDU per part, all from SENDER, sent in one SMS_RECEIVED broadcast under "pdus";
		// runFor(0) follows so the receiver runs before the caller checks.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++)
			pdus[i] = pdu(SENDER, parts[i]);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", pdus);
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		runFor(0);
	}

	/** An SMS-DELIVER PDU from an international number, with a UCS-2 body. */
	static byte[] pdu(String number, String text)
	{
		// Address digits drop the leading '+', and an odd digit count gets an 'F' pad: SENDER has
		// 12 characters, so 11 digits, giving "33612345678F".
		String digits = number.substring(1) + (number.length() % 2 == 0 ? "F" : "");
		// The address length is the digit count without the pad, as two hex digits: 11 gives "0B",
		// followed by the fixed "91".
		StringBuilder hex = new StringBuilder("0004").append(String.format("%02X91", number.length() - 1));
		// Digits are written in swapped pairs, so "33612345678F" becomes "3316325476F8".
		for (int i = 0; i < digits.length(); i += 2)
			hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
		// The body length counts two bytes per char, so "Call me" gives "0E"; each char then
		// follows as four hex digits.
		hex.append("000842101241000000").append(String.format("%02X", text.length() * 2));
		for (char c : text.toCharArray())
			hex.append(String.format("%04X", (int) c));
		// Each pair of hex digits becomes one byte, so the PDU is half the hex length.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return pdu;
	}

	static List<String> spoken()
	{
		// Reads the texts of the most recent TextToSpeech instance only, so speech from an engine
		// created earlier is not seen.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private void waitForImage(final int res) throws Exception
	{
		// Polls until the headset image shows res, which lets a test watch the blink pass through
		// on and then off.
		final ImageView image = (ImageView) view(R.id.imageview_headset);
		waitFor("headset image", new Callable<Boolean>() {
			public Boolean call() {
				return imageOf(image) == res;
			}
		});
	}
}
