package com.md.soundid.earprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6, 7 and 20: personal sound, sound level and battery. */
public class SoundTest extends AppRun {

	@Test
	public void personalSoundShowsTheHeadsetsPresetAndSendsATouchedCell() throws Exception
	{
		// In mode 4 the app opens on Personal, with the grid's cursor at column 0, row 2.
		headset.mode = 4;
		start();
		final PersonalSoundView personal = (PersonalSoundView) screen();
		GridViewControl grid = personal.m_gridView;
		assertEquals(0, grid.m_nPosX);
		assertEquals(2, grid.m_nPosY);
		touch(grid, MotionEvent.ACTION_DOWN, 2.5f * grid.getWidth() / 4, 3.5f * grid.getHeight() / 6);
		touch(grid, MotionEvent.ACTION_UP, 2.5f * grid.getWidth() / 4, 3.5f * grid.getHeight() / 6);
		waitFor("the touched preset sent", new Callable<Boolean>() {
			public Boolean call() {
				return headset.musicPreset == 0x0F04;
			}
		});

		// Mode 0 replaces the grid with an info text and clears m_gridView.
		headset.mode = 0;
		waitFor("the inactive screen", new Callable<Boolean>() {
			public Boolean call() {
				return personal.m_gridView == null && personal.findViewById(R.id.textview_info) != null;
			}
		});
	}

	@Test
	public void gridCellIsThePresetOfTheModesRowOrItsDefault() throws Exception
	{
		start();
		final EarPrintService ep = MainActivity.getEP_Service();
		int[][] cases = { // mode, preset held, column, row, preset the headset is then sent
				{ 1, 0x3234, 1, 2, 0x3234 }, { 2, 0x0046, 3, 5, 0x0046 }, { 4, 0x1806, 3, 5, 0x1806 },
				{ 1, 0, 1, 3, 0x3239 }, { 2, 0x1234, 0, 2, 0x0013 } };
		for (final int[] c : cases) {
			headset.mode = c[0];
			// All three presets get the same value, so whichever one the mode uses holds c[1].
			headset.phonePreset = headset.envPreset = headset.musicPreset = c[1];
			waitFor("mode " + c[0], new Callable<Boolean>() {
				public Boolean call() {
					return ep.getHeadsetMode() == c[0] && ep.getSoundPreset() == c[1];
				}
			});
			// Leaving Personal and opening it again rebuilds the grid from the current mode and
			// preset.
			click(R.id.ImageButton_level);
			click(R.id.ImageButton_personal);
			GridViewControl grid = ((PersonalSoundView) screen()).m_gridView;
			assertEquals(c[2], grid.m_nPosX);
			assertEquals(c[3], grid.m_nPosY);
			// The sent preset is read from the field the mode uses: phone for 1, environment for
			// 2, music otherwise. In the last case 0x1234 gives the cell 0,2 and the headset is
			// sent 0x0013.
			runFor(700);
			waitFor("preset " + c[4] + " on the headset", new Callable<Boolean>() {
				public Boolean call() {
					return c[4] == (c[0] == 1 ? headset.phonePreset : c[0] == 2 ? headset.envPreset : headset.musicPreset);
				}
			});
		}
	}

	@Test
	public void gridMapsTouchesToCellsWithinItsBounds() throws Exception
	{
		GridViewControl grid = new GridViewControl(RuntimeEnvironment.getApplication());
		// At 403 by 600 a cell is about 100.75 wide and 100 high, so 250,150 falls in column 2,
		// row 1.
		grid.layout(0, 0, 403, 600);
		final List<String> cells = new ArrayList<String>();
		grid.setOnGridViewControlPositionListener(new GridViewControl.OnGridViewControlPositionListener() {
			public void onPositionChange(boolean bStart, int posX, int posY) {
				cells.add(bStart + " " + posX + "," + posY);
			}
		});
		touch(grid, MotionEvent.ACTION_DOWN, 250, 150);
		touch(grid, MotionEvent.ACTION_MOVE, 260, 160);
		touch(grid, MotionEvent.ACTION_MOVE, 402, 700);
		touch(grid, MotionEvent.ACTION_UP, -20, -30);
		touch(grid, MotionEvent.ACTION_DOWN, 10, 10);
		// Five events give three reports: the move within cell 2,1 adds none, and points past an
		// edge land in the edge cell, 402,700 in 3,5 and -20,-30 in 0,0.
		assertEquals("[true 2,1, false 3,5, false 0,0]", cells.toString());
	}

