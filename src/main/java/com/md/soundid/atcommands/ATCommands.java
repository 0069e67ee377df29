/*
 * Holds the fixed table of headset commands, each an ATCommand carrying its id, label, template,
 * parameter count and hint, return type, result label, mask, strip length, 0x flag and leftKeep
 * length.
 */
package com.md.soundid.atcommands;

/**
 * Each entry's id equals its position, so indexing atCommands with a COMMAND_ constant reaches
 * that command; inserting or reordering entries breaks the match. The hint strings are labels
 * only, because execCommand never checks parameter values. Set commands return void, while reads
 * add 0x and usually a mask. Read Flash Mode masks with 0x1800, so a reply "1801" becomes 0x1801 =
 * 6145, minus 6144, giving 1. Its V1 twin sends the same template with mask 0 and returns 6145.
 * Set LEDS takes two values, and its hint separates the two labels with a semicolon.
 */
public interface ATCommands {
	// -----------------------------
	// A T C O M M A N D S L I S T
	// -----------------------------
	ATCommand atCommands[] = {

			new ATCommand(ATCommand.COMMAND_ECHO,
					"Echo Text", "AT+BE=%1", 1, "Text string",
					ATCommand.RETURN_TEXT, "Echoed text", 0, 4, false, 0),

			new ATCommand(ATCommand.COMMAND_MODE,
					"Headset Mode", "AT+BTC=27,0,0", 0, "",
					ATCommand.RETURN_INT,
					"[0] idle [1] in call [2] env mode [3] lapel mic [4] music streaming", 0,
					0, true, 0),

			new ATCommand(
					ATCommand.COMMAND_STATE_QUERY,
					"Headset State Query", "AT+BSR=", 0, "",
					ATCommand.RETURN_INT,
					"[0] limbo [1] connectable [2] discoverable [3] connected [4] outgoing establish [5] incoming establish [6] active call SCO [7] test mode [8] 3Way call waiting [9] 3Way call on hold [10] 3Way multicall [11] incoming on hold [12] active call no SCO [13] ad2p streaming [14] low battery",
					0, 5, false, 4),

			new ATCommand(ATCommand.COMMAND_OFF,
					"Turn Headset Off", "AT+BOFF=0", 0, "", ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(
					ATCommand.COMMAND_SET_PRESET,
					"Set Preset",
					"AT+BCPS=%1",
					1,
					"Decimal value (8704 8752 8800 8848 | 12802 12850 12898 12946 | 12804 12852 12900 12948 | 12809 12857 12905 12953 | 12811 12859 12907 12939 | 12812 12844 12876 12908)",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(ATCommand.COMMAND_READ_PRESET,
					"Read Preset", "AT+BTC=20,0,0", 0, "", ATCommand.RETURN_INT,
					"Preset value", 0, 0, true, 0),

			new ATCommand(ATCommand.COMMAND_LOAD_SOUND_LM, "Load Sound LM",
					"AT+BSLM=0", 0, "", ATCommand.RETURN_VOID, "", 0, 6, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_SOUND_LM, "Read Sound LM",
					"AT+BSLM=2", 0, "", ATCommand.RETURN_INT, "Sound pressure level", 0, 6, true, 4),
			new ATCommand(ATCommand.COMMAND_UNLOAD_SOUND_LM,
					"Unload Sound LM", "AT+BSLM=1", 0, "", ATCommand.RETURN_VOID, "", 0, 6, false, 0),

			new ATCommand(ATCommand.COMMAND_RESET, "Reset", "AT+BTC=19,0,0", 0,
					"", ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(ATCommand.COMMAND_SET_FLASH_MODE, "Set Flash Mode",
					"AT+BTC=18,1,%1", 1, "Mode (0 off 1 on)",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_FLASH_MODE, "Read Flash Mode",
					"AT+BTC=18,0,0", 0, "", ATCommand.RETURN_INT,
					"Mode (0 off 1 on)", 0x1800, 0, true, 0),

			new ATCommand(ATCommand.COMMAND_SET_DEMO, "Set Demo Mode",
					"AT+BTC=17,1,%1", 1, "Mode (0 off 1 on)",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_DEMO, "Read Demo Mode",
					"AT+BTC=17,0,0", 0, "", ATCommand.RETURN_INT,
					"Mode (0 off 1 on)", 0x1700, 0, true, 0),

			new ATCommand(ATCommand.COMMAND_SET_ENV_MODE_STATUS,
					"Set Env Mode Status", "AT+BTC=15,1,%1", 1,
					"Mode (0 on 1 off)", ATCommand.RETURN_VOID, "", 0, 0, false,
					0),
			new ATCommand(ATCommand.COMMAND_READ_ENV_MODE_STATUS,
					"Read Env Mode Status", "AT+BTC=15,0,0", 0, "",
					ATCommand.RETURN_INT, "Mode (0 off 1 on)", 0x1500, 0, true, 0),

			new ATCommand(ATCommand.COMMAND_SET_ENV_MODE_TYPE,
					"Set Env Mode Type", "AT+BTC=16,1,%1", 1,
					"Mode (0 focused 1 surround)", ATCommand.RETURN_VOID, "", 0,
					0, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_ENV_MODE_TYPE,
					"Read Env Mode Type", "AT+BTC=16,0,0", 0, "",
					ATCommand.RETURN_INT, "Mode (0 focused 1 surround)", 0x1600, 0, true,
					0),

			new ATCommand(ATCommand.COMMAND_SET_AUDIO_NOTES,
					"Set Audio Notes", "AT+BTC=5,%1,0", 1,
					"Next note in the buffer (int)", ATCommand.RETURN_VOID, "", 0, 0,
					false, 0),

			new ATCommand(ATCommand.COMMAND_PLAY_AUDIO_NOTES,
					"Play Audio Notes", "AT+BTC=6,0,0", 0, "",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(ATCommand.COMMAND_RESET_AUDIO_NOTES,
					"Reset Audio Notes", "AT+BTC=7,0,0", 0, "",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(ATCommand.COMMAND_SET_LEDS, "Set LEDS",
					"AT+BTC=21,%1,%2", 2,
					"Red led (0 clears 1 sets);Green led (0 clears 1 sets)",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(ATCommand.COMMAND_READ_BATTERY,
					"Read Current Battery", "AT+BBR=", 0, "",
					ATCommand.RETURN_INT, "Battery voltage in mv", 0, 5, true, 0),

			new ATCommand(ATCommand.COMMAND_READ_PSKEY, "PSKEY Read",
					"AT+BKR=%1", 1, "PSKEY address (0xnnnn)", ATCommand.RETURN_TEXT,
					"PSKEY Value in Hex", 0, 5, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_DSP_VERSION,
					"Read DSP Ver. Number", "AT+BDVR=", 0, "",
					ATCommand.RETURN_INT, "Version number", 0, 6, true, 0),

			new ATCommand(ATCommand.COMMAND_RESET_AUDIO_VOLUME,
					"Volume restore", "AT+BTC=25,0,0", 0, "",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			// V1 reads of Status/Type Env Mode, Demo and Flash, without mask
			new ATCommand(
					ATCommand.COMMAND_READ_ENV_MODE_STATUS_V1,
					"Read Env Mode Status V1", "AT+BTC=15,0,0", 0, "",
					ATCommand.RETURN_INT,
					"Mode (0 off 1 on)", 0, 0, true, 0),
			new ATCommand(
					ATCommand.COMMAND_READ_ENV_MODE_TYPE_V1,
					"Read Env Mode Type V1", "AT+BTC=16,0,0", 0, "",
					ATCommand.RETURN_INT,
					"Mode (0 focused 1 surround)", 0, 0, true, 0),
			new ATCommand(ATCommand.COMMAND_READ_DEMO_V1, "Read Demo Mode V1",
					"AT+BTC=17,0,0", 0, "", ATCommand.RETURN_INT,
					"Mode (0 off 1 on)", 0, 0, true, 0),
			new ATCommand(ATCommand.COMMAND_READ_FLASH_MODE_V1,
					"Read Flash Mode V1", "AT+BTC=18,0,0", 0, "",
					ATCommand.RETURN_INT, "Mode (0 off 1 on)", 0, 0, true, 0),
			// Read global state
			new ATCommand(
					ATCommand.COMMAND_READ_GLOBAL_STATE,
					"Read global state",
					"AT+BTC=30,0,0",
					0,
					"",
					ATCommand.RETURN_TEXT,
					"Headset global state",
					0,
					3,
					false,
					0),
			new ATCommand(
					ATCommand.COMMAND_READ_PHONE_PRESET,
					"Read Phone Preset",
					"AT+BTC=31,0,0",
					0,
					"",
					ATCommand.RETURN_INT,
					"Phone Preset Value",
					0,
					0,
					true,
					0),
			new ATCommand(
					ATCommand.COMMAND_SET_PHONE_PRESET,
					"Set Phone Preset",
					"AT+BTC=31,1,%1",
					1,
					"Decimal value (8704 8752 8800 8848 | 12802 12850 12898 12946 | 12804 12852 12900 12948 | 12809 12857 12905 12953 | 12811 12859 12907 12939 | 12812 12844 12876 12908)",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			new ATCommand(
					ATCommand.COMMAND_READ_EM_PRESET,
					"Read EM Preset",
					"AT+BTC=32,0,0",
					0,
					"",
					ATCommand.RETURN_INT,
					"EM Preset Value",
					0,
					0,
					true,
					0),
			new ATCommand(
					ATCommand.COMMAND_SET_EM_PRESET,
					"Set EM Preset",
					"AT+BTC=32,1,%1",
					1,
					"Decimal value (17 33 49 65 | 18 34 50 66 | 19 35 51 67 | 20 36 52 68 | 21 37 53 69 | 22 38 54 70)",
					ATCommand.RETURN_VOID,
					"",
					0,
					0,
					false,
					0),
			new ATCommand(
					ATCommand.COMMAND_READ_A2DP_PRESET,
					"Read A2DP Preset",
					"AT+BTC=33,0,0",
					0,
					"",
					ATCommand.RETURN_INT,
					"A2DP Preset Value",
					0,
					0,
					true,
					0),
			new ATCommand(
					ATCommand.COMMAND_SET_A2DP_PRESET,
					"Set A2DP Preset",
					"AT+BTC=33,1,%1",
					1,
					"Decimal value (257 513 769 1025 | 1282 1538 1794 2050 | 2307 2563 2819 3075 | 3332 3588 3844 4100 | 4357 4613 4869 5125 | 5382 5638 5894 6150)",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),

			new ATCommand(
					ATCommand.COMMAND_SET_VMK,
					"Set Voice Menu Key Slots",
					"AT+BKS=292,%1",
					1,
					"aaaabbbbccccddddeeeeffffgggghhhhiiiijjjjkkkk",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			new ATCommand(
					ATCommand.COMMAND_READ_VMK,
					"Read Voice Menu Key Slots",
					"AT+BKR=292", 0, "", ATCommand.RETURN_TEXT,
					"Voice Menu Key Slots", 0, 5, false, 0),
			new ATCommand(
					ATCommand.COMMAND_SET_PBK,
					"Set Phone Book Key",
					"AT+BKS=2A8,%1",
					1,
					"ssss ssss s000 aaaa aaaa aaaa aaaa bbbb bbbb bbbb bbbb ... iiii iiii iiii iiii",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_PBK, "Read Phone Book Key",
					"AT+BKR=2A8", 0, "",
					ATCommand.RETURN_TEXT, "Phone Book Key", 0, 5, false, 0),
			new ATCommand(
					ATCommand.COMMAND_SET_SERVICES,
					"Set Services Name",
					"AT+BKS=2B9,%1",
					1,
					"xyzzXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY",
					ATCommand.RETURN_VOID, "", 0, 0, false, 0),
			new ATCommand(ATCommand.COMMAND_READ_SERVICES, "Read Services Name",
					"AT+BKR=2B9", 0, "",
					ATCommand.RETURN_TEXT, "Services name", 0, 5, false, 0) };

}
