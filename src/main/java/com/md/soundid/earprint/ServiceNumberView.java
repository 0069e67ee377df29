/*
 * Provides the edit screen for one numbered phone slot on the headset, where a service name and a
 * dial number are loaded from the main activity, edited, validated and written back. Enter in
 * either box, or the Done button, runs validateEditBoxes. It checks the number with isFieldValid,
 * stores the name with setService, and encodes the number into the shared headset phone-number
 * string through changePhoneNumber, formatNumber and convertToHexa. It then clears or assigns
 * four-character shortcut codes of the form getPhoneCode returns. Cancel returns to the caller-ID
 * or voice-options screen depending on comeFromCallerScreen, and the save paths also hide the soft
 * keyboard.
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

public class ServiceNumberView extends LinearLayout implements TabulationViewInterface
{
	private EditText nameBox;
	private EditText numberBox;
	/**
	 * Set when validateEditBoxes clears at least one shortcut, and read right after to choose the
	 * next screen.
	 */
	private boolean changeMade = false;

	private InputMethodManager imm;

	/**
	 * Slot index that selects the labels, the name field, the offsets written in the phone-number
	 * string and the shortcut code; getPhoneType and getPhoneCode only map 0 to 8.
	 */
	private int m_iPhoneNumberSlot;
	private final static String TAG = "VoiceOptions";
	int m_CurMode = -1;

	/**
	 * The slot is stored before init runs, because init reads it to fill the labels and both
	 * boxes.
	 */
	public ServiceNumberView(Context context, int nNumSlot)
	{
			super(context);
			m_iPhoneNumberSlot = nNumSlot;
			init(context);
	}
	public ServiceNumberView(Context context, AttributeSet attrs, int nNumSlot)
	{
			super(context, attrs);
			m_iPhoneNumberSlot = nNumSlot;
			init(context);
	}
	protected void init(Context context)
	{
			MyLog.d(TAG, "onCreate");
			imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			LayoutInflater inflatter = LayoutInflater.from(context);
			// Inflating with attachToRoot true makes the layout's views children of this
			// LinearLayout, so the findViewById calls below find them.
			inflatter.inflate(R.layout.service_number_screen, this, true);
			ImageButton btn_info = (ImageButton) findViewById(R.id.ImageButton_info);
			btn_info.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					MainActivity main = MainActivity.getMainInstance();
					main.ShowHelp();
				}
			});
			TextView nameText = (TextView)findViewById(R.id.TextView_name);        	
			// Empty for a slot outside 0 to 8, in which case both labels show their format with an
			// empty name.
			String phoneTypeStr = getPhoneType(m_iPhoneNumberSlot);
			String format = getResources().getString(R.string.service_number_name);
			nameText.setText(String.format(format,phoneTypeStr));
			
			nameBox = (EditText)findViewById(R.id.edit_service_name);
			String name = "";
			// slot 7 holds service 1, every other slot shows service 2
			if (m_iPhoneNumberSlot == VoiceOptionsView.PHONE_NUMBER_SERVICE_1)
			{
				name = MainActivity.getMainInstance().m_sServiceName1;
			}
			else
			{
				name = MainActivity.getMainInstance().m_sServiceName2; 
			}
			nameBox.setText(name);
			// Enter on key-down saves; returning false lets the EditText still handle the key, and
			// the matching key-up does nothing here.
			nameBox.setOnKeyListener(new OnKeyListener(){
				public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
					if (keyCode == KeyEvent.KEYCODE_ENTER && arg2.getAction() == KeyEvent.ACTION_DOWN)
						validateEditBoxes();
					return false;
				}
			});

			TextView numberText = (TextView)findViewById(R.id.TextView_number);
			format = getResources().getString(R.string.phone_number_prefix);
			numberText.setText(String.format(format,phoneTypeStr));
			
			numberBox=(EditText)findViewById(R.id.edit_phone_number);
			String phoneNumber = MainActivity.getMainInstance().getPhoneNumberAt(m_iPhoneNumberSlot);
			numberBox.setText(phoneNumber);
			numberBox.setOnKeyListener(new OnKeyListener(){
				public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
					if (keyCode == KeyEvent.KEYCODE_ENTER && arg2.getAction() == KeyEvent.ACTION_DOWN)
						validateEditBoxes();
					return false;
				}
			});
			
			// Cancel only changes screen and hides the keyboard, so edits in the boxes are not
			// saved.
			ToggleButton btn_cancel = (ToggleButton)findViewById(R.id.ToggleButton_Phone_Cancel);
			btn_cancel.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if ( MainActivity.getMainInstance().comeFromCallerScreen)
					{
						MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_CallerID);
					}
					else
					{
						MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_VoiceOptions,MainActivity.getMainInstance().selectedShortcutSlot); 
					}
					imm.hideSoftInputFromWindow(numberBox.getWindowToken(), 0);					
				}
			});
			ToggleButton btn_done = (ToggleButton)findViewById(R.id.ToggleButton_Phone_Done);
			btn_done.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					validateEditBoxes();
				}
			});
	}
	
	@Override
	public void setNewMode(int neu_mode)
	{
		// Only records the latest headset mode; this screen does not change its display per mode.
		if ( m_CurMode != neu_mode )
		{
			m_CurMode = neu_mode;
		}		
	}	

	/**
	 * Rebuilds the headset phone-number string with this slot's entry replaced. The parsed
	 * literals are 1 and 12, so with s as the slot it keeps the characters before s and writes one
	 * hex length digit at index s. It keeps s+1 up to 12+16*s, writes the 16-character encoded
	 * number there, and keeps everything from 12+16*(s+1). Example: slot 2 and "555" put "3" at
	 * index 2 and "5550000000000000" at 44 to 59. The old string must be at least 12+16*(s+1)
	 * long, or substring throws.
	 */
	public void changePhoneNumber(String newPhoneNumber,int selectedPhoneNumber)
	{      		
		MainActivity main = MainActivity.getMainInstance();
		EarPrintService ep = MainActivity.getEP_Service();

		//Create new phone number string
		String newPBK_number = main.m_sHeadsetPhoneNumber.substring(0,selectedPhoneNumber) + convertToHexa(newPhoneNumber.length())
				+ main.m_sHeadsetPhoneNumber.substring(selectedPhoneNumber + Integer.parseInt("0000001",2), 16 * selectedPhoneNumber + Integer.parseInt("000000C",16))
				+ formatNumber(newPhoneNumber) + main.m_sHeadsetPhoneNumber.substring(16 * (selectedPhoneNumber + Integer.parseInt("0000001",2)) + Integer.parseInt("000000C",16), main.m_sHeadsetPhoneNumber.length());
		//Set new phone number to the headset
		ep.setPBK(newPBK_number);
		// The same new string goes to setPBK, setHeadsetPhoneNumber and the activity field; the
		// next edit reads its kept prefix and suffix from the activity field, so that copy must be
		// replaced too.
		ep.setHeadsetPhoneNumber(newPBK_number);
		// and to the android memory
		main.m_sHeadsetPhoneNumber = newPBK_number;
	}

	/**
	 * Returns the single uppercase hex digit for 0 to 15, used here for the number length; any
	 * other value returns an empty string. isFieldValid caps numbers at 15 characters, so saved
	 * lengths stay in range.
	 */
	public String convertToHexa(int toHexa)
	{
		String returnValue = "";
		switch (toHexa)
		{
			case 0 : returnValue = "0"; break;
			case 1 : returnValue = "1"; break;
			case 2 : returnValue = "2"; break;
			case 3 : returnValue = "3"; break;
			case 4 : returnValue = "4"; break;
			case 5 : returnValue = "5"; break;
			case 6 : returnValue = "6"; break;
			case 7 : returnValue = "7"; break;
			case 8 : returnValue = "8"; break;
			case 9 : returnValue = "9"; break;
			case 10 : returnValue = "A"; break;
			case 11 : returnValue = "B"; break;
			case 12 : returnValue = "C"; break;
			case 13 : returnValue = "D"; break;
			case 14 : returnValue = "E"; break;
			case 15 : returnValue = "F"; break;
			default: break;
		}
		return returnValue;
	}
	
	/**
	 * Encodes a dial string as hex-digit characters and right-pads it with '0' to 16. The '*'
	 * becomes A, '#' B, ',' or p/P C, '+' D and ';' or w/W E, while digits pass through; for
	 * example "+1*2" gives "D1A2" followed by twelve zeros. Other characters are copied unchanged,
	 * and input longer than 16 gets no padding, so the result is 16 long only for inputs of at
	 * most 16 characters.
	 */
	public String formatNumber(String toFormat)
	{
		String string = "";
		for(int i = 0; i < toFormat.length(); i++)
		{
			if(toFormat.charAt(i) == '*')
				string = string + "A";
			else if(toFormat.charAt(i) == '#')
                string = string + "B";
			else if(toFormat.charAt(i) == ',' || toFormat.charAt(i) == 'p' || toFormat.charAt(i) == 'P')
				string = string + "C"; 
			else if(toFormat.charAt(i) == '+')
                string = string + "D"; 
			else if(toFormat.charAt(i) == ';' || toFormat.charAt(i) == 'w' || toFormat.charAt(i) == 'W')
				string = string + "E"; 
			else
				string = string + toFormat.charAt(i);
		}

		for(int i = 0; i < 16 - toFormat.length(); i++)
		{
			string = string + "0";
		}
        // Logs every encoded result under the tag "Test".
        Log.d("Test",string);
		return string;
	}
		
	/**
	 * Checks only the number box: at most 15 characters, each a digit or one of * # , + ; p P w W,
	 * the same set formatNumber encodes. An empty number passes because the loop never runs and
	 * isValid is already true; the name box is not examined.
	 */
	public boolean isFieldValid()
	{
		boolean isValid = false;
		if(numberBox.getText().toString().length() <= 15)
		{
			isValid = true;
			for(int i = 0; i < numberBox.getText().toString().length(); i++)
			{
				if(  numberBox.getText().toString().charAt(i) == '0' || numberBox.getText().toString().charAt(i) == '1'
					|| numberBox.getText().toString().charAt(i) == '2' || numberBox.getText().toString().charAt(i) == '3'
					|| numberBox.getText().toString().charAt(i) == '4' || numberBox.getText().toString().charAt(i) == '5'
					|| numberBox.getText().toString().charAt(i) == '6' || numberBox.getText().toString().charAt(i) == '7'
					|| numberBox.getText().toString().charAt(i) == '8' || numberBox.getText().toString().charAt(i) == '9'
					|| numberBox.getText().toString().charAt(i) == '*' || numberBox.getText().toString().charAt(i) == '#'
					|| numberBox.getText().toString().charAt(i) == ',' || numberBox.getText().toString().charAt(i) == '+'
					|| numberBox.getText().toString().charAt(i) == ';' || numberBox.getText().toString().charAt(i) == 'p'
					|| numberBox.getText().toString().charAt(i) == 'P' || numberBox.getText().toString().charAt(i) == 'w'
					|| numberBox.getText().toString().charAt(i) == 'W')
				isValid = true;
				else
				{
					isValid = false;
					break;
				}
			}
		}		
		return isValid;
	}
	/**
	 * Maps slots 0 to 8 in order onto the nine resources voice_option_9 to voice_option_17; any
	 * other slot gives an empty label.
	 */
	public String getPhoneType( int nPhoneNumber)
	{		
		String phoneType = "";
        switch(nPhoneNumber)
        {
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
            default:
                break;
        }
        return phoneType;
	}
	/**
	 * Returns the slot plus 10 as a four-digit uppercase hex code, so slot 0 gives 000A and slot 8
	 * gives 0012; other slots give an empty string, which equals no four-character shortcut.
	 */
	public String getPhoneCode( int nPhoneNumber)
	{
		String phoneCode = "";
        switch(nPhoneNumber)
        {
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
            default:
                break;
        }
        return phoneCode;
	}
        
	/**
	 * Picks one of three outcomes. If the number passes isFieldValid and either box is empty, it
	 * saves and clears shortcuts; if it passes and both boxes are filled, it saves and links the
	 * slot to a shortcut. The last branch is reached exactly when isFieldValid is false.
	 */
	public void validateEditBoxes()
	{
		if((nameBox.getText().toString().length() == 0 || numberBox.getText().toString().length() == 0) && isFieldValid())
		{
			// setService takes the slot relative to PHONE_NUMBER_SERVICE_1, so that slot is passed
			// as index 0.
			MainActivity.getMainInstance().setService(nameBox.getText().toString(),m_iPhoneNumberSlot - VoiceOptionsView.PHONE_NUMBER_SERVICE_1);
			changePhoneNumber(numberBox.getText().toString(),m_iPhoneNumberSlot);

			// clear every shortcut that still points at this number
			for(int i = 0; i < 5; i++)
			{
				// Shortcuts are held as five consecutive four-character codes, so entry i spans
				// i*4 to i*4+4 and the string needs at least 20 characters; each match is
				// overwritten with 00FF.
				if(MainActivity.getMainInstance().m_sHeadsetShortcuts.substring(i * 4,i*4+4).equals(getPhoneCode(m_iPhoneNumberSlot)))
				{
					MainActivity.getMainInstance().changeShortcut("00FF",i);
					 changeMade = true;
				}
			}
			// If a shortcut was cleared the user goes to the voice screen; otherwise the screen
			// choice matches Cancel.
			if(changeMade)
			{
				MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_Voice);
			}
			else 
			{
				if ( MainActivity.getMainInstance().comeFromCallerScreen)
				{
					MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_CallerID);
				}
				else
				{
					MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_VoiceOptions,MainActivity.getMainInstance().selectedShortcutSlot); 
				}
			}
			imm.hideSoftInputFromWindow(numberBox.getWindowToken(), 0);
			 					
		}
		else if(isFieldValid() && !nameBox.getText().toString().equals(""))
		{
			MainActivity.getMainInstance().setService(nameBox.getText().toString(),m_iPhoneNumberSlot - VoiceOptionsView.PHONE_NUMBER_SERVICE_1);
			changePhoneNumber(numberBox.getText().toString(),m_iPhoneNumberSlot);

			// From the caller-ID screen this branch only saves. Otherwise the switch writes this
			// slot's code, the same one getPhoneCode returns, into the shortcut selected on the
			// voice-options screen before going to the voice screen.
			if ( MainActivity.getMainInstance().comeFromCallerScreen)
			{
				MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_CallerID);
			}
			else
			{
	    		switch(m_iPhoneNumberSlot)
	    		{
	    			case 0: MainActivity.getMainInstance().changeShortcut("000A",MainActivity.getMainInstance().selectedShortcutSlot);break;
	    			case 1: MainActivity.getMainInstance().changeShortcut("000B",MainActivity.getMainInstance().selectedShortcutSlot);break;
	    			case 2: MainActivity.getMainInstance().changeShortcut("000C",MainActivity.getMainInstance().selectedShortcutSlot);break;
	    			case 3: MainActivity.getMainInstance().changeShortcut("000D",MainActivity.getMainInstance().selectedShortcutSlot);break; 
	    			case 4: MainActivity.getMainInstance().changeShortcut("000E",MainActivity.getMainInstance().selectedShortcutSlot);break;
	    			case 5: MainActivity.getMainInstance().changeShortcut("000F",MainActivity.getMainInstance().selectedShortcutSlot);break;
	    			case 6: MainActivity.getMainInstance().changeShortcut("0010",MainActivity.getMainInstance().selectedShortcutSlot);break;
					case 7: MainActivity.getMainInstance().changeShortcut("0011",MainActivity.getMainInstance().selectedShortcutSlot);break;
					case 8: MainActivity.getMainInstance().changeShortcut("0012",MainActivity.getMainInstance().selectedShortcutSlot);break;
	    			default:break;
	    		}
				MainActivity.getMainInstance().setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_Voice);
			}
			imm.hideSoftInputFromWindow(numberBox.getWindowToken(), 0);
		}
		else
		{
			// Nothing is saved and the screen stays open until the number is corrected.
			MainActivity.getEP_Service().displayFieldAlert(1);
		}
	}

	/**
	 * Nothing to start, stop or release here, because this screen runs no timer and sends no
	 * periodic commands.
	 */
	@Override
	public void stop()
	{
	}

	@Override
	public void start()
	{
	}
	@Override
	public void close()
	{
	}
}
