/*
 * Screen that drives an AudioAmplifier, which draws into the XView. The power toggle starts and
 * stops monitoring from a chosen microphone source, and the record toggle saves the monitored
 * audio to a WAV file in the folder stored under "folder_voice". Seek bars set the gain and the
 * input and output amplitude limits, and each change goes straight to the engine. saveSettings
 * writes the controls to the activity's preferences and loadSettings reads them back, then
 * restarts monitoring so a new source takes effect. While monitoring runs, an ongoing notification
 * with id 2 is shown.
 */
package net.alrofen.microphone_amplifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class RecorderActivity extends AppCompatActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Posts and cancels the monitoring notification under the fixed id 2.
	 */
	private NotificationManager notificationManager;
	private Notification notification;

	private XView xView;
	private ToggleButton powerButton;
	private ToggleButton recordButton;
	private ToggleButton muteButton;
	private ToggleButton micButton;
	private SeekBar gainBar;
	private SeekBar inputLowBar;
	private SeekBar inputHighBar;
	private SeekBar outputLowBar;
	private SeekBar outputHighBar;
	private TextView audioGainText;
	private TextView inputFilterText;
	private TextView outputFilterText;

	private String folderPath;
	/**
	 * Path of the WAV file being written, or null when nothing is recording; the stop toast
	 * reports it.
	 */
	private String currentFilePath;

	private AudioAmplifier audioEngine;
	private Toast toast;
	/**
	 * Created at the end of onCreate and used only by the long-press repeat loop.
	 */
	private Handler handler;

	/**
	 * Set by onLongClick and cleared on ACTION_UP; while it is true, the handler keeps reposting
	 * its step message.
	 */
	private boolean longPressing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_recorder);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		FrameLayout adContainerView = findViewById(R.id.ad_view_container);
		AdView adView = new AdView(this);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("RecorderActivity", "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("RecorderActivity", "onAdFailedToLoad:" + errorCode);
			}
		});
		// Ad width is the screen width in dp, with a standard banner as the fallback inside
		// AdHelper.
		adView.setAdSize(AdHelper.getAdSize(this));
		adView.setAdUnitId(getString(R.string.alrofen_banner_recoder));
		adContainerView.addView(adView);
		adView.loadAd(AdHelper.buildAdRequest());

		xView = findViewById(R.id.xview);
		xView.setOnClickListener(this);
		// The engine gets the view so it can draw each captured block; it must exist before
		// loadSettings, which pushes values into it.
		audioEngine = new AudioAmplifier(xView);
		// Restores the drawing style that onClick stored under "type".
		audioEngine.setViewType(getPreferences(Context.MODE_PRIVATE).getInt("type", 0));
		gainBar = findViewById(R.id.gain_bar);
		inputLowBar = findViewById(R.id.valume_input_low);
		inputHighBar = findViewById(R.id.valume_input_high);
		outputLowBar = findViewById(R.id.valume_output_low);
		outputHighBar = findViewById(R.id.valume_output_high);
		powerButton = findViewById(R.id.power_btn);
		muteButton = findViewById(R.id.mute_btn);
		recordButton = findViewById(R.id.rec_btn);
		micButton = findViewById(R.id.mic_btn);
		
		gainBar.setOnSeekBarChangeListener(this);
		inputLowBar.setOnSeekBarChangeListener(this);
		inputHighBar.setOnSeekBarChangeListener(this);
		outputLowBar.setOnSeekBarChangeListener(this);
		outputHighBar.setOnSeekBarChangeListener(this);

		bindAdjusterButton(R.id.input_low_down);
		bindAdjusterButton(R.id.input_low_up);
		bindAdjusterButton(R.id.input_high_down);
		bindAdjusterButton(R.id.input_high_up);
		bindAdjusterButton(R.id.output_low_down);
		bindAdjusterButton(R.id.output_low_up);
		bindAdjusterButton(R.id.output_high_down);
		bindAdjusterButton(R.id.output_high_up);

		audioGainText = findViewById(R.id.audio_gain);
		inputFilterText = findViewById(R.id.input_filter);
		outputFilterText = findViewById(R.id.output_filter);

		// The recordings folder comes from the shared "env" preferences, not from this activity's
		// own preferences. When it is null, clickRecord unchecks the record button and does
		// nothing.
		SharedPreferences sp = getSharedPreferences("env", Context.MODE_PRIVATE);
		folderPath = sp.getString("folder_voice", null);
		if (TextUtils.isEmpty(folderPath)) {
			showToast(getString(R.string.init_error));
		}
		// Must run after every bar, button, text view and the engine are assigned, because it
		// writes to all of them.
		loadSettings(false);

		// A message with what 0 carries an adjuster button id in arg1 and moves that bar by 5. It
		// reposts itself after 5 ms while the button is held, so a long press steps the bar by 5
		// roughly every 5 ms until the finger lifts.
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					adjustProgress(msg.arg1, 5);
					if (longPressing) {
						handler.sendMessageDelayed(handler.obtainMessage(0, msg.arg1, 0), 5);
					}
				}
				return true;
			}
		};
		handler = new Handler(callback);
	}

	/**
	 * While the engine runs, leaving asks for confirmation first. "Yes" stops monitoring, which
	 * finishes any open recording and removes the notification, and then closes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (audioEngine.running) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopMonitoring(false);
					finish();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exit_recoder));
			builder.setPositiveButton(getString(R.string.yes), listener);
			builder.setNegativeButton(getString(R.string.no), null);
			builder.create().show();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the engine and finishes any file even when the activity ends without going through
		// onBackPressed.
		stopMonitoring(false);
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so startMonitoring, which reads SP_MIC2 back from preferences,
	 * sees the new value at once. The keys match those read in loadSettings.
	 */
	private void saveSettings() {
		getPreferences(Context.MODE_PRIVATE).edit()
				.putBoolean("SP_MIC2", micButton.isChecked())
				.putBoolean("SP_MUTE", muteButton.isChecked())
				.putInt("SP_INPUT_LOW", inputLowBar.getProgress())
				.putInt("SP_INPUT_HIGH", inputHighBar.getProgress())
				.putInt("SP_OUTPUT_LOW", outputLowBar.getProgress())
				.putInt("SP_OUTPUT_HIGH", outputHighBar.getProgress())
				.putInt("SP_GAIN", gainBar.getProgress()).commit();
	}

	/**
	 * With clear true, every key in the activity's preferences is erased, including the stored
	 * drawing style, so the defaults apply: mute on, MIC2 off, gain 1, and both ranges 0 to 32768.
	 * The labels are set by hand here because setProgress with an unchanged value does not call
	 * onProgressChanged. Each low bar is set before its high bar so the clamping in
	 * onProgressChanged sees the final pair.
	 */
	private void loadSettings(boolean clear) {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (clear) {
			settings.edit().clear().commit();
		}
		muteButton.setChecked(settings.getBoolean("SP_MUTE", true));
		micButton.setChecked(settings.getBoolean("SP_MIC2", false));

		gainBar.setProgress(settings.getInt("SP_GAIN", 1));
		String text = getString(R.string.xview_audio_gain, gainBar.getProgress());
		audioGainText.setText(text);
		inputLowBar.setProgress(settings.getInt("SP_INPUT_LOW", 0));
		inputHighBar.setProgress(settings.getInt("SP_INPUT_HIGH", 32768));
		text = getString(R.string.xview_input_filter, inputLowBar.getProgress(),
				inputHighBar.getProgress());
		inputFilterText.setText(text);

		outputLowBar.setProgress(settings.getInt("SP_OUTPUT_LOW", 0));
		outputHighBar.setProgress(settings.getInt("SP_OUTPUT_HIGH", 32768));
		text = getString(R.string.xview_output_filter, outputLowBar.getProgress(),
				outputHighBar.getProgress());
		outputFilterText.setText(text);

		// Mute is not a seek bar, so it is pushed to the engine by hand; restartMonitoring then
		// applies the restored mic choice if monitoring is on.
		audioEngine.setMuted(muteButton.isChecked());
		restartMonitoring();
	}

	/**
	 * Registers the button for both long click, which starts the repeat loop, and touch, which
	 * stops it on release.
	 */
	private void bindAdjusterButton(int btnId) {
		findViewById(btnId).setOnLongClickListener(this);
		findViewById(btnId).setOnTouchListener(this);
	}

	/**
	 * Saves before restarting because startMonitoring takes the source from the stored SP_MIC2,
	 * not from the button. Checked means MediaRecorder.AudioSource.MIC and unchecked means
	 * CAMCORDER.
	 */
	public void clickSwitchMic(View view) {
		boolean isFront = ((ToggleButton) view).isChecked();
		saveSettings();
		showToast(isFront ? getString(R.string.switch_to_front_mic) : getString(R.string.switch_to_rear_mic));
		restartMonitoring();
	}

	public void clickRecord(View view) {
		if (folderPath == null) {
			((ToggleButton) view).setChecked(false);
			return;
		}
		if (((ToggleButton) view).isChecked()) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	public void clickMute(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		audioEngine.setMuted(on);
		saveSettings();
	}

	/**
	 * Cancels the toast still on screen, so rapid messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showErrorToast(String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * When restarting, the notification is left for startMonitoring to post again. Buttons are
	 * unchecked even when the engine was not running. Any file is finished before the engine stops.
	 */
	private void stopMonitoring(boolean restarting) {
		powerButton.setChecked(false);
		recordButton.setChecked(false);
		if (audioEngine.running) {
			stopRecording();
			audioEngine.stop();
		}
		if (!restarting) {
			cancelNotification();
		}
	}

	/**
	 * Sets the power button itself, so a restart triggered by loadSettings or the mic switch
	 * leaves it checked.
	 */
	private void startMonitoring() {
		boolean front = getPreferences(Context.MODE_PRIVATE).getBoolean("SP_MIC2", false);
		audioEngine.start(front ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);
		powerButton.setChecked(true);
		showNotification();
	}

	/**
	 * folderPath is joined to the timestamp with no separator, so it must already end with one. A
	 * false return from startSavingToFile, or an IOException, leaves the record button unchecked.
	 */
	private void startRecording() {
		try {
			currentFilePath = folderPath + TimeUtil.timestamp() + ".wav";
			if (audioEngine.startSavingToFile(currentFilePath)) {
				recordButton.setChecked(true);
				showToast(getString(R.string.start_record_note, currentFilePath));
			} else {
				showToast(getString(R.string.start_wiretap_first));
				recordButton.setChecked(false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			showErrorToast(getString(R.string.find_an_error, e.getLocalizedMessage()));
			recordButton.setChecked(false);
		}
	}

	/**
	 * Finishes a file only if the engine is saving, but always unchecks the button and clears the
	 * path, so it can also be called when nothing is recording.
	 */
	private void stopRecording() {
		if (audioEngine.savingToFile) {
			try {
				audioEngine.stopSavingToFile();
				showToast(getString(R.string.stop_record_note, currentFilePath));
			} catch (IOException e) {
				e.printStackTrace();
				showErrorToast(getString(R.string.find_an_error, e.getLocalizedMessage()));
			}
		}
		recordButton.setChecked(false);
		currentFilePath = null;
	}

	public void clickPower(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		if (on) {
			startMonitoring();
		} else {
			stopMonitoring(false);
		}
	}

	/**
	 * Does nothing while stopped. The saving flag is read before stopMonitoring, because
	 * stopRecording clears it. Recording then resumes into a new file with a new timestamp; the
	 * old file is closed.
	 */
	private void restartMonitoring() {
		if (audioEngine.running) {
			boolean savingToFile = audioEngine.savingToFile;
			stopMonitoring(true);
			startMonitoring();
			if (savingToFile) {
				startRecording();
			}
		}
	}

	/**
	 * Confirming resets all stored settings to their defaults through loadSettings(true).
	 */
	public void clickReset(View view) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadSettings(true);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.reset_note));
		builder.setPositiveButton(getString(R.string.yes), listener);
		builder.setNegativeButton(getString(R.string.no), null);
		builder.create().show();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void clickAdjuster(View view) {
		adjustProgress(view.getId(), 10);
		saveSettings();
	}

	/**
	 * Unknown ids change nothing. SeekBar keeps the new value within its own range, and each
	 * change goes through onProgressChanged, which updates the engine and the labels.
	 */
	private void adjustProgress(int id, int inc) {
		switch (id) {
		case R.id.input_low_up:
			inputLowBar.setProgress(inputLowBar.getProgress() + inc);
			break;
		case R.id.input_low_down:
			inputLowBar.setProgress(inputLowBar.getProgress() - inc);
			break;
		case R.id.input_high_up:
			inputHighBar.setProgress(inputHighBar.getProgress() + inc);
			break;
		case R.id.input_high_down:
			inputHighBar.setProgress(inputHighBar.getProgress() - inc);
			break;
		case R.id.output_low_up:
			outputLowBar.setProgress(outputLowBar.getProgress() + inc);
			break;
		case R.id.output_low_down:
			outputLowBar.setProgress(outputLowBar.getProgress() - inc);
			break;
		case R.id.output_high_up:
			outputHighBar.setProgress(outputHighBar.getProgress() + inc);
			break;
		case R.id.output_high_down:
			outputHighBar.setProgress(outputHighBar.getProgress() - inc);
			break;
		}
	}

	/**
	 * Keeps each low bar at or below its high bar by moving the other bar, which re-enters this
	 * method for that bar. Example: with input high at 100, moving input low to 150 sets the
	 * engine minimum to 150, then raises high to 150, and the nested call sets the maximum to 150
	 * and rewrites the label as 150 to 150.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		progress = seekBar.getProgress();
		String text;
		switch (seekBar.getId()) {
		case R.id.gain_bar:
			audioEngine.setGain(progress);
			text = getString(R.string.xview_audio_gain, progress);
			audioGainText.setText(text);
			break;
		case R.id.valume_input_low:
			audioEngine.setMinAmplitude(progress);
			text = getString(R.string.xview_input_filter, inputLowBar.getProgress(),
					inputHighBar.getProgress());
			inputFilterText.setText(text);
			if (progress > inputHighBar.getProgress()) {
				inputHighBar.setProgress(progress);
			}
			break;
		case R.id.valume_input_high:
			audioEngine.setMaxAmplitude(progress);
			text = getString(R.string.xview_input_filter, inputLowBar.getProgress(),
					inputHighBar.getProgress());
			inputFilterText.setText(text);
			if (progress < inputLowBar.getProgress()) {
				inputLowBar.setProgress(progress);
			}
			break;
		case R.id.valume_output_low:
			audioEngine.setMinOutput(progress);
			text = getString(R.string.xview_output_filter, outputLowBar.getProgress(),
					outputHighBar.getProgress());
			outputFilterText.setText(text);
			if (progress > outputHighBar.getProgress()) {
				outputHighBar.setProgress(progress);
			}
			break;
		case R.id.valume_output_high:
			audioEngine.setMaxOutput(progress);
			text = getString(R.string.xview_output_filter, outputLowBar.getProgress(),
					outputHighBar.getProgress());
			outputFilterText.setText(text);
			if (progress < outputLowBar.getProgress()) {
				outputLowBar.setProgress(progress);
			}
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saves once when a drag ends rather than on every progress step.
		saveSettings();
	}

	private void cancelNotification() {
		notificationManager.cancel(2);
	}

	/**
	 * Ongoing and not auto-cancelled, so it stays until cancelNotification. Tapping it reopens
	 * this activity; request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time.
	 */
	private void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "net.alrofen.microphone_amplifier");
		Intent contentIntent = new Intent(this, RecorderActivity.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.running));
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(R.drawable.recorder_icon);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		notification = builder.build();
		notificationManager.notify(2, notification);
	}

	@Override
	public void onClick(View view) {
		// Stores whatever nextViewType returns under "type" so onCreate can restore it.
		if (view == xView) {
			int viewType = audioEngine.nextViewType();
			getPreferences(Context.MODE_PRIVATE).edit().putInt("type", viewType).apply();
			// The toast shows the numeric style index.
			showToast(getString(R.string.xview_wave_drawing, viewType));
		}
	}

	/**
	 * Returning true consumes the long press, so no click follows. The first step is sent at once,
	 * and the callback continues the loop.
	 */
	@Override
	public boolean onLongClick(View view) {
		longPressing = true;
		handler.sendMessage(handler.obtainMessage(0, view.getId(), 0));
		return true;
	}

	/**
	 * Only ACTION_UP ends the loop: the pending step messages are removed and the new values are
	 * saved. Returning false lets the button go on handling the touch, so its long click still
	 * fires.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			handler.removeMessages(0);
			longPressing = false;
			saveSettings();
		}
		return false;
	}
}
