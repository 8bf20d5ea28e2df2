/* Stand-in for the outside library com.nigel.library (not served): written from this app's callers. */
package com.nigel.library.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.nigel.library.util.FileUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.ToolsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a photo from the camera (MediaStore.ACTION_IMAGE_CAPTURE, EXTRA_OUTPUT a new MediaStore
 * image) or the album (ACTION_PICK, or ACTION_GET_CONTENT when nothing handles it). The host
 * passes every onActivityResult to result(); once the photo is copied to a local JPEG file under
 * FileUtil.getPath()/edao/photo/, TakePhotoCallback gets its drawable and path.
 * buildSettingDialog() first asks camera or album and crops ("zooms") the photo to a centred
 * square of at most 480 px; buildSettingDialogNoZoom(), getTakePhoto() and getAlbumPhoto() keep the
 * whole photo. Built with a support Fragment, the intents start from the fragment so that its
 * onActivityResult gets the result. Request codes: 5101 album, 5102 camera.
 */
public class TakePhotoDialog {

    public interface TakePhotoCallback {
        void setShowViewCallBack(Drawable drawable, String localPath);
    }

    private static final int REQUEST_ALBUM = 5101;

    private static final int REQUEST_CAMERA = 5102;

    private static final int CROP_SIZE = 480;

    /** Longest side of the drawable handed to the callback. */
    private static final int PREVIEW_SIZE = 800;

    private final Activity activity;

    private final Fragment fragment;

    private TakePhotoCallback callback;

    private boolean zoom;

    private Uri cameraUri;

    public TakePhotoDialog(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public TakePhotoDialog(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void setCallback(TakePhotoCallback callback) {
        this.callback = callback;
    }

    /** Asks camera or album; the photo is cropped to a square. */
    public void buildSettingDialog() {
        showChooser(true);
    }

    /** Asks camera or album; the photo is kept whole. */
    public void buildSettingDialogNoZoom() {
        showChooser(false);
    }

    public void getAlbumPhoto() {
        zoom = false;
        startAlbum();
    }

    public void getTakePhoto() {
        zoom = false;
        startCamera();
    }

    private void showChooser(boolean crop) {
        zoom = crop;
        new AlertDialog.Builder(host())
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startCamera();
                        } else {
                            startAlbum();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        if (intent.resolveActivity(host().getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        start(intent, REQUEST_ALBUM);
    }

    /** The camera writes into a new MediaStore image, read back into a local file in result(). */
    private void startCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cameraUri = host().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        start(intent, REQUEST_CAMERA);
    }

    private void start(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * To be called from the host's onActivityResult with every result; results that are not OK and
     * other request codes are ignored.
     */
    public void result(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            File photo;
            if (requestCode == REQUEST_ALBUM) {
                if (data == null || data.getData() == null) {
                    return;
                }
                photo = newPhotoFile();
                copy(data.getData(), photo);
            } else if (requestCode == REQUEST_CAMERA && cameraUri != null) {
                photo = newPhotoFile();
                copy(cameraUri, photo);
            } else {
                return;
            }
            if (zoom) {
                File cropped = newPhotoFile();
                write(cropSquare(photo), cropped);
                photo = cropped;
            }
            Bitmap preview = decode(photo, PREVIEW_SIZE);
            if (preview == null) {
                throw new IOException("not an image: " + photo);
            }
            if (callback != null) {
                callback.setShowViewCallBack(new BitmapDrawable(host().getResources(), preview), photo.getAbsolutePath());
            }
        } catch (IOException e) {
            LogUtil.error("TakePhotoDialog", e.getMessage());
            ToolsUtil.makeToast(host(), "图片读取失败");
        }
    }

    private Activity host() {
        return fragment != null ? fragment.getActivity() : activity;
    }

    private File newPhotoFile() throws IOException {
        File dir = new File(FileUtil.getPath(host()) + File.separator + "edao" + File.separator + "photo");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return File.createTempFile("IMG_", ".jpg", dir);
    }

    private void copy(Uri uri, File file) throws IOException {
        InputStream in = host().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /** The centred square of the photo, scaled down to at most CROP_SIZE. */
    private static Bitmap cropSquare(File photo) throws IOException {
        Bitmap bitmap = decode(photo, CROP_SIZE * 2);
        if (bitmap == null) {
            throw new IOException("not an image: " + photo);
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return side > CROP_SIZE ? Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true) : square;
    }

    /** The image sampled down by powers of two until its longest side is at most about maxSide. */
    private static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
