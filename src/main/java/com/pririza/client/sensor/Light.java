/*
 * Turns a button and three seek bars into a colored light panel behind the ISensor interface. The
 * constructor stores the views, shows the panel and calls start, which styles the button from the
 * on/off state and seeds and wires the red, green and blue bars. Every handler shares mLightColor:
 * a bar changes one channel, the end of a drag repaints the panel while the light is on, and
 * lightPower switches the panel between that color and transparent. setColor pushes a color in
 * from outside through the same fields.
 */
package com.pririza.client.sensor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pririza.client.R;
import com.pririza.client.SensorListener;

public class Light implements ISensor {

	private static final String TAG = "Light";

	private Context mContext = null;
	private Button mLightButton = null;
	private SeekBar mSeekBarRed = null;
	private SeekBar mSeekBarGreen = null;
	private SeekBar mSeekBarBlue = null;
	private LinearLayout mLayoutLight = null;

	/**
	 * Shared by every bar handler, lightPower and updateView.
	 */
	private int mLightColor = 0xFF00FFFF; // Default value is cyan
	private boolean mLightIsOn = false;

	public Light(Context context, Button lightButton, LinearLayout layoutLight, SeekBar seekBarRed, SeekBar seekBarGreen,
			SeekBar seekBarBlue) {
		mContext = context;
		mLightButton = lightButton;
		mSeekBarRed = seekBarRed;
		mSeekBarGreen = seekBarGreen;
		mSeekBarBlue = seekBarBlue;
		mLayoutLight = layoutLight;
		mLayoutLight.setVisibility(View.VISIBLE);

		start();
	}

	/**
	 * Runs from start; the initial look must match mLightIsOn because lightPower only runs on the
	 * first click.
	 */
	private void initLightButton() {
		if (mLightIsOn) {
			mLightButton.setBackgroundColor(0xFF00FF00); // Green
			mLightButton.setText(R.string.light_turn_off);
		} else {
			mLightButton.setBackgroundColor(0xFFFF0000); // Red
			mLightButton.setText(R.string.light_turn_on);
		}
		mLightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLightIsOn) {
					lightPower(false);
				} else {
					lightPower(true);
				}
			}
		});
	}

	private void initLightSeekBars() {
		// The bars are seeded before their listeners exist, so this does not write back to
		// mLightColor; with the cyan default the bars read red 0, green 255, blue 255.
		mSeekBarRed.setProgress(Color.red(mLightColor));
		mSeekBarGreen.setProgress(Color.green(mLightColor));
		mSeekBarBlue.setProgress(Color.blue(mLightColor));

		mSeekBarRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The background is repainted only when a drag ends, not on every step, and only
				// while the light is on.
				if (mLightIsOn)
					mLayoutLight.setBackgroundColor(mLightColor);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only this bar's channel comes from progress and the other two are read back, so
				// moving red to 128 from cyan gives Color.rgb(128, 255, 255), 0xFF80FFFF.
				// Color.rgb forces full alpha, so any bar change makes the color opaque.
				int r = progress;
				int g = Color.green(mLightColor);
				int b = Color.blue(mLightColor);
				mLightColor = Color.rgb(r, g, b);
			}
		});
		mSeekBarGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mLightIsOn)
					mLayoutLight.setBackgroundColor(mLightColor);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int r = Color.red(mLightColor);
				int g = progress;
				int b = Color.blue(mLightColor);
				mLightColor = Color.rgb(r, g, b);
			}
		});
		mSeekBarBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mLightIsOn)
					mLayoutLight.setBackgroundColor(mLightColor);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int r = Color.red(mLightColor);
				int g = Color.green(mLightColor);
				int b = progress;
				mLightColor = Color.rgb(r, g, b);
			}
		});
	}

	/**
	 * Keeps the button text, both backgrounds and mLightIsOn in step; the click listener passes
	 * the opposite of the current state.
	 */
	private void lightPower(boolean on) {
		if (on) {
			mLightButton.setText(R.string.light_turn_off);
			mLayoutLight.setBackgroundColor(mLightColor);
			mLightButton.setBackgroundColor(0xFF00FF00); // Green
			mLightIsOn = true;
		} else {
			mLightButton.setText(R.string.light_turn_on);
			// The color is kept in mLightColor, so turning the light back on restores it.
			mLayoutLight.setBackgroundColor(0x00000000); // Transparent
			mLightButton.setBackgroundColor(0xFFFF0000); // Red
			mLightIsOn = false;
		}
	}

	private void updateView() {
		if (mLightIsOn) {
			mLayoutLight.setBackgroundColor(mLightColor);
		}
		// setProgress fires the onProgressChanged handlers with fromUser false; they rebuild
		// mLightColor from the same channel values.
		mSeekBarRed.setProgress(Color.red(mLightColor));
		mSeekBarGreen.setProgress(Color.green(mLightColor));
		mSeekBarBlue.setProgress(Color.blue(mLightColor));
	}

	@Override
	public void start() {
		initLightButton();
		initLightSeekBars();
	}

	@Override
	public void stop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public boolean isSupported() {
		// Needs no hardware, so it reports itself available.
		return true;
	}

	@Override
	public void checkIfSensorIsReady() {

	}

	/**
	 * Repaints at once only while the light is on; otherwise the new color appears at the next
	 * power-on.
	 */
	public void setColor(int color) {
		mLightColor = color;
		updateView();
	}

	@Override
	public void setSensorListener(SensorListener listener) {
		// Nothing has to initialize, so the listener is told it is ready right away.
		listener.onSensorsReady();
	}
}
