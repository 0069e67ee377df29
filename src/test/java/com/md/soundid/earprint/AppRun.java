package com.md.soundid.earprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.md.soundid.stubs.AppHost;
import com.md.soundid.stubs.HeadsetStandIn;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app the way the start command does (headset stand-in paired, launcher activity,
 * MainActivity from SplashScreen's intent) and drives it by taps on its real views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	HeadsetStandIn headset;
	ActivityController<? extends Activity> splash;
	ActivityController<MainActivity> main;

	@Before
	public void pairHeadset()
	{
		headset = HeadsetStandIn.pair();
	}

	@After
	public void closeApp()
	{
		if (main != null && !main.get().isDestroyed())
			main.pause().stop().destroy();
		if (splash != null && !splash.get().isDestroyed())
			splash.pause().stop().destroy();
	}

	/** Launches the app, without answering the disclaimer. */
	Activity launch() throws Exception
	{
		splash = AppHost.launch();
		return splash.get();
	}

	/** Launches the app, accepts the disclaimer when it is shown and waits for the main screen. */
	MainActivity start() throws Exception
	{
		launch();
		return enter();
	}

	/** Accepts the disclaimer when it is shown and waits for the main screen. */
	MainActivity enter() throws Exception
	{
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		if (disclaimer != null && disclaimer.isShowing())
			disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main = AppHost.startMain(splash);
		waitFor("the main screen's voice-menu keys", new Callable<Boolean>() {
			public Boolean call() {
				return !main.get().m_sHeadsetShortcuts.equals("");
			}
		});
		return main.get();
	}

	/** Closes the app and starts it again, as a new process with the saved preferences. */
	MainActivity restart() throws Exception
	{
		closeApp();
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		return start();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		AppHost.waitFor(what, condition);
	}

	/** Lets the app run for the given time, the main thread's queue included. */
	static void runFor(long ms) throws Exception
	{
		final long end = System.currentTimeMillis() + ms;
		waitFor("time", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** Waits until the headset has received the given AT line. */
	void waitForCommand(final String command) throws Exception
	{
		waitFor(command, new Callable<Boolean>() {
			public Boolean call() {
				return headset.received.contains(command);
			}
		});
	}

	/** Opens the Voice tab and waits for the phone book it asks the headset for. */
	void openVoice() throws Exception
	{
		click(R.id.ImageButton_voice);
		waitFor("the phone book", new Callable<Boolean>() {
			public Boolean call() {
				return !main.get().m_sHeadsetPhoneNumber.equals("");
			}
		});
	}

	/** Opens the Level tab and waits for the headset's sound meter to be switched on. */
	void openLevel() throws Exception
	{
		click(R.id.ImageButton_level);
		waitFor("the meter on", new Callable<Boolean>() {
			public Boolean call() {
				return headset.meterOn;
			}
		});
	}

	View view(int id)
	{
		return main.get().findViewById(id);
	}

	void click(int id) throws Exception
	{
		view(id).performClick();
		runFor(0);
	}

	View screen()
	{
		return main.get().m_currentView;
	}

	/** The latest dialog, waiting for it to be shown with the given title. */
	static Dialog dialog(int titleRes) throws Exception
	{
		final String title = RuntimeEnvironment.getApplication().getString(titleRes);
		waitFor("a dialog titled " + title, new Callable<Boolean>() {
			public Boolean call() {
				Dialog latest = ShadowDialog.getLatestDialog();
				return latest != null && latest.isShowing() && title.equals(String.valueOf(title(latest)));
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The drawable resource an image shows. */
	static int imageOf(ImageView image)
	{
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	static CharSequence title(Dialog dialog)
	{
		return shadowOf(dialog).getTitle();
	}
}
