/*
 * Tests the image picker against a media store the test fills itself. mediaStore inserts one
 * thumbnail row per image id and registers stream suppliers, so the thumbnail URI and the full
 * image URI both return the same small PNG. The test then toggles cells in the grid. It checks
 * that confirm with nothing chosen only shows a toast, and that with a choice it finishes with
 * RESULT_OK and the chosen image's media URI.
 */
package com.bririrex.qinmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImageListActivityTest extends AppTestCase {

	/** Puts photos in the media store as the picker queries them: a thumbnail row per image id, newest last. */
	static void mediaStore(long... imageIds) {
		// One 64x48 blue bitmap is compressed to PNG once, and every id in the loop reuses these
		// bytes.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (long id : imageIds) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
			v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			v.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
			Uri thumbnail = resolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, v);
			// The supplier builds a new stream on each call, so every read starts at the first
			// byte.
			shadowOf(resolver).registerInputStreamSupplier(thumbnail, () -> new ByteArrayInputStream(png.toByteArray()));
			// The full-size URI is the media content URI with the id appended, e.g. id 72 gives
			// .../72, the form confirm is expected to return.
			shadowOf(resolver).registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
					() -> new ByteArrayInputStream(png.toByteArray()));
		}
	}

	@Test
	public void confirmReturnsTheSelectedImagesMediaUri() {
		mediaStore(71, 72, 73);
		ImageListActivity a = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.image_gv);
		assertEquals(3, grid.getAdapter().getCount());
		// Waits until all three cells are laid out and the third one has a decoded drawable.
		waitFor("the thumbnails", () -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2).findViewById(R.id.sys_img)).getDrawable() != null);

		// Two taps on position 1 select and then clear it, which leaves nothing chosen.
		grid.performItemClick(null, 1, 0);
		grid.performItemClick(null, 1, 0); // tapping again clears the selection
		a.findViewById(R.id.right_tv).performClick();
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Tapping 0 and then 1 leaves only cell 1 checked, so a later tap replaces the earlier
		// choice.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 0);
		// Draining the main looper lets the grid redraw its check marks before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.check_img).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.check_img).getVisibility());
		a.findViewById(R.id.right_tv).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Position 1 holds id 72 of the 71, 72 and 73 inserted, so the result URI ends in /72.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/72", shadowOf(a).getResultIntent().getDataString());
	}
}
