package com.bririrex.chat;

import static com.bririrex.chat.DemandCardTest.openChat;
import static com.bririrex.chat.DemandCardTest.row;
import static com.bririrex.chat.DemandCardTest.sentBy;
import static com.bririrex.chat.DemandCardTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoiceMessageTest extends AppTestCase {

	/** A microphone that hears 1.5 s of a 440 Hz tone (16 kHz, 16-bit mono) and then silence. */
	static AtomicInteger speak(int bytes) {
		AtomicInteger left = new AtomicInteger(bytes);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int sample;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				int n = Math.min(len & ~1, left.get());
				if (n <= 0) {
					SystemClock.sleep(5);
					return 0;
				}
				for (int i = 0; i < n; i += 2, sample++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
					buf[off + i] = (byte) s;
					buf[off + i + 1] = (byte) (s >> 8);
				}
				left.addAndGet(-n);
				return n;
			}
		});
		return left;
	}

	/** The player knows each mp3 in the audio folder; at 32 kbit/s a byte lasts 1/4 ms. */
	static void playerKnowsAudioFiles() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (File f : new File(MyApplication.instance.fileManager.getAudioDir()).listFiles())
				if (ds.equals(DataSource.toDataSource(f.getPath()))) return new ShadowMediaPlayer.MediaInfo((int) (f.length() / 4), 0);
			return null;
		});
	}

	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void heldRecordingIsSentAsMp3AndIncomingVoiceIsDownloadedAndPlayed() throws Exception {
		playerKnowsAudioFiles();
		AtomicInteger left = speak(48000);
		ChatActivity chat = openChat();
		String uid = UserAccount.account.uid;
		File audio = new File(MyApplication.instance.fileManager.getAudioDir());

		chat.findViewById(R.id.voice_btn).performClick();
		View hold = chat.findViewById(R.id.record_voice_layout);
		assertEquals(View.VISIBLE, hold.getVisibility());
		touch(hold, MotionEvent.ACTION_DOWN);
		waitFor("the recording", () -> left.get() == 0);
		touch(hold, MotionEvent.ACTION_UP);
		waitFor("the voice at the staff", () -> sentBy(uid, "\"type\":10002") != null);
		JSONObject voice = sentBy(uid, "\"type\":10002").getJSONObject("data");
		assertEquals(1, voice.getIntValue("length"));
		String url = voice.getString("url");
		JSONObject upload = server.uploads.get(server.uploads.size() - 1);
		assertEquals(url, upload.getString("url"));
		File mine = new File(audio, MD5.getMD5(url));
		byte[] mp3 = Files.readAllBytes(mine.toPath());
		assertEquals(upload.getIntValue("size"), mp3.length);
		assertTrue("an MPEG audio frame", (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
		assertFalse(new File(audio, "tmp.raw").exists());
		assertTrue(texts(row(chat, "1\"", R.id.avatar_img)).contains("1\""));

		// the staff answers with a voice of hers, published as her app does
		String staff = UserAccount.account.customerServiceUid, url2 = url + "?from=" + staff;
		MqttClient console = new MqttClient(UserAccount.IM_SERVER, "console" + uid, new MemoryPersistence());
		console.connect();
		long st = System.currentTimeMillis();
		console.publish(ChatManager.generatTopic(uid), ("{\"type\":10002,\"from\":\"" + staff + "\",\"to\":\"" + uid + "\",\"id\":" + st
				+ ",\"st\":" + st + ",\"data\":{\"uid\":\"" + staff + "\",\"url\":\"" + url2 + "\",\"length\":1}}").getBytes(), 1, false);
		console.disconnect();
		console.close();
		File theirs = new File(audio, MD5.getMD5(url2));
		waitFor("the incoming voice", () -> theirs.length() == mp3.length && chat.listView.getCount() == 2);
		assertArrayEquals(mp3, Files.readAllBytes(theirs.toPath()));
		row(chat, "");
		View incoming = chat.listView.getChildAt(chat.listView.getChildCount() - 1);
		assertEquals(null, incoming.findViewById(R.id.avatar_img));
		incoming.findViewById(R.id.audio_layout).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(chat.voiceManager.mediaPlayer).getState());
		assertEquals(DataSource.toDataSource(theirs.getPath()), shadowOf(chat.voiceManager.mediaPlayer).getDataSource());
	}
}
