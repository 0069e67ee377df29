/*
 * Edits the phone number stored in one of nine headset slots and writes it into a fixed-layout hex
 * string that is kept in MainActivity. Pressing Enter or Done validates the text. A valid number
 * is written with changePhoneNumber, and when the view was not opened from the caller screen the
 * selected shortcut is pointed at this slot's code. An empty entry clears the slot and resets
 * every shortcut that pointed to it. Cancel and every successful path navigate back through
 * MainActivity and hide the soft keyboard.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.md.soundid.utils.MyLog;

public class PhoneNumberView extends LinearLayout implements TabulationViewInterface
{
	private final static String TAG = "VoiceOptions";
	private EditText box;
	private boolean changeMade = false;
	private InputMethodManager imm;
	 int m_CurMode = -1;
	/**
	 * Slot index 0 to 8. It picks the label, the shortcut code and the position of the number
	 * inside the stored string.
	 */
	private int m_iPhoneNumberSlot;


    public PhoneNumberView(Context context, int location) 
    {
        super(context);
        m_iPhoneNumberSlot = location;
        init(context);
    }
    public PhoneNumberView(Context context, AttributeSet attrs, int location) 
    {
        super(context, attrs);      
        m_iPhoneNumberSlot = location;
        init(context);
    }
    
    protected void init(Context context)
    {
      	MyLog.d(TAG, "onCreate");
           // Kept so every exit path can hide the soft keyboard.
           imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);	

    	LayoutInflater inflater = LayoutInflater.from(context);
   	    inflater.inflate(R.layout.phone_number_screen, this, true);

   	    TextView text = (TextView)findViewById(R.id.TextView_number);
   	    // The prefix string is formatted with this slot's type name, and a slot outside 0 to 8
   	    // gets an empty name.
   	    text.setText(String.format(getResources().getString(R.string.phone_number_prefix),getPhoneType(m_iPhoneNumberSlot)));
   	    
   	    ImageButton btn_info = (ImageButton)findViewById(R.id.ImageButton_info);
   	    btn_info.setOnClickListener(new View.OnClickListener() 
   	    { 
   			@Override 
   			public void onClick(View v) 
   			{
   				MainActivity.getMainInstance().ShowHelp(); 	
   			}
   		});

   	    box = (EditText)findViewById(R.id.edit_phone_number);
   	    // The box starts with the number MainActivity holds for this slot.
   	    box.setText(MainActivity.getMainInstance().getPhoneNumberAt(m_iPhoneNumberSlot));
   	    // Returning false lets the EditText still handle the key. The check runs on the ENTER
   	    // key-down only, so one press writes once.
   	    box.setOnKeyListener(new OnKeyListener() 
   	    {
 	           @Override
 	           public boolean onKey(View v, int keyCode, KeyEvent event) 
 	           {
 	               if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) 
 	               {
 	            	   validateEditBox();
 	               }
 	               return false;
 	           }
 	    });
   	   
   	   
   	   ToggleButton btn_cancel = (ToggleButton)findViewById(R.id.ToggleButton_Phone_Cancel);
   	   // Cancel saves nothing. It returns to the caller screen or to the voice options for the
   	   // selected shortcut, then hides the keyboard.
   	   btn_cancel.setOnClickListener(new View.OnClickListener() { 
 			@Override 
 			public void onClick(View v) 
 			{
 				if ( MainActivity.getMainInstance().comeFromCallerScreen )
 					MainActivity.getMainInstance().setCurrentView( MainActivity.EarPrintScreen.EarPrintScreen_CallerID);
 				else
 					MainActivity.getMainInstance().setCurrentView( MainActivity.EarPrintScreen.EarPrintScreen_VoiceOptions, MainActivity.getMainInstance().selectedShortcutSlot);	
 					
 				imm.hideSoftInputFromWindow(box.getWindowToken(), 0);
 			}
 		});
   	   
   	   ToggleButton btn_done = (ToggleButton)findViewById(R.id.ToggleButton_Phone_Done);
   	   btn_done.setOnClickListener(new View.OnClickListener() { 
 			@Override 
 			public void onClick(View v) 
 			{
 				validateEditBox();
 			}
 		});

   	   
    }
    
    /**
     * Only records the mode. Nothing in this view depends on it.
     */
    @Override
    public void setNewMode(int mode)
    {
        if ( m_CurMode != mode )
        {
        	m_CurMode = mode;
        }
    }
    
    /**
     * Rebuilds the whole stored string with one length digit and one 16-character record replaced.
     * The digit sits at index location, and the record starts at 12 + location*16. For location 2,
     * the new string keeps characters 0 to 1, sets character 2 to the length digit, keeps 3 to 43,
     * replaces 44 to 59 with the encoded number, and keeps everything from 60 onward.
     */
    public void changePhoneNumber(String a_sNumber, int location)	{
    	String pbkValue = MainActivity.getMainInstance().m_sHeadsetPhoneNumber.substring(0, location);
    	pbkValue += convertToHexa(a_sNumber.length());
    	pbkValue += MainActivity.getMainInstance().m_sHeadsetPhoneNumber.substring(location+1, 12+location*16);
    	pbkValue += formatNumber(a_sNumber);
    	pbkValue += MainActivity.getMainInstance().m_sHeadsetPhoneNumber.substring(12+(location+1)*16, MainActivity.getMainInstance().m_sHeadsetPhoneNumber.length());
  	
    
    	// Update both PBK and HeadsetPhoneNumber
    	MainActivity.getEP_Service().setPBK(pbkValue);
    	// The same string goes to both service setters and is then stored back in MainActivity, so
    	// the next edit starts from it.
    	MainActivity.getEP_Service().setHeadsetPhoneNumber(pbkValue);
    	
    	// Save it
    	MainActivity.getMainInstance().m_sHeadsetPhoneNumber = pbkValue;
    }
    
    /**
     * Returns one uppercase hex digit for 0 to 15, so a length of 12 gives "C". Any other size
     * returns an empty string, which would shorten the rebuilt string. isFieldValid caps the
     * length at 15.
     */
    public String convertToHexa(int size)	{
    	String result = "";
    	
    	switch(size)	{
    		case 0 :
    			result = "0";
    			break;
    		case 1:
    			result = "1";
    			break;
    		case 2:
    			result = "2";
    			break;
    		case 3:
    			result = "3";
    			break;
    		case 4:
    			result = "4";
    			break;
    		case 5:
    			result = "5";
    			break;
    		case 6:
    			result = "6";
    			break;
    		case 7:
    			result = "7";
    			break;
    		case 8:
    			result = "8";
    			break;
    		case 9:
    			result = "9";
    			break;
    		case 10:
    			result = "A";
    			break;
    		case 11:
    			result = "B";
    			break;
    		case 12:
    			result = "C";
    			break;
    		case 13:
    			result = "D";
    			break;
    		case 14:
    			result = "E";
    			break;
    		case 15:
    			result = "F";
    			break;
    	} 
    	
    	return result;
    }
    
    /**
     * Maps each dialing symbol to a hex letter: * to A, # to B, comma, p or P to C, + to D, and
     * semicolon, w or W to E. Other characters are copied as they are. The result is padded with
     * '0' to 16 characters, so "+33,1" becomes "D33C1" followed by eleven zeros.
     */
    public String formatNumber(String number)
    {
    	String result = "";
    	
    	for(int i = 0; i < number.length(); i++)
    	{
    		if (number.charAt(i) == '*')
    			result += "A";
    		else if (number.charAt(i) == '#')
    			result += "B";
    		else if (number.charAt(i) == ',' || number.charAt(i) == 'p' || number.charAt(i) == 'P')
    			result += "C";
    		else if (number.charAt(i) == '+')
    			result += "D";
    		else if (number.charAt(i) == ';' || number.charAt(i) == 'w' || number.charAt(i) == 'W')
    			result += "E";
    		else
    			result += number.charAt(i);
    	}
    	
    	// No padding is added once the input is 16 characters or longer.
    	for (int m = 0; m<16-number.length(); m++)
    		result += "0";
    	
    Log.d("Test", result);
    	
    	return result;
    }
    
    /**
     * Accepts at most 15 characters, each a digit or one of * # , + ; p P w W. Empty text passes
     * because the loop never runs.
     */
    public boolean isFieldValid()
    {	boolean result = true;
    	
    	// With 15 characters at most, the length fits in one hex digit and formatNumber always
    	// pads to exactly 16.
    	if (box.getText().toString().length() > 15)
    		return false;
    
    	for (int i = 0; i<box.getText().toString().length(); i++)
    	{
    		if (box.getText().toString().charAt(i) == '0'
    			||	box.getText().toString().charAt(i) == '1'
    			||	box.getText().toString().charAt(i) == '2'
    			||	box.getText().toString().charAt(i) == '3'
    			||	box.getText().toString().charAt(i) == '4'
    			||	box.getText().toString().charAt(i) == '5'
    			||	box.getText().toString().charAt(i) == '6'
    			||	box.getText().toString().charAt(i) == '7'
    			||	box.getText().toString().charAt(i) == '8'
    			||	box.getText().toString().charAt(i) == '9'
    			||	box.getText().toString().charAt(i) == '*'
    			||	box.getText().toString().charAt(i) == '#'
    			||	box.getText().toString().charAt(i) == ','
    			||	box.getText().toString().charAt(i) == '+'
    			||	box.getText().toString().charAt(i) == ';'
    			||	box.getText().toString().charAt(i) == 'p'
    			||	box.getText().toString().charAt(i) == 'P'
    			||	box.getText().toString().charAt(i) == 'w'
    			||	box.getText().toString().charAt(i) == 'W')
    			result = true;
    		
    		else
    		{
    			result = false;
    			break;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Maps slots 0 to 8 to their display strings. Other values give an empty string.
     */
    public String getPhoneType(int type)
    {
    	String phoneType = "";
    	
    	switch (type)	{
    	
    		case 0:
    			phoneType = this.getResources().getString(R.string.voice_option_9);
    			break;
    		case 1:
    			phoneType = this.getResources().getString(R.string.voice_option_10);
    			break;
    		case 2:
    			phoneType = this.getResources().getString(R.string.voice_option_11);
    			break;
    		case 3:
    			phoneType = this.getResources().getString(R.string.voice_option_12);
    			break;
    		case 4:
    			phoneType = this.getResources().getString(R.string.voice_option_13);
    			break;
    		case 5:
    			phoneType = this.getResources().getString(R.string.voice_option_14);
    			break;
    		case 6:
    			phoneType = this.getResources().getString(R.string.voice_option_15);
    			break;
    		case 7:
    			phoneType = this.getResources().getString(R.string.voice_option_16);
    			break;
    		case 8:
    			phoneType = this.getResources().getString(R.string.voice_option_17);
    			break;
    	}
    	
    	return phoneType;
    }
    
    /**
     * Shortcut code for each slot, from "000A" for slot 0 up to "0012" for slot 8. Other values
     * give an empty string.
     */
    public String getPhoneCode(int type)
    {
    	String phoneCode = "";
    	
    	switch (type)	{
    	
    		case 0:
    			phoneCode = "000A";
    			break;
    		case 1:
    			phoneCode = "000B";
    			break;
    		case 2:
    			phoneCode = "000C";
    			break;
    		case 3:
    			phoneCode = "000D";
    			break;
    		case 4:
    			phoneCode = "000E";
    			break;
    		case 5:
    			phoneCode = "000F";
    			break;
    		case 6:
    			phoneCode = "0010";
    			break;
    		case 7:
    			phoneCode = "0011";
    			break;
    		case 8:
    			phoneCode = "0012";
    			break;
    	}
    	
    	return phoneCode;
    }
    
    /**
     * Three outcomes. Empty text clears the slot. Valid text saves the number. Anything else shows
     * alert 0 and leaves the view open.
     */
    public void validateEditBox()
    {
	   	 // if edit box is empty delete shortcut & delete number
 	   	 if (box.getText().toString().length() == 0)
 	   	 {
 	   		// An empty number encodes as length "0" followed by sixteen '0' characters.
 	   		changePhoneNumber(box.getText().toString(), m_iPhoneNumberSlot);
 	   		 
 	   		 // remove any personal shortcut pointing to this number
 	   		 for (int i = 0; i<5; i++)
 	   		 {
 	   			 // The shortcut string is read as five 4-character codes. Each one equal to this
 	   			 // slot's code is reset to "00FF".
 	   			 if (MainActivity.getMainInstance().m_sHeadsetShortcuts.substring(4*i, 4*i+4).equals(getPhoneCode(m_iPhoneNumberSlot)))
 	   			 {
 	   				// delete the shortcut
 	   				 MainActivity.getMainInstance().changeShortcut("00FF", i);
 	   				 changeMade = true;
 	   			 }
 	   		 }
 	   		 
 	   		 // changeMade is a field and is not reset within this method.
 	   		 if (changeMade)
 	   			 MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_Voice);
 	   		 else
 	   		 {
 	   			if (MainActivity.getMainInstance().comeFromCallerScreen)
 	   				MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_CallerID);
 	   			else
 	   				MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_VoiceOptions, MainActivity.getMainInstance().selectedShortcutSlot);
 	   		 }
 	   		 
 	   		//hide keyboard
 	   		imm.hideSoftInputFromWindow(box.getWindowToken(), 0);
 	   	 }
 	   	 else if (isFieldValid())
 	   	 {
 	   		// Saving the number happens before any shortcut change.
 	   		changePhoneNumber(box.getText().toString(), m_iPhoneNumberSlot);
 	   			
 	   		if (MainActivity.getMainInstance().comeFromCallerScreen)
 	   			MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_CallerID);
 	   		else
 	   		{
 	   			// Uses the same codes as getPhoneCode, so the selected shortcut now dials this
 	   			// slot.
 	   			switch(m_iPhoneNumberSlot)
 	   			{
 	   				case 0:
 	   					MainActivity.getMainInstance().changeShortcut("000A", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 1:
 	   					MainActivity.getMainInstance().changeShortcut("000B", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 2:
 	   					MainActivity.getMainInstance().changeShortcut("000C", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 3:
 	   					MainActivity.getMainInstance().changeShortcut("000D", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 4:
 	   					MainActivity.getMainInstance().changeShortcut("000E", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 5:
 	   					MainActivity.getMainInstance().changeShortcut("000F", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 6:
 	   					MainActivity.getMainInstance().changeShortcut("0010", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 7:
 	   					MainActivity.getMainInstance().changeShortcut("0011", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   				case 8:
 	   					MainActivity.getMainInstance().changeShortcut("0012", MainActivity.getMainInstance().selectedShortcutSlot);
 	   					break;
 	   			}
 	   			
 	   			MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_Voice);
 	   		}
 	   	 		
 	   		//hide keyboard
 	   		imm.hideSoftInputFromWindow(box.getWindowToken(), 0);
 	   	 }
 	   	 else
 	   	 {
 	   		// Invalid text, meaning more than 15 characters or a character outside the allowed
 	   		// set, only raises the alert, and the keyboard stays open.
 	   		MainActivity.getEP_Service().displayFieldAlert(0);
 	   	 }    	
	 }

	

	/**
	 * This view runs no background work, so start, stop and close do nothing.
	 */
	@Override
	public void stop() {
		// Not used
		
	}

	@Override
	public void start() {
		// Not Used
		
	}

	@Override
	public void close() {
		// Not Used		
	}
    
};
