/*
 * Hosts a tab bar of toggle buttons and swaps one content view at a time into a LinearLayout,
 * chosen by an EarPrintScreen value. It also reads SMS text aloud through TextToSpeech, looks up
 * sender names in the contacts, and saves small flags to SharedPreferences. The static
 * EarPrintService in g_EP_serv and the static g_MainInstance are shared with other classes;
 * onCreate needs a service to be set already (or builds one) and finishes the activity otherwise.
 * m_currentScreen and m_currentView always change together, and each tab view is cast to
 * TabulationViewInterface for start, stop, close and mode updates. Headset shortcuts, phone
 * numbers and service names arrive as fixed-layout hex strings that are parsed and rewritten by
 * character position.
 */
package com.md.soundid.earprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.md.soundid.bluetooth.BTService;
import com.md.soundid.utils.MyLog;

/**
 * Also acts as the TTS init listener: each TextToSpeech built in onCreate and in onActivityResult
 * passes this, so onInit reports every new engine's status.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener{

	/**
	 * Request code passed to startActivityForResult in checkTTS and matched again in
	 * onActivityResult.
	 */
	private static final int MY_DATA_CHECK_CODE = 0;
	// static variable for checking if sms is on 
		public static boolean btn_sms_on;
	// last received sms text and sender address
		public static String sms_rec_text = "";
		/**
		 * Both start empty; myTextToSpeech shows its toast only when sms_rec_text is non-empty,
		 * and resolves sms_rec_address to a contact name for it.
		 */
		public static String sms_rec_address = "";
	// static variable for checking if textTospeech engine is available	
		public static boolean smsEngineAvailable = true;
		/**
		 * Loaded from the "TTSAvailable" preferences with a default of true, so the check stays
		 * pending until onActivityResult or the dialog checkbox sets it to false and saves it;
		 * smsEngineAvailable, by contrast, is cleared by a failed onInit or a failed check.
		 */
		public static boolean smsCheckEngineAvailable=true;
		
		// Declare a private TextToSpeech reference
		private TextToSpeech tts;
	
	/**
	 * Item ids also serve as the order argument in onCreateOptionsMenu, so with Menu.FIRST being 1
	 * the order is Info (1), Close (2), Back (3).
	 */
	private final int menuInfoBtnId = Menu.FIRST;
	private final int	menuCloseBtnId = Menu.FIRST + 1;
	private final int	menuBackBtnId = Menu.FIRST + 2;
	
	/**
	 * Each menu item sits in its own group so onPrepareOptionsMenu can show or hide it by group:
	 * group 1 holds Close, group 2 Info, group 3 Back.
	 */
	private final int	menuGroupId1 = Menu.FIRST;
	private final int	menuGroupId2 = Menu.FIRST + 1;
	private final int	menuGroupId3 = Menu.FIRST + 2;
	
	
	/**
	 * Reused for whichever preferences file the last save method opened; it does not stay bound to
	 * one file.
	 */
	SharedPreferences shRef = null;
	SharedPreferences.Editor shRefEdt = null;
	
	/**
	 * Voice, VoiceOptions, CallerID, PhoneNumber and ServiceNumber all light the same voice tab
	 * button; Unknown is only the starting value and maps to no button.
	 */
	public enum EarPrintScreen
	{
		EarPrintScreen_Unknown,
		EarPrintScreen_Personal,
		EarPrintScreen_SoundLevel,
		EarPrintScreen_Tools,
		EarPrintScreen_Voice,
		EarPrintScreen_VoiceOptions,
		EarPrintScreen_CallerID,
		EarPrintScreen_PhoneNumber,
		EarPrintScreen_ServiceNumber,
		EarPrintScreen_Battery
	};
	
	// Headset connection state
	int m_LastHeadsetMode = -1;
	
	private final String TAG = "MainActivity";
	static MainActivity g_MainInstance = null;
	/**
	 * Set through setEP_Service and cleared to null in onDestroy, so every new onCreate needs a
	 * service to be set again.
	 */
	static EarPrintService g_EP_serv = null;		//< Shared memory of EP FSM (Shared between activities)
	/**
	 * Created along with the activity on the main thread, so the Runnables posted in
	 * setHeadsetMode and onEarPrintResetDone run on the UI thread.
	 */
	Handler m_Handler = new Handler();
	
	ToggleButton m_imgBtn_personal;
	ToggleButton m_imgBtn_level;
	ToggleButton m_imgBtn_tools;
	ToggleButton m_imgBtn_voice;
	ToggleButton m_imgBtn_battery;
	
	/**
	 * Starting at Unknown means the first setCurrentView call never takes the same-screen early
	 * return.
	 */
	EarPrintScreen m_currentScreen = EarPrintScreen.EarPrintScreen_Unknown;
	LinearLayout m_contentView = null;
	View m_currentView = null;
	/**
	 * Non-null only while the help overlay is shown; setCurrentView, onPrepareOptionsMenu and
	 * processBackKey all branch on it.
	 */
	HelpView m_current_helpView = null;

	
	/**
	 * Set in onPause so that onResume recreates the service and restarts the view only after a
	 * real pause, not on the first resume after onCreate.
	 */
	public boolean paused = false;
	
	
	// Last headset information
	public String m_sHeadsetShortcuts = "";
	public boolean m_bVoiceMenuAllowed = true;
	/**
	 * Read by getPhoneNumberAt: one hex length digit per slot at the start, then one 16-character
	 * block per slot starting at index 12.
	 */
	public String m_sHeadsetPhoneNumber = "";
	/**
	 * Read by getService and rewritten by setService: one hex length digit per slot at the start,
	 * then one 32-character block of hex-encoded name per slot starting at index 4.
	 */
	public String m_sHeadsetServices = "";
	public String m_sServiceName1 = "";	// headset service name 1
	public String m_sServiceName2 = "";	// headset service name 2
	/**
	 * Chooses where processBackKey returns from PhoneNumber or ServiceNumber: CallerID when true,
	 * otherwise VoiceOptions at selectedShortcutSlot.
	 */
	boolean comeFromCallerScreen;
	int selectedShortcutSlot;
	

	/*********************************** Activity lifecycle *********************************/
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		
		MyLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
       
        /*******************  textTospeech engine check  ***********************/
        shRef = getSharedPreferences("SmsON",Context.MODE_PRIVATE);
		// Restores the SMS toggle saved by setSmsBtnStatus; false when it has never been saved.
		btn_sms_on  = shRef.getBoolean("isSmsON", false);
        
		shRef = getSharedPreferences("TTSAvailable",Context.MODE_PRIVATE);
        // The default of true keeps the TTS check pending until it has been run once and cleared.
        smsCheckEngineAvailable =  shRef.getBoolean("isTTSAvailable", true);
        MyLog.d(TAG, "onCreate: smsCheckEngineAvailable=" + smsCheckEngineAvailable);
        
        // Engine start-up is asynchronous; its outcome arrives later in onInit.
        tts = new TextToSpeech(this, this);
        
        // The extra may be absent, which leaves null here; getService then returns an empty name
        // for both slots.
        m_sHeadsetServices = getIntent().getStringExtra("services");
		m_sServiceName1 = getService(0);
		m_sServiceName2 = getService(1);
		
		//Hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Set main layout
		setContentView(R.layout.main);
		
		//Get screen to start
		EarPrintScreen screen = (EarPrintScreen)this.getIntent().getExtras().getSerializable("screen");
		
		//Get content view and add controls
		m_contentView = (LinearLayout)findViewById(R.id.LinearLayout_content);
		
		// A ToggleButton flips its own checked state on click, so tapping the tab that is already
		// current unchecks it; setCurrentView then sets it back to checked through the same-screen
		// branch.
		m_imgBtn_personal = (ToggleButton)findViewById(R.id.ImageButton_personal);
		m_imgBtn_personal.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				setCurrentView(EarPrintScreen.EarPrintScreen_Personal);
			}
			});
		m_imgBtn_level = (ToggleButton)findViewById(R.id.ImageButton_level);
		m_imgBtn_level.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				setCurrentView(EarPrintScreen.EarPrintScreen_SoundLevel);
			}
			});
		m_imgBtn_tools = (ToggleButton)findViewById(R.id.ImageButton_tools);
		m_imgBtn_tools.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				setCurrentView(EarPrintScreen.EarPrintScreen_Tools);
			}
			});
		m_imgBtn_voice = (ToggleButton)findViewById(R.id.ImageButton_voice);
		m_imgBtn_voice.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				setCurrentView(EarPrintScreen.EarPrintScreen_Voice);
			}
			});
		m_imgBtn_battery = (ToggleButton)findViewById(R.id.ImageButton_battery);
		m_imgBtn_battery.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				setCurrentView(EarPrintScreen.EarPrintScreen_Battery);
			}
			});
		
				
				// While the splash screen has not finished, this activity creates its own service;
				// otherwise it relies on one set earlier through setEP_Service.
				if(!SplashScreen.splashFinished){
						setEP_Service(new EarPrintService(this));
				}
				// Persists the last Bluetooth address only when one is known.
				if(!BTService.lastBtAdd.equals("")){
					setLastBtAdd(BTService.lastBtAdd);
				}
		
		// Published before the null-service check, so getMainInstance returns this activity even
		// if it then finishes.
		g_MainInstance = this;
	
		// The activity cannot work without an EarPrintService
		if (g_EP_serv == null)
		{
			MyLog.e(TAG, "init() g_EP_serv == null");
			this.finish();
			return;
		}
		// The service gets a reference back to this activity before the listener is attached and
		// any request is sent.
		g_EP_serv.setMainActivity(this);
	
		g_EP_serv.setEarPrintConnectionListener(new EarPrintService.OnEarPrintConnectionListener(){

			public void onEarPrintStartScreen(EarPrintScreen screen, boolean bNeedAnimation) {
				
			}
			
			// When the state becomes STATE_CONNECTED, any of the five voice-related screens falls
			// back to Tools; other screens stay as they are.
			public void onEarPrintConnection(final int connectionState) {
				// leave the voice screens when the connection is paused
				if(connectionState == BTService.STATE_CONNECTED){
					if((m_currentScreen == EarPrintScreen.EarPrintScreen_Voice || m_currentScreen == EarPrintScreen.EarPrintScreen_VoiceOptions
							 || m_currentScreen == EarPrintScreen.EarPrintScreen_CallerID || m_currentScreen == EarPrintScreen.EarPrintScreen_PhoneNumber
							 || m_currentScreen == EarPrintScreen.EarPrintScreen_ServiceNumber)){
						setCurrentView(EarPrintScreen.EarPrintScreen_Tools);
					}
                }
				
			}
			
			// Forwarded to setHeadsetMode, which posts the update to the UI thread.
			public void onEarPrintNewHeadsetMode(int mode) {
				setHeadsetMode(mode);
			}

			public void onEarPrintResetDone(boolean state) {
				if(state == true){
					
					// Destroying the service and finishing are posted rather than run inline, so
					// they happen on the handler's thread after this callback has returned.
					m_Handler.post(new Runnable() {
						@Override
						public void run() {
							g_EP_serv.destroyService();
							MyLog.i(TAG, "ResetDone => Finish!!!");
							finish();
						}
					});
				}
				
			}
		});
	

		// Sent only after the listener is in place; the starting screen taken from the intent's
		// "screen" extra is shown afterwards.
		getEP_Service().askVMK();
		
		setCurrentView(screen);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// On orientation changed, just pass.
		MyLog.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	

	/**
	 * Stops the current tab view and destroys the service; onResume undoes both in reverse order
	 * when paused is set.
	 */
	@Override
	public void onPause()
	{
		MyLog.w(TAG, "onPause()");
		super.onPause();
		((TabulationViewInterface)m_currentView).stop();		
		g_EP_serv.destroyService();
		paused = true;

	}

	@Override
	public void onResume()
	{
		MyLog.w(TAG, "onResume()");
		super.onResume();
		if(paused){
			// The service is recreated before the view restarts, so the view finds a live service
			// when start runs.
			g_EP_serv.createService(this);
			((TabulationViewInterface)m_currentView).start();
			paused =false;
		}
		
	}
	@Override
	public void onStop()
	{
		MyLog.d(TAG, "onStop()");
		super.onStop();
	}
	
	
	@Override
	public void onDestroy()
	{
		MyLog.d(TAG, "> onDestroy : FULL LIFETIME STOP");
		
		// The current view is closed while the service still exists, and the listener is detached
		// after that.
		if (m_currentView != null)
			((TabulationViewInterface)m_currentView).close();
		
		if (g_EP_serv != null)
		{
			// Detaching the listener stops the service from calling back into this activity;
			// clearing the static makes the next onCreate obtain a fresh service.
			g_EP_serv.setEarPrintConnectionListener(null);
			g_EP_serv = null;
		}

		tts.shutdown();
		super.onDestroy();
	}
	
	
	// Back hard key pressed
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			 MyLog.d(TAG, "onKeyDown");
			// processBackKey does the navigation; the empty onBackPressed below keeps the default
			// finish from also running.
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{	
				processBackKey();
			} // navigation
			return super.onKeyDown(keyCode, event);
		}
		
		// Disable back button - Use OptionMenu for navigation instead
		@Override
		public void onBackPressed() {
			
		}
		
		/*******************************  Content *******************************/
		
		public static MainActivity getMainInstance()
		{
			return g_MainInstance;
		}
		
		public static EarPrintService getEP_Service()
		{
			return g_EP_serv;
		}
		
		public static void setEP_Service(EarPrintService serv)
		{
			g_EP_serv = serv;
		}
		
		/**
		 * Builds a fresh view for the chosen tab screen, closes the old one, updates both tab
		 * buttons and replaces the content; screens that need a slot go through the overload that
		 * takes a location.
		 */
		public void setCurrentView(EarPrintScreen screen)
		{
			MyLog.d(TAG, "setCurrentView() "+screen.toString());
			// The help overlay is removed first, so the content layout holds the tab view again
			// before it is swapped.
			if (m_current_helpView != null)
			{
				HideHelp();
			}
			// No new view is built for the screen already shown; only its button is checked again.
			if (m_currentScreen == screen)
			{
				setButtonImageState(m_currentScreen, true);
				return;
			}
			View newView = null;
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			switch (screen)
			{
				case EarPrintScreen_Personal:
					newView = new PersonalSoundView(this);
					break;
				case EarPrintScreen_SoundLevel:
					newView = new SoundLevelView(this);
					break;
				case EarPrintScreen_Tools:
					newView = new ToolsView(this);
					break;
				case EarPrintScreen_Voice:
					// When the voice menu is not allowed, an alert is shown and newView is set to
					// the current view, which skips the close call and leaves the layout
					// unchanged.
					if(!getEP_Service().getVoiceMenuAllowed()){
						getEP_Service().displayVoiceMenuAlertWindow();
						newView = m_currentView;
					}else{
					// The request is sent before VoiceView is constructed.
					getEP_Service().askPBK();
					newView = new VoiceView(this);
					}
					break;
				case EarPrintScreen_CallerID:
					newView = new VoiceCallerView(this);
					break;
				case EarPrintScreen_Battery:
					newView = new BatteryLevelView(this);
					break;
				// VoiceOptions, PhoneNumber, ServiceNumber and Unknown produce no view here, so
				// nothing changes for them.
				default:
					break;
			}
			if (newView != null)
			{
				// Excludes the refused-voice case, where newView is the same object as the current
				// view and must stay open.
				if (m_currentView != null && newView != m_currentView){
					((TabulationViewInterface)m_currentView).close();
				}
				
				// Refused voice: the voice button, unchecked by its own click, stays unchecked,
				// and the current tab's button is checked again.
				if(screen == EarPrintScreen.EarPrintScreen_Voice && !getEP_Service().getVoiceMenuAllowed()){
					setButtonImageState(screen,false);
					setButtonImageState(m_currentScreen,true);
				}else{
					//Change button state
					setButtonImageState(m_currentScreen, false);
					setButtonImageState(screen, true);
					
					// The old view is removed before the new one is added, so the content layout
					// holds only one tab view at a time.
					m_contentView.removeAllViews();
					m_contentView.addView(newView, param);
					m_currentView = newView;
					m_currentScreen = screen;
				}	
			}
		}
		
		/**
		 * Slot-based variant for VoiceOptions, PhoneNumber and ServiceNumber, passing location to
		 * the new view; every other screen yields no view and nothing changes.
		 */
		public void setCurrentView(EarPrintScreen screen, int location)
		{
			MyLog.d(TAG, "setCurrentView() "+screen.toString());
			
			if (m_current_helpView != null)
			{
				HideHelp();
			}
			
			if (m_currentScreen == screen)
			{
				setButtonImageState(m_currentScreen, true);
				return;
			}
			View newView = null;
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			switch (screen)
			{
				case EarPrintScreen_VoiceOptions:
					newView = new VoiceOptionsView(this, location);
					break;
				case EarPrintScreen_PhoneNumber:
					newView = new PhoneNumberView(this, location);
					break;
				case EarPrintScreen_ServiceNumber:
					newView = new ServiceNumberView(this, location);
					break;
				default:
					break;
			}
			if (newView != null)
			{
				// Here the new view is always a fresh object, so the old one is closed without
				// comparing them.
				if (m_currentView != null)
					((TabulationViewInterface)m_currentView).close();
				
				//Change button state
				setButtonImageState(m_currentScreen, false);
				setButtonImageState(screen, true);
				
				m_contentView.removeAllViews();
				m_contentView.addView(newView, param);
				m_currentView = newView;
				m_currentScreen = screen;
			}
		}

		
		/**
		 * Maps a screen to its tab button; Unknown matches no case, so the first setCurrentView
		 * call's unchecking of the Unknown screen does nothing.
		 */
		public void setButtonImageState(EarPrintScreen screen, boolean state)
		{
			MyLog.d(TAG, "setButtonImageState() "+screen.toString()+" state="+(state?"1":"0"));
			
			
			switch (screen)
			{
				case EarPrintScreen_Personal:
					m_imgBtn_personal.setChecked(state);
					break;
				case EarPrintScreen_SoundLevel:
					m_imgBtn_level.setChecked(state);
					break;
				case EarPrintScreen_Tools:
					m_imgBtn_tools.setChecked(state);
					break;
				case EarPrintScreen_Voice:
					m_imgBtn_voice.setChecked(state);
					break;
				case EarPrintScreen_VoiceOptions:
					m_imgBtn_voice.setChecked(state);
					break;
				case EarPrintScreen_CallerID:
					m_imgBtn_voice.setChecked(state);
					break;
				case EarPrintScreen_PhoneNumber:
					m_imgBtn_voice.setChecked(state);
					break;
				case EarPrintScreen_ServiceNumber:
					m_imgBtn_voice.setChecked(state);
					break;
				case EarPrintScreen_Battery:
					m_imgBtn_battery.setChecked(state);
					break;
				default:
					break;
			}
		}
		
		
		/**********************************  Activity features *******************************/
		
		public void ShowHelp()
		{
			MyLog.d(TAG, "ShowHelp()");
			// Both arrays have room for 10 entries; nooftitles tells init how many to use: 8 for
			// Tools, 4 for Voice and 1 for every other screen.
			final HelpView helpView = new HelpView(this);
			int[] res_content = new int[10];
			int[] res_title = new int[10];
			int nooftitles = 1;
			switch (m_currentScreen)
			{
				case EarPrintScreen_Personal:
				    res_title[0] = R.string.help_personnalsound_title_0;
				    res_content[0] = R.string.help_personnalsound_0;
					MyLog.e(TAG, "Invalid helps screen!!!!!!!!");
					break;
				case EarPrintScreen_SoundLevel:
					res_title[0] = R.string.help_soundlevel_title;
					res_content[0] = R.string.help_soundlevel;
					break;
				case EarPrintScreen_Tools:
					nooftitles = 8;
					res_title[0] = R.string.help_tools_title_0;
					res_content[0] = R.string.help_tools_0;
					
					res_title[1] = R.string.help_tools_title_1;
					res_content[1] = R.string.help_tools_1;
					
					res_title[2] = R.string.help_tools_title_2;
					res_content[2] = R.string.help_tools_2;
					
				    res_title[3] = R.string.help_tools_title_3;
					res_content[3] = R.string.help_tools_3;
					
					res_title[4] = R.string.help_tools_title_4;
					res_content[4] = R.string.help_tools_4;
					
					res_title[5] = R.string.help_tools_title_5;
					res_content[5] = R.string.help_tools_5;
					
					res_title[6] = R.string.help_tools_title_6;
					res_content[6] = R.string.help_tools_6;
					
					res_title[7] = R.string.help_tools_title_7;
					res_content[7] = R.string.help_tools_7;
					break;
				case EarPrintScreen_Voice:
					nooftitles = 4;
					res_title[0] = R.string.help_voice_title_0;
					res_content[0] = R.string.help_voice_0;
					
					res_title[1] = R.string.help_voice_title_1;
					res_content[1] = R.string.help_voice_1;
					
					res_title[2] = R.string.help_voice_title_2;
					res_content[2] = R.string.help_voice_2;
					
					res_title[3] = R.string.help_voice_title_3;
					res_content[3] = R.string.help_voice_3;
					
					break;
				case EarPrintScreen_VoiceOptions:
					res_title[0] = R.string.help_voice_options_title;
					res_content[0] = R.string.help_voice_options;
					break;
				case EarPrintScreen_CallerID:
					res_title[0] = R.string.help_caller_id_title;
					res_content[0] = R.string.help_caller_id;
					break;
				case EarPrintScreen_PhoneNumber:
					res_title[0] = R.string.help_phone_number_title;
					res_content[0] = R.string.help_phone_number;
					nooftitles = 1;
					break;
				case EarPrintScreen_ServiceNumber:
					res_title[0] = R.string.help_service_number_title;
					res_content[0] = R.string.help_service_number;
					nooftitles = 1;
					break;
				case EarPrintScreen_Battery:
					res_title[0] = R.string.help_batterylevel_title;
					res_content[0] = R.string.help_batterylevel;
					break;
				default:
					break;
			}
			helpView.init(res_title, res_content, nooftitles);
			
			// The tab view is only taken out of the layout, not closed, and stays in m_currentView
			// so HideHelp can put it back.
			m_contentView.removeView(m_currentView);
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			m_contentView.addView(helpView, param);
			m_current_helpView = helpView;
		}
		
		/**
		 * Expects both m_currentView and m_current_helpView to be set; it closes the help view and
		 * re-adds the kept tab view full size.
		 */
		public void HideHelp()
		{
			MyLog.d(TAG, "HideHelp()");
			m_currentView.setVisibility(View.VISIBLE);
			m_current_helpView.setVisibility(View.INVISIBLE);
			m_current_helpView.close();
			m_contentView.removeView(m_current_helpView);
			m_current_helpView = null;
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			m_contentView.addView(m_currentView, param);
		}
		
		/**
		 * Refresh the UI after headset csm mode change.
		 */
		public void setHeadsetMode(final int mode)
		{
			// Posted through m_Handler so the view update runs on the thread that created the
			// activity.
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
						if(m_currentView!=null){
						
							if(m_currentScreen == EarPrintScreen.EarPrintScreen_Personal){
								
							}
							// The mode is stored only when a view exists to receive it.
							m_LastHeadsetMode = mode;
							((TabulationViewInterface)m_currentView).setNewMode(mode);
						}

				}
			});
			
		}
		
	
		
		/**
		 * Enables or disables every tab button except the one for the current screen, which stays
		 * usable.
		 */
		public void disableOtherTabIcons(boolean disable)
		{
			MyLog.d(TAG, "disableOtherTabIcons="+(disable?"1":"0"));
			if (m_currentScreen != EarPrintScreen.EarPrintScreen_Personal)
				m_imgBtn_personal.setEnabled(!disable);
			if (m_currentScreen != EarPrintScreen.EarPrintScreen_SoundLevel)
				m_imgBtn_level.setEnabled(!disable);
			if (m_currentScreen != EarPrintScreen.EarPrintScreen_Tools)
				m_imgBtn_tools.setEnabled(!disable);
			if (m_currentScreen != EarPrintScreen.EarPrintScreen_Voice)
				m_imgBtn_voice.setEnabled(!disable);
			if (m_currentScreen != EarPrintScreen.EarPrintScreen_Battery)
				m_imgBtn_battery.setEnabled(!disable);
		}

		
		/********************** Phone Specific Methods *****************************/
		
		public String getPhoneNumberAt(int location)
		{
			String out = "";
			// The slot's one-character length sits at index location; "0" means the slot is empty
			// and an empty string is returned.
			String temp = m_sHeadsetPhoneNumber.substring(location, location + 1);
			if (!temp.equals("0"))
			{
				// Example: location 1 with length "A" gives convertToDec 10 and substring(28, 38),
				// ten characters that decodeNumber then maps to dial symbols.
				out = m_sHeadsetPhoneNumber.substring(location * 16 + 12,location * 16 + 12 + convertToDec(temp));
				out = decodeNumber(out);
			}
			return out;
		}
		
		/**
		 * Accepts one uppercase hex digit; "0", lowercase letters and any other string give 0,
		 * which makes getPhoneNumberAt take an empty substring.
		 */
		public int convertToDec(String input)
		{
			int output = 0;
			if (input.equals("1"))
				output = 1;
			else if (input.equals("2"))
				output = 2;
			else if (input.equals("3"))
				output = 3;
			else if (input.equals("4"))
				output = 4;
			else if (input.equals("5"))
				output = 5;
			else if (input.equals("6"))
				output = 6;
			else if (input.equals("7"))
				output = 7;
			else if (input.equals("8"))
				output = 8;
			else if (input.equals("9"))
				output = 9;
			else if (input.equals("A"))
				output = 10;
			else if (input.equals("B"))
				output = 11;
			else if (input.equals("C"))
				output = 12;
			else if (input.equals("D"))
				output = 13;
			else if (input.equals("E"))
				output = 14;
			else if (input.equals("F"))
				output = 15;
			return output;
		}
		
		/**
		 * Maps A to *, B to #, C to a comma, D to + and E to a semicolon, copying every other
		 * character; for example "D33A" becomes "+33*".
		 */
		public String decodeNumber(String temp)
		{
			String out = "";
			for (int i = 0; i < temp.length(); i++)
			{
				if (temp.charAt(i) == 'A')
					out += "*";
				else if (temp.charAt(i) == 'B')
					out += "#";
				else if (temp.charAt(i) == 'C') // comma
					out += ",";
				else if (temp.charAt(i) == 'D') // plus
					out += "+";
				else if (temp.charAt(i) == 'E') // semicolon
					out += ";";
				else
					out += temp.charAt(i);
			}
			return out;
		}
		
		/**
		 * Each slot holds 4 characters; location 2 keeps characters 0 to 7, inserts the new
		 * shortcut and resumes at index 12, so a shortcut of any other length shifts every later
		 * slot.
		 */
		public void changeShortcut(String shortcut, int location)
		{
			String vmk = m_sHeadsetShortcuts.substring(0, location * 4);
			vmk += shortcut;
			vmk += m_sHeadsetShortcuts.substring((location + 1) * 4, m_sHeadsetShortcuts.length());
			// The new string is sent to the service and cached there before the local copy is
			// replaced.
			getEP_Service().setVMK(vmk);
			getEP_Service().setHeadsetShortcuts(vmk);
			m_sHeadsetShortcuts = vmk;
		}
		
		public String getService(int location)
		{
			String out = "";
			if (m_sHeadsetServices != null && m_sHeadsetServices.length() > 0)
			{
				// Turns the slot's hex length digit into a number: '0' to '9' give 0 to 9, and 'A'
				// gives 'A' minus '0', that is 17, so subtracting 7 yields 10 (up to 'F' for 15).
				int temp = m_sHeadsetServices.charAt(location) - '0';
				if (temp > 9)
					temp = temp - 7;
				// Example: location 1 with length 'C' reads substring(36, 60), 24 hex characters
				// decoded two at a time into a 12-character name.
				String hex = m_sHeadsetServices.substring(location * 32 + 4, location * 32 + 4 + temp * 2);
				for (int i = 0; i < temp; i++)
					out += (char)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
			return out;
		}
		
		/**
		 * Rebuilds the services string around one slot: the length digits before it, the new
		 * length digit, the text up to the slot's name block, the 32-character encoded name, then
		 * everything after that block.
		 */
		public void setService(String service, int location)
		{
			String out = m_sHeadsetServices.substring(0, location); // service list
			// A single hex digit only for names of up to 15 characters; a 16-character name gives
			// "10" and shifts every later position.
			out += Integer.toHexString(service.length()).toUpperCase(); // service's length
			// For location 0 this copies indexes 1 to 3; for location 1 it copies indexes 2 to 35,
			// so the name block starts at location * 32 + 4 as getService expects.
			out += m_sHeadsetServices.substring(location + 1, location * 32 + 4); // other trailer
			out += formatServiceName(service); // hex-encoded name padded with zeros
			out += m_sHeadsetServices.substring((location + 1) * 32 + 4, m_sHeadsetServices.length()); // get trailer
			getEP_Service().setServices(out);
			getEP_Service().setHeadsetServices(out);
			m_sHeadsetServices = out;
			if (location == 0)
				m_sServiceName1 = service;
			else
				m_sServiceName2 = service;
		}
		
		/**
		 * Appends each character's code in hex and pads with "0" to 32 characters; "Taxi" gives
		 * "54617869" followed by 24 zeros.
		 */
		public String formatServiceName(String service)
		{
			String out = "";
			for (int i = 0; i < service.length(); i++)
				out = out + Integer.toHexString(service.charAt(i));
			for (int i = service.length() * 2; i < 32; i++)
				out += "0";
			return out;
		}
		
//text to speech
	// implements TextToSpeech.OnInitListener
		public void onInit(int status) {
	    	
			// Success only logs; smsEngineAvailable is never set back to true here.
			if (status == TextToSpeech.SUCCESS) { 
				MyLog.d(TAG,"TTS: SUCCESS passed");
			}
	        else{
	        	MyLog.e(TAG,"TTS: SUCCESS failed!");
	        	smsEngineAvailable = false;
	        }
	        
		}

	// text to speech
		
		 public void myTextToSpeech(String header, String address, String msg){
			 
				//clear original text
			 tts.playSilence(100, TextToSpeech.QUEUE_FLUSH, null);
			 // The flush before this drops any queued speech; everything after is added with
			 // QUEUE_ADD, so the parts play in order: header, sender, then body.
			 tts.speak(" ", TextToSpeech.QUEUE_ADD, null);
			 
			 // A header is preceded by 2 seconds of silence and followed by 200 ms.
			 if(!header.equals("")){
				 tts.playSilence(2000,TextToSpeech.QUEUE_ADD, null);
				 tts.speak(header, TextToSpeech.QUEUE_ADD, null);
				 tts.playSilence(200,TextToSpeech.QUEUE_ADD, null);
			    }
			 
			 // Either the contact's display name or, when no contact matches, the address
			 // unchanged.
			 String name = contactExists(address);
			 String from = getResources().getString(R.string.text_sms_show_msg_from);
			 
			 if(!address.equals("")){
				 tts.speak(from, TextToSpeech.QUEUE_ADD, null);
				 tts.playSilence(300,TextToSpeech.QUEUE_ADD, null);
				 //set the speech rate, a bit faster when the sender is a plain number
				 float speechrate_num = 0.8f;
				 // A name that parses as a number (no contact found, for example "+33612345678")
				 // is read at 0.9; a text name such as "Alice" throws and keeps 0.8.
				 try {
					  Double.parseDouble(name.trim());
					  speechrate_num = 0.9f;
					} catch (Exception nfe) {
					
					}
				 tts.setSpeechRate(speechrate_num);
				 tts.speak(contactExists(address), TextToSpeech.QUEUE_ADD, null);
				 tts.playSilence(600,TextToSpeech.QUEUE_ADD, null);
				 // The rate is set back to 1.0 once the sender has been queued, so later speak
				 // calls use the normal rate.
				 tts.setSpeechRate(1.0f);
			 }
			 
			 if(!msg.equals("")){
				tts.playSilence(200, TextToSpeech.QUEUE_ADD, null);
				tts.speak(msg, TextToSpeech.QUEUE_ADD, null);
			 }
			 		// SMS body received
				if(sms_rec_text.equalsIgnoreCase("")){ 
					
				}else{
					getResources().getString(R.string.text_sms_show_msg_footer);
					
					// The toast is built from the static sms_rec_address and sms_rec_text, not
					// from this method's parameters.
					customiseToast(from + " " + contactExists(sms_rec_address) + "\n\n" + sms_rec_text);
					
				}

		    }
	
	    // check if number saved in the contacts
		 
	     public String contactExists(String number) {
	     	// Returns the display name of the first contact whose phone number matches, or the
	     	// input unchanged when nothing matches; an empty input skips the query.
	     	String name = number;	     	
	     	if(!number.equals("")){
		     	Uri lookupUri = Uri.withAppendedPath(
		     	PhoneLookup.CONTENT_FILTER_URI,
		     	Uri.encode(number));
		     	String[] mPhoneNumberProjection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};
		     	
		     	Cursor cur = getBaseContext().getContentResolver().query(
		     	lookupUri,mPhoneNumberProjection, null, null, null);
		     	
		     	try {
		     	if (cur.moveToFirst()) {
		     	int nameFiledIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		     	name = cur.getString(nameFiledIndex);
		    
		     	}
		     	} finally {
		     	// Closing happens in finally so the cursor is released even if reading the name
		     	// throws.
		     	if (cur != null)
		     	cur.close();
		     	}
	     	}
	     	return name;
	     }
	     
	     // customise toast

	     public void customiseToast(String text){
	    	 // Inflates the custom toast layout, fills in the app icon and the text, and shows it
	    	 // as a long toast.
	    	 LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	 View layout = inflater.inflate(R.layout.toast_layout,
	    	                                (ViewGroup) findViewById(R.id.toast_layout_root));

	    	// customised image
	    	 ImageView image = (ImageView) layout.findViewById(R.id.image);
	    	 image.setImageResource(R.drawable.icon);
	    	 
	    	// customised text
	    	 TextView customise_text = (TextView) layout.findViewById(R.id.text);
	    	 customise_text.setText(text);

	    	//create Toast
	       Toast toast = new Toast(getBaseContext());
	       toast.setDuration(Toast.LENGTH_LONG);
	       toast.setView(layout);
	       toast.show();
	     }
		

	     
	     /*******************************************************************************************************
	      ***																				     				***
	      ***									Other methods													***				
	      ***																								***	
	      *******************************************************************************************************/
	     public boolean onCreateOptionsMenu(Menu menu) {
			
			// Info, Close and Back are each added in their own group so visibility can be switched
			// per group.
			menu.add(menuGroupId1, menuCloseBtnId, menuCloseBtnId,
					getString(R.string.label_menu_close)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			
			menu.add(menuGroupId2, menuInfoBtnId, menuInfoBtnId,
					getString(R.string.label_menu_info)).setIcon(android.R.drawable.ic_menu_info_details);
			
			menu.add(menuGroupId3, menuBackBtnId, menuBackBtnId,
					getString(R.string.label_menu_back)).setIcon(android.R.drawable.ic_menu_revert);
			
			return super.onCreateOptionsMenu(menu);
		}
	     
	     @Override
			public boolean onPrepareOptionsMenu(final Menu menu) {
			 MyLog.d(TAG, "onPrepareOptionsMenu(): screen="+m_currentScreen+", helpView="+m_current_helpView);			 
				// Without help: Close shown, Info shown except on Personal in IDLE headset mode,
				// Back hidden; with help showing only Back is visible.
				if (m_current_helpView == null){ //display = TabulationView
					menu.setGroupVisible(menuGroupId1, true);
					int mode =getEP_Service().getHeadsetMode();
					if(m_currentScreen.equals(EarPrintScreen.EarPrintScreen_Personal)&& (mode == HeadsetMode.IDLE)){
						menu.setGroupVisible(menuGroupId2, false);
					}else
						menu.setGroupVisible(menuGroupId2, true);
					menu.setGroupVisible(menuGroupId3, false);
					
				}else{ // display = HelpView
					menu.setGroupVisible(menuGroupId1, false);
					menu.setGroupVisible(menuGroupId2, false);
					menu.setGroupVisible(menuGroupId3, true);
				}
				return super.onPrepareOptionsMenu(menu);
			}
		   	
		   	@Override
		 	public boolean onOptionsItemSelected(MenuItem item) {
		 		// Info opens help, Back runs the same navigation as the hardware key, and Close
		 		// destroys the service before ending the whole process; true is returned for any
		 		// item.
		 		switch (item.getItemId()) {
		 			case menuInfoBtnId:
		 				ShowHelp();
		 				break;
		 			case menuCloseBtnId:
		 				{
		 					// The service is torn down first because killProcess ends the process
		 					// without running onDestroy.
		 					g_EP_serv.destroyService();
		 					android.os.Process.killProcess(android.os.Process.myPid());
		 				}
		 				break;
		 			case menuBackBtnId:
		 				processBackKey();
		 		}
		 		return true;
		 	}
	     
	     
	  
	     /*****************************  Saved smsStatus methods ************************************/ 
         // saved smsStatus
	     public void setSmsBtnStatus(boolean smsStatus){
	    	 MyLog.d(TAG, "saved smsStatus: "+ smsStatus);
	    	 	// The static field and the saved preference are kept in step; commit writes
	    	 	// synchronously before returning.
	    	 	btn_sms_on  = smsStatus;
		 		shRef = getSharedPreferences("SmsON",Context.MODE_PRIVATE);
				shRefEdt = shRef.edit();
				shRefEdt.putBoolean("isSmsON", smsStatus);
				shRefEdt.commit();
		 }
		
         // saved last bt device address
	     public void setLastBtAdd(String lbtAddress){
	    	 MyLog.d(TAG, "saved last bt add: "+ lbtAddress);
		 		shRef = getSharedPreferences("LastDevAddress",Context.MODE_PRIVATE);
				shRefEdt = shRef.edit();
				// Writes BTService.lastBtAdd; the only caller shown, onCreate, passes that same
				// value.
				shRefEdt.putString("isLastDevAddress", BTService.lastBtAdd); 
				shRefEdt.commit();
		 }
		
	     
	     // saved smsCheckEngineAvailable variable
	     
	     public void setTTSAvaiableStatus (boolean ttsAvailable){
	    	 MyLog.d(TAG, "saved ttsAvailable: "+ ttsAvailable);
		 		shRef = getSharedPreferences("TTSAvailable",Context.MODE_PRIVATE);
				shRefEdt = shRef.edit();
				shRefEdt.putBoolean("isTTSAvailable", ttsAvailable); 
				shRefEdt.commit();
		 }
	     
		 
	     
	     
		 /******************************* text to speech check *******************************/
	     

	     /**
	         * Start this activity to check the status of text to speech engine.
	         */
	     public void checkTTS() {
	    	 // Launches the engine's data-check activity; its result comes back in
	    	 // onActivityResult under MY_DATA_CHECK_CODE.
	    	 MyLog.d(TAG, "++checkTTS()");
	         Intent checkIntent = new Intent();
	         checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	         startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
	         MyLog.d(TAG, "--checkTTS()");
	     }
	     

	     
	     @Override
	     protected void onActivityResult( final int requestCode, final int resultCode, final Intent data) {
	    	 String manufacturer = Build.MANUFACTURER;
	    	 MyLog.d(TAG, "Manufacturere: " + manufacturer);
	    		if (requestCode == MY_DATA_CHECK_CODE) {	

	                // On Motorola devices the check counts as passed whatever the result code. The
	                // old engine is shut down and a new one created, and onInit runs again.
	                if ((resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)||(manufacturer.equalsIgnoreCase("motorola"))){

	                	// The old engine is shut down before a new one is built, and onInit runs
	                	// again for the new engine.
	                	tts.shutdown();
	                	tts = new TextToSpeech(this, this);
	                	MyLog.d(TAG,"TTS: CHECK_VOICE_DATA_PASS passed");    	
	                }
	                else{ // fail to pass the check
	                    // Here we don't know if there is no TTS installed or if language data is missing
	                	MyLog.e(TAG,"TTS: CHECK_VOICE_DATA_PASS failed!");
	                	// A failed check marks the engine unavailable and opens the dialog that
	                	// turns SMS reading off.
	                	smsEngineAvailable = false;
	                	TtsNotAvailableDialog();
	                	
	                }    	            
	            }
	    	
	    		/*************play last sms button text*******************/
		 		ToolsView.m_imageButton_play_lastSMS.setText(R.string.label_play_last_sms); 

		 	    // Runs after any activity result, not only the TTS check: while the engine counts
		 	    // as available, the check flag is cleared and saved so the next onCreate loads
		 	    // false.
		 	    if(MainActivity.smsEngineAvailable){	    	
		 	    	/////////////// clear TTS check flag ///////////////
		 	    	MyLog.d(TAG,"TTS: Save smsCheckEngineAvailable");
		 	    	smsCheckEngineAvailable = false;
		 	       getMainInstance().setTTSAvaiableStatus(false);
		 	    }
	    }
	     
	     /**
	      * Turns SMS reading off in ToolsView and in the preferences before showing the dialog.
	      */
	     public void TtsNotAvailableDialog(){
	    	 ToolsView.m_btn_sms_onOff.setChecked(false);
			 setSmsBtnStatus(false);
	    	 final Dialog dialog = new Dialog(this);
	    	    dialog.setContentView(R.layout.custom_sms_dialog);
	    	    dialog.setTitle(R.string.tts_not_notavailable_title );

	    	 // custom dialog			
	 		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
	 		// set ok button listener: open the TTS settings
	 		btnOk.setOnClickListener(new View.OnClickListener() {
	 	        @Override
	 	        public void onClick(View v) {
	 	        	dialog.dismiss();
	 	        	// Opens the system TTS settings screen by package and class name in a new
	 	        	// task.
	 	        	launchAnotherApp("com.android.settings","com.android.settings.TextToSpeechSettings" );
	 	        }
	 	    });
	 		
	 		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
	 		//set cancel button listener
	 		btnCancel.setOnClickListener(new View.OnClickListener() {
	 	        @Override
	 	        public void onClick(View v) {
	 	        	dialog.dismiss();    
	 	        }
	 	    });
	 		
	 		// Checking the box marks the engine available; either way the pending check is cleared
	 		// and saved, and the dialog closes.
	 		CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.checkbox);
	 		//add listener for checkbox
	 	    checkbox.setOnClickListener(new View.OnClickListener() {
	 	        @Override
	 	        public void onClick(View v) {
	 	            // Perform action on clicks, depending on whether it's now checked
	 	            if (((CheckBox) v).isChecked()) {		  
	 	            	MainActivity.smsEngineAvailable = true;
	 	            }
	 	            // set smsCheckEngineAvailable = false
	 	            MyLog.d(TAG,"TTS: Save smsCheckEngineAvailable");
	 	            MainActivity.smsCheckEngineAvailable = false;
	 	            MainActivity.getMainInstance().setTTSAvaiableStatus(false);
	 	        	dialog.dismiss();    
	 	     
	 	        }
	 	    });

	 	    dialog.show();  
	     }
	     

	     ///////////////////////////////////// back key handling ///////////////////////////////////
	     
	     public void processBackKey(){
	    	 // Help closes first; VoiceOptions and CallerID return to Voice; PhoneNumber and
	    	 // ServiceNumber return to CallerID or to VoiceOptions at the saved slot; a top-level
	    	 // tab sends the task to the background instead of finishing.
	    	 if (m_current_helpView != null){
					HideHelp();
			   }else if(m_currentScreen == EarPrintScreen.EarPrintScreen_VoiceOptions || m_currentScreen == EarPrintScreen.EarPrintScreen_CallerID )
				   setCurrentView(EarPrintScreen.EarPrintScreen_Voice);
			   else if(m_currentScreen == EarPrintScreen.EarPrintScreen_PhoneNumber ||m_currentScreen == EarPrintScreen.EarPrintScreen_ServiceNumber){
				   if(comeFromCallerScreen)
					   setCurrentView(EarPrintScreen.EarPrintScreen_CallerID);
				   else
					   setCurrentView(EarPrintScreen.EarPrintScreen_VoiceOptions, selectedShortcutSlot);
			  }else
				   		moveTaskToBack(true);
	     }
	     
	     
	     // launching another application
		 public void launchAnotherApp( String packageString, String name ){
			 Intent intent = new Intent(Intent.ACTION_MAIN,null);  
			 intent.addCategory(Intent.CATEGORY_LAUNCHER);  
			 ComponentName cn=new ComponentName(packageString,name);  
			 intent.setComponent(cn);   
			 // FLAG_ACTIVITY_NEW_TASK starts the target in its own task rather than on this
			 // activity's back stack.
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(intent); 

		 }
		 
		 /*************saved restart bluetooth msg**************/
		    public void setRestartBTMsg(boolean restartBTMsg){
		    	// Saved under "isRestartBTMsg" in the "RestartBTMsg" file with a synchronous
		    	// commit, like the other save methods.
		    	MyLog.d(TAG, "saved restart BT Msg: "+ restartBTMsg);
		    	shRef = getSharedPreferences("RestartBTMsg",Context.MODE_PRIVATE);
				shRefEdt = shRef.edit();
				shRefEdt.putBoolean("isRestartBTMsg", restartBTMsg); 
				shRefEdt.commit();
		       }
}
