/*
 * Shows the headset voice settings held in MainActivity's m_sHeadsetShortcuts string: five
 * shortcut slots and a speed choice. init cuts that string into five four-character codes, turns
 * each into a slot caption with convertShortcut, and reads the speed from its last four characters
 * with getSpeed. Tapping a slot opens the voice-options screen for that slot, and the voice button
 * opens the caller-ID screen; each first sets MainActivity's comeFromCallerScreen flag. Picking a
 * speed rewrites the string's tail through changeSpeed, which sends it to the service and stores
 * it back, while setVoiceSpeed moves the checked state between the speed toggles.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.md.soundid.earprint.MainActivity.EarPrintScreen;
import com.md.soundid.utils.MyLog;

public class VoiceView extends LinearLayout implements TabulationViewInterface {

    private static final String TAG = "Voice";
    
    static final int UPDATE_DELAY = 4000;

    private int m_CurMode = -1;
    
    /**
     * Speed indices, returned by getSpeed and used as the switch cases in setButtonImageState and
     * changeSpeed.
     */
    static final int SPEED_SLOW = 0;
    static final int SPEED_MEDIUM = 1;
    static final int SPEED_FAST = 2;
    
    /**
     * Slot indices 0 to 4; slot i reads characters i*4 to i*4+3 of the shortcut string, and the
     * index is passed to the voice-options screen.
     */
    static final int SHORTCUT_SLOT_1 = 0;
    static final int SHORTCUT_SLOT_2 = 1;
    static final int SHORTCUT_SLOT_3 = 2;
    static final int SHORTCUT_SLOT_4 = 3;
    static final int SHORTCUT_SLOT_5 = 4;
    
    /**
     * Index of the speed toggle currently checked; init sets it from the stored string, and
     * setVoiceSpeed updates it after the toggles change.
     */
    private int selectedSpeed = SPEED_SLOW;
    
    /**
     * Captions for the five slots, indexed by the SHORTCUT_SLOT constants.
     */
    private String[] m_sShortcuts = new String[5];

	// ToggleButton(s)
	private ToggleButton m_imageButton_SpeedSlow;
	private ToggleButton m_imageButton_SpeedMedium;
	private ToggleButton m_imageButton_SpeedFast;
	private ToggleButton m_imageButton_selection1 ;	
	private ToggleButton m_imageButton_selection2 ;	
	private ToggleButton m_imageButton_selection3 ;	
	private ToggleButton m_imageButton_selection4 ;	
	private ToggleButton m_imageButton_selection5 ;	
	
	// ImageView(s)
	private ImageView m_imageview_voicebar;
	  
	//TextView(s)
	private TextView m_textview_info;
	
	//ImageButton(s)
	private ImageButton m_imageButton_voicebutton;
	
    public VoiceView(Context context) {
        super(context);
        init(context);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

	/**
	 * Slot captions and the speed are read before the buttons are looked up, because both the
	 * labels and the initially checked toggle depend on them.
	 */
	protected void init(Context context) {
		MyLog.d(TAG, "onCreate");
		LayoutInflater.from(context).inflate(R.layout.voice_screen, this, true);
		
		ImageButton btn_info = (ImageButton) findViewById(R.id.ImageButton_info);
		btn_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final MainActivity main = MainActivity.getMainInstance();
				main.ShowHelp();
			}
		});
        
        // Each slot reads four characters starting at i*4, so the third slot (i = 2) takes
        // characters 8 to 11; the string must hold at least 20 characters, or substring throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < 5; i++)
        {
            m_sShortcuts[i] = convertShortcut(MainActivity.getMainInstance().m_sHeadsetShortcuts.substring(i*4, (i*4) +4));
        }
        // The speed code is always the last four characters, whatever the string's length; with
        // exactly 24 characters that is positions 20 to 23, right after the five slot codes.
        selectedSpeed = getSpeed(MainActivity.getMainInstance().m_sHeadsetShortcuts.substring(MainActivity.getMainInstance().m_sHeadsetShortcuts.length() - 4, MainActivity.getMainInstance().m_sHeadsetShortcuts.length()));

        m_imageButton_selection1 =(ToggleButton)findViewById(R.id.ToggleButton_selection1);

    	m_imageButton_selection1.setGravity(0x42);
    	m_imageButton_selection1.setText("               " + m_sShortcuts[SHORTCUT_SLOT_1]);
        m_imageButton_selection1.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				// Slot buttons set comeFromCallerScreen to false and the voice button sets it to
				// true, so the flag shows which of the two opened the next screen.
				MainActivity.getMainInstance().comeFromCallerScreen = false;
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_VoiceOptions, SHORTCUT_SLOT_1);			
            }
        });	  	

        m_imageButton_selection2 =(ToggleButton)findViewById(R.id.ToggleButton_selection2);

    	m_imageButton_selection2.setGravity(0x42);
    	m_imageButton_selection2.setText("               " + m_sShortcuts[SHORTCUT_SLOT_2]);
        m_imageButton_selection2.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				MainActivity.getMainInstance().comeFromCallerScreen = false;
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_VoiceOptions, SHORTCUT_SLOT_2);
            }
        });	  	

        m_imageButton_selection3 =(ToggleButton)findViewById(R.id.ToggleButton_selection3);

    	m_imageButton_selection3.setGravity(0x42);
    	m_imageButton_selection3.setText("               " + m_sShortcuts[SHORTCUT_SLOT_3]);
        m_imageButton_selection3.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				MainActivity.getMainInstance().comeFromCallerScreen = false;
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_VoiceOptions, SHORTCUT_SLOT_3);
            }
        });	  	

        m_imageButton_selection4 =(ToggleButton)findViewById(R.id.ToggleButton_selection4);

    	m_imageButton_selection4.setGravity(0x42);
    	m_imageButton_selection4.setText("               " + m_sShortcuts[SHORTCUT_SLOT_4]);
        m_imageButton_selection4.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				MainActivity.getMainInstance().comeFromCallerScreen = false;
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_VoiceOptions, SHORTCUT_SLOT_4);
            }
        });	  	

        m_imageButton_selection5 =(ToggleButton)findViewById(R.id.ToggleButton_selection5);

    	m_imageButton_selection5.setGravity(0x42);
    	m_imageButton_selection5.setText("               " + m_sShortcuts[SHORTCUT_SLOT_5]);
        m_imageButton_selection5.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				MainActivity.getMainInstance().comeFromCallerScreen = false;
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_VoiceOptions, SHORTCUT_SLOT_5);
            }
        });	  	

        m_textview_info = (TextView)findViewById(R.id.TextView_info);
	
        m_imageButton_SpeedSlow = (ToggleButton)findViewById(R.id.ImageButton_SpeedSlow);
        m_imageButton_SpeedSlow.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				
				// ToggleButton flips its own checked state before this listener runs. The service
				// is written only when the speed really changes, and setVoiceSpeed is still called
				// so that tapping the current speed leaves its toggle checked instead of cleared.
				if (selectedSpeed != SPEED_SLOW)
		        {
		        	changeSpeed(SPEED_SLOW);
		        }
				setVoiceSpeed(SPEED_SLOW);
            }
        }); 
        m_imageButton_SpeedMedium = (ToggleButton)findViewById(R.id.ImageButton_SpeedMedium);
        m_imageButton_SpeedMedium.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				
		        if (selectedSpeed != SPEED_MEDIUM)
		        {
		        	changeSpeed(SPEED_MEDIUM);
		        }
    			setVoiceSpeed(SPEED_MEDIUM);
            }
        });
        m_imageButton_SpeedFast = (ToggleButton)findViewById(R.id.ImageButton_SpeedFast);
        m_imageButton_SpeedFast.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
		           
		        if (selectedSpeed != SPEED_FAST)
		        {
		        	changeSpeed(SPEED_FAST);
		        }
       			setVoiceSpeed(SPEED_FAST);
            }
        });
        
        // Checks the toggle for the stored speed; getSpeed returns only the three speed indices,
        // so one case always runs.
        switch (selectedSpeed)
        {
        	case SPEED_SLOW:
		       	m_imageButton_SpeedSlow.setChecked(true);
        	break;
        	
        	case SPEED_MEDIUM:
		       	m_imageButton_SpeedMedium.setChecked(true);
        	break;
        	
        	case SPEED_FAST:
		       	m_imageButton_SpeedFast.setChecked(true);
        	break;        	
        }                
        
		m_imageButton_voicebutton = (ImageButton)findViewById(R.id.ImageButton_voicebutton);
		m_imageButton_voicebutton.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {
				// Unlike the slot buttons, this sets comeFromCallerScreen to true before opening
				// the caller-ID screen.
				MainActivity.getMainInstance().comeFromCallerScreen = true;
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_CallerID);		
            }
        });	 		        
	}
	
	/**
	 * Unchecks the old toggle before checking the new one, so when speed equals the current value
	 * the toggle ends up checked; the reverse order would leave it cleared. selectedSpeed is
	 * updated last because the first call needs the old value.
	 */
	public void	setVoiceSpeed(int speed)
	{
		setButtonImageState(selectedSpeed, false);

	    setButtonImageState(speed, true);

        selectedSpeed = speed;							
	}

	/**
	 * Sets the checked state of the toggle for a speed index; a value outside the three constants
	 * matches no case and changes nothing.
	 */
	public void setButtonImageState(int speed, boolean state)
	{
		switch (speed)
		{
			case SPEED_SLOW:
			       		         
		       	m_imageButton_SpeedSlow.setChecked(state);

			break;
			
			case SPEED_MEDIUM:
		
		       	m_imageButton_SpeedMedium.setChecked(state);
			        
			break;
			
			case SPEED_FAST:

		       	m_imageButton_SpeedFast.setChecked(state);
			
			break;       			
		}
	}
	
	/**
	 * Matches a four-character slot code exactly and case-sensitively against a fixed table of
	 * string resources. Any unmatched code, such as lowercase 000a or a string of another length,
	 * returns the literal Unknown, which does not come from resources.
	 */
	public String convertShortcut(String temp)
	{
		String result = "Unknown";				
		
		if (temp.equals("0000"))
		{
			result = getResources().getString(R.string.voice_option_2);
		}
		else if (temp.equals("0001"))
		{
			result = getResources().getString(R.string.voice_option_3);
		}
		else if (temp.equals("0002"))
		{
			result = getResources().getString(R.string.voice_option_4);
		}
		else if (temp.equals("0003"))
		{
			result = getResources().getString(R.string.voice_option_6);
		}
		else if (temp.equals("0004"))
		{
			result = getResources().getString(R.string.voice_option_5);
		}
		else if (temp.equals("0006"))
		{
			result = getResources().getString(R.string.voice_option_6);
		}	
		else if (temp.equals("000A"))
		{
			result = getResources().getString(R.string.voice_option_9);
		}
		else if (temp.equals("000B"))
		{
			result = getResources().getString(R.string.voice_option_10);
		}
		else if (temp.equals("000C"))
		{
			result = getResources().getString(R.string.voice_option_11);
		}
		else if (temp.equals("000D"))
		{
			result = getResources().getString(R.string.voice_option_12);
		}															
		else if (temp.equals("000E"))
		{
			result = getResources().getString(R.string.voice_option_13);
		}	
		else if (temp.equals("000F"))
		{
			result = getResources().getString(R.string.voice_option_14);
		}	
		else if (temp.equals("0010"))
		{
			result = getResources().getString(R.string.voice_option_15);
		}	
		else if (temp.equals("0011"))
		{
			result = getResources().getString(R.string.voice_option_16);
		}	
		else if (temp.equals("0012"))
		{
			result = getResources().getString(R.string.voice_option_17);
		}
		else if (temp.equals("0013"))
		{
			result = getResources().getString(R.string.voice_option_7);
		}		
		
		else if (temp.equals("00FF"))
		{
			result = getResources().getString(R.string.voice_option_1);
		}
		return result;		
	}
	
	/**
	 * Maps the speed code from the end of the shortcut string to a speed index; any other code
	 * falls back to SPEED_SLOW, so init always gets one of the three indices.
	 */
	public int	getSpeed(String speed)
	{
		int result = SPEED_SLOW;
		
		if (speed.equals("07D0"))
		{
			result = SPEED_SLOW;
		}
		else if (speed.equals("05DC"))
		{
			result = SPEED_MEDIUM;
		}
		else if (speed.equals("03E8"))
		{
			result = SPEED_FAST;
		}
		
		return result;
	}
	
	/**
	 * Keeps everything except the last four characters and appends the code for the new speed. For
	 * example, a string ending in 07D0 with SPEED_FAST becomes the same prefix followed by 03E8.
	 * An index outside the three constants keeps the 05DC default.
	 */
	public void	changeSpeed(int speed)
	{

		// Change end part of VMK value
		String vmkEnd = "05DC";
		switch(speed)
		{
			case SPEED_SLOW:
				vmkEnd = "07D0";
				break;
			case SPEED_MEDIUM:
				vmkEnd = "05DC";
				break;
			case SPEED_FAST:
				vmkEnd = "03E8";
				break;
		}
        // The new string goes to the service through both setVMK and setHeadsetShortcuts and then
        // replaces MainActivity's copy, so a later init reads the new speed while the slot codes
        // stay the same.
        String vmkValue = MainActivity.getMainInstance().m_sHeadsetShortcuts.substring(0, MainActivity.getMainInstance().m_sHeadsetShortcuts.length() - 4) + vmkEnd;
        MainActivity.getEP_Service().setVMK(vmkValue);
        MainActivity.getEP_Service().setHeadsetShortcuts(vmkValue);
        MainActivity.getMainInstance().m_sHeadsetShortcuts = vmkValue;

	}

    /**
     * Stores the mode when it differs from the last one; no other work is done on a change.
     */
    public void setNewMode(int mode) {
        if (m_CurMode != mode) {
            // Mode changing
            m_CurMode = mode;
        }
    }
    
    @Override
    public void stop() {
        MyLog.d(TAG, "onStop");
    }
    @Override
    public void start() {
        MyLog.d(TAG, "Start");
    }
    
    /**
     * Closing just runs stop, which only logs.
     */
    @Override
    public void close() {
        stop();
    }   
}
