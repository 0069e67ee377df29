/*
 * Builds the tools tab of the headset app: it inflates its layout, wires buttons that send
 * commands to the EarPrintService obtained from MainActivity, and mirrors the service's flash,
 * environment and headset state in the controls. setNewMode is the central place that enables,
 * disables and shows controls for the headset mode held in m_CurMode, and a running find-headset
 * countdown overrides it. Two java.util.Timers drive the headset blink and the countdown on
 * background threads and hand UI work to m_Handler. A phone-state listener cancels the countdown
 * when a call rings, and close() stops the timers and unregisters that listener.
 */
package com.md.soundid.earprint;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.md.soundid.earprint.ui.AndroidUtil;
import com.md.soundid.utils.MyLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class ToolsView extends LinearLayout implements TabulationViewInterface {
	private final String TAG="ToolsView";
	
	ToggleButton m_btn_incallstat;
	ToggleButton m_btn_em,m_btn_em_surround,m_btn_em_focus;
	ImageView m_imgview_headset;
	Button m_btn_find_headset;
	Button m_btn_reset;
	/**
	 * -1 means no mode has been applied yet; callers set m_CurMode to -1 before setNewMode(mode)
	 * to get past its same-mode early return and force every control to be refreshed.
	 */
	int m_CurMode=-1;
	ImageButton m_btn_info;
	/**
	 * Bound to the thread that constructs the view; timer tasks post through it so image and
	 * button changes run there rather than on the timer threads.
	 */
	Handler m_Handler=new Handler();
	Timer m_TimerHeadsetBlink=null;
	/**
	 * Flipped on each blink tick; the value read before the flip picks the image, so the picture
	 * alternates between on and off every second.
	 */
	boolean m_bBlinkOn=false;
	/**
	 * Public static so other classes can reach these buttons; each new ToolsView overwrites them.
	 */
	public static ToggleButton m_btn_sms_onOff;
	public static Button m_imageButton_play_lastSMS;

	
	//count down support
	Timer m_TimerFindCountDown=null;
	/**
	 * Countdown length in one-second ticks; also divided by five to choose the progress bar image.
	 */
	final int MAX_COUNT_DOWN=20;
	/**
	 * Ticks elapsed so far, incremented on the timer thread after that tick's value has been
	 * posted.
	 */
	int m_countdown=0;
	boolean m_bCountDownActive = false;
	
	// smooth em 
	boolean m_bLastStateWasSurround=true;
	/**
	 * Remembers whether environment mode was on when the countdown started, so stopCountDown can
	 * switch it back on in the service.
	 */
	boolean m_bWasInEMMode=false;
	
	PhoneStateListener m_CallListener;
	
	public ToolsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ToolsView(Context context)
	{
		super(context);
		init(context);
	}

	protected void init(Context context) 
	{
		MyLog.d(TAG,"onCreate");
		LayoutInflater layoutInflater = LayoutInflater.from(context);  
        // Attaching to this view is what lets the findViewById calls below look the buttons up on
        // this.
        layoutInflater.inflate(R.layout.tools_screen,this,true);
        
        m_btn_info=(ImageButton)findViewById(R.id.ImageButton_info);
        m_btn_info.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		MainActivity mt = MainActivity.getMainInstance();
        		mt.ShowHelp();
        	}
        });
        
        m_btn_reset = (Button)findViewById(R.id.ImageButton_reset);
        m_btn_reset.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		// The factory reset is sent only when OK in the custom dialog is tapped; cancel
        		// sends nothing.
        		DisplayImportantQuestionMsg(getContext(),R.string.alert_reset_title,R.string.alert_reset, 
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						MyLog.d(TAG,"RESET()");
        						EarPrintService ep = MainActivity.getEP_Service();        						
        						ep.sendResetFactory();
        					}
        				});
        	}
        });
        
        
        // ----------------
        m_imgview_headset=(ImageView)findViewById(R.id.imageview_headset);
        
        final ToggleButton btn_incallstat=m_btn_incallstat=(ToggleButton)findViewById(R.id.checkbox_incallstatus);
        btn_incallstat.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		MyLog.d(TAG,"InCallStatus()");
        		EarPrintService ep = MainActivity.getEP_Service();
        		// isChecked already holds the new state inside onClick, so checked starts the
        		// blink and turns the LED flash on, unchecked does the reverse.
        		if (btn_incallstat.isChecked()) {
            		startBlink();
        			ep.sendLedFlashMode(true);
        		}
        		else {
            		stopBlink();
        			ep.sendLedFlashMode(false);
        		}
        		
        	}
        });
        
        m_btn_sms_onOff = (ToggleButton)findViewById(R.id.checkbox_Tools_sms);
        
        // The SMS toggle starts from the activity's flag; it is only ever checked here, never
        // cleared.
        if(MainActivity.btn_sms_on)
        {
        	m_btn_sms_onOff.setChecked(true);
        }
        
        m_btn_sms_onOff.setOnClickListener(new OnClickListener() {

        	public void onClick(View v)
        	{
        		MyLog.d(TAG,"SMS()");
        		
        		// When the activity asks for a TTS check, an unavailable engine shows the dialog,
        		// but checkTTS is still requested and the SMS state below is still forwarded.
        		if(MainActivity.smsCheckEngineAvailable)
        		{
        			MyLog.w(TAG,"Need to check TTS");
        			
        			if(!MainActivity.smsEngineAvailable)
        			{
        				MyLog.e(TAG,"TTS is not available");
        				MainActivity.getMainInstance().TtsNotAvailableDialog();
        			}
        
        			MainActivity.getMainInstance().checkTTS();
        		}
        		
        		if(m_btn_sms_onOff.isChecked())
        		{
        			MainActivity.getMainInstance().setSmsBtnStatus(true);
        		}
           		else
        		{
           			MainActivity.getMainInstance().setSmsBtnStatus(false);
        		}
              		
        	}
        });
        
        m_imageButton_play_lastSMS = (Button)findViewById(R.id.ImageButton_Tools_play_last_sms);
        m_imageButton_play_lastSMS.setOnClickListener(new OnClickListener() {

        	public void onClick(View v)
        	{
        		// text is the empty string, so the comparison below tells whether a received SMS
        		// text is stored: if so its sender and text are spoken, otherwise the no-message
        		// phrase.
        		final String text = "";
        		if(MainActivity.smsCheckEngineAvailable)
        		{
        			MyLog.w(TAG,"Need to check TTS");
        			
        			if(!MainActivity.smsEngineAvailable)
        			{
        				MyLog.e(TAG,"TTS is not available");
        				MainActivity.getMainInstance().TtsNotAvailableDialog();
        			}
        			
        			m_imageButton_play_lastSMS.setEnabled(false);
        			m_imageButton_play_lastSMS.setText(R.string.wait);
        			MainActivity.getMainInstance().checkTTS();
        		}
        		
        		// sms playback mode
        		setNewMode(HeadsetMode.A2DP);
        		
        		// setNewMode(A2DP) above has already disabled the tool controls, this button
        		// included, before speech is requested.
        		final String no_msg = getResources().getString(R.string.speech_sms_no_msg);
        		
        		if(!MainActivity.sms_rec_text.equalsIgnoreCase(text))
        		{	
        			MainActivity.getMainInstance().myTextToSpeech(text, MainActivity.sms_rec_address, MainActivity.sms_rec_text);
        		}
        		else
        		{
        			MainActivity.getMainInstance().myTextToSpeech(text, text, no_msg);
        		}
        	}
        });
        
        // -------------------
        m_btn_em = (ToggleButton)findViewById(R.id.checkbox_em);
        m_btn_em.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		MyLog.d(TAG,"EMMode()");
        		// Device commands go first (surround type, then status), then the UI resets to
        		// surround, then the sub-buttons are shown or hidden.
        		setEmModeCmd(m_btn_em.isChecked());
        		defaultEMToSurround();
        		setEmMode(m_btn_em.isChecked());
        	}
        });

        m_btn_em_surround = (ToggleButton)findViewById(R.id.checkbox_suround);
        m_btn_em_surround.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		MyLog.d(TAG,"Surround()");
        		
        		// Tapping surround while it is selected cannot uncheck it: the state is put back;
        		// otherwise focus is unchecked and type 1 is sent.
        		if (m_bLastStateWasSurround==true) {
        			m_btn_em_surround.setChecked(true);
        			m_bLastStateWasSurround=true;
        		}
        		else {
        			m_bLastStateWasSurround=true;
            		m_btn_em_focus.setChecked(!m_btn_em_surround.isChecked()); // ensure inverted state for both button
        			MainActivity.getEP_Service().sendEnvModeType(1);
        		}
        	}
        });

        m_btn_em_focus = (ToggleButton)findViewById(R.id.checkbox_focused);
        m_btn_em_focus.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		MyLog.d(TAG,"Focused()");
        		
        		// Mirror of surround: tapping a selected focus keeps it checked; otherwise it
        		// switches to focused and sends type 0.
        		if (m_bLastStateWasSurround==false) {
        			m_btn_em_focus.setChecked(true);
        		}
        		else {
        			m_bLastStateWasSurround=false;
            		m_btn_em_surround.setChecked(!m_btn_em_focus.isChecked()); // ensure inverted state for both button
        			MainActivity.getEP_Service().sendEnvModeType(0);
        		}
        	}
        });
        
        try {
        	// Both sub-buttons share one color state list read from XML; on a parse or IO failure
        	// they keep their default colors and init carries on.
        	XmlResourceParser xpp = getResources().getXml(R.color.color_btn_srd_fcs);
        	ColorStateList cl = ColorStateList.createFromXml(getResources(), xpp);
        	m_btn_em_focus.setTextColor(cl);
        	m_btn_em_surround.setTextColor(cl);
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }

        
        m_btn_find_headset = (Button)findViewById(R.id.btn_find_headset);
        
        m_btn_find_headset.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		// The same button starts a countdown after confirmation, or cancels a running one
        		// at once without asking.
        		if(!m_bCountDownActive) {
        			AndroidUtil.DisplayQuestionMsg(getContext(),R.string.alert_find_headset_title,R.string.alert_find_headset, 
        					new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					MyLog.d(TAG,"FindHeadSet()");
        					startCountDown();
        				}
        			});
        		} else {
        			cancelCountDown();
        		}
        	}
        });
        
        
        // Initial state is read from the service so a newly built tab matches the device.
        EarPrintService ep = MainActivity.getEP_Service();
        boolean flashmode=ep.isFlashMode();
        m_btn_incallstat.setChecked(flashmode);
        if (flashmode==true)
    		startBlink();
        
        boolean em_mode=ep.isEnvMode();
        setEmMode(em_mode);
        // env mode type: 0 = focused, 1 = surround
        int mode = ep.getEnvModeType();
        m_btn_em_focus.setChecked(mode==0);
        m_btn_em_surround.setChecked(mode==1);
        // Records which sub-button is selected, which the two click handlers rely on.
        m_bLastStateWasSurround=(mode==1?true:false);
        
        // --------- set proper state
        int headstate = ep.getHeadsetMode();
        // Applied last so it can override the enabling done above, e.g. hiding the EM sub-buttons
        // when the headset is not in EM mode.
        setNewMode(headstate);
        
        // ------------- incoming call shutdown count down ----
        //
        TelephonyManager telM = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telM.listen(m_CallListener = new PhoneStateListener() {
        	@Override
        	public void onCallStateChanged(int state, String incomingNumber) {
        		try {
        			// Only the ringing state matters; other call states leave the countdown alone,
        			// and exceptions are printed rather than thrown out of the callback.
        			if (state == TelephonyManager.CALL_STATE_RINGING) {
        				if (m_bCountDownActive) {
        					cancelCountDown();
        				}
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }, PhoneStateListener.LISTEN_CALL_STATE);
	}

	
	/**
	 * Changes only the UI; INVISIBLE keeps the sub-buttons' layout space so the tab does not
	 * shift.
	 */
	private void setEmMode(boolean mode) {
		MyLog.d(TAG,"setEmMode=" + mode);
		m_btn_em.setChecked(mode);
		m_btn_em_surround.setVisibility(mode?View.VISIBLE:View.INVISIBLE);
		m_btn_em_focus.setVisibility(mode?View.VISIBLE:View.INVISIBLE);
	}
	
	private void defaultEMToSurround() {
		m_btn_em_focus.setChecked(false);
		m_btn_em_surround.setChecked(true);
		m_bLastStateWasSurround = true;
	}
	
	/**
	 * Turning on sends type 1 before status true; turning off sends only status false.
	 */
	private void setEmModeCmd(boolean mode) {
		if (mode)
			MainActivity.getEP_Service().sendEnvModeType(1);
		MainActivity.getEP_Service().sendEnvModeStatus(mode);
	}


	protected void stopBlink() 
	{
		MyLog.d(TAG,"stopBlink");
		m_bBlinkOn=false;
		// The null check lets stopBlink run when no blink was started; the image is then forced to
		// off so it never stays on the lit picture.
		if (m_TimerHeadsetBlink!=null) {
			m_TimerHeadsetBlink.cancel();
			m_TimerHeadsetBlink=null;
		}
		m_imgview_headset.setImageResource(R.drawable.headset_off);
	}


	protected void startBlink() 
	{
		MyLog.d(TAG,"startBlink");
		m_bBlinkOn=true;

		m_TimerHeadsetBlink = new Timer();
		// Runs at once (delay 0) and every 1000 ms; the first tick shows the on image because
		// m_bBlinkOn was just set true.
		m_TimerHeadsetBlink.schedule(new TimerTask() {

			public void run() {
				final boolean state=m_bBlinkOn;
				m_Handler.post(new Runnable() {
					public void run() {
						m_imgview_headset.setImageResource((state==true)?R.drawable.headset_on : R.drawable.headset_off);
					}
				});
				m_bBlinkOn = !m_bBlinkOn;
			}
		},0,1000);
	}
	

	protected void stopCountDown() 
	{
		MyLog.d(TAG,"stopCountDown");
		m_bCountDownActive = false;
		if (m_TimerFindCountDown != null) {
			m_TimerFindCountDown.cancel();
			m_TimerFindCountDown=null;
		}
		
		// Undoes the environment-mode switch-off that startCountDown made.
		if (m_bWasInEMMode) {
			m_bWasInEMMode = false;
			EarPrintService ep = MainActivity.getEP_Service();
			ep.sendEnvModeStatus(true);
		}
		
		// Re-enables what startCountDown locked: the help button and the other tab icons.
		m_btn_info.setEnabled(true);
		// ensure re-enablement of tab button
		MainActivity.getMainInstance().disableOtherTabIcons(false); 
	}
	
	protected void startCountDown() 
	{
		MyLog.d(TAG,"startCountDown");
		// Calls while a countdown is already running do nothing.
		if (!m_bCountDownActive) {
			m_TimerFindCountDown = new Timer();
			m_bCountDownActive = true;
			m_countdown=0;
			m_bWasInEMMode = m_btn_em.isChecked();
			
			if (m_bWasInEMMode) {
				EarPrintService ep = MainActivity.getEP_Service();
				ep.sendEnvModeStatus(false);
			}
			
			m_btn_info.setEnabled(false);
			// closedown tab button
			MainActivity.getMainInstance().disableOtherTabIcons(true); 
			// m_bCountDownActive is already true, so reapplying the mode runs the countdown block
			// at the end of setNewMode and locks the other controls.
			int mode=m_CurMode;
			m_CurMode=-1;
			setNewMode(mode);
			try {
			m_TimerFindCountDown.schedule(new TimerTask() {
				public void run() {
					// The count is copied before the increment, so the UI sees 0, 1, 2 and so on;
					// tick 20 ends the countdown.
					final int count = m_countdown;
					m_Handler.post(new Runnable() {
						public void run() {
							setButtonForCountDown(count);
						}
					});
					m_countdown++;
				}
			},0,1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Also stops the blink timer, switches demo mode off and stops listening to the call state.
	 */
	public void close() {
		MyLog.d(TAG,"close()");
		stopBlink();
		// cancelCountDown also resets LED, volume and notes on the device even when no countdown
		// was running.
		cancelCountDown();
		MainActivity.getEP_Service().sendDemoMode(false);
		TelephonyManager telM = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		telM.listen(m_CallListener, PhoneStateListener.LISTEN_NONE);
	}
	
	private void cancelCountDown() {
		stopCountDown();
		MyLog.d(TAG,"RefreshCoutDown Ended");
		m_btn_find_headset.setBackgroundResource(R.drawable.tools_findme_blank);
		m_btn_find_headset.setGravity(Gravity.CENTER);
		m_btn_find_headset.setPadding(0, 0, 0, 0);
		m_btn_find_headset.setText(R.string.label_tools_find_headset);
		// The countdown flag is false now, so reapplying the mode restores the controls it had
		// locked.
		int mode=m_CurMode;
		m_CurMode=-1;
		setNewMode(mode);
		
		// reset led and sound
		MainActivity.getEP_Service().sendLedStatus(false,false);
	    MainActivity.getEP_Service().sendResetAudioVolume();
        MainActivity.getEP_Service().sendResetAudioNotes();
        
        // restore environment mode type: surround (1) or focused (0)
        EarPrintService ep = MainActivity.getEP_Service();
        // Environment mode is sent again because startCountDown may have switched it off; the type
        // is taken from the surround button.
        if (ep.isEnvMode()==true) {
        	ep.sendEnvModeStatus(true);
    		ep.sendEnvModeType(this.m_btn_em_surround.isChecked()==false ? 0 : 1);
        }
	}
	
	private void setButtonForCountDown(int count) {
		MyLog.d(TAG,"setButtonForCountDown="+count);
		{
			
			int res=0;
			// The device is told the elapsed count on every tick, including the final tick 20 that
			// ends the countdown.
			MainActivity.getEP_Service().sendFindHeadsetForDelay(count);
			if (count>=MAX_COUNT_DOWN)
				cancelCountDown();
			else {
				int img_count=MAX_COUNT_DOWN/5;
				// With MAX_COUNT_DOWN 20, img_count is 4: counts 0-3 give bar1, 4-7 bar2, up to
				// 16-19 bar5; e.g. count 9 gives 9/4 = 2, bar3.
				int num = count/img_count;
				switch (num) {
					case 0:res=R.drawable.tools_findme_bar1;break;
					case 1:res=R.drawable.tools_findme_bar2;break;
					case 2:res=R.drawable.tools_findme_bar3;break;
					case 3:res=R.drawable.tools_findme_bar4;break;
					case 4:res=R.drawable.tools_findme_bar5;break;
				}
				MyLog.d(TAG,"RefreshCoutDown = "+(MAX_COUNT_DOWN-count)+" img="+num);
				m_btn_find_headset.setBackgroundResource(res);
				m_btn_find_headset.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,14, getResources().getDisplayMetrics());
				m_btn_find_headset.setPadding(0,0,(int)px,0);
				// Shows the seconds left: count 0 gives "20 seconds", count 9 gives "11 seconds",
				// count 19 gives "1 seconds".
				String str = String.format("%d seconds",MAX_COUNT_DOWN-count);
				m_btn_find_headset.setText(str);
			}
		}
		
	}

	public void setNewMode(int mode)
	{
		
		MyLog.d(TAG,"setNewMode="+mode);
		// Same-mode calls return early, which is why callers reset m_CurMode to -1 to force a
		// refresh.
		if (m_CurMode==mode)
			return;

		m_CurMode = mode;
		if (mode==HeadsetMode.IDLE)
		{
			m_btn_reset.setEnabled(true);
			m_btn_incallstat.setEnabled(true);
			m_btn_em.setEnabled(true);
			setEmMode(false);
			m_btn_find_headset.setVisibility(View.VISIBLE);
			m_btn_sms_onOff.setEnabled(true);
			m_imageButton_play_lastSMS.setEnabled(true);
		}
		else if (mode==HeadsetMode.EM) // environment mode
		{
			m_btn_reset.setEnabled(true);
			m_btn_incallstat.setEnabled(true);
			m_btn_em.setEnabled(true);
			m_btn_em.setChecked(true);
			setEmMode(true);
			m_btn_em_focus.setChecked(MainActivity.getEP_Service().getEnvModeType() == 0);
			m_btn_em_surround.setChecked(MainActivity.getEP_Service().getEnvModeType() == 1);
			m_btn_find_headset.setVisibility(View.VISIBLE);
			m_btn_sms_onOff.setEnabled(true);
			m_imageButton_play_lastSMS.setEnabled(true);			
		}
		else if (mode==HeadsetMode.CALL)
		{
			m_btn_reset.setEnabled(false);
			m_btn_incallstat.setEnabled(false);
			setEmMode(false);
			m_btn_em.setEnabled(false);
			m_btn_find_headset.setVisibility(View.INVISIBLE);
			// cancelCountDown resets m_CurMode and calls setNewMode with this mode again,
			// rerunning this branch with the countdown off before control comes back here.
			if (m_bCountDownActive)
				cancelCountDown();
			m_btn_sms_onOff.setEnabled(false);
			m_imageButton_play_lastSMS.setEnabled(false);
		}
		else if (mode==HeadsetMode.A2DP) // sms playback
		{
			m_btn_reset.setEnabled(false);
			m_btn_incallstat.setEnabled(false);
			setEmMode(false);
			m_btn_em.setEnabled(false);
			m_btn_find_headset.setVisibility(View.INVISIBLE);
			if (m_bCountDownActive)
				cancelCountDown();
			m_btn_sms_onOff.setEnabled(false);
			m_imageButton_play_lastSMS.setEnabled(false);
		}
		else 
		{
			// Any other mode value leaves only the reset button enabled and hides the find button.
			m_btn_reset.setEnabled(true);
			m_btn_incallstat.setEnabled(false);
			setEmMode(false);
			m_btn_em.setEnabled(false);
			m_btn_find_headset.setVisibility(View.INVISIBLE);
			m_btn_sms_onOff.setEnabled(false);
			m_imageButton_play_lastSMS.setEnabled(false);
		}
		
		
		// A running countdown overrides every branch above: all other controls are disabled but
		// the find button stays visible so it can cancel.
		if (m_bCountDownActive) {
			m_btn_reset.setEnabled(false);
			m_btn_incallstat.setEnabled(false);
			setEmMode(false);
			m_btn_em.setEnabled(false);
			m_btn_find_headset.setVisibility(View.VISIBLE);
			m_btn_sms_onOff.setEnabled(false);
			m_imageButton_play_lastSMS.setEnabled(false);
		}
	}

	public static void DisplayImportantQuestionMsg(Context context,int res_title,int res_msg,DialogInterface.OnClickListener okListener)
	{
		
		// A plain Dialog with a custom layout; OK calls the listener with a null dialog and id 0,
		// so listeners must not use those arguments.
		final Dialog alert = new Dialog(context);
		alert.setContentView(R.layout.custom_alert_dialog);
		alert.setTitle(res_title);

		TextView text = (TextView)alert.findViewById(R.id.text);
		text.setText(res_msg);

		final DialogInterface.OnClickListener f_okListener=okListener;
		Button btn = (Button)alert.findViewById(R.id.btn_ok);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				f_okListener.onClick(null, 0);
				alert.dismiss();
			}
		});
		
		Button btn1 = (Button)alert.findViewById(R.id.btn_cancel);
		btn1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alert.cancel();
			}
		});

		alert.show();
	}


	@Override
	public void start() {
	}

	@Override
	public void stop() {
		// Leaving the tab cancels any countdown and runs the same device resets as a manual
		// cancel.
		cancelCountDown();
	}

	/**
	 * Checks whether the TTS engine is available, disabling SMS playback while waiting.
	 */
	private void checkTTS()
	{
		// Same TTS check as the play handler: a failed engine shows the dialog, the play button is
		// disabled with a wait label, and a new check is requested.
		if(MainActivity.smsCheckEngineAvailable)
		{
			MyLog.w(TAG,"Need to check TTS");
			
			if(!MainActivity.smsEngineAvailable)
			{
				MyLog.e(TAG,"TTS is not available");
				MainActivity.getMainInstance().TtsNotAvailableDialog();
			}
			
			m_imageButton_play_lastSMS.setEnabled(false);
			m_imageButton_play_lastSMS.setText(R.string.wait);
			MainActivity.getMainInstance().checkTTS();
		}
	}
	
}
