/*
 * Builds a screen listing seven stored phone-number entries, each shown as a toggle button whose
 * label joins a string resource with the number MainActivity holds for that slot. Both
 * constructors inflate the layout into this view and wire every control through init. Every
 * handler routes navigation through the shared instance returned by MainActivity.getMainInstance.
 * Tapping an entry opens the phone-number screen with that slot's constant, the back button
 * returns to the voice screen, and the info button shows help.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.md.soundid.earprint.MainActivity.EarPrintScreen;
import com.md.soundid.utils.MyLog;

public class VoiceCallerView extends LinearLayout implements TabulationViewInterface 
{
    private static final String TAG = "VoiceOptions";
    
    /**
     * Holds the last mode given to setNewMode, and stays -1 until a different value arrives.
     */
    int m_CurMode = -1;

	/**
	 * One toggle per stored number, filled in init in the order of the PHONE_NUMBER_HOME, WORK,
	 * SPOUSE, FAMILY_1, FAMILY_2, FRIEND_1 and FRIEND_2 slots.
	 */
	ToggleButton m_imageButton_option9 ;	
	ToggleButton m_imageButton_option10 ;		
	ToggleButton m_imageButton_option11 ;		
	ToggleButton m_imageButton_option12 ;		
	ToggleButton m_imageButton_option13 ;		
	ToggleButton m_imageButton_option14 ;		
	ToggleButton m_imageButton_option15 ;	
	
    public VoiceCallerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Both constructors, including this one used when inflating from XML, run init, so the layout
     * and all handlers exist before the view is attached.
     */
    public VoiceCallerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
	/**
	 * Inflates voice_caller_screen with this view as the attached root, so the findViewById calls
	 * below search the inflated children; each id must be present, or the lookup returns null and
	 * the next call on it throws.
	 */
	protected void init(Context context) {
		MyLog.d(TAG, "onCreate");
		LayoutInflater.from(context).inflate(R.layout.voice_caller_screen, this, true);
		
		Button btn_back = (Button) findViewById(R.id.ImageButton_back);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Navigation is left to MainActivity; this view only names the target screen.
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_Voice);				
			}
		});
		ImageButton btn_info = (ImageButton) findViewById(R.id.ImageButton_info);
		btn_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final MainActivity main = MainActivity.getMainInstance();
				main.ShowHelp();
			}
		});
		
        // Each label is padding, the slot's caption, more padding, then the number returned by
        // getPhoneNumberAt for that slot; this class sets the text only here, in init.
        m_imageButton_option9 =(ToggleButton)findViewById(R.id.ToggleButton_option9);

    	m_imageButton_option9.setGravity(0x42);
    	m_imageButton_option9.setText("  " + getResources().getString(R.string.voice_option_9) + "              " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_HOME));
        m_imageButton_option9.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				// The second argument tells the phone-number screen which slot it was opened for;
				// each of the seven handlers passes the constant matching its own label.
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_HOME);
            }
        });	  	
           
        m_imageButton_option10 =(ToggleButton)findViewById(R.id.ToggleButton_option10);
    			
    	m_imageButton_option10.setGravity(0x42);
    	m_imageButton_option10.setText("  " + getResources().getString(R.string.voice_option_10) + "               " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_WORK));
        m_imageButton_option10.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_WORK);
            }
        });	 
            
        m_imageButton_option11 =(ToggleButton)findViewById(R.id.ToggleButton_option11);
		
    	m_imageButton_option11.setGravity(0x42);
    	m_imageButton_option11.setText("  " + getResources().getString(R.string.voice_option_11) + "           " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_SPOUSE));
        m_imageButton_option11.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_SPOUSE);
            }
        });	  	  
            
        m_imageButton_option12 =(ToggleButton)findViewById(R.id.ToggleButton_option12);
		
    	m_imageButton_option12.setGravity(0x42);
    	m_imageButton_option12.setText("  " + getResources().getString(R.string.voice_option_12) + "            " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_FAMILY_1));
        m_imageButton_option12.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_FAMILY_1);
            }
        });	      
        
        m_imageButton_option13 =(ToggleButton)findViewById(R.id.ToggleButton_option13);

		
    	m_imageButton_option13.setGravity(0x42);
    	m_imageButton_option13.setText("  " + getResources().getString(R.string.voice_option_13) + "         " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_FAMILY_2));
        m_imageButton_option13.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_FAMILY_2);
            }
        });	   
            
        m_imageButton_option14 =(ToggleButton)findViewById(R.id.ToggleButton_option14);
		
    	m_imageButton_option14.setGravity(0x42);
    	m_imageButton_option14.setText("  " + getResources().getString(R.string.voice_option_14) + "             " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_FRIEND_1));
        m_imageButton_option14.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_FRIEND_1);
            }
        });	
            
        m_imageButton_option15 =(ToggleButton)findViewById(R.id.ToggleButton_option15);
    	
    	m_imageButton_option15.setGravity(0x42);
    	m_imageButton_option15.setText("  " + getResources().getString(R.string.voice_option_15) + "          " + MainActivity.getMainInstance().getPhoneNumberAt(VoiceOptionsView.PHONE_NUMBER_FRIEND_2));
        m_imageButton_option15.setOnClickListener(new OnClickListener() {
    		@Override
            public void onClick(View v) {	
				MainActivity.getMainInstance().setCurrentView(EarPrintScreen.EarPrintScreen_PhoneNumber, VoiceOptionsView.PHONE_NUMBER_FRIEND_2);
            }
        });	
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
    
    /**
     * The lifecycle hooks are empty, so start, stop and close have no effect on this screen.
     */
    @Override
    public void stop() {
    }
    @Override
    public void start() {
    }   
    
    @Override
    public void close() {
    }    	
}
