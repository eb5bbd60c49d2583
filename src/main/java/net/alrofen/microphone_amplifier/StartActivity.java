/*
 * Runs its setup once per creation, in order: the folder path into shared preferences, then the
 * notification channel, then the microphone request. After that, the click handler picks the next
 * screen from the id of the clicked view.
 */
package net.alrofen.microphone_amplifier;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;

/**
 * The launcher: stores the recordings folder that both screens read, creates the notification
 * channel that RecorderActivity posts to, asks for the microphone, and opens either screen.
 */
public class StartActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// getExternalFilesDir returns null when shared storage is unavailable. Nothing is written
		// then, so the screens find no stored path.
		File folder = getExternalFilesDir("voice");
		if (folder != null) {
			// commit() writes synchronously, so the path is stored before either screen can be
			// opened. The trailing separator lets a file name be appended directly.
			getSharedPreferences("env", Context.MODE_PRIVATE).edit()
					.putString("folder_voice", folder.getAbsolutePath() + File.separator).commit();
		}
		// NotificationChannel exists only from API 26. Creating a channel whose id already exists
		// does not add a second one, so repeating this on each launch is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("net.alrofen.microphone_amplifier", getString(R.string.app_name),
							NotificationManager.IMPORTANCE_LOW));
		}
		// The request runs on every creation. Android shows no prompt once the permission is
		// already granted.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 0);
	}

	public void clickOpen(View view) {
		// Only open_recorder leads to the recorder; every other view wired to this handler opens
		// the list.
		startActivity(new Intent(this,
				view.getId() == R.id.open_recorder ? RecorderActivity.class : RecordListActivity.class));
	}
}
