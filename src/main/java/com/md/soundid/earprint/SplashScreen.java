/*
 * Shows the splash screen, and on first launch a disclaimer that must be accepted before anything
 * else runs. It also loads the saved Bluetooth address and restart-message flag into BTService
 * statics. init creates the EarPrintService and registers a listener. When the headset connects
 * and the service asks for a start screen, the listener may wait for the headset's service list,
 * then plays the frame animation or goes straight to MainActivity. The listener and the animation
 * thread share m_bHeadsetFound and m_bSplashAnimEnded, and whichever of the two finishes last
 * calls switchToMainScreen.
 */
package com.md.soundid.earprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.md.soundid.bluetooth.BTService;
import com.md.soundid.utils.MyLog;

public class SplashScreen extends Activity
{
	/**
	 * Splash Screen
	 */

	// ***********************************************************************************************************************

	// VARIABLES
	// ***********************************************************************************************************************
	private final String	TAG	= "SplashScreen";

	/**
	 * Static, so other classes can read it; it becomes true as soon as onCreate runs, not when the
	 * animation ends.
	 */
	public static boolean	splashFinished			= false;

	/**
	 * Built on the thread that creates the activity, so runnables posted from the animation thread
	 * run on the UI thread.
	 */
	Handler								m_Handler			= new Handler();
	/**
	 * Created in init and started only from onEarPrintStartScreen; a Thread can be started just
	 * once.
	 */
	Thread								m_splashThread		= null;

	/**
	 * Written by the connection listener and read by the animation thread when its last frame is
	 * done.
	 */
	protected boolean					m_bHeadsetFound		= false;
	/**
	 * Set by the animation thread after its last frame so that a later connection can finish the
	 * switch itself.
	 */
	protected boolean					m_bSplashAnimEnded	= false;
	/**
	 * Sent to MainActivity as the "screen" extra.
	 */
	MainActivity.EarPrintScreen			m_NextScreen;

	EarPrintService						m_ep_serv			= null;

	SharedPreferences					settings			= null;
	SharedPreferences.Editor			editor				= null;
	boolean								firstLaunch			= false;

	/**
	 * Raised in onDestroy; the animation thread checks it before each frame and again before it
	 * ends.
	 */
	boolean								m_bStopThread		= false;

	/**
	 * Stays empty unless the voice menu is allowed; sent as the "services" extra.
	 */
	private String services = "";

	/**
	 * Index into m_tab_anim of the static background; the frames just after it are also held
	 * longer by the animation thread.
	 */
	protected final static int	m_tab_anim_default_ix	= 32;
	protected int				m_anim_index			= 0;
	/**
	 * 39 frame drawables, indices 0 to 38.
	 */
	protected final static int	m_tab_anim[]			= {
	//
			R.drawable.anim01,//
			R.drawable.anim02,//
			R.drawable.anim03,//
			R.drawable.anim04,//

			R.drawable.anim05,//
			R.drawable.anim06,//
			R.drawable.anim07,//
			R.drawable.anim08,//

			R.drawable.anim09,//
			R.drawable.anim10,//
			R.drawable.anim11,//
			R.drawable.anim12,//

			R.drawable.anim13,//
			R.drawable.anim14,//
			R.drawable.anim15,//
			R.drawable.anim16,//

			R.drawable.anim17,//
			R.drawable.anim18,//
			R.drawable.anim19,//
			R.drawable.anim20,//

			R.drawable.anim21,//
			R.drawable.anim22,//
			R.drawable.anim23,//
			R.drawable.anim24,//

			R.drawable.anim25,//
			R.drawable.anim26,//
			R.drawable.anim27,//
			R.drawable.anim28,//

			R.drawable.anim29,//
			R.drawable.anim30,//
			R.drawable.anim31,//
			R.drawable.anim32,//

			R.drawable.anim33,//
			R.drawable.anim34,//
			R.drawable.anim35,//
			R.drawable.anim36,//

			R.drawable.anim37,//
			R.drawable.anim38,//
			R.drawable.anim39,//
													};

	// ***********************************************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MyLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Set at creation time, before any dialog or animation.
		splashFinished = true;
		// Published for getMainInstance and cleared again in switchToMainScreen.
		g_MainInstance = this;
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		// ***********************************************************************************************************************
		m_anim_index = 0;

