/*
 * Drives RecorderActivity under Robolectric with a fake microphone. It checks the monitoring
 * notification, recording to WAV, the filter and gain settings, the microphone switch, muting and
 * the wave view. Each test stores a fresh temporary folder in the "env" preferences, and a
 * Microphone must be built before power is switched on, because its constructor makes it the
 * source for every AudioRecord created afterwards. Reads happen while the test thread sleeps, so
 * tests wait with sleeps or waitFor rather than only idling the looper. The two shadow classes
 * take effect only in tests whose @Config names them.
 */
package net.alrofen.microphone_amplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

	/** Feeds the microphone whole repeats of a pattern, about 440 samples each 10 ms, and notes the source. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Repeated whole in every read, so sample k of a recording is pattern[k % length].
		 */
		final short[] pattern;
		/**
		 * Atomic because the reading thread increments it while the test thread polls it.
		 */
		final AtomicInteger reads = new AtomicInteger();
		/**
		 * Stays -1 until the first AudioRecord is created. It is volatile so that polling from the
		 * test thread sees changes.
		 */
		volatile int audioSource = -1;

		Microphone(short... pattern) {
			this.pattern = pattern;
			// The provider is static, so the latest Microphone serves every record. Each record's
			// source is noted before it is served.
			ShadowAudioRecord.setSourceProvider(record -> {
				audioSource = record.getAudioSource();
				return this;
			});
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Rounds down to whole repeats so every read starts at pattern index 0. With size 1000
			// and a pattern of 8, min gives 444, then 444/8·8 = 440 samples; a pattern of 1 gives
			// 444.
			int n = Math.min(size, 444) / pattern.length * pattern.length;
			for (int i = 0; i < n; i++) {
				data[offset + i] = pattern[i % pattern.length];
			}
			try {
				// Paces reads to about one per 10 ms, so a running capture loop adds several reads
				// per 50 ms.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			reads.incrementAndGet();
			return n;
		}
	}

	/** AudioTrack's volume can't be read back under Robolectric: this notes the last one set. */
	@Implements(AudioTrack.class)
	public static class VolumeAudioTrack extends ShadowAudioTrack {
		/**
		 * Static, so it carries over between tests; tests reset it to -1 first. Volatile because
		 * the audio thread sets it and waitFor reads it.
		 */
		static volatile float volume = -1;

		@Implementation
		protected int setVolume(float gain) {
			volume = gain;
			// Notes the gain and reports success without any real audio output.
			return AudioTrack.SUCCESS;
		}
	}

	/** Robolectric's surface gives no canvas: this one gives a canvas that notes what is drawn. */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceView extends ShadowSurfaceView {
		/**
		 * A single canvas is returned on every lock, so its drawing history accumulates across
		 * frames.
		 */
		final Canvas canvas = new Canvas();
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return canvas;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private File folder;
	private ActivityController<RecorderActivity> controller;

	@Before
	public void storeFolder() throws Exception {
		// A temporary directory starts empty, so listFiles sees only the recording made by the
		// current test.
		folder = Files.createTempDirectory("voice").toFile();
		app.getSharedPreferences("env", Context.MODE_PRIVATE).edit()
				.putString("folder_voice", folder.getAbsolutePath() + File.separator).commit();
	}

	@After
	public void close() {
		// Destroys only the activity from the latest open(); tests that reopen destroy the earlier
		// one themselves.
		controller.pause().stop().destroy();
	}

	private RecorderActivity open() {
		controller = Robolectric.buildActivity(RecorderActivity.class).setup();
		return controller.get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 checks, 10 ms apart, about 5 s. The final assert fails if the condition never
		// became true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void click(RecorderActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Idles the main looper so that toasts and posted updates from the click are in place
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(RecorderActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int progress(RecorderActivity activity, int id) {
		return ((SeekBar) activity.findViewById(id)).getProgress();
	}

	private static void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private NotificationManager notifications() {
		return app.getSystemService(NotificationManager.class);
	}

	@Test
	public void powerMonitorsWithNotificationAndBackAsksWhileRunning() throws Exception {
		Microphone mic = new Microphone((short) 100);
		RecorderActivity activity = open();
		click(activity, R.id.power_btn);
		assertTrue(((ToggleButton) activity.findViewById(R.id.power_btn)).isChecked());
		// More than two reads shows that capture is actually running.
		waitFor(() -> mic.reads.get() > 2);
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		// The id matches the channel that StartActivity registers.
		assertEquals("net.alrofen.microphone_amplifier", notification.getChannelId());
		assertEquals(activity.getString(R.string.running), shadowOf(notification).getContentText());
		assertEquals(R.drawable.recorder_icon, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(RecorderActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Power off removes the notification and stops reading: over 50 ms a running loop would
		// add about five reads, yet the count must not move.
		click(activity, R.id.power_btn);
		assertEquals(0, shadowOf(notifications()).size());
		int reads = mic.reads.get();
		Thread.sleep(50);
		assertEquals(reads, mic.reads.get());

		// While running, back asks first. Negative keeps the screen; positive finishes it and
		// leaves no notification.
		click(activity, R.id.power_btn);
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_recoder), message());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void backWhileStoppedCloses() {
		RecorderActivity activity = open();
		// Stopped, back finishes at once without any dialog.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void recordSavesTheFilteredAmplifiedSamplesAsWav() throws Exception {
		// Gain 3, input kept from 50 to 20000, output from 400 to 20000: 20000 * 3 clips to 32767,
		// which is over the output range.
		new Microphone((short) 1000, (short) 100, (short) 20, (short) -200, (short) 30000, (short) 5000, (short) 9000,
				(short) 20000);
		// Gain 3 with the ranges set below: 1000 gives 3000, 100 gives 300, which is under the
		// output low, and 20 is under the input low, so both repeat the previous 3000. -200 gives
		// -600, so the ranges apply to magnitude. 30000 is over the input high, so it repeats
		// -600. 5000 gives 15000, and 9000 gives 27000, which is over 20000, so it repeats 15000,
		// as does the clipped 20000.
		short[] expected = { 3000, 3000, 3000, -600, -600, 15000, 15000, 15000 };
		RecorderActivity activity = open();
		((SeekBar) activity.findViewById(R.id.gain_bar)).setProgress(3);
		((SeekBar) activity.findViewById(R.id.valume_input_low)).setProgress(50);
		((SeekBar) activity.findViewById(R.id.valume_input_high)).setProgress(20000);
		((SeekBar) activity.findViewById(R.id.valume_output_high)).setProgress(20000);
		((SeekBar) activity.findViewById(R.id.valume_output_low)).setProgress(400);
		click(activity, R.id.power_btn);
		click(activity, R.id.rec_btn);
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// A timestamp name in the yyyyMMdd_HHmmss form with a .wav extension.
		assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.wav"));
		assertEquals(activity.getString(R.string.start_record_note, files[0].getPath()), ShadowToast.getTextOfLatestToast());
		// At about 440 samples per 10 ms, 300 ms records many whole repeats of the 8-sample
		// pattern.
		Thread.sleep(300);
		click(activity, R.id.rec_btn);
		assertEquals(activity.getString(R.string.stop_record_note, files[0].getPath()), ShadowToast.getTextOfLatestToast());

		byte[] wav = Files.readAllBytes(files[0].toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// Canonical 44-byte WAV header, little-endian. The RIFF size at offset 4 is 36 plus the
		// data size, channels sit at 22, bits per sample at 34, and the data size at 40.
		int dataSize = wav.length - 44;
		assertTrue(dataSize > 0);
		assertEquals(36 + dataSize, header.getInt(4));
		assertEquals(1, header.getShort(22));
		assertEquals(16, header.getShort(34));
		assertEquals(dataSize, header.getInt(40));
		for (int i = 0; i < dataSize / 2; i++) {
			assertEquals(expected[i % 8], header.getShort(44 + 2 * i));
		}
	}

	@Test
	public void powerOffFinishesTheRecording() throws Exception {
		new Microphone((short) 7);
		RecorderActivity activity = open();
		click(activity, R.id.power_btn);
		click(activity, R.id.rec_btn);
		Thread.sleep(100);
		// Power off while recording must stop the recording and finish its header.
		click(activity, R.id.power_btn);
		assertFalse(((ToggleButton) activity.findViewById(R.id.rec_btn)).isChecked());
		try (RandomAccessFile wav = new RandomAccessFile(folder.listFiles()[0], "r")) {
			wav.seek(40);
			// readInt is big-endian, so reverseBytes turns the little-endian data size into its
			// value before comparing with the length minus 44.
			assertEquals(wav.length() - 44, Integer.reverseBytes(wav.readInt()));
		}
	}

	@Test
	public void recordNeedsPowerAndAFolder() {
		RecorderActivity activity = open();
		// Recording without power gives a toast and leaves the button unchecked.
		click(activity, R.id.rec_btn);
		assertEquals(activity.getString(R.string.start_wiretap_first), ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) activity.findViewById(R.id.rec_btn)).isChecked());
		controller.pause().stop().destroy();

		// Removing the stored path makes the screen report init_error on opening and again on any
		// attempt to record.
		app.getSharedPreferences("env", Context.MODE_PRIVATE).edit().clear().commit();
		activity = open();
		assertEquals(activity.getString(R.string.init_error), ShadowToast.getTextOfLatestToast());
		click(activity, R.id.power_btn);
		click(activity, R.id.rec_btn);
		assertEquals(activity.getString(R.string.init_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = VolumeAudioTrack.class)
	public void muteSetsVolumeAndIsSaved() throws Exception {
		new Microphone((short) 1);
		// The volume is static, so it is reset before this test.
		VolumeAudioTrack.volume = -1;
		RecorderActivity activity = open();
		// Mute is on by default, so once running the track volume must reach 0. Unmuting sets it
		// to 1 and saves SP_MUTE false in the activity's own preferences.
		assertTrue(((ToggleButton) activity.findViewById(R.id.mute_btn)).isChecked());
		click(activity, R.id.power_btn);
		waitFor(() -> VolumeAudioTrack.volume == 0);
		click(activity, R.id.mute_btn);
		assertEquals(1, VolumeAudioTrack.volume, 0);
		assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("SP_MUTE", true));
	}

	@Test
	public void micSwitchRestartsOnTheOtherSourceAndKeepsRecording() throws Exception {
		Microphone mic = new Microphone((short) 1);
		RecorderActivity activity = open();
		click(activity, R.id.power_btn);
		click(activity, R.id.rec_btn);
		// The default source is CAMCORDER. Switching restarts capture on MIC, saves SP_MIC2 true
		// and keeps recording, with a new start note as the latest toast.
		waitFor(() -> mic.audioSource == MediaRecorder.AudioSource.CAMCORDER);
		click(activity, R.id.mic_btn);
		waitFor(() -> mic.audioSource == MediaRecorder.AudioSource.MIC);
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("SP_MIC2", false));
		assertTrue(((ToggleButton) activity.findViewById(R.id.rec_btn)).isChecked());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.start_record_note, "")));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.switch_to_front_mic)));
	}

	@Test
	public void rangesKeepLowBelowHighAndShowInLabels() {
		RecorderActivity activity = open();
		// The gain label starts at gain 1.
		assertEquals(activity.getString(R.string.xview_audio_gain, 1), text(activity, R.id.audio_gain));
		((SeekBar) activity.findViewById(R.id.valume_input_high)).setProgress(300);
		((SeekBar) activity.findViewById(R.id.valume_input_low)).setProgress(500);
		// Raising the low above the high pushes the high up with it: 300 then 500 gives 500 for
		// both.
		assertEquals(500, progress(activity, R.id.valume_input_high));
		assertEquals(activity.getString(R.string.xview_input_filter, 500, 500), text(activity, R.id.input_filter));
		((SeekBar) activity.findViewById(R.id.valume_output_low)).setProgress(800);
		((SeekBar) activity.findViewById(R.id.valume_output_high)).setProgress(600);
		// Lowering the output high under its low pulls the low down with it: 800 then 600 gives
		// 600 for both.
		assertEquals(600, progress(activity, R.id.valume_output_low));
		assertEquals(activity.getString(R.string.xview_output_filter, 600, 600), text(activity, R.id.output_filter));
	}

	@Test
	public void adjustersStepAndSettingsAreRestored() {
		RecorderActivity activity = open();
		// One click of an adjuster steps by 10.
		click(activity, R.id.input_low_up);
		assertEquals(10, progress(activity, R.id.valume_input_low));

		// A long press keeps stepping the output high down by 5 from 32768 until the touch is
		// released.
		activity.findViewById(R.id.output_high_down).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		activity.findViewById(R.id.output_high_down).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		int high = progress(activity, R.id.valume_output_high);
		// Requires at least two steps and a whole number of steps of 5.
		assertTrue(high < 32768 - 5 && (32768 - high) % 5 == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After release the value must stay where it was.
		assertEquals(high, progress(activity, R.id.valume_output_high));
		controller.pause().stop().destroy();

		// A reopened screen restores every value from the activity's preferences, labels included.
		activity = open();
		assertEquals(10, progress(activity, R.id.valume_input_low));
		assertEquals(high, progress(activity, R.id.valume_output_high));
		assertEquals(activity.getString(R.string.xview_output_filter, 0, high), text(activity, R.id.output_filter));
	}

	@Test
	public void resetAsksThenRestoresTheDefaults() {
		RecorderActivity activity = open();
		// Changing the wave style also saves "type", so the reset check covers that key as well.
		click(activity, R.id.xview);
		((SeekBar) activity.findViewById(R.id.gain_bar)).setProgress(40);
		click(activity, R.id.input_low_up);
		click(activity, R.id.reset_btn);
		assertEquals(activity.getString(R.string.reset_note), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// Reset gives back gain 1 and input low 0.
		assertEquals(1, progress(activity, R.id.gain_bar));
		assertEquals(0, progress(activity, R.id.valume_input_low));
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		// The keys are removed rather than rewritten with default values.
		assertFalse(settings.contains("type") || settings.contains("SP_INPUT_LOW"));
	}

	@Test
	@Config(shadows = CanvasSurfaceView.class)
	public void waveViewSwitchesStyleAndDrawsWhileRunning() throws Exception {
		Microphone mic = new Microphone((short) -100, (short) 50);
		RecorderActivity activity = open();
		XView view = activity.findViewById(R.id.xview);
		click(activity, R.id.xview);
		assertEquals(activity.getString(R.string.xview_wave_drawing, 1), ShadowToast.getTextOfLatestToast());
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("type", 0));

		CanvasSurfaceView surface = Shadow.extract(view);
		// The surface callbacks are called by hand with a 200×100 size, since Robolectric does not
		// create the surface.
		view.surfaceCreated(surface.getHolder());
		view.surfaceChanged(surface.getHolder(), 0, 200, 100);
		ShadowLegacyCanvas canvas = Shadow.extract(surface.canvas);
		// Clears anything drawn before power is on, so the history holds only live frames.
		canvas.resetCanvasHistory();
		click(activity, R.id.power_btn);
		waitFor(() -> mic.reads.get() > 10);
		click(activity, R.id.power_btn);
		assertTrue(canvas.getLinePaintHistoryCount() > 0);
		// The first text drawn is the current-input label with 100, the magnitude of the pattern's
		// -100 sample.
		assertEquals(activity.getString(R.string.xview_current_input) + " 100", canvas.getDrawnTextEvent(0).text);
		controller.pause().stop().destroy();

		activity = open();
		// Style 1 was saved, so one click on a new screen moves on to style 2.
		click(activity, R.id.xview);
		assertEquals(activity.getString(R.string.xview_wave_drawing, 2), ShadowToast.getTextOfLatestToast());
	}
}
