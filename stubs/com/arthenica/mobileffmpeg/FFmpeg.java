// Replacement for mobile-ffmpeg's FFmpeg, which no registry here serves and whose native code can't
// run on the JVM: runs Debian's ffmpeg command with the same arguments on a worker thread, and hands
// its exit code to the callback on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
	private static final AtomicLong executionIds = new AtomicLong();

	public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
		final long executionId = executionIds.incrementAndGet();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread("FFmpeg") {
			@Override
			public void run() {
				final int returnCode = execute(arguments);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.apply(executionId, returnCode);
					}
				});
			}
		}.start();
		return executionId;
	}

	private static int execute(String[] arguments) {
		List<String> command = new ArrayList<String>();
		command.add("ffmpeg");
		command.addAll(Arrays.asList(arguments));
		try {
			return new ProcessBuilder(command).redirectInput(new File("/dev/null"))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
