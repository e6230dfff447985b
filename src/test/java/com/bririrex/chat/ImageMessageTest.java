package com.bririrex.chat;

import static com.bririrex.chat.DemandCardTest.openChat;
import static com.bririrex.chat.DemandCardTest.row;
import static com.bririrex.chat.DemandCardTest.sentBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.AppTestCase;
import com.bririrex.qinmi.ImageListActivity;
import com.bririrex.qinmi.R;
import com.bririrex.qinmi.ViewLargeImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ImageMessageTest extends AppTestCase {

	/** The device's media store with one photo (image id 7) and its thumbnail. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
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
		Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg.toByteArray()));
		ChatActivity chat = openChat();
		String uid = UserAccount.account.uid;

		chat.findViewById(R.id.addition_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(ImageListActivity.class.getName(), pick.getComponent().getClassName());
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class, pick).setup().get();
		GridView grid = list.findViewById(R.id.image_gv);
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		list.findViewById(R.id.right_tv).performClick();
		assertEquals(photo, shadowOf(list).getResultIntent().getData());

		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		waitFor("the image at the staff", () -> sentBy(uid, "\"type\":10003") != null);
		JSONObject upload = server.uploads.get(server.uploads.size() - 1);
		assertEquals(uid, upload.getString("uid"));
		assertEquals("chat", upload.getString("module"));
		String url = sentBy(uid, "\"type\":10003").getJSONObject("data").getString("url");
		assertEquals(upload.getString("url"), url);

		row(chat, "", R.id.content_img).findViewById(R.id.content_img).performClick();
		Intent large = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewLargeImageActivity.class.getName(), large.getComponent().getClassName());
		ViewLargeImageActivity view = Robolectric.buildActivity(ViewLargeImageActivity.class, large).setup().get();
		waitFor("the large image", () -> view.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		assertNotNull(((ImageView) view.findViewById(R.id.large_img)).getDrawable());
	}
}
