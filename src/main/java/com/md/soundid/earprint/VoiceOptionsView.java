/*
 * Lets the user choose which voice shortcut code is stored in one slot of the headset shortcut
 * string held by the MainActivity singleton. init inflates the screen and reads the slot's
 * four-character group from m_sHeadsetShortcuts. It checks the toggles whose code equals that
 * group and sets a click handler on each button. A click either writes a code through
 * changeShortcut and returns to the voice screen, or, for entries that need a phone number or
 * service name that is still empty, opens the matching entry screen instead. The view stores only
 * the slot index and a mode value; every other value is read from MainActivity when needed.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.md.soundid.utils.MyLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A LinearLayout that inflates its own children in init. It implements TabulationViewInterface,
 * and its start and stop methods do nothing.
 */
public class VoiceOptionsView extends LinearLayout implements TabulationViewInterface {

	private static final String TAG = "VoiceOptions";

	/**
	 * Starts at -1 before any mode is given and is changed only by setNewMode; no other code in
	 * this class reads it.
	 */
	int m_CurMode = -1;

	/**
	 * Rows 1 to 7 store a fixed code as soon as they are clicked; none of them depends on a phone
	 * number or a service name.
	 */
	ToggleButton m_imageButton_option1;
	ToggleButton m_imageButton_option2;
	ToggleButton m_imageButton_option3;
	ToggleButton m_imageButton_option4;
	ToggleButton m_imageButton_option5;
	ToggleButton m_imageButton_option6;
	ToggleButton m_imageButton_option7;

	/**
	 * Entries 9 to 17 each use three toggles: a labelled option, a number (or service name), and a
	 * text-less check. All three are checked together when the slot holds that entry's code, and
	 * the option and check toggles run the same click logic.
	 */
	ToggleButton m_imageButton_option9;
	ToggleButton m_imageButton_number9;
	ToggleButton m_imageButton_check9;

	ToggleButton m_imageButton_option10;
	ToggleButton m_imageButton_number10;
	ToggleButton m_imageButton_check10;

	ToggleButton m_imageButton_option11;
	ToggleButton m_imageButton_number11;
	ToggleButton m_imageButton_check11;

	ToggleButton m_imageButton_option12;
	ToggleButton m_imageButton_number12;
	ToggleButton m_imageButton_check12;

	ToggleButton m_imageButton_option13;
	ToggleButton m_imageButton_number13;
	ToggleButton m_imageButton_check13;

	ToggleButton m_imageButton_option14;
	ToggleButton m_imageButton_number14;
	ToggleButton m_imageButton_check14;

	ToggleButton m_imageButton_option15;
	ToggleButton m_imageButton_number15;
	ToggleButton m_imageButton_check15;

	ToggleButton m_imageButton_option16;
	ToggleButton m_imageButton_number16;
	ToggleButton m_imageButton_check16;

	ToggleButton m_imageButton_option17;
	ToggleButton m_imageButton_number17;
	ToggleButton m_imageButton_check17;
	
	/**
	 * Four spaces put in front of every option label text. They push the label away from the
	 * button's left edge.
	 */
	public String firstSpace="    ";
	
	/**
	 * Index of a four-character group inside m_sHeadsetShortcuts. Slot n covers characters 4n to
	 * 4n+3, so slot 2 reads the substring from index 8 up to index 12.
	 */
	public int m_iShortcutSlot;

	static final int PHONE_MODE = 0;
	static final int SERVICE_MODE = 1;

	/**
	 * Indices passed to getPhoneNumberAt and openPhoneNumberView. Only 7 and 8 (the two service
	 * entries) are sent to the service number screen; 0 to 6 go to the phone number screen.
	 */
	static final int PHONE_NUMBER_HOME = 0;
	static final int PHONE_NUMBER_WORK = 1;
	static final int PHONE_NUMBER_SPOUSE = 2;
	static final int PHONE_NUMBER_FAMILY_1 = 3;
	static final int PHONE_NUMBER_FAMILY_2 = 4;
	static final int PHONE_NUMBER_FRIEND_1 = 5;
	static final int PHONE_NUMBER_FRIEND_2 = 6;
	static final int PHONE_NUMBER_SERVICE_1 = 7;
	static final int PHONE_NUMBER_SERVICE_2 = 8;