	@Test
	public void soundLevelIsMeasuredInIdleModeOnly() throws Exception
	{
		start();
		click(R.id.ImageButton_level);
		final TextView db = (TextView) view(R.id.TextView_Decibel);
		waitFor("60 dB shown", new Callable<Boolean>() {
			public Boolean call() {
				return headset.meterOn && db.getText().toString().equals("60");
			}
		});
		// The needle is animated while values arrive, and leaving for Tools switches the headset's
		// meter off.
		assertNotNull(view(R.id.imageview_needle).getAnimation());
		click(R.id.ImageButton_tools);
		waitFor("meter off", new Callable<Boolean>() {
			public Boolean call() {
				return !headset.meterOn;
			}
		});

		headset.mode = 2;
		waitFor("environment mode", new Callable<Boolean>() {
			public Boolean call() {
				return MainActivity.getEP_Service().getHeadsetMode() == 2;
			}
		});
		click(R.id.ImageButton_level);
		// In mode 2 the state text explains that the meter is unavailable, and the dB value is
		// hidden.
		assertEquals(main.get().getString(R.string.service_unavailable_EM),
				((TextView) view(R.id.TextView_service_state)).getText().toString());
		assertFalse(db.isShown());
	}

	@Test
	public void soundLevelIsClampedAndModesExplained() throws Exception
	{
		start();
		click(R.id.ImageButton_level);
		SoundLevelView level = (SoundLevelView) screen();
		// stop halts polling, so afterwards only setDBValue changes the text.
		level.stop();
		TextView db = (TextView) view(R.id.TextView_Decibel);
		// Each pair is a value set and the text then shown: 70 stays 70, 10 shows 25, and 150, 0
		// and 40 each show 100.
		int[][] cases = { { 10, 25 }, { 150, 100 }, { 0, 100 }, { 40, 100 }, { 70, 70 } };
		for (int[] c : cases) {
			level.setDBValue(c[0]);
			runFor(0);
			assertEquals(Integer.toString(c[1]), db.getText().toString());
		}
		int[][] modes = { { 1, R.string.service_unavailable_call }, { 4, R.string.service_unavailable_music },
				{ 3, R.string.service_unavailable } };
		for (int[] m : modes) {
			level.setNewMode(m[0]);
			runFor(0);
			assertEquals(main.get().getString(m[1]), ((TextView) view(R.id.TextView_service_state)).getText().toString());
			// After each of these modes the dB text reads 25.
			assertEquals("25", db.getText().toString());
		}
	}

	@Test
	public void batteryShowsUpdatingThenItsStepAndTheVersions() throws Exception
	{
		headset.batteryMillivolts = 3800;
		start();
		click(R.id.ImageButton_battery);
		final TextView level = (TextView) view(R.id.TextView_level);
		// The level reads as updating until the headset answers; 3800 mV then shows 50% and the
		// 50% image.
		waitFor("updating", new Callable<Boolean>() {
			public Boolean call() {
				return level.getText().toString().equals(main.get().getString(R.string.label_value_updating));
			}
		});
		waitFor("50%", new Callable<Boolean>() {
			public Boolean call() {
				return level.getText().toString().equals("50%");
			}
		});
		assertEquals(R.drawable.battery_50percent, imageOf((ImageView) view(R.id.imageview_battery)));
		String info = ((TextView) view(R.id.TextView_info)).getText().toString();
		// The info text carries version numbers, expected here to include 1.0 and 5.4.0.
		assertTrue(info, info.contains("1.0") && info.contains("5.4.0"));
	}

	@Test
	public void batteryStepsAtTheirEdges() throws Exception
	{
		start();
		click(R.id.ImageButton_battery);
		BatteryLevelView battery = (BatteryLevelView) screen();
		battery.stop();
		runFor(0);
		// Volts paired with the expected percent: 3.6 shows 0, the 10% step starts at 3.61, 20% at
		// 3.7, 90% holds up to 4.07, and 100% starts at 4.08.
		float[][] cases = { { 3.6f, 0 }, { 3.61f, 10 }, { 3.69f, 10 }, { 3.7f, 20 }, { 3.98f, 90 }, { 4.07f, 90 },
				{ 4.08f, 100 } };
		for (float[] c : cases) {
			battery.setBatValue(c[0]);
			assertEquals(c[0] + " V", (int) c[1] + "%", battery.m_textview_level.getText().toString());
		}
		// A negative value shows updating with the 0% image.
		battery.setBatValue(-1);
		assertEquals(main.get().getString(R.string.label_value_updating), battery.m_textview_level.getText().toString());
		assertEquals(R.drawable.battery_0percent, imageOf(battery.m_imageview_battery));
	}

	static void touch(View view, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// The down time and event time are equal and no meta state is set.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
