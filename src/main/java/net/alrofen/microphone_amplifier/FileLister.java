/*
 * Lists the direct children of a folder as SortableEntry records, each with its name, absolute
 * path, a readable size string and a numeric type code. A missing folder or a null listing gives
 * an empty list, never null.
 */
package net.alrofen.microphone_amplifier;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileLister {

	private static final DecimalFormat sizeFormat = new DecimalFormat("0.00");

	public static ArrayList<SortableEntry> listFiles(String folderPath) {
		ArrayList<SortableEntry> entries = new ArrayList<SortableEntry>();
		File folder = new File(folderPath);
		if (folder.exists()) {
			File[] listFiles = folder.listFiles();
			if (listFiles != null) {
				for (int i = 0; i < listFiles.length; i++) {
					File file = listFiles[i];
					String name = file.getName();
					String path = file.getAbsolutePath();
					long size = file.length();
					String strSize;
					// The size is shown in the largest unit it reaches, with two decimals above
					// bytes. For example, 1536 bytes gives "1.50K" and 5,242,880 bytes gives
					// "5.00M".
					if (size < 1024) {
						strSize = size + "B";
					} else if (size < 1024 * 1024) {
						strSize = sizeFormat.format(size / 1024f) + "K";
					} else if (size < 1024 * 1024 * 1024) {
						strSize = sizeFormat.format(size / (1024f * 1024)) + "M";
					} else {
						strSize = sizeFormat.format(size / (1024f * 1024 * 1024)) + "G";
					}
					int type = 0;
					if (file.isDirectory()) {
						type = 2;
					} else {
						String extension = null;
						// The extension keeps its dot and comes from the last dot, so "a.tar.mp3"
						// gives ".mp3" and type 1. A ".wav" file or a name without a dot gets 0,
						// and any other extension gets 2, the same as a directory.
						int lastDot = name.lastIndexOf(".");
						if (lastDot != -1) {
							extension = name.substring(lastDot);
						}
						if (extension != null) {
							if (extension.equalsIgnoreCase(".mp3")) {
								type = 1;
							} else if (extension.equalsIgnoreCase(".wav")) {
								type = 0;
							} else {
								type = 2;
							}
						} else {
							type = 0;
						}
					}

					SortableEntry entry = new SortableEntry(name, path, strSize, type);
					entries.add(entry);
				}
			}
		}
		return entries;
	}

}
