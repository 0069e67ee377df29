/*
 * Shows the headset battery as a ten-step icon and a percentage, along with the app and firmware
 * versions. init inflates the layout, fills the version line, forces a first render and calls
 * start. start runs a Timer whose background task asks EarPrintService for a new reading. It then
 * posts to m_Handler, where setBatValue reads the service's current level and redraws. stop
 * cancels the timer, and close only calls stop.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.md.soundid.earprint.ui.AndroidUtil;
import com.md.soundid.utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays battery level on screen and periodically updates battery level value.
 */
public class BatteryLevelView extends LinearLayout implements TabulationViewInterface {
    private static final String TAG = "BatteryLevel";

    /**
     * Holds the last mode passed to setNewMode; nothing else in this class reads it.
     */
    int    m_CurMode = -1;
    Timer  m_TimerRefresh;
    ImageView m_imageview_battery;
    TextView m_textview_level;
    TextView m_textview_info;
    /**
     * Built with no looper argument, so it is tied to the thread that creates the view; runnables
     * posted from the timer thread run there, where views may be changed.
     */
    Handler     m_Handler = new Handler();
    static final int UPDATE_DELAY_LONG  = 4000;
    static final int UPDATE_DELAY_SHORT = 400;
    /**
     * Static, so every instance shares it; the timer task sets the long delay once a non-negative
     * level is read and the short one otherwise.
     */
    static int UPDATE_DELAY = UPDATE_DELAY_SHORT;

    String m_app_version = "";
    String m_firm_version = "";

    // Current battery level
    float m_bat_level = -1;

    // Battery level constants
    final float[] m_BatLevels = {3.61f, 3.7f, 3.74f, 3.76f, 3.79f, 3.82f, 3.86f, 3.92f, 3.98f, 4.08f};

    public BatteryLevelView(Context context) {
        super(context);
        init(context);
    }

    public BatteryLevelView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    protected void init(Context context){

        MyLog.d(TAG, "onCreate");
        LayoutInflater.from(context).inflate(R.layout.batterylevel_screen, this, true);

        m_imageview_battery = (ImageView) findViewById(R.id.imageview_battery);
        m_textview_level = (TextView) findViewById(R.id.TextView_level);
        m_textview_info = (TextView) findViewById(R.id.TextView_info);

        // Prepare help button
        final ImageButton btn_info = (ImageButton) findViewById(R.id.ImageButton_info);
        btn_info.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MainActivity main = MainActivity.getMainInstance();
                main.ShowHelp();
            }
        });

        m_app_version = AndroidUtil.getAppVersion(getContext());
        EarPrintService.FirmVersion fv = MainActivity.getEP_Service().getFirmVersion();
        // "???" is shown while the service has no firmware version.
        m_firm_version = (fv != null) ? fv.getSimpleVer() : "???";
        String info = String.format(getResources().getString(R.string.battery_detail), m_app_version, m_firm_version);
        m_textview_info.setText(info);

        // Shows 0% before any reading arrives.
        setBatValue(0);

        start();
    }

    protected void setBatValue(float value)
    {
        MyLog.d(TAG, "setBatValue=" + value);

        // Update screen only if value has changed
        if(m_bat_level != value)
        {
            // A negative reading means no value yet: it is stored as 0 and shows the 0% icon with
            // the updating label. A later negative value still differs from the stored 0, so each
            // one redraws.
            m_bat_level = (value>=0) ? value : 0;

            int percent_bat = 0;
            // Example: 3.80 is not below any threshold up to 3.79 but is below 3.82, so it gives
            // 50%.
            if(m_bat_level < m_BatLevels[0]) percent_bat=0;             // 0%
            else if(m_bat_level < m_BatLevels[1]) percent_bat=10;       // 10%
            else if(m_bat_level < m_BatLevels[2]) percent_bat=20;       // 20%
            else if(m_bat_level < m_BatLevels[3]) percent_bat=30;       // 30%
            else if(m_bat_level < m_BatLevels[4]) percent_bat=40;       // 40%
            else if(m_bat_level < m_BatLevels[5]) percent_bat=50;       // 50%
            else if(m_bat_level < m_BatLevels[6]) percent_bat=60;       // 60%
            else if(m_bat_level < m_BatLevels[7]) percent_bat=70;       // 70%
            else if(m_bat_level < m_BatLevels[8]) percent_bat=80;       // 80%
            else if(m_bat_level < m_BatLevels[9]) percent_bat=90;       // 90%
            else percent_bat = 100;

            int bat_res_id = 0;
            switch(percent_bat){
                case 10: bat_res_id = R.drawable.battery_10percent; break;
                case 20: bat_res_id = R.drawable.battery_20percent; break;
                case 30: bat_res_id = R.drawable.battery_30percent; break;
                case 40: bat_res_id = R.drawable.battery_40percent; break;
                case 50: bat_res_id = R.drawable.battery_50percent; break;
                case 60: bat_res_id = R.drawable.battery_60percent; break;
                case 70: bat_res_id = R.drawable.battery_70percent; break;
                case 80: bat_res_id = R.drawable.battery_80percent; break;
                case 90: bat_res_id = R.drawable.battery_90percent; break;
                case 100: bat_res_id = R.drawable.battery_100percent; break;
                default: bat_res_id = R.drawable.battery_0percent; break;
            }

            m_imageview_battery.setImageResource(bat_res_id);
            // Tests the raw value rather than m_bat_level, because only the raw value keeps the
            // sign that selects the updating label.
            String s = value >= 0 ? String.format("%d%%", percent_bat): getContext().getString(R.string.label_value_updating);
            m_textview_level.setText(s);
        }
    }

    public void stop() {
        MyLog.d(TAG, "onStop");

        if(m_TimerRefresh != null){
            m_TimerRefresh.cancel();
            m_TimerRefresh = null;
        }
    }

    public void start() {
        MyLog.d(TAG, "Start");

        // A second start does nothing while a timer exists; stop must clear the field before start
        // can schedule again.
        if (m_TimerRefresh == null) {
            m_TimerRefresh = new Timer();
            m_TimerRefresh.schedule(new TimerTask() {

                @Override
                public void run() {

                    EarPrintService ep = MainActivity.getEP_Service();
                    // Send request to the device to send back battery level
                    if(ep.getCommandsWaiting() > 5)
                    {
                        MyLog.w(TAG, "refreshBat command delayed");
                    } else {
                        ep.askBatteryLevel();
                    }

                    // Update screen with new value
                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {

                            EarPrintService ep = MainActivity.getEP_Service();
                            float level = ep.getBatteryLevel();
                            setBatValue(level);

                            // The chosen delay only takes effect the next time start schedules a
                            // timer, since the period is read when schedule is called.
                            if(level >= 0)
                            {
                                UPDATE_DELAY = UPDATE_DELAY_LONG;
                            } else{
                                UPDATE_DELAY = UPDATE_DELAY_SHORT;
                            }
                        }
                    });
                }
            }, 0, UPDATE_DELAY);
        }

    }

    public void close(){
        stop();
    }

    public void setNewMode(int curMode){
        if(m_CurMode != curMode){
            m_CurMode = curMode;
        }
    }
}
