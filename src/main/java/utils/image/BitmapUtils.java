/*
 * Lets an activity get an image from the camera or from an in-app image list, and decodes an image
 * URI into a smaller bitmap. showChooseImageDialog opens a two-item dialog that routes to
 * chooseCameraImage or chooseGalleryImage. Each of those starts an activity for result with its
 * own request code, so the caller's result handler can tell the two sources apart. The camera path
 * keeps its output URI in the static imageUri, because the captured image lands in that file
 * rather than in the result data.
 */
package utils.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.bririrex.qinmi.ImageListActivity;
import com.bririrex.qinmi.MyApplication;
import com.bririrex.views.CustomToast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Request codes passed to startActivityForResult; they must stay distinct from any other
     * request codes the calling activity uses.
     */
    public static final int REQUEST_CODE_CHOOSE_GALLERY_IMAGE = 10002;
    public static final int REQUEST_CODE_CHOOSE_CAMERA_IMAGE = 10003;
    /**
     * Set on each camera launch and left unchanged by the gallery path, so it only describes the
     * most recent capture.
     */
    public static Uri imageUri;

    public static void showChooseImageDialog(final Activity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("选择图片");
        alert.setItems(
                new String[] {"拍照", "选择手机中的图片"},
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the items array: 0 is the camera entry and 1 is
                        // the gallery entry.
                        if (which == 0) {
                            chooseCameraImage(activity);
                        } else if (which == 1) {
                            chooseGalleryImage(activity);
                        }
                    }
                }
        );
        alert.show();
    }

    static void chooseGalleryImage(Activity activity) {
        Intent intent = new Intent(activity, ImageListActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_GALLERY_IMAGE);
    }

    static void chooseCameraImage(Activity activity) {
        try {
            // The capture intent writes the photo to the file given by EXTRA_OUTPUT.
            // startActivityForResult throws ActivityNotFoundException, a RuntimeException, when no
            // app handles the intent, and that case reaches the toast.
            imageUri = Uri.fromFile(MyApplication.instance.fileManager.getImageFileHelper().readAsFile("tmp.jpg"));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_CAMERA_IMAGE);
        } catch (RuntimeException e) {
            CustomToast.showToast("照相机不可用", false, false);
        }
    }

    static public Bitmap decodeBitmap(Activity activity, Uri uri, int sampleSize) {
        try {
            InputStream input = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.Options op = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight and allocates
            // no pixels.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, op);
            // Downsample only images larger than about two megapixels
            if (op.outHeight * op.outWidth > 2000000) {
                // For example, 2000x1500 is 3,000,000 pixels, so a sampleSize of 2 decodes it at
                // 1000x750. A 1600x1200 image is 1,920,000 pixels and is decoded at full size.
                op.inSampleSize = sampleSize;
            }
            input.close();
            // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of the alpha channel.
            op.inPreferredConfig = Bitmap.Config.RGB_565;
            op.inPurgeable = true;
            op.inInputShareable = true;
            op.inJustDecodeBounds = false;
            // The bounds pass consumed the first stream, so the URI is opened again for the real
            // decode.
            input = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap1 = BitmapFactory.decodeStream(
                    input, null, op);
            input.close();
            return bitmap1;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the URI cannot be opened or a stream fails to close.
        return null;
    }

}
