/*
 * Drives RecordListActivity under Robolectric against real files in the application's external
 * "voice" folder, whose path is stored in the "env" preferences before each test. Helpers build
 * zero-filled files or a genuine WAV from WavWriter, register fake playback durations with
 * ShadowMediaPlayer, and walk the UI: tap a row, pick a context-menu item by id, answer a dialog,
 * read the options menu. Posted work waits on the paused main looper, so each helper idles it
 * after acting. The conversion tests also poll while work runs off the test thread. close() tears
 * down the controller from the last open(), so every test must call open() at least once.
 */
package net.alrofen.microphone_amplifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

	/**
	 * Robolectric's application, shared with the activity, so preferences and files written here
	 * are what the screen reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private File folder;
	private ActivityController<RecordListActivity> controller;
	private RecordListActivity activity;
	private ListView list;

	/**
	 * Runs before each test. Tests that need no folder path clear the preferences after this has
	 * stored it.
	 */
	@Before
	public void storeFolder() {
		// The folder that the launcher stores, which the manifest's FileProvider serves.
		folder = app.getExternalFilesDir("voice");
		app.getSharedPreferences("env", Context.MODE_PRIVATE).edit()
				.putString("folder_voice", folder.getAbsolutePath() + File.separator).commit();
	}

	@After
	public void close() {
		// Destroys only the activity of the latest open(). A test that opens twice tears the
		// earlier one down itself.
		controller.pause().stop().destroy();
	}

	private void open() {
		// setup() takes the activity through create, start, resume and a visible layout. The idle
		// that follows delivers whatever the screen posted while starting.
		controller = Robolectric.buildActivity(RecordListActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.voice_list);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A one-second 440 Hz tone at 8000 Hz, written by the app's own WavWriter. */
	private File wav(String name) throws IOException {
		// A real WAV is needed wherever the audio itself is read, as in conversion and sharing.
		File file = new File(folder, name);
		WavWriter writer = new WavWriter();
		writer.createFile(file.getPath(), (short) 1, 8000, (short) 16);
		short[] samples = new short[8000];
		for (int i = 0; i < samples.length; i++) {
			// Sample i is 8000·sin(2π·440·i/8000), about a quarter of full 16-bit scale. For i = 2
			// that is 8000·sin(0.22π) ≈ 5099, which the cast truncates toward zero.
			samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
		}
		writer.writeSamples(samples, samples.length);
		writer.finishFile();
		return file;
	}

	private File file(String name, int size) throws IOException {
		File file = new File(folder, name);
		// All zero bytes: the file has the wanted size but holds no audio, so any playback must
		// come from playable().
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	private void playable(File file, int duration) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getPath()),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	private String[] names() {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			// The adapter's items are SortableEntry objects. Their name field is what the ordering
			// assertions compare.
			names[i] = ((SortableEntry) list.getAdapter().getItem(i)).name;
		}
		return names;
	}

	private void tap(int position) {
		// Goes through the list's item-click listener, as a real tap would.
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** The context menu that is showing: its header and its items' ids. */
	private ShadowAlertDialog contextMenu() {
		// Returns the newest AlertDialog, which is the context menu only until another dialog
		// opens.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private int[] menuIds() {
		Adapter items = contextMenu().getAdapter();
		int[] ids = new int[items.getCount()];
		for (int i = 0; i < ids.length; i++) {
			// Ids come out in the order shown, so tests can compare a whole menu with
			// assertArrayEquals.
			ids[i] = ((MenuItem) items.getItem(i)).getItemId();
		}
		return ids;
	}

	private void choose(int itemId) {
		int[] ids = menuIds();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == itemId) {
				// The dialog is clicked by index, so the loop first maps the wanted id to its
				// position.
				contextMenu().clickOnItem(i);
				idle();
				return;
			}
		}
		// Fails loudly when the item is absent, for example the MP3 conversion item on a non-WAV
		// file.
		throw new AssertionError("no such item in the menu");
	}

	private void act(int position, int itemId) {
		tap(position);
		choose(itemId);
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private static String message() {
		// android.R.id.message is the standard message view of an alert dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private Menu optionsMenu() {
		// Read again after each mode change, so added and removed items show up in the assertions.
		return shadowOf(activity).getOptionsMenu();
	}

	private View player() {
		return activity.findViewById(R.id.player_view);
	}

	private int playIcon() {
		// Compares icons by the resource they were created from rather than by pixels.
		return shadowOf(((ImageView) activity.findViewById(R.id.play_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsNewestFirstWithIconsAndSizes() throws Exception {
		// 1536 is 1.5·1024 and 3·1024·1024 is 3 MiB, so the expected sizes show 1024-based units
		// with two decimals above plain bytes. Names are listed in descending order.
		file("20260101_120000.wav", 100);
		file("20260102_120000.mp3", 1536);
		file("20260103_120000.ogg", 3 * 1024 * 1024);
		open();
		assertArrayEquals(new String[] { "20260103_120000.ogg", "20260102_120000.mp3", "20260101_120000.wav" }, names());
		// The .ogg row gets the launcher icon; only wav and mp3 have icons of their own.
		int[] icons = { R.drawable.ic_launcher, R.drawable.voice_icon_mp3, R.drawable.voice_icon_wav };
		String[] sizes = { "3.00M", "1.50K", "100B" };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());
			assertEquals(sizes[i], ((TextView) row.findViewById(R.id.file_size)).getText().toString());
			// Checkboxes stay hidden outside select mode.
			assertEquals(View.GONE, row.findViewById(R.id.file_check).getVisibility());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
	}

	@Test
	public void emptyFolderOrNoFolderShowsTheEmptyView() throws Exception {
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
		// Torn down by hand because the next open() replaces the controller that close() will
		// destroy.
		controller.pause().stop().destroy();

		file("20260101_120000.wav", 100);
		// With the stored path removed, the screen lists nothing even though a file sits in the
		// folder.
		app.getSharedPreferences("env", Context.MODE_PRIVATE).edit().clear().commit();
		open();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
	}

	@Test
	public void tapOrLongPressOpensTheFilesMenu() throws Exception {
		file("a.wav", 10);
		file("b.mp3", 10);
		// Rows sort descending, so row 0 is c.txt. The expected menus grow by type: every file
		// gets share and delete, wav and mp3 add open, and only wav adds the MP3 conversion.
		file("c.txt", 10);
		open();
		tap(0);
		assertEquals("c.txt", contextMenu().getTitle());
		assertArrayEquals(new int[] { R.id.menu_share, R.id.menu_delete }, menuIds());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();

		// A long press on row 1, b.mp3, opens the same menu a tap would.
		list.getChildAt(1).performLongClick();
		idle();
		assertEquals("b.mp3", contextMenu().getTitle());
		assertArrayEquals(new int[] { R.id.menu_open, R.id.menu_share, R.id.menu_delete }, menuIds());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();

		// A tap after a long press heads the menu with the tapped file, not the pressed one.
		tap(2);
		assertEquals("a.wav", contextMenu().getTitle());
		assertArrayEquals(new int[] { R.id.menu_open, R.id.menu_share, R.id.menu_to_mp3, R.id.menu_delete }, menuIds());
	}

	@Test
	public void openPlaysInThePlayerBar() throws Exception {
		// Durations are 3000 and 2000 ms. Descending order puts a.wav at row 1.
		playable(file("a.wav", 10), 3000);
		playable(file("b.wav", 10), 2000);
		open();
		act(1, R.id.menu_open);
		SeekBar bar = activity.findViewById(R.id.time_bar);
		assertEquals(View.VISIBLE, player().getVisibility());
		assertEquals("a.wav", ((TextView) activity.findViewById(R.id.current_name)).getText().toString());
		assertEquals(3000, bar.getMax());
		assertEquals(R.drawable.player_stop, playIcon());
		// idleFor advances the fake clock. Progress must land within 1000 to 1099 ms, allowing
		// under 100 ms of lag in the bar's updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		int played = bar.getProgress();
		assertTrue(played >= 1000 && played < 1100);

		// The first click pauses: a further 1000 ms passes on the clock while progress stays put.
		// The second click resumes.
		activity.findViewById(R.id.play_icon).performClick();
		assertEquals(R.drawable.player_start, playIcon());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(played, bar.getProgress());
		activity.findViewById(R.id.play_icon).performClick();
		assertEquals(R.drawable.player_stop, playIcon());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Resumed playback adds about 500 ms to where it paused.
		assertTrue(bar.getProgress() >= played + 500 && bar.getProgress() < played + 600);

		// Dragging the bar: the seek lands where the thumb is let go, and playback goes on.
		activity.onStartTrackingTouch(bar);
		assertEquals(R.drawable.player_start, playIcon());
		activity.onProgressChanged(bar, 2000, true);
		activity.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(R.drawable.player_stop, playIcon());
		assertEquals(2500, bar.getProgress());
		// At the end the bar is full and the icon offers play again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(R.drawable.player_start, playIcon());
		assertEquals(3000, bar.getProgress());

		// While the bar is open, a tap is expected to switch playback straight to the tapped row,
		// b.wav. The bar's maximum follows its 2000 ms duration.
		tap(0);
		assertEquals("b.wav", ((TextView) activity.findViewById(R.id.current_name)).getText().toString());
		assertEquals(2000, bar.getMax());

		activity.findViewById(R.id.close_btn).performClick();
		assertEquals(View.GONE, player().getVisibility());
	}

	@Test
	public void aFileThatWontPlayShowsItsErrorAndNoBar() throws Exception {
		File file = file("a.wav", 10);
		// Makes setting this data source throw. The exception's message is what the toast is
		// expected to show.
		ShadowMediaPlayer.addException(DataSource.toDataSource("file://" + file.getPath()), new IOException("cannot play"));
		ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		// Captures the shadow of each MediaPlayer as it is created. Only one is expected, so index
		// 0 holds the one that failed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
		open();
		act(0, R.id.menu_open);
		assertEquals("cannot play", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, player().getVisibility());
		// The player that failed is released at once.
		assertEquals(ShadowMediaPlayer.State.END, created[0].getState());
	}

	private void waitForToast() throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart, about 10 s, idling each time so a result posted
		// back from conversion can show its toast. It returns at once if any toast was already
		// shown earlier in the test.
		for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void toMp3ConvertsBesideTheWavAndReloads() throws Exception {
		// Conversion reads the audio, so this file must be a real WAV.
		File wav = wav("20260101_120000.wav");
		open();
		act(0, R.id.menu_to_mp3);
		// Right after choosing the item, the newest dialog is the waiting one. A reference is kept
		// to check that it closes later.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		assertEquals(activity.getString(R.string.waiting), message());
		waitForToast();
		assertEquals(activity.getString(R.string.to_mp3_succeed), ShadowToast.getTextOfLatestToast());
		File mp3 = new File(folder, "20260101_120000.mp3");
		byte[] head = Files.readAllBytes(mp3.toPath());
		// An MP3 starts with an ID3 tag or a frame sync.
		assertTrue(head[0] == 'I' && head[1] == 'D' && head[2] == '3' || (head[0] & 0xFF) == 0xFF);
		// The list reloads with the new file. Descending order puts "…wav" before "…mp3" because
		// 'w' follows 'm'.
		assertArrayEquals(new String[] { "20260101_120000.wav", "20260101_120000.mp3" }, names());
		assertFalse(waiting.isShowing());
		// The source WAV is kept beside the MP3.
		assertTrue(wav.exists());
	}

	@Test
	public void leavingDuringToMp3ClosesTheWaitingDialog() throws Exception {
		wav("20260101_120000.wav");
		open();
		act(0, R.id.menu_to_mp3);
		Dialog waiting = ShadowDialog.getLatestDialog();
		// Back and then destroy while conversion is still running. The waiting dialog must be
		// dismissed together with the screen.
		activity.onBackPressed();
		controller.pause().stop().destroy();
		assertFalse(waiting.isShowing());
		// ffmpeg's answer then reaches the closed screen, which does nothing more.
		idle();
		// Loops while the main looper stays idle, up to about 10 s, until the converter's reply is
		// posted. The idle after it delivers that reply to the destroyed screen, which must not
		// crash.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		idle();
		// Conversion still finishes and writes the MP3 after the screen has gone.
		assertTrue(new File(folder, "20260101_120000.mp3").length() > 0);
		// Gives close() a live controller, since the one above is already destroyed.
		open();
	}

	@Test
	public void toMp3ShowsFfmpegsCodeWhenItFails() throws Exception {
		// 100 zero bytes is not audio, so conversion must fail.
		file("broken.wav", 100);
		open();
		act(0, R.id.menu_to_mp3);
		waitForToast();
		// ffmpeg exits with 1 when its input is not audio.
		assertEquals(activity.getString(R.string.to_mp3_failed, 1), ShadowToast.getTextOfLatestToast());
		// The waiting dialog closes on failure too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shareSendsTheFileThroughTheFileProvider() throws Exception {
		File file = wav("a.wav");
		open();
		act(0, R.id.menu_share);
		// The action is ACTION_SEND rather than a chooser's action, so the menu starts the send
		// intent directly.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		// Reading through the content resolver shows that the FileProvider serves exactly the
		// file's bytes under this URI.
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void deleteAsksThenDropsTheFileOrSaysItFailed() throws Exception {
		File file = file("a.wav", 10);
		// "notes" sorts before "a.wav" in descending order, so the folder is row 0 and a.wav is
		// row 1.
		File notes = new File(folder, "notes");
		notes.mkdir();
		file("notes/x.txt", 1);
		open();
		act(1, R.id.menu_delete);
		assertEquals(activity.getString(R.string.delete_note), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(activity.getString(R.string.delete_done), ShadowToast.getTextOfLatestToast());
		// After a successful delete the list reloads without the file.
		assertArrayEquals(new String[] { "notes" }, names());

		// A folder that holds a file can't be deleted.
		act(0, R.id.menu_delete);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { "notes" }, names());
	}

	@Test
	public void selectModeChecksFilesAndDeletesTheChecked() throws Exception {
		file("a.wav", 10);
		file("b.wav", 10);
		File c = file("c.wav", 10);
		playable(c, 3000);
		open();
		// Playback is started so the test can check that entering select mode closes the player
		// bar.
		act(0, R.id.menu_open);
		assertNotNull(optionsMenu().findItem(R.id.voice_menu_select));
		// Entering select mode hides the player, removes the select item from the menu and shows
		// the checkboxes.
		optionsMenu().performIdentifierAction(R.id.voice_menu_select, 0);
		idle();
		assertEquals(View.GONE, player().getVisibility());
		assertNull(optionsMenu().findItem(R.id.voice_menu_select));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.file_check).getVisibility());

		tap(0);
		// In select mode a tap toggles the row's checkbox; no menu dialog is showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.file_check)).isChecked());
		// Rows are c, b, a. After tap(0) only c is checked; reverse gives a and b; none clears
		// all; all checks a, b and c; tap(1) unchecks b. Deleting therefore leaves only b.wav.
		optionsMenu().performIdentifierAction(R.id.voice_menu_select_reverse, 0);
		optionsMenu().performIdentifierAction(R.id.voice_menu_select_none, 0);
		optionsMenu().performIdentifierAction(R.id.voice_menu_select_all, 0);
		tap(1);
		optionsMenu().performIdentifierAction(R.id.voice_menu_delete, 0);
		idle();
		assertEquals(activity.getString(R.string.delete_selected_files), message());
		answer(AlertDialog.BUTTON_POSITIVE);
		// A successful delete leaves select mode, bringing back the select item and hiding the
		// boxes.
		assertArrayEquals(new String[] { "b.wav" }, names());
		assertNotNull(optionsMenu().findItem(R.id.voice_menu_select));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.file_check).getVisibility());
	}

	@Test
	public void cancelOrBackLeavesSelectModeThenBackCloses() throws Exception {
		playable(file("a.wav", 10), 3000);
		open();
		optionsMenu().performIdentifierAction(R.id.voice_menu_select, 0);
		idle();
		tap(0);
		// Cancel clears every check and leaves select mode.
		optionsMenu().performIdentifierAction(R.id.voice_menu_cancel, 0);
		idle();
		assertFalse(((SortableEntry) list.getAdapter().getItem(0)).selected);
		assertNotNull(optionsMenu().findItem(R.id.voice_menu_select));

		optionsMenu().performIdentifierAction(R.id.voice_menu_select, 0);
		idle();
		tap(0);
		// Back in select mode leaves the mode instead of finishing the screen.
		activity.onBackPressed();
		idle();
		assertFalse(activity.isFinishing());
		assertFalse(((SortableEntry) list.getAdapter().getItem(0)).selected);
		assertNotNull(optionsMenu().findItem(R.id.voice_menu_select));
		// Outside select mode, back finishes even while playing, and the player bar is hidden.
		act(0, R.id.menu_open);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(View.GONE, player().getVisibility());
	}

	@Test
	public void aFailedDeleteOfTheCheckedStaysInSelectMode() throws Exception {
		// A folder that holds a file can't be deleted, so deleting everything checked fails. The
		// screen must stay in select mode, with cancel in the menu and the boxes still showing.
		new File(folder, "notes").mkdir();
		file("notes/x.txt", 1);
		open();
		optionsMenu().performIdentifierAction(R.id.voice_menu_select, 0);
		idle();
		optionsMenu().performIdentifierAction(R.id.voice_menu_select_all, 0);
		optionsMenu().performIdentifierAction(R.id.voice_menu_delete, 0);
		idle();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
		assertNotNull(optionsMenu().findItem(R.id.voice_menu_cancel));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.file_check).getVisibility());
	}
}
