/*
 * Drives a needle-style sound level meter from headset readings. While the headset mode is IDLE,
 * start runs a Timer that enables level reporting once and then, every UPDATE_DELAY milliseconds,
 * requests a reading unless the service's command queue is backed up and passes the latest level
 * to setDBValue. setDBValue clamps the value, converts it to a needle angle and posts the text
 * update and rotation animation through m_Handler. setNewMode switches between this polling and a
 * mode-specific unavailable message, while stop, which close also calls, disables reporting and
 * cancels the timer.
 */
package com.md.soundid.earprint;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.md.soundid.utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class SoundLevelView extends LinearLayout implements TabulationViewInterface
{
	private final String TAG = "SoundLevel";
	ImageView m_imageview_needle;
	TextView m_textview_db;
	TextView m_textview_db_unit;
	TextView m_textview_state;
	/**
	 * Non-null only while polling; start checks it to avoid a second timer, and stop nulls it so
	 * start can create a new one.
	 */
	Timer m_TimerRefresh;
	/**
	 * Starts at -1 so the setNewMode call in init acts on any other reported mode.
	 */
	int m_CurMode = -1;
	
	/**
	 * Created on the thread that builds the view, so runnables posted from the timer thread run on
	 * that thread's looper, where the views are changed.
	 */
	Handler m_Handler=new Handler();

	public SoundLevelView(Context context)
	{
		super(context);
		init(context);
	}
	public SoundLevelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	protected void init(Context context)
	{
		MyLog.d(TAG, "init");
		LayoutInflater inflatter = LayoutInflater.from(context);
		inflatter.inflate(R.layout.soundlevel_screen, this, true);
		m_imageview_needle=(ImageView)findViewById(R.id.imageview_needle);
		m_textview_db=(TextView)findViewById(R.id.TextView_Decibel);
		m_textview_db_unit=(TextView)findViewById(R.id.TextView_Decibel_Unit);
        ImageButton btn_info = (ImageButton) findViewById(R.id.ImageButton_info);
        btn_info.setOnClickListener(new OnClickListener()
        {
             public void onClick(View v)
             {
                MainActivity main = MainActivity.getMainInstance();
                main.ShowHelp();
             }
        });
		m_textview_state=(TextView)findViewById(R.id.TextView_service_state);
		EarPrintService service = MainActivity.getEP_Service();
		int modeNow=service.getHeadsetMode();
		// Applying the current mode at construction means an IDLE headset starts polling as soon
		// as the view is built.
		setNewMode(modeNow);
	}
	@Override
	public void stop()
	{
		MyLog.d(TAG, "onStop");
		EarPrintService service = MainActivity.getEP_Service();
		if (service != null)
			service.sendEnableListenVolume(false);
		if ( m_TimerRefresh != null )
		{
			m_TimerRefresh.cancel();
			m_TimerRefresh = null;
		}
	}
	/**
	 * Serves as both the poll period and the needle animation length, so each rotation lasts one
	 * poll interval.
	 */
	static final int UPDATE_DELAY=500;
	@Override
	public void start()
	{
		MyLog.d(TAG, "Start");
		if (m_TimerRefresh == null)
		{
			m_TimerRefresh = new Timer();
			// Timer.schedule with a period uses fixed delay, so the 1500 ms sleep in the first run
			// pushes later runs back instead of firing them in a burst.
			m_TimerRefresh.schedule(
					new TimerTask()
					{
						// Stays false until the enable command reports success, so a failed send
						// is retried on the next tick, again followed by the 1500 ms wait.
						boolean bStartSended;
						public void run()
						{
							EarPrintService ep = MainActivity.getEP_Service();
							
							if (!bStartSended)
							{
								bStartSended = ep.sendEnableListenVolume(true);
								try{Thread.sleep(1500);} catch(InterruptedException e){}
							}
							
							// With more than five commands queued the request is skipped, but the
							// last level the service holds is still read and shown.
							if ( ep.getCommandsWaiting() > 5 )
							{
								MyLog.w(TAG, "SoundLevel command delayed");
							}
							else
								ep.askListenVolume();

							int level = MainActivity.getEP_Service().getListenVolume();

							setDBValue(level);
						}
					}  , 0,UPDATE_DELAY
			);
		}
	}
	@Override
	public void close()
	{
		MyLog.d(TAG, "close()");
		stop();
	}
	int m_DbVal = -1;
	/**
	 * Called from the timer thread and from setNewMode, hence synchronized around m_DbVal. Values
	 * of 0 or below and exactly 40 are dropped, any value outside IDLE is forced to 25, and the
	 * result is clamped to 25 to 100.
	 */
	public synchronized void setDBValue(final int value)
	{
		MyLog.d(TAG, "setDBValue="+value);
		if (value > 0)
			if (value != 40 )
			{
				int db_real = value;
				if ( m_CurMode != HeadsetMode.IDLE )
					db_real = 25;
				if ( db_real < 25 )
					db_real = 25;
				else
					if ( db_real > 100 )
						db_real = 100;

				// Skipping an unchanged value avoids restarting the animation on every poll while
				// the level is steady.
				if ( m_DbVal != db_real )
				{
					// dB range 25 to 100 maps to needle rotation -26 to +89 degrees
					final float deg_final = (db_real-25)*1.5333333F+(-26);
					// Example: 60 dB gives 35 * 1.5333333 - 26, about 27.7 degrees, so a move from
					// 25 to 60 animates from -26 to that angle.
					final float deg_from;
					if ( m_DbVal != -1 )
						deg_from = (m_DbVal-25)*1.5333333F+(-26);
					else
						deg_from = deg_final - 2; // no previous animation, start 2 degrees off to force animation
					// Updated before posting, so the next call takes its start angle from this
					// value even if the posted runnable has not run yet.
					m_DbVal = db_real;
					final int db = db_real;
					m_Handler.post(new Runnable(){
						public void run()
						{
							m_textview_db.setText((new Integer(db)).toString());
							if ( deg_final != -1 )
							{
								MyLog.d(TAG, "degfrom="+deg_from+" degto="+deg_final+" db="+db);
								RotateAnimation anim=new RotateAnimation(deg_from,deg_final,Animation.RELATIVE_TO_SELF,
										0.5f,Animation.RELATIVE_TO_SELF,0.5f);
								// Keeps the needle at the end angle once the animation finishes,
								// since the ImageView itself is never rotated.
								anim.setFillAfter(true);
								anim.setDuration(UPDATE_DELAY);
								m_imageview_needle.startAnimation(anim);
							}
						}
					});
				}
			}
	}
	@Override
	public void setNewMode( int neu_mode )
	{
		if ( m_CurMode != neu_mode )
		{
			m_CurMode = neu_mode;
			if ( m_CurMode != HeadsetMode.IDLE )
			{
				stop();
				// can't go to sound level
				int resMsg = R.string.service_unavailable;
				// Later checks override earlier ones; a mode not listed keeps the generic
				// unavailable text.
				if ( neu_mode==HeadsetMode.CALL )
					resMsg=R.string.service_unavailable_call;
				if ( neu_mode==HeadsetMode.EM )
					resMsg=R.string.service_unavailable_EM;
				if ( neu_mode==HeadsetMode.A2DP )
					resMsg=R.string.service_unavailable_music;
				m_textview_db.setVisibility(INVISIBLE);
				m_textview_db_unit.setVisibility(INVISIBLE);
				// Outside IDLE, setDBValue turns any value into 25, which parks the needle at -26
				// degrees behind the message.
				setDBValue(25);
				m_textview_state.setText(resMsg);
				m_textview_state.setVisibility(VISIBLE);
			}
			else
			{
				// Resets the needle to the bottom of the scale before polling resumes.
				setDBValue(25);
				start();
				m_textview_db.setVisibility(VISIBLE);
				m_textview_db_unit.setVisibility(VISIBLE);
				m_textview_state.setVisibility(INVISIBLE);
			}
		}
	}
}
