/*
 * Records microphone audio to a file in the app's audio directory and plays such files back.
 * startRecord sets path and starts the recorder, and a Handler polls its amplitude every
 * AMPLITUDE_INTERVAL ms until stopRecord clears isRecording; getPath then names the file. play
 * replaces any current player and first calls the previous play call's completion listener, so
 * only one clip sounds at a time.
 */
package com.bririrex.chat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.bririrex.data.MD5;
import com.bririrex.qinmi.MyApplication;

import java.io.File;
import java.io.IOException;

public class VoiceManager {
	MediaRecorder mediaRecorder;
	MediaPlayer mediaPlayer;
	
	/**
	 * Gates the amplitude poll loop; set only after a successful start and cleared by stopRecord.
	 */
	boolean isRecording = false;
	String path = "";
	/**
	 * Milliseconds between amplitude polls.
	 */
	static final int AMPLITUDE_INTERVAL = 200;
	
	/**
	 * Listener from the latest play call; it is called with a null player when the next play
	 * replaces it.
	 */
	MediaPlayer.OnCompletionListener lastOnCompletionListener;
	
	public interface OnAmplitudeChangeListener {
		void onChange(MediaRecorder mediaRecorder, int amplitude);
	}
	
	public VoiceManager(){
		init();
	}
	
	void init(){
	}
	
	public String getPath() {
		return path;
	}
	
	public void startRecord(String name, final OnAmplitudeChangeListener onAmplitudeChange) {
		path = MyApplication.instance.fileManager.getAudioDir() + File.separator + name;
		// The Handler binds to the calling thread's Looper, so startRecord must run on a thread
		// with a Looper, and the callback runs on that thread.
		final Handler handler = new Handler();
		
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		// AMR narrowband at 12000 bits per second, 8000 Hz, one channel.
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setAudioEncodingBitRate(12000);
		mediaRecorder.setAudioSamplingRate(8000);
		mediaRecorder.setAudioChannels(1);
		mediaRecorder.setOutputFile(path);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Stays false when prepare or start throws, so the poll below runs once and does not
			// reschedule.
			isRecording = true;
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			mediaRecorder.release();
		}
		catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.release();
		}
		
		// A delay of 0 gives the first poll at once; each run reschedules itself while recording.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (isRecording) {
					if (onAmplitudeChange != null)
						onAmplitudeChange.onChange(mediaRecorder, mediaRecorder.getMaxAmplitude());
					handler.postDelayed(this, AMPLITUDE_INTERVAL);
				}
			}
		}, 0);
	}
	
	/**
	 * Any exception is swallowed, including one from calling this before any recording was
	 * started. The recorder is released even when stop fails.
	 */
	public void stopRecord() {
		try {
			isRecording = false;
			mediaRecorder.stop();
			mediaRecorder.release();
		}
		catch (Exception e) {
			if (mediaRecorder != null)
				mediaRecorder.release();
		}
	}
	
	public boolean isVoiceExists(String url){
		// Checks for a file named by MD5.getMD5 of the url through the audio file helper.
		return MyApplication.instance.fileManager.getAudioFileHelper().exsits(MD5.getMD5(url));
	}
	
    /**
     * Opens the file relative to the audio directory, prepares it synchronously and reads its
     * duration in milliseconds before releasing the player; failures are only logged.
     */
    public int getVoiceLength(String path){
           MediaPlayer mp = new MediaPlayer();
           mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
           try {
               mp.setDataSource(MyApplication.instance.fileManager.getAudioDir() + File.separator + path);
               mp.prepare();
           } catch (IllegalArgumentException e) {
        	   Log.d("qinmi","e="+e.getMessage());
               e.printStackTrace();
           } catch (SecurityException e) {
        	   Log.d("qinmi","e="+e.getMessage());
               e.printStackTrace();
           } catch (IllegalStateException e) {
        	   Log.d("qinmi","e="+e.getMessage());
               e.printStackTrace();
           } catch (IOException e) {
        	   Log.d("qinmi","e="+e.getMessage());
               e.printStackTrace();
           }
           //马上回返回总的时间，唉。。
           int length = mp.getDuration();
           mp.reset();
           mp.release();
           return length;
    }
    
	public void play(String voiceID ,MediaPlayer.OnCompletionListener onCompletion) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (lastOnCompletionListener != null) {
			// A previous listener must accept a null player, since none is passed here.
			lastOnCompletionListener.onCompletion(null);
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		lastOnCompletionListener = onCompletion;
		mediaPlayer.setOnCompletionListener(onCompletion);
		try {
			// voiceID is a file name inside the audio directory; on any failure below the error is
			// logged and the new player stays assigned.
			mediaPlayer.setDataSource(MyApplication.instance.fileManager.getAudioDir() + File.separator + voiceID);
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (IllegalArgumentException e) {
			Log.d("mqtt", "" + e.getMessage());
			e.printStackTrace();
		}
		catch (SecurityException e) {
			Log.d("mqtt", "" + e.getMessage());
			e.printStackTrace();
		}
		catch (IllegalStateException e) {
			Log.d("mqtt", "" + e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e) {
			Log.d("mqtt", "" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
