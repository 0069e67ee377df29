/*
 * Shows a 4-by-6 grid for choosing a sound preset for the headset's current mode, with one
 * 24-entry preset table each for call, A2DP and environment mode. Touching a cell turns its column
 * and row into a table index and only records the preset in m_current_sound_param. A timer started
 * by start() sends that value to the service every 500 ms, but only when it differs from the value
 * last sent. setNewMode rebuilds the layout on each mode change and places the grid at the preset
 * the service last reported. The static applyNewPresetForMode sends a preset saved in the
 * Activity's preferences without needing a view.
 */
package com.md.soundid.earprint;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.md.soundid.utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class PersonalSoundView extends LinearLayout implements TabulationViewInterface
{
	
	static final int SOUND_SETTING_CALL = 0;
	static final int SOUND_SETTING_A2DP = 1;
	static final int SOUND_SETTING_EM = 2;
	
	/**
	 * Rows are indexed by SOUND_SETTING_CALL, SOUND_SETTING_A2DP and SOUND_SETTING_EM. Each row
	 * holds 24 values, one per grid cell, stored row by row, so cell (x, y) is entry y*4 + x.
	 */
	static final int m_soundsettings[][] = { 
		{0x2200, 0x2230, 0x2260, 0x2290,			// Call
		 0x3202, 0x3232, 0x3262, 0x3292,
		 0x3204, 0x3234, 0x3264, 0x3294,
		 0x3209, 0x3239, 0x3269, 0x3299,					
		 0x320B, 0x323B, 0x326B, 0x328B,		
		 0x320C, 0x322C, 0x324C, 0x326C },

		{0x0101, 0x0201, 0x0301, 0x0401,			// A2DP
		 0x0502, 0x0602, 0x0702, 0x0802,							 
		 0x0903, 0x0A03, 0x0B03, 0x0C03,								 
		 0x0D04, 0x0E04, 0x0F04, 0x1004,	 					
		 0x1105, 0x1205, 0x1305, 0x1405, 				
		 0x1506, 0x1606, 0x1706, 0x1806 },

		{0x0011, 0x0021, 0x0031, 0x0041,			// Env. Mode
		 0x0012, 0x0022, 0x0032, 0x0042,							
		 0x0013, 0x0023, 0x0033, 0x0043,							
		 0x0014, 0x0024, 0x0034, 0x0044,				
		 0x0015, 0x0025, 0x0035, 0x0045,							
		 0x0016, 0x0026, 0x0036, 0x0046 } };

	/**
	 * Default table index for each row. Index 13 is cell x=1, y=3, because 13/4 = 3 and 13 - 12 =
	 * 1. Index 8 is cell x=0, y=2.
	 */
	static final int m_default_sound_param_ix[] = { 13,8,8 };
	
	private static final String TAG = "PersonalSound";

	boolean m_bInitFinished = false;
	Handler m_Handler = new Handler();
	int m_CurMode = -1;
    
	/**
	 * The product of m_nb_grid_X and m_nb_grid_Y is 24, the length of each table row. setNewMode
	 * only logs an error when the two differ.
	 */
	int m_nb_grid_X = 4;
	int m_nb_grid_Y = 6;

    
	public class GridLocation 
	{
		public int X;
		public int Y;
		GridLocation(int x, int y)
		{
			X = x;
			Y = y;
		}
	}
	
	int m_sdset_mode = 0;
	/**
	 * Holds the chosen preset for each table row. The timer thread reads it, and -1 means nothing
	 * has been chosen.
	 */
	int[] m_current_sound_param = { -1, -1, -1 };
    /**
     * A single value shared by all three rows, holding the preset the timer sent last.
     */
    int m_last_sound_param = -1;
    TextView m_textview_info;
    Timer m_TimerRefresh;

    public PersonalSoundView(Context context) 
    {
        super(context);
        init(context);
    }

    public PersonalSoundView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);      
        init(context);
    }
    
    protected void init(Context context)
    {
    	MyLog.i(TAG, "++init");
 	   	
    	// m_CurMode starts at -1, so this first call builds the layout for any mode other than -1.
    	int mode = MainActivity.getEP_Service().getHeadsetMode();	// Get Current mode
    	setNewMode(mode);
 	    
    	// Done
    	m_bInitFinished = true;
    	MyLog.i(TAG, "--init");
    }

    /**
     * context must be an Activity because of the cast below. -1 and IDLE return without sending
     * anything.
     */
    public static void applyNewPresetForMode( Context context, int mode)
    {
    	if ( mode == -1 || mode == HeadsetMode.IDLE )
    		return;
    	
    	MyLog.i(TAG, "applyNewPresetForMode=" + mode);
    	
    	SharedPreferences settings = ((Activity) context).getPreferences(Activity.MODE_PRIVATE);
    	int sdset_mode = getTableIndexSound(mode);
    	// The key is built from the table row, not the raw mode. Every mode other than A2DP and EM
    	// therefore shares "personal_sound_0".
    	int preset = settings.getInt("personal_sound_" + sdset_mode, -1);
		if ( preset == -1  )
		{
			// Nothing saved for this mode: use its default preset
			preset = m_soundsettings[sdset_mode][m_default_sound_param_ix[sdset_mode]];
			MyLog.e(TAG, "applyNewPresetForMode: Preset NOT FOUND, default to " + preset);
		}

    	if ( mode == HeadsetMode.A2DP )	// A2DP is mode 4, EM is mode 2, otherwise phone
    		MainActivity.getEP_Service().sendA2DPSoundPreset( preset );
    	else if ( mode == HeadsetMode.EM )
    		MainActivity.getEP_Service().sendEnvModeSoundPreset( preset );
    	else 
			MainActivity.getEP_Service().sendPhoneSoundPreset( preset );
	}
    
    
    /**
     * Any mode that is neither A2DP nor EM falls through to the call table, including inactive
     * modes.
     */
    private static int getTableIndexSound( int mode )
    {
    	int mode_ix = 0;
    	if ( mode == HeadsetMode.A2DP )	// A2DP is mode 4, EM is mode 2, otherwise phone
    		mode_ix = SOUND_SETTING_A2DP;
    	else if ( mode == HeadsetMode.EM )
    		mode_ix = SOUND_SETTING_EM;
		else
			mode_ix = SOUND_SETTING_CALL;
    	
    	return mode_ix;
    }
 
    
    @Override
    public void setNewMode(int mode)
    {
    	MyLog.i(TAG, "setNewMode=" + mode);
    	
        // The view is rebuilt only when the mode changes, so calling again with the same mode
        // keeps the grid and the timer untouched.
        if ( m_CurMode != mode )
        {
        	m_sdset_mode = getTableIndexSound(mode);
        	m_CurMode = mode;
        	
        	this.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Only CALL, A2DP and EM get the grid. Every other mode gets the inactive screen.
            boolean bActive = false;
        	
            // Personal sound is available for Phone (1), EM (2) and A2DP (4)
        	if ( mode == HeadsetMode.A2DP || mode == HeadsetMode.EM || mode == HeadsetMode.CALL )
        		bActive = true;
        		
       	    // Is active?
       	    if ( bActive )
       	    {
       	    	inflater.inflate(R.layout.personalsound_screen, this, true);
       	    	
       	    	m_gridView = (GridViewControl)this.findViewById(R.id.grid_view_control);
       	 	    m_gridView.setOnGridViewControlPositionListener(new GridViewControl.OnGridViewControlPositionListener() {
       	 	        @Override
       	 	        public void onPositionChange(boolean bStart, int posX,int posY) 
       	 	        {
       	 	        	MyLog.d(TAG,String.format("PosChanged: %d %d",posX,posY));
       	 	        	
       	 	        	// Row-major index, so touching x=2, y=3 gives 3*4 + 2 = 14.
       	 	        	int indexParam = (posY*m_nb_grid_X)+posX;
       	
       	 	        	if ( indexParam >=  m_soundsettings[m_sdset_mode].length )
       	 	        	{
       	 	        		MyLog.e(TAG, "m_soundsettings: Out of range!");
       	 	        		return;
       	 	        	}
       	 	        	
       	 	        	// Just save what will be sent later
       	 	        	int currentPreset = m_soundsettings[m_sdset_mode][indexParam];
       	 	        	// Only records the preset here. The timer decides when it is sent.
       	 	        	m_current_sound_param[m_sdset_mode] = currentPreset;
       	 	        	MyLog.d(TAG, String.format("NewConfig: Mode %d - %d", m_sdset_mode, currentPreset ));
       	 	        }
				});
       	 	 
       	 	    if ( (m_nb_grid_X*m_nb_grid_Y) != m_soundsettings[m_sdset_mode].length )
       	 	    	MyLog.e(TAG,"Grid must be the same size than parameters!");

   	 	    	// Get last preset sent from each mode
   	 	    	int prevPreset; 
       	 	    // The preset is read back from the service for the new mode, so the grid opens
       	 	    // where that mode was last set.
       	 	    if ( mode == HeadsetMode.A2DP )
           	 	   prevPreset = MainActivity.getEP_Service().getA2DPSoundPreset();
       	 	    else if ( mode == HeadsetMode.EM )
           	 	   prevPreset = MainActivity.getEP_Service().getEnvModeSoundPreset();
       	 	    else
           	 	   prevPreset = MainActivity.getEP_Service().getPhoneSoundPreset();
       	 	   
       	 	    // Save
       	 	    m_current_sound_param[m_sdset_mode] = prevPreset;
       	 	    
       	 	   	// If we do not have anything saved, then use defaults
       	 	    if ( prevPreset == -1 || prevPreset == 0 )
       	 	    {
    	 			// -1 and 0 both count as nothing saved. m_current_sound_param takes this
    	 			// default too, so the timer sends it.
    	 			prevPreset = m_soundsettings[m_sdset_mode][m_default_sound_param_ix[m_sdset_mode]];
    	 			m_current_sound_param[m_sdset_mode] = prevPreset;
    	 			MyLog.e(TAG, "setNewMode: Preset NOT FOUND, default to " + prevPreset);
       	 		}

       	 	    // Set Grid location
       	 	    GridLocation loc = getGridLocationFromValue( prevPreset );
       	 	    // getGridLocationFromValue may itself replace m_current_sound_param when
       	 	    // prevPreset is not in the table.
       	 	    m_gridView.setPosition(loc.X,loc.Y);
       	 	    
       	 	    // Start Timer
       	 	    start();
       	 	    
       	    }
       	    else	// Info screen
       	    {
       	    	m_gridView = null;

       	    	// m_gridView is cleared before this layout is inflated, so no grid listener from
       	    	// the previous mode remains in use.
       	    	inflater.inflate(R.layout.personalsound_innactive_screen, this, true);
       	    	
                // Links
       	    	m_textview_info = (TextView) findViewById(R.id.textview_info);
            	Linkify.addLinks( m_textview_info, Linkify.ALL);
            	
            	// Stops sending presets while no grid is shown.
            	stop();
       	    }       	    
        }
    }
        

	GridViewControl m_gridView;


	/**
	 * Searches the current mode's row linearly and keeps the first match. A value that is not
	 * found falls back to the row's default index and also stores that default as the current
	 * preset. Index 9 converts to y = 9/4 = 2 and x = 9 - 8 = 1.
	 */
	public GridLocation getGridLocationFromValue( int value )
	{
		int nFound = -1;
		for ( int i = 0; i < m_soundsettings[m_sdset_mode].length && nFound == -1; i++)
		{
			if ( m_soundsettings[m_sdset_mode][i] == value )
				nFound = i;
		}
		
		if ( nFound == -1 )
		{
			MyLog.e(TAG, "getGridLocationFromValue: Default value " + value + " not found in mode " + m_sdset_mode);	
				
    	 	// Default index for this mode
    	 	nFound = m_default_sound_param_ix[m_sdset_mode];
    	 	
    	 	// Save this
    	 	m_current_sound_param[m_sdset_mode] = m_soundsettings[m_sdset_mode][nFound];   
    	}
		
		// Convert index into matrix coordinate
		int y = nFound/m_nb_grid_X;
		int x = nFound - m_nb_grid_X*y;
		
		return new GridLocation(x,y);
	}


	/**
	 * Cancels the timer and clears the reference, so a later start() creates a new one.
	 */
	@Override
	public void stop() 
	{
		MyLog.d(TAG, "onStop");
	
		if ( m_TimerRefresh != null)	
    	{
    		m_TimerRefresh.cancel();
    		m_TimerRefresh = null;
    	}
	}


	/**
	 * Does nothing if a timer already exists. Otherwise the first check runs after 500 ms and then
	 * every 500 ms.
	 */
	@Override
	public void start() 
	{	
		MyLog.d(TAG, "Start");
		
		// Create Timer
	    if ( m_TimerRefresh == null )
		{
			m_TimerRefresh = new Timer();
			m_TimerRefresh.schedule( new TimerTask() 
   	     	{
   	     	 	@Override 
   	     		public void run()           
   	     		{	// Send 
   	     			// This runs on the Timer's background thread, not the UI thread. Comparing
   	     			// with the last value sent avoids sending the same preset again.
   	     			if ( m_current_sound_param[m_sdset_mode] != m_last_sound_param )
   	     			{
   	     				 m_last_sound_param = m_current_sound_param[m_sdset_mode];
   	     				
   	     				 // The target is chosen from the service's current headset mode, not from
   	     				 // m_CurMode. For any other mode the value is marked as sent but nothing
   	     				 // goes out.
   	     				 int mode = MainActivity.getEP_Service().getHeadsetMode();   	     				 
   	     				 if ( mode == HeadsetMode.CALL )
   	     					MainActivity.getEP_Service().sendPhoneSoundPreset( m_last_sound_param );
   	     				 else if ( mode == HeadsetMode.EM )
   	     					MainActivity.getEP_Service().sendEnvModeSoundPreset( m_last_sound_param );
   	     				 else if ( mode == HeadsetMode.A2DP )
   	     					MainActivity.getEP_Service().sendA2DPSoundPreset( m_last_sound_param );
   	     				 
   	     				 MyLog.i(TAG, "SendNewParam=" + m_last_sound_param  );
   	     			}  	     			
   	     		}     
   	     		
   	     	},  500, 500 );	// Each 500 ms  
		}
	}


	/**
	 * Closing only stops the timer. The layout is left in place.
	 */
	@Override
	public void close() 
	{
		// Simple stop
		stop(); 
	}

    
};
