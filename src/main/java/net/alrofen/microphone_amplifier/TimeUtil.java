package net.alrofen.microphone_amplifier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names recordings by the time they start and shares them through the manifest's FileProvider.
 */
public class TimeUtil {

	/**
	 * The current time as yyyyMMdd_HHmmss, so that names sort by time.
	 */
	public static String timestamp() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * Sends the file with ACTION_SEND through a content URI that the receiver may read. With
	 * chooser set, the user picks the receiver from a chooser.
	 */
	public static void share(Context context, SortableEntry file, boolean chooser) {
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
				new File(file.path));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(chooser ? Intent.createChooser(intent, file.name) : intent);
	}
}
