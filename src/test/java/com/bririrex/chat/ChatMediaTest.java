package com.bririrex.chat;

import static com.bririrex.chat.DemandCardTest.openChat;
import static com.bririrex.chat.DemandCardTest.row;
import static com.bririrex.chat.DemandCardTest.sentBy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.MD5;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.ImageListActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.ViewLargeImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Image and voice messages in the chat. */
public class ChatMediaTest extends AppTestCase {

	/** The device's media store with one photo (image id 7) and its thumbnail. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded, so the resolver routes queries to it.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[]{11, 7, "/sdcard/DCIM/.thumbnails/11.jpg"});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedImageIsUploadedSentAndShownLarge() throws Exception {
		// Registers the provider under the authority "media", the one MediaStore URIs use, so the
		// image list's queries reach it.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 64x48 JPEG, so code that decodes or uploads the picked photo gets valid image
		// bytes.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The URI ends in image id 7, the id in the provider's row; the supplier hands out a fresh
		// stream each time the URI is opened.
		Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		ChatActivity chat = openChat();
		String uid = UserAccount.account.uid;

		chat.findViewById(R.id.addition_btn).performClick();
		// Item 1 of the addition dialog is the one that starts the image picker, as the next
		// assertion checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class, pick).setup().get();
		GridView grid = list.findViewById(R.id.image_gv);
		assertEquals(1, grid.getCount());
		// Selects position 0, the only image, and right_tv confirms, putting the photo URI into
		// the result intent.
		grid.performItemClick(null, 0, 0);
		list.findViewById(R.id.right_tv).performClick();
		assertEquals(photo, shadowOf(list).getResultIntent().getData());

		// The picker's result is passed to the chat by hand, since each activity here was built on
		// its own.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor("the image at the staff", () -> sentBy(uid, "\"type\":10003") != null);
		// The newest upload must be the one whose url the sent message carries.
		JSONObject upload = server.uploads.get(server.uploads.size() - 1);
		assertEquals(uid, upload.getString("uid"));
		assertEquals("chat", upload.getString("module"));
		String url = sentBy(uid, "\"type\":10003").getJSONObject("data").getString("url");
		assertEquals(upload.getString("url"), url);

		// Every row's text contains "", so this finds the first shown row that has a content_img.
		row(chat, "", R.id.content_img).findViewById(R.id.content_img).performClick();
		Intent large = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewLargeImageActivity.class.getName(), large.getComponent().getClassName());
		ViewLargeImageActivity view = Robolectric.buildActivity(ViewLargeImageActivity.class, large).setup().get();
		// The progress bar disappears once the large image has loaded, and only then is the
		// drawable checked.
		waitFor("the large image", () -> view.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertNotNull(((ImageView) view.findViewById(R.id.large_img)).getDrawable());
	}

	/** A microphone that hears 1.5 s of a 440 Hz tone (16 kHz, 16-bit mono) and then silence. */
	static AtomicInteger speak(int bytes) {
		// The byte budget is shared with the test through the returned counter, which reaches 0
		// once the whole tone has been read.
		AtomicInteger left = new AtomicInteger(bytes);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int sample;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// Rounds len down to whole 16-bit samples, for example 1023 to 1022, and never
				// reads past the budget.
				int n = Math.min(len & ~1, left.get());
				if (n <= 0) {
					// Once the budget is spent, it waits 5 ms and reports no data, so a polling
					// recorder thread does not spin.
					SystemClock.sleep(5);
					return 0;
				}
				// The sample counter carries over between reads, so the sine stays continuous
				// across buffers.
				for (int i = 0; i < n; i += 2, sample++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
					// Writes each sample little-endian, low byte first; amplitude 8000 keeps it
					// well inside the short range.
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
		// Matches the data source against every file in the audio folder; for example an 8000-byte
		// file reports 2000 ms, and an unknown source gets null.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			for (File f : new File(MyApplication.instance.fileManager.getAudioDir()).listFiles())
				if (ds.equals(DataSource.toDataSource(f.getPath()))) return new ShadowMediaPlayer.MediaInfo((int) (f.length() / 4), 0);
			return null;
		});
	}

	/**
	 * Down time and event time are the same instant, at point (10, 10) with no meta state.
	 */
	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void heldRecordingIsSentAsMp3AndIncomingVoiceIsDownloadedAndPlayed() throws Exception {
		playerKnowsAudioFiles();
		// 48000 bytes are 24000 samples, 1.5 s at 16 kHz.
		AtomicInteger left = speak(48000);
		ChatActivity chat = openChat();
		String uid = UserAccount.account.uid;
		File audio = new File(MyApplication.instance.fileManager.getAudioDir());

		// The voice button switches the input to the hold-to-record layout checked next.
		chat.findViewById(R.id.voice_btn).performClick();
		View hold = chat.findViewById(R.id.record_voice_layout);
		assertEquals(View.VISIBLE, hold.getVisibility());
		touch(hold, MotionEvent.ACTION_DOWN);
		// Holds the layout down until the microphone has handed out all 1.5 s, then releases it.
		waitFor("the recording", () -> left.get() == 0);
		touch(hold, MotionEvent.ACTION_UP);
		waitFor("the voice at the staff", () -> sentBy(uid, "\"type\":10002") != null);
		JSONObject voice = sentBy(uid, "\"type\":10002").getJSONObject("data");
		// The 1.5 s recording is expected to be reported as length 1, matching the 1" row below.
		assertEquals(1, voice.getIntValue("length"));
		String url = voice.getString("url");
		JSONObject upload = server.uploads.get(server.uploads.size() - 1);
		assertEquals(url, upload.getString("url"));
		// The app keeps its own mp3 in the audio folder, named by the MD5 of its url.
		File mine = new File(audio, MD5.getMD5(url));
		byte[] mp3 = Files.readAllBytes(mine.toPath());
		assertEquals(upload.getIntValue("size"), mp3.length);
		// The first 11 bits of an MPEG audio frame header are all set, which these two masks
		// check.
		assertTrue("an MPEG audio frame", (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
		// The raw recording must be removed once the mp3 exists.
		assertFalse(new File(audio, "tmp.raw").exists());
		assertNotNull("own voice row of 1\"", row(chat, "1\"", R.id.avatar_img));

		// the staff answers with a voice of hers, published as her app does
		String staff = UserAccount.account.customerServiceUid, url2 = url + "?from=" + staff;
		// A separate client with its own id and in-memory persistence publishes at QoS 1, not
		// retained, on the user's chat topic.
		MqttClient console = new MqttClient(UserAccount.IM_SERVER, "console" + uid, new MemoryPersistence());
		console.connect();
		long st = System.currentTimeMillis();
		console.publish(ChatManager.generatTopic(uid), ("{\"type\":10002,\"from\":\"" + staff + "\",\"to\":\"" + uid + "\",\"id\":" + st
				+ ",\"st\":" + st + ",\"data\":{\"uid\":\"" + staff + "\",\"url\":\"" + url2 + "\",\"length\":1}}").getBytes(), 1, false);
		console.disconnect();
		console.close();
		File theirs = new File(audio, MD5.getMD5(url2));
		// Waits until the download is as long as the own mp3 and the list shows both voice rows.
		waitFor("the incoming voice", () -> theirs.length() == mp3.length && chat.listView.getCount() == 2);
		assertArrayEquals(mp3, Files.readAllBytes(theirs.toPath()));
		// Called only to measure and lay out the list so its child views exist.
		row(chat, "", 0);
		View incoming = chat.listView.getChildAt(chat.listView.getChildCount() - 1);
		// Unlike the own row checked above, the incoming row has no avatar_img.
		assertEquals(null, incoming.findViewById(R.id.avatar_img));
		incoming.findViewById(R.id.audio_layout).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(chat.voiceManager.mediaPlayer).getState());
		assertEquals(DataSource.toDataSource(theirs.getPath()), shadowOf(chat.voiceManager.mediaPlayer).getDataSource());
	}
}
