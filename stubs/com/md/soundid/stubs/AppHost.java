package com.md.soundid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.md.soundid.bluetooth.BTService;
import com.md.soundid.earprint.MainActivity;
import com.md.soundid.earprint.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * THE START, not a test: Robolectric is the app's host here. It pairs the headset stand-in, starts
 * the launcher activity of the manifest as the launcher would, accepts the disclaimer as a
 * first-time user, starts MainActivity from SplashScreen's own intent, then prints the main
 * screen's texts and writes target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception
	{
		HeadsetStandIn.pair();
		ActivityController<? extends Activity> splash = launch();
		AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Disclaimer:");
		printTexts(disclaimer.getWindow().getDecorView());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ActivityController<MainActivity> main = startMain(splash);

		View screen = main.get().getWindow().getDecorView();
		System.out.println("Main screen:");
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		main.pause().stop().destroy();
	}

	/**
	 * Starts the app as a new process: its static state as at load, the contacts stand-in in
	 * place, then the manifest's launcher activity started with the launcher's intent.
	 */
	public static ActivityController<? extends Activity> launch() throws Exception
	{
		BTService.lastBtAdd = "";
		BTService.tryConnectCntr = 0;
		BTService.rebootBT_InProgress = false;
		BTService.rebootHeadsetMsg = false;
		BTService.BtRestartPermissionMsg = false;
		BTService.restartBluetooth = false;
		SplashScreen.splashFinished = false;
		MainActivity.setEP_Service(null);
		MainActivity.sms_rec_text = "";
		MainActivity.sms_rec_address = "";
		MainActivity.smsEngineAvailable = true;
		setStatic(MainActivity.class, "g_MainInstance", null);
		setStatic(SplashScreen.class, "g_MainInstance", null);
		ContactsStandIn.register();

		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/**
	 * Waits for the intent SplashScreen starts MainActivity with, then starts MainActivity from it
	 * as the system would, ending the splash screen.
	 */
	public static ActivityController<MainActivity> startMain(ActivityController<? extends Activity> splash) throws Exception
	{
		final Activity activity = splash.get();
		final Intent[] intent = new Intent[1];
		waitFor("MainActivity started", new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null
						&& next.getComponent().getClassName().equals(MainActivity.class.getName()))
					intent[0] = next;
				return intent[0] != null;
			}
		});
		splash.pause();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent[0]).setup();
		splash.stop().destroy();
		return main;
	}

	/**
	 * Runs the main thread's queue, its clock going with the real one, until the condition holds,
	 * for at most 30 seconds.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			Thread.sleep(10);
		}
	}

	private static void printTexts(View view)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText().toString().trim());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception
	{
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
