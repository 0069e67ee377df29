package com.md.soundid.earprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.md.soundid.bluetooth.BTService;
import com.md.soundid.stubs.AppHost;
import com.md.soundid.stubs.HeadsetStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1 to 4: first launch, headset detection, firmware check and start screen. */
public class StartTest extends AppRun {

	@Test
	public void acceptedDisclaimerIsRememberedAndLeadsToTheMainScreen() throws Exception
	{
		launch();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.get().getString(R.string.disclaimer_title), shadowOf(disclaimer).getTitle());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = AppHost.startMain(splash);
		// Accepting stores isFirstLaunch as false in the FirstLaunch preferences, so after the
		// restart the latest alert is not the disclaimer.
		assertFalse(splash.get().getSharedPreferences("FirstLaunch", Context.MODE_PRIVATE).getBoolean("isFirstLaunch", true));

		restart();
		assertFalse(splash.get().getString(R.string.disclaimer_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void declinedDisclaimerClosesTheApp() throws Exception
	{
		launch();
		assertClosesOn(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void headsetIsDetectedAndItsAddressSaved() throws Exception
	{
		launchAndAccept();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.get().getString(R.string.alert_headset_detecting_title), shadowOf(progress).getTitle());
		main = AppHost.startMain(splash);
		// The detecting alert is dismissed once the main screen starts, and the headset's address
		// is then saved in LastDevAddress.
		assertFalse(progress.isShowing());
		assertEquals(HeadsetStandIn.ADDRESS,
				main.get().getSharedPreferences("LastDevAddress", Context.MODE_PRIVATE).getString("isLastDevAddress", ""));
	}

	@Test
	public void phoneWithoutBluetoothIsToldAndClosed() throws Exception
	{
		// Without Bluetooth the app shows a message, and OK finishes the activity and kills the
		// process.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launchAndAccept();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bluetooth is not available on your phone!", shadowOf(alert).getMessage());
		assertClosesOn(alert.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void bluetoothOffAsksToEnableItAndGoesOnWhenEnabled() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		launchAndAccept();
		// With Bluetooth off the app starts the enable request; enabling it and returning
		// RESULT_OK lets startup go on to the firmware read.
		Intent request = shadowOf(splash.get()).peekNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(splash.get()).receiveResult(request, Activity.RESULT_OK, null);
		waitForCommand("AT+BKR=2b2");
	}

	@Test
	public void refusedBluetoothIsToldAndCloses() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		launchAndAccept();
		Intent request = shadowOf(splash.get()).peekNextStartedActivityForResult().intent;
		// RESULT_CANCELED gives the could-not-enable message, and its OK closes the app.
		shadowOf(splash.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Could not enable bluetooth!", shadowOf(alert).getMessage());
		assertClosesOn(alert.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void noPairedHeadsetIsToldAndExits() throws Exception
	{
		// An empty bonded set gives the no-paired-device alert, and its negative button closes the
		// app.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		launchAndAccept();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.get().getString(R.string.alert_nopaireddevice_title), shadowOf(alert).getTitle());
		assertClosesOn(alert.getButton(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void headsetAudioOffOffersTryAgainAndExit() throws Exception
	{
		headset.setA2dp(false);
		launchAndAccept();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.get().getString(R.string.alert_a2dp_notconnected_title), shadowOf(alert).getTitle());
		headset.setA2dp(true);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForCommand("AT+BKR=2b2");

		// On this second launch the disclaimer is already accepted, so the audio alert comes
		// first; resetting the shadow stops the old alert from being found.
		closeApp();
		headset.setA2dp(false);
		ShadowAlertDialog.reset();
		launch();
		assertClosesOn(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void failedSearchesCountInTheTitleThenBluetoothIsRestartedWithPermission() throws Exception
	{
		headset.refuseConnections = true;
		launchAndAccept();
		// Each failed search shows its count in the title out of 7, and after them the app asks
		// permission to restart Bluetooth.
		waitFor("a counted retry", new Callable<Boolean>() {
			public Boolean call() {
				CharSequence title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
				return title != null && title.toString().endsWith("/7)  ...");
			}
		});
		waitFor("the restart permission", new Callable<Boolean>() {
			public Boolean call() {
				return splash.get().getString(R.string.alert_restart_bt_permission_title)
						.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the reboot-headset alert", new Callable<Boolean>() {
			public Boolean call() {
				return splash.get().getString(R.string.alert_reboot_headset_title)
						.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			}
		});
		assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
		// Bluetooth is back on after the restart; once connections are allowed, the reboot alert's
		// OK searches again and reaches the firmware read.
		headset.refuseConnections = false;
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForCommand("AT+BKR=2b2");
	}

	@Test
	public void searchRestartedWhileItWaitsBetweenHeadsetsStillConnects() throws Exception
	{
		// The last headset used is paired but off: the search tries it, then waits a second
		// before it tries the stand-in, and a new search is asked for during that wait.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(
				adapter.getRemoteDevice("00:14:9D:00:00:01"), adapter.getRemoteDevice(HeadsetStandIn.ADDRESS))));
		// Makes the powered-off headset the last one used, so the search tries it first.
		BTService.lastBtAdd = "00:14:9D:00:00:01";
		final BTService bluetooth = new BTService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		bluetooth.start();
		bluetooth.find(0);
		// 300 ms puts the second find inside the one-second wait between headsets.
		Thread.sleep(300);
		Thread again = new Thread() {
			public void run() {
				bluetooth.find(0);
			}
		};
		again.start();
		again.join(5000);
		assertFalse(again.isAlive());
		waitFor("the stand-in connected", new Callable<Boolean>() {
			public Boolean call() {
				return bluetooth.getState() == BTService.STATE_CONNECTED;
			}
		});
		// stop ends the threads of the service this test created itself.
		bluetooth.stop();
	}

	@Test
	public void outdatedHeadsetIsToldAndCloses() throws Exception
	{
		headset.firmware = "0005000300050010";
		launchAndAccept();
		// The out-of-date alert is the custom dialog, found by its title, and its OK button closes
		// the app.
		assertClosesOn(dialog(R.string.alert_headset_notuptodate_title).findViewById(R.id.btn_ok));
	}

	@Test
	public void firmwareThresholds() throws Exception
	{
		String[][] cases = {
				{ "0005000300060010", "no voice menu" }, { "0005000400000011", "voice menu" },
				{ "0006000000000020", "voice menu" }, { "0005000400000021", "not up to date" },
				{ "0009000000000030", "incompatible" } };
		for (String[] c : cases) {
			headset = HeadsetStandIn.pair();
			headset.firmware = c[0];
			ShadowAlertDialog.reset();
			ShadowDialog.reset();
			// Voice cases reach the main screen and check getVoiceMenuAllowed; the others stop at
			// the incompatible or not-up-to-date dialog.
			if (c[1].contains("voice")) {
				start();
				assertEquals(c[0], c[1].equals("voice menu"), MainActivity.getEP_Service().getVoiceMenuAllowed());
			} else {
				launchAndAccept();
				int title = c[1].equals("incompatible") ? R.string.alert_headset_incompatible_title
						: R.string.alert_headset_notuptodate_title;
				dialog(title);
			}
			closeApp();
		}
	}

	@Test
	public void idleHeadsetOpensToolsWithTheHeadsetServices() throws Exception
	{
		// A 68-character string: 3000, then 414243, then 58 zeros; the first service name is
		// expected to read as ABC.
		headset.services = "3000" + "414243" + String.format("%058d", 0);
		MainActivity activity = start();
		assertEquals(MainActivity.EarPrintScreen.EarPrintScreen_Tools, activity.m_currentScreen);
		assertEquals("ABC", activity.m_sServiceName1);
	}

	@Test
	public void callEnvironmentAndMusicOpenPersonal() throws Exception
	{
		headset.services = "3000" + "414243" + String.format("%058d", 0);
		for (int mode : new int[] { 1, 2, 4 }) {
			headset.mode = mode;
			closeApp();
			launch();
			// For mode 1 the phone's audio mode is also set to in-call before entering.
			if (mode == 1)
				((AudioManager) splash.get().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
			MainActivity activity = enter();
			// Call, environment and music modes all open Personal and keep the headset's services
			// string unchanged.
			assertEquals(MainActivity.EarPrintScreen.EarPrintScreen_Personal, activity.m_currentScreen);
			assertEquals(headset.services, activity.m_sHeadsetServices);
			assertEquals("ABC", activity.m_sServiceName1);
		}
	}

	/** Clicks the button, then checks that the app closes. */
	private void assertClosesOn(View button) throws Exception
	{
		button.performClick();
		runFor(0);
		assertTrue(splash.get().isFinishing());
	}

	/** Launches and accepts the disclaimer, without waiting for the main screen. */
	private void launchAndAccept() throws Exception
	{
		launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs queued main-thread work so that the next dialog is shown before the test reads it.
		runFor(0);
	}
}
