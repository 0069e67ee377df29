package com.md.soundid.earprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.md.soundid.atcommands.ATCommand;
import com.md.soundid.atcommands.ATCommands;
import com.md.soundid.stubs.HeadsetStandIn;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 5 and 21 to 24: tab bar, help, menu and back key, pause and headset events, commands. */
public class MainScreenTest extends AppRun {
	/**
	 * The order matches the screens array in tabBarShowsOneScreenWithItsTabChecked, so index i
	 * names both a tab and its screen class.
	 */
	static final int[] TABS = { R.id.ImageButton_personal, R.id.ImageButton_level, R.id.ImageButton_tools,
			R.id.ImageButton_voice, R.id.ImageButton_battery };

	@Test
	public void tabBarShowsOneScreenWithItsTabChecked() throws Exception
	{
		start();
		Class<?>[] screens = { PersonalSoundView.class, SoundLevelView.class, ToolsView.class, VoiceView.class,
				BatteryLevelView.class };
		for (int i = 0; i < TABS.length; i++) {
			click(TABS[i]);
			assertTrue(screens[i].isInstance(screen()));
			// A tab swap replaces the content rather than stacking it, so exactly one child
			// remains and only the clicked toggle is checked.
			assertEquals(1, main.get().m_contentView.getChildCount());
			for (int j = 0; j < TABS.length; j++)
				assertEquals(i == j, ((ToggleButton) view(TABS[j])).isChecked());
		}
		View battery = screen();
		// Clicking the tab already shown keeps the same view object and leaves its toggle checked.
		click(R.id.ImageButton_battery);
		assertSame(battery, screen());
		assertTrue(((ToggleButton) view(R.id.ImageButton_battery)).isChecked());
	}

	@Test
	public void helpShowsForTheScreenAndBackRestoresIt() throws Exception
	{
		start();
		View tools = screen();
		click(R.id.ImageButton_info);
		TextView help = (TextView) main.get().m_contentView.getChildAt(0).findViewById(R.id.textview_info);
		assertTrue(help.getText().toString().startsWith(main.get().getString(R.string.help_tools_title_0)));
		click(R.id.ImageButton_back);
		assertSame(tools, main.get().m_contentView.getChildAt(0));

		// Menu item FIRST opens help and FIRST+2 closes it; the back key closes help in the same
		// way.
		shadowOf(main.get()).clickMenuItem(Menu.FIRST);
		assertNotNull(main.get().m_current_helpView);
		shadowOf(main.get()).clickMenuItem(Menu.FIRST + 2);
		assertNull(main.get().m_current_helpView);

		shadowOf(main.get()).clickMenuItem(Menu.FIRST);
		pressBack();
		assertSame(tools, main.get().m_contentView.getChildAt(0));
	}

	@Test
	public void menuFitsTheScreenAndCloseEndsTheApp() throws Exception
	{
		start();
		// Outside help, items FIRST and FIRST+1 show and FIRST+2 is hidden; inside help it is the
		// reverse.
		Menu menu = menu();
		assertTrue(menu.findItem(Menu.FIRST).isVisible());
		assertTrue(menu.findItem(Menu.FIRST + 1).isVisible());
		assertFalse(menu.findItem(Menu.FIRST + 2).isVisible());
		click(R.id.ImageButton_info);
		menu = menu();
		assertFalse(menu.findItem(Menu.FIRST).isVisible());
		assertFalse(menu.findItem(Menu.FIRST + 1).isVisible());
		assertTrue(menu.findItem(Menu.FIRST + 2).isVisible());

		// FIRST+1 kills the process, and afterwards the service refuses commands, with
		// sendStandardCommand returning false.
		shadowOf(main.get()).clickMenuItem(Menu.FIRST + 1);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(MainActivity.getEP_Service().sendStandardCommand(ATCommand.COMMAND_READ_BATTERY, new String[] {}));
	}

