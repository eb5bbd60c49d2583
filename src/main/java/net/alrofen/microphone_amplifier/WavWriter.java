/*
 * Writes 16-bit PCM samples into a WAV file in three steps. createFile writes a 44-byte header
 * with zero sizes, writeSamples appends little-endian sample bytes and counts them in dataSize,
 * and finishFile patches both size fields and closes the file. writeSamples before createFile or
 * after finishFile does nothing. Every public method is synchronized on the writer, so calls from
 * different threads never interleave.
 */
package net.alrofen.microphone_amplifier;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavWriter {

	private int dataSize;
	private RandomAccessFile file;

	/**
	 * The buffer holds two bytes per sample.
	 */
	private byte[] toLittleEndianBytes(short[] samples, int sampleCount) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(sampleCount * 2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.asShortBuffer().put(samples, 0, sampleCount);
		return byteBuffer.array();
	}

	/**
	 * RandomAccessFile writes big-endian, hence reverseBytes. Example: 1000 samples give dataSize
	 * 2000, RIFF size 2036 at offset 4, and 2000 at offset 40. file is closed and nulled even if
	 * writing fails, so later calls do nothing.
	 */
	public synchronized void finishFile() throws IOException {
		try {
			if (file != null) {
				file.seek(4);
				file.writeInt(Integer.reverseBytes(36 + dataSize));
				file.seek(40);
				file.writeInt(Integer.reverseBytes(dataSize));
			}
		} finally {
			if (file != null) {
				file.close();
			}
			file = null;
		}
	}

	/**
	 * An existing file at the path is replaced. Example: 44100 Hz, one channel and 16 bits give a
	 * byte rate of 88200 and a block align of 2.
	 */
	public synchronized void createFile(String filePath, short channelCount, int sampleRate, short bitsPerSample)
			throws IOException {
		File wavFile = new File(filePath);
		if (wavFile.exists()) {
			wavFile.delete();
		}
		if (!wavFile.createNewFile()) {
			throw new IOException("Create File Error!");
		}
		file = new RandomAccessFile(wavFile, "rw");
		file.setLength(0);
		file.writeBytes("RIFF");
		// Placeholder for the RIFF size at offset 4, which finishFile fills in.
		file.writeInt(0);
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes(channelCount));
		file.writeInt(Integer.reverseBytes(sampleRate));
		file.writeInt(Integer.reverseBytes(sampleRate * channelCount * bitsPerSample / 8));
		file.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8)));
		file.writeShort(Short.reverseBytes(bitsPerSample));
		file.writeBytes("data");
		// Placeholder for the data size at offset 40, which finishFile fills in.
		file.writeInt(0);
		dataSize = 0;
	}

	/**
	 * Appends two bytes per sample; dataSize grows by the same amount.
	 */
	public synchronized void writeSamples(short[] samples, int sampleCount) throws IOException {
		if (file != null) {
			byte[] bytes = toLittleEndianBytes(samples, sampleCount);
			dataSize += bytes.length;
			file.write(bytes, 0, bytes.length);
		}
	}

}
