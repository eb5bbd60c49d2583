/*
 * Launches the app under Robolectric from its manifest launch intent, then checks what the
 * launcher screen set up: a voice folder saved in shared preferences, a notification channel and a
 * record-audio permission request. It then clicks each of the two buttons and starts the activity
 * each click requested, checking its type.
 */
package net.alrofen.microphone_amplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app as a user does: from the manifest's launch intent, then each screen from its
 * button. The README names this as the way to start the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component, or getComponent returns null and this line
		// throws.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void launcherPreparesTheAppAndOpensBothScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity launcher = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		String folder = app.getSharedPreferences("env", Context.MODE_PRIVATE).getString("folder_voice", null);
		// A missing preference gives null here, which fails the test with a NullPointerException.
		assertTrue(folder.endsWith(File.separator) && new File(folder).isDirectory());
		assertNotNull(app.getSystemService(NotificationManager.class)
				.getNotificationChannel("net.alrofen.microphone_amplifier"));
		assertEquals(Manifest.permission.RECORD_AUDIO,
				shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);

		launcher.findViewById(R.id.open_recorder).performClick();
		// getNextStartedActivity takes the intent queued by the click just made, so each click
		// must come before its start.
		assertTrue(start(shadowOf(launcher).getNextStartedActivity()) instanceof RecorderActivity);
		launcher.findViewById(R.id.open_record_list).performClick();
		assertTrue(start(shadowOf(launcher).getNextStartedActivity()) instanceof RecordListActivity);
	}
}