	/* Interface */

	public void close() {

	};

	/**
	 * Empty, like start and close; the interface requires these methods, but this view keeps no
	 * resources that need starting or releasing.
	 */
	public void stop() {

	}

	/**
	 * Empty; all setup happens once in init, which the constructor calls.
	 */
	public void start() {
	}

	/* MAJ Mode */
	public void setNewMode(int newMode) {
		// Stores the new mode only when it differs from the current one. Nothing else happens on a
		// change, so calling it twice with the same value has no effect.
		if (m_CurMode != newMode) {
			m_CurMode = newMode;
		}
	}

	/**
	 * The slot must be assigned before init runs, because init uses it both for the substring
	 * reads and for MainActivity.selectedShortcutSlot.
	 */
	public VoiceOptionsView(Context context, int slot) {
		super(context);
		m_iShortcutSlot=slot;
		init(context);
	}

	/**
	 * Same as the two-argument constructor, but passes the layout attributes to LinearLayout
	 * before the slot is set and init is called.
	 */
	public VoiceOptionsView(Context context, int slot, AttributeSet attrs) {
		super(context, attrs);
		m_iShortcutSlot = slot;
		init(context);
	}

	/**
	 * Depends on MainActivity.getMainInstance() returning a live instance whose
	 * m_sHeadsetShortcuts is at least (slot+1)*4 characters long. Otherwise the first call or a
	 * substring call throws before the screen is built.
	 */
	protected void init(Context context) {
		MyLog.d(TAG, "onCreate");
		// Every read and write of shortcut, phone and service data on this screen goes through
		// this singleton, not through state held by the view.
		MainActivity mainActivity = MainActivity.getMainInstance();
		// Puts the edited slot into MainActivity, so the activity holds the slot index while this
		// screen and the number entry screens it opens are in use.
		mainActivity.selectedShortcutSlot=m_iShortcutSlot;
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		// attachToRoot is true, so the layout's views become children of this LinearLayout. Every
		// findViewById call below searches those children, so this inflate has to run first.
		layoutInflater.inflate(R.layout.voice_options_screen, this, true);
		Button button;

		// Back button
		button = (Button) findViewById(R.id.ImageButton_back);
		// Returns to the voice screen without calling changeShortcut, so the slot keeps the code
		// it had.
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				MainActivity.getMainInstance()
						.setCurrentView(MainActivity.EarPrintScreen.EarPrintScreen_Voice);
			}
		});

		// Info button
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.ImageButton_info);
		imageButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// Only forwards to the activity's ShowHelp; this screen does nothing else on an
				// info click.
				MainActivity.getMainInstance().ShowHelp();
			}
		});

		// ToogleButton shortcuts
		m_imageButton_option1 = (ToggleButton) findViewById(R.id.ToggleButton_option1);
		// The toggle is checked only if the slot's group equals this row's code exactly. For
		// example, with slot 1 and the string "000A00FF0001", characters 4 to 7 are "00FF", so
		// only option 1 is checked. Each code is tested against the same group, so at most one
		// entry's toggles end up checked.
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("00FF"))
			m_imageButton_option1.setChecked(true);
		m_imageButton_option1.setGravity(66);
		m_imageButton_option1.setText(firstSpace+getResources().getString(R.string.voice_option_1));
		m_imageButton_option1
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The code is written before the view changes. The checked state that
						// ToggleButton flips on its own during the click does not matter, because
						// the screen is left right away.
						MainActivity.getMainInstance().changeShortcut("00FF",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// Same pattern as option 1, but matching and storing "0000".
		m_imageButton_option2 = (ToggleButton) findViewById(R.id.ToggleButton_option2);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0000"))
			m_imageButton_option2.setChecked(true);
		m_imageButton_option2.setGravity(66);
		m_imageButton_option2.setText(firstSpace+getResources().getString(R.string.voice_option_2));
		m_imageButton_option2
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						MainActivity.getMainInstance().changeShortcut("0000",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// Matches and stores "0001".
		m_imageButton_option3 = (ToggleButton) findViewById(R.id.ToggleButton_option3);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0001"))
			m_imageButton_option3.setChecked(true);
		m_imageButton_option3.setGravity(66);
		m_imageButton_option3.setText(firstSpace+getResources().getString(R.string.voice_option_3));
		m_imageButton_option3
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						MainActivity.getMainInstance().changeShortcut("0001",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// Matches and stores "0002".
		m_imageButton_option4 = (ToggleButton) findViewById(R.id.ToggleButton_option4);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0002"))
			m_imageButton_option4.setChecked(true);
		m_imageButton_option4.setGravity(66);
		m_imageButton_option4.setText(firstSpace+getResources().getString(R.string.voice_option_4));
		m_imageButton_option4
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						MainActivity.getMainInstance().changeShortcut("0002",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// Codes do not follow label order: option 5 uses "0004" while option 6 uses "0003". Match
		// each row by its code string, not by its place in the list.
		m_imageButton_option5 = (ToggleButton) findViewById(R.id.ToggleButton_option5);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0004"))
			m_imageButton_option5.setChecked(true);
		m_imageButton_option5.setGravity(66);
		m_imageButton_option5.setText(firstSpace+getResources().getString(R.string.voice_option_5));
		m_imageButton_option5
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						MainActivity.getMainInstance().changeShortcut("0004",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// Matches and stores "0003"; see the note on option 5 about order.
		m_imageButton_option6 = (ToggleButton) findViewById(R.id.ToggleButton_option6);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0003"))
			m_imageButton_option6.setChecked(true);
		m_imageButton_option6.setGravity(66);
		m_imageButton_option6.setText(firstSpace+getResources().getString(R.string.voice_option_6));
		m_imageButton_option6
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						MainActivity.getMainInstance().changeShortcut("0003",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// Matches and stores "0013", the last of the direct-store codes on this screen.
		m_imageButton_option7 = (ToggleButton) findViewById(R.id.ToggleButton_option7);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0013"))
			m_imageButton_option7.setChecked(true);
		m_imageButton_option7.setGravity(66);
		m_imageButton_option7.setText(firstSpace+getResources().getString(R.string.voice_option_7));
		m_imageButton_option7
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						MainActivity.getMainInstance().changeShortcut("0013",m_iShortcutSlot);
						MainActivity.getMainInstance()
								.setCurrentView(
										MainActivity.EarPrintScreen.EarPrintScreen_Voice);
					}
				});

		// First phone-based entry; there is no option 8. It matches "000A" and uses the home
		// number index 0.
		m_imageButton_option9 = (ToggleButton) findViewById(R.id.ToggleButton_option9);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000A"))
			m_imageButton_option9.setChecked(true);
		m_imageButton_option9.setGravity(66);
		m_imageButton_option9.setText(firstSpace+getResources().getString(R.string.voice_option_9));
		m_imageButton_option9
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// With a home number present, the code is saved and the screen closes.
						// With an empty number, the entry screen opens instead and no code is
						// written, so the slot keeps its old value until a later click.
						// getPhoneNumberAt must return a non-null string here, because equals is
						// called on its result.
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_HOME).equals(""))
							saveShortcut("000A");
						else
							openPhoneNumberView(PHONE_NUMBER_HOME);
					}
				});

		// Checked under the same "000A" test as the option toggle, so the whole row shows as
		// selected together.
		m_imageButton_number9 = (ToggleButton) findViewById(R.id.ToggleButton_number9);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000A"))
			m_imageButton_number9.setChecked(true);
		// Shows the stored home number as the button text; an empty number leaves the button
		// blank.
		m_imageButton_number9.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_HOME));
		m_imageButton_number9
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Always opens the number entry screen, even when a number exists. This
						// lets the user edit the number without changing which code is in the
						// slot.
						openPhoneNumberView(PHONE_NUMBER_HOME);
					}
				});

		m_imageButton_check9 = (ToggleButton) findViewById(R.id.ToggleButton_check9);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000A"))
			m_imageButton_check9.setChecked(true);
		// The check toggle shows no text, so only its checked state is visible.
		m_imageButton_check9.setText("");
		m_imageButton_check9
				.setOnClickListener(new OnClickListener() {
					// Same branch as the option 9 handler: save "000A" if a home number exists,
					// otherwise open its entry screen.
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_HOME).equals(""))
							saveShortcut("000A");
						else
							openPhoneNumberView(PHONE_NUMBER_HOME);
					}
				});

		// Work entry: same three-toggle pattern as home, with code "000B" and index 1.
		m_imageButton_option10 = (ToggleButton) findViewById(R.id.ToggleButton_option10);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000B"))
			m_imageButton_option10.setChecked(true);
		m_imageButton_option10.setGravity(66);
		m_imageButton_option10.setText(firstSpace+getResources().getString(R.string.voice_option_10));
		m_imageButton_option10
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Saves "000B" only when a work number is stored; otherwise it opens the
						// work number screen without writing anything.
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_WORK).equals(""))
							saveShortcut("000B");
						else
							openPhoneNumberView(PHONE_NUMBER_WORK);
					}
				});

		m_imageButton_number10 = (ToggleButton) findViewById(R.id.ToggleButton_number10);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000B"))
			m_imageButton_number10.setChecked(true);
		m_imageButton_number10.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_WORK));
		m_imageButton_number10
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_WORK);
					}
				});

		m_imageButton_check10 = (ToggleButton) findViewById(R.id.ToggleButton_check10);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000B"))
			m_imageButton_check10.setChecked(true);
		m_imageButton_check10.setText("");
		m_imageButton_check10
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_WORK).equals(""))
							saveShortcut("000B");
						else
							openPhoneNumberView(PHONE_NUMBER_WORK);
					}
				});

		// Spouse entry: code "000C" and index 2, with the same save-or-edit logic.
		m_imageButton_option11 = (ToggleButton) findViewById(R.id.ToggleButton_option11);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000C"))
			m_imageButton_option11.setChecked(true);
		m_imageButton_option11.setGravity(66);
		m_imageButton_option11.setText(firstSpace+getResources().getString(R.string.voice_option_11));
		m_imageButton_option11
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_SPOUSE).equals(""))
							saveShortcut("000C");
						else
							openPhoneNumberView(PHONE_NUMBER_SPOUSE);
					}
				});

		m_imageButton_number11 = (ToggleButton) findViewById(R.id.ToggleButton_number11);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000C"))
			m_imageButton_number11.setChecked(true);
		m_imageButton_number11.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_SPOUSE));
		m_imageButton_number11
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_SPOUSE);
					}
				});

		m_imageButton_check11 = (ToggleButton) findViewById(R.id.ToggleButton_check11);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000C"))
			m_imageButton_check11.setChecked(true);
		m_imageButton_check11.setText("");
		m_imageButton_check11
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_SPOUSE).equals(""))
							saveShortcut("000C");
						else
							openPhoneNumberView(PHONE_NUMBER_SPOUSE);
					}
				});

		// First family entry: code "000D" and index 3.
		m_imageButton_option12 = (ToggleButton) findViewById(R.id.ToggleButton_option12);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000D"))
			m_imageButton_option12.setChecked(true);
		m_imageButton_option12.setGravity(66);
		m_imageButton_option12.setText(firstSpace+getResources().getString(R.string.voice_option_12));
		m_imageButton_option12
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FAMILY_1).equals(""))
							saveShortcut("000D");
						else
							openPhoneNumberView(PHONE_NUMBER_FAMILY_1);
					}
				});

		m_imageButton_number12 = (ToggleButton) findViewById(R.id.ToggleButton_number12);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000D"))
			m_imageButton_number12.setChecked(true);
		m_imageButton_number12.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_FAMILY_1));
		m_imageButton_number12
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_FAMILY_1);
					}
				});

		m_imageButton_check12 = (ToggleButton) findViewById(R.id.ToggleButton_check12);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000D"))
			m_imageButton_check12.setChecked(true);
		m_imageButton_check12.setText("");
		m_imageButton_check12
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FAMILY_1).equals(""))
							saveShortcut("000D");
						else
							openPhoneNumberView(PHONE_NUMBER_FAMILY_1);
					}
				});

		// Second family entry: code "000E" and index 4.
		m_imageButton_option13 = (ToggleButton) findViewById(R.id.ToggleButton_option13);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000E"))
			m_imageButton_option13.setChecked(true);
		m_imageButton_option13.setGravity(66);
		m_imageButton_option13.setText(firstSpace+getResources().getString(R.string.voice_option_13));
		m_imageButton_option13
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FAMILY_2).equals(""))
							saveShortcut("000E");
						else
							openPhoneNumberView(PHONE_NUMBER_FAMILY_2);
					}
				});

		m_imageButton_number13 = (ToggleButton) findViewById(R.id.ToggleButton_number13);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000E"))
			m_imageButton_number13.setChecked(true);
		m_imageButton_number13.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_FAMILY_2));
		m_imageButton_number13
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_FAMILY_2);
					}
				});

		m_imageButton_check13 = (ToggleButton) findViewById(R.id.ToggleButton_check13);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000E"))
			m_imageButton_check13.setChecked(true);
		m_imageButton_check13.setText("");
		m_imageButton_check13
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FAMILY_2).equals(""))
							saveShortcut("000E");
						else
							openPhoneNumberView(PHONE_NUMBER_FAMILY_2);
					}
				});

		// First friend entry: code "000F" and index 5.
		m_imageButton_option14 = (ToggleButton) findViewById(R.id.ToggleButton_option14);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000F"))
			m_imageButton_option14.setChecked(true);
		m_imageButton_option14.setGravity(66);
		m_imageButton_option14.setText(firstSpace+getResources().getString(R.string.voice_option_14));
		m_imageButton_option14
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FRIEND_1).equals(""))
							saveShortcut("000F");
						else
							openPhoneNumberView(PHONE_NUMBER_FRIEND_1);
					}
				});

		m_imageButton_number14 = (ToggleButton) findViewById(R.id.ToggleButton_number14);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000F"))
			m_imageButton_number14.setChecked(true);
		m_imageButton_number14.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_FRIEND_1));
		m_imageButton_number14
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_FRIEND_1);
					}
				});

		m_imageButton_check14 = (ToggleButton) findViewById(R.id.ToggleButton_check14);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("000F"))
			m_imageButton_check14.setChecked(true);
		m_imageButton_check14.setText("");
		m_imageButton_check14
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FRIEND_1).equals(""))
							saveShortcut("000F");
						else
							openPhoneNumberView(PHONE_NUMBER_FRIEND_1);
					}
				});

		// Second friend entry: code "0010" and index 6, the last entry sent to the phone number
		// screen.
		m_imageButton_option15 = (ToggleButton) findViewById(R.id.ToggleButton_option15);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0010"))
			m_imageButton_option15.setChecked(true);
		m_imageButton_option15.setGravity(66);
		m_imageButton_option15.setText(firstSpace+getResources().getString(R.string.voice_option_15));
		m_imageButton_option15
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FRIEND_2).equals(""))
							saveShortcut("0010");
						else
							openPhoneNumberView(PHONE_NUMBER_FRIEND_2);
					}
				});

		m_imageButton_number15 = (ToggleButton) findViewById(R.id.ToggleButton_number15);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0010"))
			m_imageButton_number15.setChecked(true);
		m_imageButton_number15.setText(MainActivity.getMainInstance()
				.getPhoneNumberAt(PHONE_NUMBER_FRIEND_2));
		m_imageButton_number15
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_FRIEND_2);
					}
				});

		m_imageButton_check15 = (ToggleButton) findViewById(R.id.ToggleButton_check15);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0010"))
			m_imageButton_check15.setChecked(true);
		m_imageButton_check15.setText("");
		m_imageButton_check15
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_FRIEND_2).equals(""))
							saveShortcut("0010");
						else
							openPhoneNumberView(PHONE_NUMBER_FRIEND_2);
					}
				});

		// First service entry: code "0011" and index 7. Unlike the phone entries, it also depends
		// on m_sServiceName1.
		m_imageButton_option16 = (ToggleButton) findViewById(R.id.ToggleButton_option16);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0011"))
			m_imageButton_option16.setChecked(true);
		m_imageButton_option16.setGravity(66);
		m_imageButton_option16.setText(firstSpace+getResources().getString(R.string.voice_option_16));
		m_imageButton_option16
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Saving needs both the service number and the service name to be
						// non-empty. For example, a stored number with an empty name ("") still
						// opens the service entry screen, and nothing is saved.
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_SERVICE_1).equals("")
								&& !MainActivity.getMainInstance().m_sServiceName1
										.equals(""))
							saveShortcut("0011");
						else
							openPhoneNumberView(PHONE_NUMBER_SERVICE_1);
					}
				});

		m_imageButton_number16 = (ToggleButton) findViewById(R.id.ToggleButton_number16);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0011"))
			m_imageButton_number16.setChecked(true);
		// Shows the service name, not the number, so a service with a number but no name appears
		// blank here.
		m_imageButton_number16.setText(MainActivity.getMainInstance().m_sServiceName1);
		m_imageButton_number16
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_SERVICE_1);
					}
				});

		m_imageButton_check16 = (ToggleButton) findViewById(R.id.ToggleButton_check16);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0011"))
			m_imageButton_check16.setChecked(true);
		m_imageButton_check16.setText("");
		m_imageButton_check16
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Same two-part test as the option 16 handler, so the check toggle cannot
						// save a service code that the option toggle would refuse.
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_SERVICE_1).equals("")
								&& !MainActivity.getMainInstance().m_sServiceName1
										.equals(""))
							saveShortcut("0011");
						else
							openPhoneNumberView(PHONE_NUMBER_SERVICE_1);
					}
				});

		// Second service entry: code "0012" and index 8, checked against m_sServiceName2 instead
		// of m_sServiceName1.
		m_imageButton_option17 = (ToggleButton) findViewById(R.id.ToggleButton_option17);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0012"))
			m_imageButton_option17.setChecked(true);
		m_imageButton_option17.setGravity(66);
		m_imageButton_option17.setText(firstSpace+getResources().getString(R.string.voice_option_17));
		m_imageButton_option17
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Both the number at index 8 and m_sServiceName2 must be non-empty before
						// "0012" is stored.
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_SERVICE_2).equals("")
								&& !MainActivity.getMainInstance().m_sServiceName2
										.equals(""))
							saveShortcut("0012");
						else
							openPhoneNumberView(PHONE_NUMBER_SERVICE_2);
					}
				});

		m_imageButton_number17 = (ToggleButton) findViewById(R.id.ToggleButton_number17);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0012"))
			m_imageButton_number17.setChecked(true);
		// Shows m_sServiceName2 as the button text, the same way entry 16 shows the first service
		// name.
		m_imageButton_number17.setText(MainActivity.getMainInstance().m_sServiceName2);
		m_imageButton_number17
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openPhoneNumberView(PHONE_NUMBER_SERVICE_2);
					}
				});

		m_imageButton_check17 = (ToggleButton) findViewById(R.id.ToggleButton_check17);
		if (MainActivity
				.getMainInstance()
				.m_sHeadsetShortcuts
				.substring(m_iShortcutSlot * 4, (m_iShortcutSlot + 1) * 4)
				.equals("0012"))
			m_imageButton_check17.setChecked(true);
		m_imageButton_check17.setText("");
		m_imageButton_check17
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!MainActivity.getMainInstance().getPhoneNumberAt(
								PHONE_NUMBER_SERVICE_2).equals("")
								&& !MainActivity.getMainInstance().m_sServiceName2
										.equals(""))
							saveShortcut("0012");
						else
							openPhoneNumberView(PHONE_NUMBER_SERVICE_2);
					}
				});

		// One ColorStateList is built from the XML resource and shared by the 16 option toggles.
		// The number and check toggles keep whatever text color the layout gives them.
		try {
			XmlResourceParser xpp = getResources().getXml(
					R.color.color_btn_srd_fcs);
			ColorStateList cl;
			cl = ColorStateList.createFromXml(getResources(), xpp);
			// The parser is closed once createFromXml has returned, because the list has already
			// been built and no longer needs it. If parsing throws first, this close is skipped.
			xpp.close();
			m_imageButton_option1.setTextColor(cl);
			m_imageButton_option2.setTextColor(cl);
			m_imageButton_option3.setTextColor(cl);
			m_imageButton_option4.setTextColor(cl);
			m_imageButton_option5.setTextColor(cl);
			m_imageButton_option6.setTextColor(cl);
			m_imageButton_option7.setTextColor(cl);
			m_imageButton_option9.setTextColor(cl);
			m_imageButton_option10.setTextColor(cl);
			m_imageButton_option11.setTextColor(cl);
			m_imageButton_option12.setTextColor(cl);
			m_imageButton_option13.setTextColor(cl);
			m_imageButton_option14.setTextColor(cl);
			m_imageButton_option15.setTextColor(cl);
			m_imageButton_option16.setTextColor(cl);
			m_imageButton_option17.setTextColor(cl);

		} catch (XmlPullParserException e) {
			// A parse or read failure is only printed. Labels set before the failure keep the new
			// color and the rest keep their default, while all click handlers stay active.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes one of the PHONE_NUMBER_* indices. Indices 7 and 8 open the service number screen and
	 * all others open the phone number screen. The index is passed along so the target screen
	 * knows which entry to edit; this method does not write a shortcut code.
	 */
	public void openPhoneNumberView(int phoneNumber) {
		if (phoneNumber == PHONE_NUMBER_SERVICE_1
				|| phoneNumber == PHONE_NUMBER_SERVICE_2)
			MainActivity
					.getMainInstance()
					.setCurrentView(
							MainActivity.EarPrintScreen.EarPrintScreen_ServiceNumber,
							phoneNumber);
		else
			MainActivity
					.getMainInstance()
					.setCurrentView(
							MainActivity.EarPrintScreen.EarPrintScreen_PhoneNumber,
							phoneNumber);
	}

	/**
	 * Writes the code into this view's slot and then returns to the voice screen. Both steps use
	 * the slot fixed at construction, so a code chosen here is stored only in that slot's
	 * four-character group.
	 */
	public void saveShortcut(String voiceShortcut) {
		MainActivity.getMainInstance().changeShortcut(voiceShortcut,m_iShortcutSlot);
		MainActivity.getMainInstance().setCurrentView(
				MainActivity.EarPrintScreen.EarPrintScreen_Voice);
	}

}