	@Test
	public void backKeyLeadsFromVoiceScreensToTheirParentAndHidesTheApp() throws Exception
	{
		start();
		openVoice();
		// Voice screens nest: a selection opens VoiceOptionsView and a number opens
		// PhoneNumberView, and each back press goes up one level.
		click(R.id.ToggleButton_selection2);
		assertTrue(screen() instanceof VoiceOptionsView);
		click(R.id.ToggleButton_number9);
		assertTrue(screen() instanceof PhoneNumberView);
		pressBack();
		assertTrue(screen() instanceof VoiceOptionsView);
		pressBack();
		assertTrue(screen() instanceof VoiceView);
		click(R.id.ImageButton_voicebutton);
		click(R.id.ToggleButton_option10);
		pressBack();
		assertTrue(screen() instanceof VoiceCallerView);
		pressBack();
		assertTrue(screen() instanceof VoiceView);
		// From the top Voice screen, back moves the task to the background without finishing the
		// activity.
		pressBack();
		assertTrue(shadowOf(main.get()).isTaskMovedToBack());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void pauseStopsTheServiceAndTimersAndResumeRestartsThem() throws Exception
	{
		// Link threads left over from earlier tests are removed from the set, so the count covers
		// only this start.
		Set<Thread> earlier = linkThreads();
		start();
		openLevel();
		final Set<Thread> link = linkThreads();
		link.removeAll(earlier);
		assertEquals(1, link.size());
		// Pausing switches the meter off and ends the link thread; the one-second run then shows
		// that no timer keeps sending commands.
		main.pause();
		assertFalse(headset.meterOn);
		waitFor("the link's thread ended", new Callable<Boolean>() {
			public Boolean call() {
				return !link.iterator().next().isAlive();
			}
		});
		int received = headset.received.size();
		runFor(1000);
		assertEquals(received, headset.received.size());

		main.resume();
		waitFor("meter on again", new Callable<Boolean>() {
			public Boolean call() {
				return headset.meterOn;
			}
		});
	}

	@Test
	public void lostLinkClearsTheHeadsetValuesAndSearchesAgain() throws Exception
	{
		start();
		final EarPrintService ep = MainActivity.getEP_Service();
		click(R.id.ImageButton_voice);
		// The firmware version and shortcuts must first be emptied; a new search then reconnects,
		// and the app returns to Tools from the Voice tab.
		headset.dropLink();
		waitFor("values cleared", new Callable<Boolean>() {
			public Boolean call() {
				return ep.getFirmVersion() == null && ep.getHeadsetShortcuts().equals("");
			}
		});
		waitFor("connected again", new Callable<Boolean>() {
			public Boolean call() {
				return ep.getFirmVersion() != null && screen() instanceof ToolsView;
			}
		});
	}

	@Test
	public void headsetModeChangeUpdatesTheScreen() throws Exception
	{
		start();
		assertTrue(view(R.id.ImageButton_reset).isEnabled());
		// Mode 1 arrives as a headset event without any click; it disables reset and hides the
		// find-headset button.
		headset.mode = 1;
		waitFor("call mode shown", new Callable<Boolean>() {
			public Boolean call() {
				return !view(R.id.ImageButton_reset).isEnabled() && !view(R.id.btn_find_headset).isShown();
			}
		});
	}

	@Test
	public void serviceCallsReachTheHeadsetAndStoreItsAnswers() throws Exception
	{
		// Demo is on while the app starts and off before the asks, so isDemoMode being false shows
		// that the settings were read again.
		headset.demo = true;
		start();
		final EarPrintService ep = MainActivity.getEP_Service();
		headset.batteryMillivolts = 3700;
		headset.musicPreset = 0x0A03;
		headset.envType = 0;
		headset.demo = false;
		ep.askBatteryLevel();
		ep.askA2DPSoundPreset();
		ep.askToolsSettings();
		ep.sendLedStatus(true, false);
		ep.sendPhoneSoundPreset(0x3204);
		waitFor("answers stored", new Callable<Boolean>() {
			public Boolean call() {
				return ep.getBatteryLevel() == 3.7f && ep.getA2DPSoundPreset() == 0x0A03 && ep.getEnvModeType() == 0
						&& !ep.isDemoMode() && headset.redLed && !headset.greenLed && headset.phonePreset == 0x3204;
			}
		});
	}

	@Test
	public void everyCommandIsAnsweredThroughTheLink() throws Exception
	{
		// No app is started: the test opens its own RFCOMM socket with the standard Serial Port
		// Profile UUID and runs every command directly.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HeadsetStandIn.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		socket.connect();
		for (ATCommand at : ATCommands.atCommands) {
			String[] params = new String[at.getNbParam()];
			for (int i = 0; i < params.length; i++)
				params[i] = at.getParamTitle().startsWith("xyzz") ? headset.services
						: at.getParamTitle().startsWith("ssss") ? headset.phoneBook
						: at.getParamTitle().startsWith("aaaa") ? headset.voiceMenuKeys
						: at.getParamTitle().startsWith("PSKEY") ? "2b2" : "1";
			Object result = at.execCommand(socket.getOutputStream(), socket.getInputStream(), params, false);
			// The result's class must match the declared return type, with Boolean for any type
			// other than int or text.
			Class<?> type = at.getReturnType() == ATCommand.RETURN_INT ? Integer.class
					: at.getReturnType() == ATCommand.RETURN_TEXT ? String.class : Boolean.class;
			assertTrue(at.getTitle() + " gave " + result, type.isInstance(result));
		}
		assertEquals(ATCommands.atCommands.length, headset.received.size());
	}

	@Test
	public void globalStateAndModeRules() throws Exception
	{
		headset.mode = 2;
		headset.envOn = true;
		headset.envType = 0;
		headset.flash = true;
		headset.phonePreset = 0x3204;
		headset.envPreset = 0x0046;
		headset.musicPreset = 0x1806;
		start();
		EarPrintService ep = MainActivity.getEP_Service();
		assertEquals(2, ep.getHeadsetMode());
		assertTrue(ep.isEnvMode());
		assertEquals(0, ep.getEnvModeType());
		assertTrue(ep.isFlashMode());
		assertFalse(ep.isDemoMode());
		assertEquals(0x3204, ep.getPhoneSoundPreset());
		assertEquals(0x0046, ep.getEnvModeSoundPreset());
		assertEquals(0x1806, ep.getA2DPSoundPreset());

		// Modes 0, 1, 2 and 4 are kept as set; -1, 3, 5 and 30 all read back as 5.
		for (int mode : new int[] { 0, 1, 2, 4 }) {
			ep.setHeadsetMode(mode);
			assertEquals(mode, ep.getHeadsetMode());
		}
		for (int mode : new int[] { -1, 3, 5, 30 }) {
			ep.setHeadsetMode(mode);
			assertEquals(5, ep.getHeadsetMode());
		}
	}

	/** The threads that serve a connection to a headset. */
	static Set<Thread> linkThreads()
	{
		Set<Thread> threads = new HashSet<Thread>();
		// Threads are matched by class name, because the thread class is nested in BTService.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().endsWith("BTService$ConnectedThread"))
				threads.add(thread);
		return threads;
	}

	private void pressBack() throws Exception
	{
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		runFor(0);
	}

	private Menu menu()
	{
		// onPrepareOptionsMenu is called again so that item visibility matches the current screen.
		main.get().openOptionsMenu();
		Menu menu = shadowOf(main.get()).getOptionsMenu();
		main.get().onPrepareOptionsMenu(menu);
		return menu;
	}
}
