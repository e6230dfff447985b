package com.bririrex.chat;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into rawPath, then encodes that file to a
 * 32 kbps MP3 at mp3Path. While recording, the level of each read buffer is reported in dB
 * (0 for silence, about 90 at full scale) on the main thread.
 */
public class AudioRecorder2Mp3Util {
	static final int SAMPLE_RATE = 16000;
	static final int BIT_RATE = 32;

	public interface OnAmplitudeChangeListener {
		void onAmplitudeChange(int amp);
	}

	final String rawPath;
	final String mp3Path;
	final Handler handler;
	OnAmplitudeChangeListener onAmplitudeChangeListener;
	AudioRecord audioRecord;
	Thread recordThread;
	volatile boolean isRecording;

	public AudioRecorder2Mp3Util(Context context, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
		handler = new Handler(context.getMainLooper());
	}

	public void setOnAmplitudeChangeListener(OnAmplitudeChangeListener listener) {
		onAmplitudeChangeListener = listener;
	}

	public void startRecording() {
		if (isRecording)
			return;
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeRawFile(bufferSize);
			}
		});
		recordThread.start();
	}

	void writeRawFile(int bufferSize) {
		byte[] buffer = new byte[bufferSize];
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(rawPath));
			while (isRecording) {
				int len = audioRecord.read(buffer, 0, buffer.length);
				if (len > 0) {
					out.write(buffer, 0, len);
					postAmplitude(buffer, len);
				}
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void postAmplitude(byte[] pcm, int len) {
		double sum = 0;
		int samples = len / 2;
		for (int i = 0; i < samples; i++) {
			short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += s * s;
		}
		double meanSquare = samples > 0 ? sum / samples : 0;
		final int db = meanSquare > 1 ? (int) (10 * Math.log10(meanSquare)) : 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onAmplitudeChangeListener != null)
					onAmplitudeChangeListener.onAmplitudeChange(db);
			}
		});
	}

	/**
	 * Stops the microphone and encodes the raw file to mp3Path before returning.
	 */
	public void stopRecordingAndConvertFile() {
		if (!isRecording)
			return;
		close();
		convertToMp3();
	}

	void convertToMp3() {
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try {
			InputStream in = new FileInputStream(rawPath);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3Path));
			int len;
			while ((len = readFully(in, pcm)) > 0) {
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, len, mp3));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			encoder.close();
		}
	}

	/** Fills buf as far as the stream allows, so only the last chunk is short. */
	static int readFully(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		int n;
		while (total < buf.length && (n = in.read(buf, total, buf.length - total)) != -1)
			total += n;
		return total;
	}

	/**
	 * Deletes files by flag: 1 the raw recording, 2 the mp3 (3 both).
	 */
	public void cleanFile(int flags) {
		if ((flags & 1) != 0)
			new File(rawPath).delete();
		if ((flags & 2) != 0)
			new File(mp3Path).delete();
	}

	/** Releases the microphone if a recording is still running; the files stay. */
	public void close() {
		if (isRecording) {
			isRecording = false;
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}
	}
}