		// With 32 and a 39-entry table this check passes; if it failed, nothing further would run
		// and the screen would stay idle.
		if (m_tab_anim_default_ix >= m_tab_anim.length) MyLog.e(TAG, "Wrong default image Index > table size");
		else {
			// set default background
			getWindow().setBackgroundDrawableResource(m_tab_anim[m_tab_anim_default_ix]);

			//  ***********************************************************************************************************************
			settings = getSharedPreferences("FirstLaunch", MODE_PRIVATE);
			// Defaults to true when the key was never written, so the very first run shows the
			// disclaimer.
			boolean firstLaunch = settings.getBoolean("isFirstLaunch", true);

			//  ***********************************************************************************************************************
			SharedPreferences sBT = getSharedPreferences("LastDevAddress", MODE_PRIVATE);
			// Empty string when no address has been saved.
			BTService.lastBtAdd = sBT.getString("isLastDevAddress", "");

			SharedPreferences shRef = getSharedPreferences("RestartBTMsg", MODE_PRIVATE);
			BTService.BtRestartPermissionMsg = shRef.getBoolean("isRestartBTMsg", false);

			MyLog.d(TAG, "Last saved BT-Restart-Msg: " + BTService.BtRestartPermissionMsg);
			//  ***********************************************************************************************************************

			if (firstLaunch) {
				TextView disclaimerView = new TextView(this);

				disclaimerView.setText(R.string.disclaimer_text);

				final float scale = getResources().getDisplayMetrics().density;
				// Converts dp to pixels; at density 2.0 the padding is 30, 20, 30 and 30 px.
				disclaimerView.setPadding((int) (15 * scale), (int) (10 * scale), (int) (15 * scale), (int) (15 * scale));

				Linkify.addLinks(disclaimerView, Linkify.WEB_URLS);

				// The scroll view lets long disclaimer text scroll inside the dialog.
				ScrollView scrollView = new ScrollView(this);
				scrollView.addView(disclaimerView);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so Back or an outside touch cannot dismiss it; only Accept or
				// Decline close it.
				builder.setTitle(R.string.disclaimer_title).setView(scrollView).setCancelable(false)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								editor = settings.edit();
								editor.putBoolean("isFirstLaunch", false);
								// commit writes synchronously, so the flag is stored before init
								// starts and later launches skip the dialog.
								editor.commit();
								init();
							}
						}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
								// Declining finishes without calling init, so no service is ever
								// created.
								finish();
							}
						});

				AlertDialog alert = builder.create();

				//disable sound feedback for the buttons
				alert.show();

				// getButton only returns the buttons after show, which is why this comes after
				// alert.show().
				Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (b != null) b.setSoundEffectsEnabled(false);

				Button b_n = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (b_n != null) b_n.setSoundEffectsEnabled(false);

			} else {
				// Returning users go straight to init.
				init();
			}
		}
	}

	// ***********************************************************************************************************************

	// ***********************************************************************************************************************
	private void init()
	{
		MyLog.d(TAG, "init()");

		m_ep_serv = new EarPrintService(this);
		// Shared through MainActivity, which is how onActivityResult reaches it later.
		MainActivity.setEP_Service(m_ep_serv);
		m_ep_serv.setEarPrintConnectionListener(new EarPrintService.OnEarPrintConnectionListener() {
			@Override
			public void onEarPrintConnection(int connectionState)
			{
				MyLog.i(TAG, "HeadsetFound: 5");
				// Only the connected state marks the headset as found; any other clears it again.
				if (connectionState == BTService.STATE_CONNECTED) {
					m_bHeadsetFound = true;
					// If the animation has already ended while waiting for the headset, this
					// connection completes the switch.
					if(m_bSplashAnimEnded) {
						switchToMainScreen();
					}
				} else {
					m_bHeadsetFound = false;
				}
			}

			@Override
			public void onEarPrintNewHeadsetMode(int mode)
			{
				return;
			}

			@Override
			public void onEarPrintStartScreen(MainActivity.EarPrintScreen screen, boolean bNeedAnimation)
			{
				// Screen requests that arrive before a connection are ignored, and m_NextScreen
				// stays unchanged.
				if(!m_bHeadsetFound) return;
				
				m_NextScreen = screen;
				if (m_ep_serv.getVoiceMenuAllowed()) {
					// After asking, the loop below spins without sleeping on the callback's thread
					// until the service string is non-empty.
					m_ep_serv.askServices();
					// busy-wait until the headset reports its services
					while (m_ep_serv.getHeadsetServices().equals("")) {
					}
					services = m_ep_serv.getHeadsetServices();
				}
				if(bNeedAnimation) {
					// Start screens that need animation start the thread here; a second start on
					// the same Thread throws IllegalThreadStateException.
					m_splashThread.start(); //launch anim
				} else {
					switchToMainScreen();
				}
			}

			@Override
			public void onEarPrintResetDone(boolean bReset)
			{
			}
		});

		m_splashThread = new Thread() {
			@Override
			public void run()
			{
				try {
					// The loop starts at index 1, so anim01 is never shown by the animation.
					sleep(10);
					m_anim_index = 1;

					while (m_anim_index < m_tab_anim.length) {

						if(m_bStopThread) return;

						final int res_bk = m_tab_anim[m_anim_index];

						// Frames are decoded on this background thread; only setting the window
						// background is posted to the UI thread.
						final Bitmap bmp = BitmapFactory.decodeResource(getResources(), res_bk);
						final BitmapDrawable bmpd = new BitmapDrawable(bmp);

						m_Handler.post(new Runnable() {
							public void run()
							{
								MyLog.d(TAG, "RefreshAnimation = " + res_bk);
								MyLog.d(TAG, "RefreshAnimation  frame: " + m_anim_index);
								getWindow().setBackgroundDrawable(bmpd);
							}
						});

						// Frames 33 to 37 wait 100 ms and all others wait 10 ms, so the 38 frames
						// take about 5×100 + 33×10 = 830 ms plus decode time.
						if(m_anim_index > m_tab_anim_default_ix && m_anim_index < m_tab_anim_default_ix + 6) {
							// hold these frames longer
							sleep(100);
						} else {
							// standard anim
							sleep(10);
						}

						++m_anim_index;
					}

					if(!m_bStopThread) {
						m_bSplashAnimEnded = true;

						// Without a headset the thread just ends, and the connection callback
						// later performs the switch.
						if(m_bHeadsetFound) {
							switchToMainScreen();
						} else {
							MyLog.w(TAG, "Waiting, Headset is not founded!");
						}
					}

				} catch (InterruptedException e) {
				}

			}
		};
	}

	// ***********************************************************************************************************************

	// ***********************************************************************************************************************
	// Touches are swallowed on the splash screen

	public boolean onTouchEvent(MotionEvent event)
	{
		MyLog.d(TAG, "onTouchEvent");
		// Returning true consumes every touch.
		return true;
	}

	// ***********************************************************************************************************************

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MyLog.d(TAG, "> onActivityResult");
		// Every result goes to the shared service's Bluetooth setup handling, looked up through
		// MainActivity.
		MainActivity.getEP_Service().InitBT_ActivityResult(requestCode, resultCode, data);
	}

	// ***********************************************************************************************************************
	public void onDestroy()
	{
		MyLog.d(TAG, "> onDestroy : FULL LIFETIME STOP");
		// Set first so the animation thread exits at its next check.
		m_bStopThread = true;

		if (m_ep_serv != null) {
			// The listener is detached before destroyService so no callback reaches this finishing
			// activity.
			m_ep_serv.setEarPrintConnectionListener(null);
			m_ep_serv.destroyService();
			m_ep_serv = null;
		}
		super.onDestroy();
	}

	// ***********************************************************************************************************************

	public void onConfigurationChanged(Configuration newConfig)
	{
		MyLog.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	// ***********************************************************************************************************************

	// ***********************************************************************************************************************
	private void switchToMainScreen()
	{
		MyLog.d(TAG, "switchToMainScreen()");

		// The service is not destroyed here, since MainActivity still holds it; nulling the field
		// stops onPause from killing the process and onDestroy from tearing the service down.
		m_ep_serv.setEarPrintConnectionListener(null);
		m_ep_serv = null;

		g_MainInstance = null;

		Intent mIntent = new Intent(this, MainActivity.class);                 // pass next screen and services as extras
		try {
			mIntent.putExtra("screen", m_NextScreen);
			mIntent.putExtra("services", services);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		startActivity(mIntent);

		// Finishing removes the splash from the back stack.
		finish();
	}

	// ***********************************************************************************************************************

	public void stop()
	{
		// Not a lifecycle override; it only logs.
		MyLog.d(TAG, "onStop");
	}

	// ***********************************************************************************************************************

	public void start()
	{
		// Not a lifecycle override; it only logs.
		MyLog.d(TAG, "Start");
	}

	@Override
	public void onPause()
	{
		MyLog.w(TAG, "onPause");
		super.onPause();

		// m_ep_serv is still set only before the hand-over to MainActivity, so pausing here means
		// leaving during the splash: cleanup runs and the whole process is killed.
		if (m_ep_serv != null) {
			MyLog.d(TAG, "Splash screen: user exits the app");
			onDestroy();
			MyLog.w(TAG, "Killing app ....");
			android.os.Process.killProcess(android.os.Process.myPid()); // kill the process
		}
	}

	// ***********************************************************************************************************************
	public void setRestartBTMsg(boolean restartBTMsg)
	{
		MyLog.d(TAG, "saved restart BT Msg: " + restartBTMsg);
		SharedPreferences shRef = getSharedPreferences("RestartBTMsg", MODE_PRIVATE);
		SharedPreferences.Editor shRefEdt = shRef.edit();
		// Read back into BTService.BtRestartPermissionMsg on the next onCreate; commit writes it
		// synchronously.
		shRefEdt.putBoolean("isRestartBTMsg", restartBTMsg);
		shRefEdt.commit();
	}

	//  ***********************************************************************************************************************
	//
	//  ***********************************************************************************************************************
	static SplashScreen g_MainInstance	= null;

	/**
	 * Returns the live splash activity, or null before onCreate and after switchToMainScreen.
	 */
	public static SplashScreen getMainInstance()
	{
		return g_MainInstance;
	}
	// ***********************************************************************************************************************

}
