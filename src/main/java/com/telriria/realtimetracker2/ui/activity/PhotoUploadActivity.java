/*
 * Lets the user set or remove a personal icon on the server. The options menu starts either the
 * camera, which writes into a temp file shared through a FileProvider (request code 1), or the
 * gallery picker, whose content is copied into a fresh temp file (request code 3).
 * onActivityResult then opens an in-activity crop editor on that file, passing the EXIF rotation
 * for camera shots. loadImage decodes a downscaled sourceBitmap and wires the rotate, cancel and
 * done buttons. Done calls saveCrop, which draws the highlighted region into a new bitmap that
 * onCropped uploads as PNG. tempFile is shared by every step and is deleted after the upload or
 * when the camera step fails or is cancelled.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.GeneralResponse;
import app.api.model.IconInfo;
import app.config.AppConfig;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import eu.janmuller.android.simplecropimage.CropImage;
import eu.janmuller.android.simplecropimage.CropImageView;
import eu.janmuller.android.simplecropimage.HighlightView;
import eu.janmuller.android.simplecropimage.RotateBitmap;
import eu.janmuller.android.simplecropimage.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUploadActivity extends NavigationDrawerActivity {
    /**
     * Longest side, in pixels, that decodeBitmap aims for when it chooses a sample size.
     */
    final int maxSize = 1024;
    /**
     * Consulted only by saveCrop when choosing the bitmap config; uploadPhoto always encodes PNG.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * saveCrop returns at once while this is true.
     */
    boolean processing;
    private Uri imageUri = null;

    @SuppressWarnings("unused")
    private String imagePath;

    /**
     * The decoded image being cropped. The rotate buttons replace it with a rotated copy, and
     * saveCrop reads the crop rectangle from it.
     */
    private Bitmap sourceBitmap;
    /**
     * The cropped image last sent to the server. photoView shows it once the upload succeeds.
     */
    private Bitmap resultBitmap;
    private ContentResolver contentResolver;

    private CropImageView cropView;
    /**
     * Width divided by height for the crop frame; 1.0 gives a square. Any other value also sets
     * the last flag passed to HighlightView.setup.
     */
    private double aspectRatio = 1.0;
    /**
     * The highlight currently drawn on cropView. It is null until refreshCropView finds exactly
     * one, and saveCrop does nothing while it is null.
     */
    HighlightView cropHighlight;
    private ImageView photoView;
    /**
     * Holds the camera capture or the gallery copy. createImageFile replaces it and deleteTempFile
     * removes it from disk.
     */
    private File tempFile;
    private View pickerView;
    private View cropLayout;
    private View cropControls;

    /**
     * Creates a fresh temp file and asks the camera app to write into it through a content URI
     * from the FileProvider authority. If the file cannot be created, the camera is not launched.
     * The result returns to onActivityResult with request code 1.
     */
    private void takePhoto() {
        try {
            Intent camera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            this.deleteTempFile();
            this.tempFile = null;
            try {
                this.tempFile = createImageFile();
            } catch (IOException e) {
                TrackerLog.logException("Exception", e);
            }
            if (tempFile != null) {
                camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                        "com.telriria.realtimetracker2.fileprovider", tempFile));
                startActivityForResult(camera, 1);
            }
        } catch (Exception ex) {
            TrackerLog.logException("Exception", ex);
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two inSampleSize chosen from the longer side. Returns null if the file cannot be
     * opened.
     */
    private Bitmap decodeBitmap(String path) {

        Uri uri = toUri(path);
        Bitmap bm = null;
        int image_width;
        InputStream in = null;
        try {
            in = contentResolver.openInputStream(uri);

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int scale = 1;

            image_width = o.outHeight > o.outWidth ? o.outHeight : o.outWidth;

            // calculate scaling level
            double zoom = 1.0;

            // log(zoom)/log(0.5) counts the halvings needed to reach maxSize, rounded to the
            // nearest count. Example: 4000 px gives zoom 0.256, ratio 1.97, rounded to 2, scale 4,
            // so 1000 px. Because of the rounding the result can exceed maxSize: 2800 px gives
            // ratio 1.45, rounded to 1, scale 2, so 1400 px.
            if (image_width > maxSize) {
                zoom = (double) maxSize / (double) image_width;
                scale = (int) Math.pow(
                        2,
                        (int) Math.round(Math.log(zoom)
                                / Math.log(0.5)));
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = contentResolver.openInputStream(uri);
            bm = BitmapFactory.decodeStream(in, null, o2);
            in.close();

        } catch (FileNotFoundException e) {
            Log.e("CropImage", "file " + path + " not found");
        } catch (IOException e) {
            Log.e("CropImage", "file " + path + " not found");
        }

        return bm;
    }

    private Uri toUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Places a centred crop frame sized from the shorter side. It is square when aspectRatio is
     * 1.0, narrowed when the ratio is below 1, and shortened when it is above 1. Example: an 800
     * by 600 bitmap with ratio 0.75 gives a 450 by 600 frame at x=175, y=0. Any existing
     * highlights are replaced by this one.
     */
    private void applyCropRect() {
        HighlightView h = new HighlightView(cropView, true);
        int w = sourceBitmap.getWidth();
        int h2 = sourceBitmap.getHeight();
        Rect fullImageRect = new Rect(0, 0, w, h2);

        int size = w < h2 ? w : h2;
        int cropWidth = size;
        int cropHeight = size;
        if (aspectRatio != 1.0) {
            // adjust crop rect to aspect ratio
            if (aspectRatio < 1.0) {
                cropWidth = (int) (cropWidth * aspectRatio);
            } else
                cropHeight = (int) (cropHeight / aspectRatio);
        }
        int x = (w - cropWidth) / 2;
        int y = (h2 - cropHeight) / 2;
        RectF initialCropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
        h.setup(cropView.getImageMatrix(), fullImageRect, initialCropRect,
                false, aspectRatio != 1.0);

        cropView.mHighlightViews.clear();
        cropView.add(h);
    }

    /**
     * Copies the highlighted rectangle of sourceBitmap, pixel for pixel, into a new ARGB_8888
     * bitmap of the same size. If the launching intent carried a "data" parcelable the activity
     * just finishes; otherwise the crop goes to onCropped.
     */
    private void saveCrop() {
        if (processing)
            return;
        if (cropHighlight == null)
            return;
        // This rectangle is used below as the source region of sourceBitmap, and its size sets the
        // size of the output bitmap.
        Rect r = cropHighlight.getCropRect();

        int width = r.width();
        int height = r.height();

        Bitmap croppedImage;
        // TODO: other options
        if (compressFormat == Bitmap.CompressFormat.JPEG) {
            croppedImage = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        } else {
            // PNG or alpha channel
            croppedImage = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }

        if (croppedImage == null) {
            return;
        }

        {
            Canvas canvas = new Canvas(croppedImage);
            Rect dstRect = new Rect(0, 0, width, height);

            canvas.drawBitmap(sourceBitmap, r, dstRect, null);
        }

        Bundle myExtras = getIntent().getExtras();

        // an image passed in by the caller closes the editor instead of uploading
        if (myExtras != null && myExtras.getParcelable("data") != null) {

            new Bundle();
            finish();
        } else {
            onCropped(croppedImage);
        }
    }

    /**
     * Opens a picker for any image type; the chosen URI returns to onActivityResult with request
     * code 3. A failure to launch is shown in a toast and logged.
     */
    private void pickPhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 3);
        } catch (Exception ex) {
            ToastHelper.showToast(PhotoUploadActivity.this,
                    R.string.err_photo_failed);
            TrackerLog.logException("Exception", ex);
        }
    }

    private void onCropped(Bitmap croppedImage) {
        final Bitmap b = croppedImage;
        this.resultBitmap = b;
        // uploadPhoto encodes resultBitmap into bytes before it starts its background task, so
        // deleting the temp file right afterwards does not affect the upload.
        uploadPhoto();
        this.deleteTempFile();
    }

    /**
     * Swaps the picker view for the crop panel, then loads tempFile into the crop view with the
     * given rotation, using AppConfig.unusedDouble as the aspect ratio.
     */
    private void openCropEditor(int rotation) {
        cropLayout.setVisibility(View.VISIBLE);
        cropControls.setVisibility(View.VISIBLE);
        pickerView.setVisibility(View.GONE);
        Intent ia = new Intent(this, CropImage.class);
        ia.putExtra("image-path", tempFile.getAbsolutePath());
        ia.putExtra("initial_rotation_angle", rotation);
        ia.putExtra("aspect", AppConfig.unusedDouble);
        loadImage(tempFile.getAbsolutePath(),
                AppConfig.unusedDouble /* aspect */, rotation);
    }

    /**
     * applyCropRect leaves a single highlight on the view; it is focused and kept in cropHighlight
     * so saveCrop can read the rectangle.
     */
    private void refreshCropView() {
        applyCropRect();
        cropView.invalidate();
        if (cropView.mHighlightViews.size() == 1) {
            cropHighlight = (HighlightView) cropView.mHighlightViews.get(0);
            cropHighlight.setFocus(true);
        }
    }

    /**
     * Encodes resultBitmap as PNG on the calling thread (PNG ignores the quality argument), then
     * sends the bytes in an AsyncTask behind a progress dialog. On success it stores the server's
     * has-icon flag in AppConfig.hasSavedConfig, saves preferences and shows the new bitmap. On
     * failure it shows the message resource from the response.
     */
    private void uploadPhoto() {
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);

            final byte[] bytes = baos.toByteArray();
            final ProgressDialog d = ProgressDialog.show(this, "",
                    getString(R.string.progress_please_wait));

            new AsyncTask<Void, Void, IconInfo>() {

                @Override
                protected IconInfo doInBackground(Void... params) {
                    return NetworkService.getInstance().updatePersonalIcon(
                            bytes);
                }

                @Override
                protected void onPostExecute(IconInfo result) {
                    // Errors from dismiss are swallowed so that the state updates and the result
                    // toast still run.
                    if (d != null) {
                        try {
                            d.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                    int msg;
                    if (!result.isOk()) {
                        msg = result.getTranslationResource();
                    } else {
                        msg = R.string.saved;
                        AppConfig.hasSavedConfig = result.isHasIcon();
                        AppConfig.savePreferences();
                        // update display with uploaded photo
                        photoView.setImageBitmap(resultBitmap);
                    }

                    ToastHelper.showToast(PhotoUploadActivity.this, msg);
                }

            }.execute();

        } catch (Exception ex) {
            TrackerLog.logException("Exception", ex);
        }

    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * closes both in finally blocks.
     */
    public static void copyStream(InputStream is, OutputStream os)
            throws IOException {
        byte[] bytes = new byte[1024];
        int count;
        while ((count = is.read(bytes)) != -1) {
            os.write(bytes, 0, count);
        }
    }

    /**
     * Deletes the previous temp file, then creates a new .jpg in the app's external Pictures
     * directory. File.createTempFile inserts a generated part between prefix and suffix, so each
     * call gets its own file.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String imageFileName = "examplesoft_personal_icon";
        this.deleteTempFile();

        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
        );

        return image;
    }

    /**
     * Runs the server delete behind a progress dialog. On success it clears
     * AppConfig.hasSavedConfig, saves preferences and blanks photoView; otherwise it shows the
     * message resource from the response.
     */
    private void deletePhoto() { //delete icon on server
        try {
            final ProgressDialog d = ProgressDialog.show(this, "",
                    getString(R.string.progress_please_wait));

            new AsyncTask<Void, Void, GeneralResponse>() {

                @Override
                protected GeneralResponse doInBackground(Void... params) {
                    return NetworkService.getInstance().deletePersonalIcon();
                }

                @Override
                protected void onPostExecute(GeneralResponse result) {
                    if (d != null) {
                        try {
                            d.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                    int msg;
                    if (!result.isOk()) {
                        msg = result.getTranslationResource();
                    } else {
                        msg = R.string.photo_deleted;
                        AppConfig.hasSavedConfig = false;
                        AppConfig.savePreferences();
                        // clear the displayed photo
                        photoView.setImageBitmap(null);
                    }

                    ToastHelper.showToast(PhotoUploadActivity.this, msg);
                }

            }.execute();
        } catch (Exception ex) {
            TrackerLog.logException("Exception", ex);
        }

    }

    /**
     * Removes the file from disk but leaves the field pointing at it; callers that need a new file
     * replace it through createImageFile.
     */
    private void deleteTempFile() {
        if (this.tempFile != null) {
            try {
                this.tempFile.delete();
            } catch (Exception ex) {
                TrackerLog.logException("Exception", ex);
            }
        }
    }

    /**
     * Builds the crop editor for path: decodes a downscaled bitmap, stores aspectRatio, wires the
     * buttons, applies the initial rotation and draws the crop frame. If decoding fails it returns
     * before attaching any listener in this call.
     */
    public void loadImage(String path, double aspectRatio, int rotation) {

        contentResolver = getContentResolver();

        this.cropView = (CropImageView) findViewById(R.id.image);

        Intent intent = getIntent();

        imagePath = path;
        imageUri = toUri(imagePath);

        sourceBitmap = decodeBitmap(imagePath);
        this.aspectRatio = aspectRatio;

        if (sourceBitmap == null) {
            return;
        }

        // Cancel is looked up with a null check, so the layout may omit it. Done and the two
        // rotate buttons are looked up without one.
        if (findViewById(R.id.btn_cancel) != null) {
            findViewById(R.id.btn_cancel).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
        }

        findViewById(R.id.btn_done).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Any exception while cropping finishes the activity instead of
                        // propagating out of the click handler.
                        try {
                            saveCrop();
                        } catch (Exception ex) {
                            finish();
                        }
                    }
                });

        findViewById(R.id.btn_rotate_cc).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each rotate press replaces sourceBitmap with a copy turned 90 degrees
                        // and resets the view, then rebuilds the crop frame for the new
                        // dimensions.
                        sourceBitmap = Util.rotateImage(sourceBitmap, -90);
                        RotateBitmap rb = new RotateBitmap(sourceBitmap);
                        cropView.setImageRotateBitmapResetBase(rb, true);
                        refreshCropView();
                    }
                });

        findViewById(R.id.btn_rotate_c).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sourceBitmap = Util.rotateImage(sourceBitmap, 90);
                        RotateBitmap rb = new RotateBitmap(sourceBitmap);
                        cropView.setImageRotateBitmapResetBase(rb, true);
                        refreshCropView();
                    }
                });

        // The initial rotation (from EXIF for camera shots, 0 for gallery picks) is applied to the
        // bitmap itself, so later crops read rotated pixels.
        if (rotation != 0) {
            sourceBitmap = Util.rotateImage(sourceBitmap, rotation);
            RotateBitmap rb = new RotateBitmap(sourceBitmap);
            this.cropView.setImageRotateBitmapResetBase(rb, true);
        }

        this.cropView.setImageBitmapResetBase(sourceBitmap, true);

        // The image is centred only when the view reports an unscaled image.
        if (this.cropView.getScale() == 1F) {
            this.cropView.center(true, true);
        }

        refreshCropView();
    }

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_upload, menu);
        return true;
    }

    @Override
    protected boolean onExtraOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_remove) {
            deletePhoto();
            return true;
        } else if (itemId == R.id.action_gallery) {
            pickPhoto();
            return true;
        } else if (itemId == R.id.action_camera) {
            takePhoto();
            return true;
        }
        return false;
    }

    /**
     * Without a running TrackingService it shows a dialog that finishes the activity and skips
     * setContentView. Otherwise it binds the photo, crop panel and picker views; loadImage looks
     * up the crop view later.
     */
    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        super.onAfterCreate(savedInstanceState);
        if (!TrackingService.isRunning) {

            AlertDialogUtil.showInfoDialog(this,
                    getString(R.string.cachedata_title_no_service),
                    getString(R.string.service_not_running_info),
                    new AlertDialogUtil.ActionCallback() {

                        @Override
                        public void onAction() {
                            finish();
                        }
                    });
            return;
        }
        setContentView(R.layout.activity_photo_upload);
        this.photoView = (ImageView) findViewById(R.id.icon_photo);

        this.cropLayout = findViewById(R.id.crop_panel);
        this.cropControls = findViewById(R.id.image);
        this.pickerView = findViewById(R.id.photo_picker_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 1) {

                if (resultCode == RESULT_OK) {

                    try {
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(this.tempFile.getAbsolutePath(), bitmapOptions);
                        int imageWidth = bitmapOptions.outWidth;
                        int imageHeight = bitmapOptions.outHeight;

                        // calculate scale
                        int scale = Math.min(imageWidth / 256, imageHeight / 256);

                        bitmapOptions.inJustDecodeBounds = false;
                        bitmapOptions.inSampleSize = scale;
                        bitmapOptions.inPurgeable = true;
                        int rotate = 0;
                        try {

                            ExifInterface exif = new ExifInterface(
                                    this.tempFile.getAbsolutePath());
                            int orientation = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, 1);
                            // EXIF orientations 3, 6 and 8 map to 180, 90 and 270 degrees. Any
                            // other value, or a tag that cannot be read, leaves the rotation at 0.
                            if (orientation == 3) {
                                rotate = 180;
                            } else if (orientation == 6) {
                                rotate = 90;
                            } else if (orientation == 8) {
                                rotate = 270;
                            }
                        } catch (Exception ex) {
                            TrackerLog.logException("Exception rotate icon", ex);
                        }

                        openCropEditor(rotate);

                    } catch (Exception ex) {
                        TrackerLog.logException("Exception handling photo result", ex);
                        // On failure the temp file is removed so that a half-processed capture
                        // does not stay on disk.
                        this.deleteTempFile();
                    }
                } else {
                    // If the camera returns without RESULT_OK, the empty or partial temp file is
                    // deleted.
                    this.deleteTempFile();
                }
            } else if (resultCode == RESULT_OK && requestCode == 2) {
                // crop image result

                String path = data.getStringExtra("image-path");

                // The returned path only has to be non-null; the bitmap is decoded from tempFile.
                if (path != null) {

                    // bitmap based on selected image & rotation
                    this.resultBitmap = BitmapFactory.decodeFile(this.tempFile
                            .getAbsolutePath());

                    if (resultBitmap != null) {

                        uploadPhoto();

                    }
                }

                this.deleteTempFile();

            } else if (resultCode == RESULT_OK && requestCode == 3) {
                // A fresh temp file receives a byte-for-byte copy of the picked content, so the
                // crop editor can work from a file path instead of a content URI.
                this.deleteTempFile();
                this.tempFile = null;
                try {
                    this.tempFile = createImageFile();
                } catch (IOException e) {
                    TrackerLog.logException("Exception", e);
                }
                InputStream is = this.getContentResolver().openInputStream(
                        data.getData());
                try {
                    FileOutputStream fos = new FileOutputStream(
                            this.tempFile.getAbsolutePath());
                    try {
                        copyStream(is, fos);
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }

                openCropEditor(0); // no rotation for library image
            }
        } catch (Exception ex) {
            TrackerLog.logException("Exception PhotoUploadActivity.onActivityResult ", ex);
            ToastHelper.showToast(PhotoUploadActivity.this,
                    R.string.err_photo_processing);
        }
    }
}
