/*
 * Base screen for choosing one or more images and showing them in a three-column grid that ends
 * with an add tile. Images are kept in mImages as strings: a file path for file URIs, or the full
 * URI text otherwise. They come either from the document picker or from the camera. The camera
 * flow checks the permission, creates a target URI (a MediaStore entry on Android Q and above, a
 * FileProvider temp file below), and launches capture into it. The result then adds that URI, or
 * deletes it if no photo was taken. Subclasses call onInitialized once the photo RecyclerView is
 * in the layout, and can override onImagesChanged to react after each list update.
 */
package nl.evvono.rox;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.evvono.rox.list_items.ListItemPhoto;

public abstract class PhotoSelectActivity extends DetailActivity implements ListItemPhoto.Listener {

    private static final int RC_REQUEST_CAMERA_PERMISSION = 970;
    private static final String STATE_TEMP_PHOTO_URI = "temp_photo_uri";
    /**
     * Images chosen so far. Subclasses read and change it directly and then call
     * notifyImagesChanged.
     */
    final List<String> mImages = new ArrayList<>();
    private final PhotoAdapter mAdapter = new PhotoAdapter();
    /**
     * When false, the picker allows one file and the add tile is hidden once an image exists.
     */
    private final boolean mMultiImage;
    /**
     * Set while the camera is open and cleared when it returns, whatever the result. It is kept in
     * the saved state, so a screen recreated meanwhile still gets the photo.
     */
    private Uri mTempPhotoUri = null;
    /**
     * Several picked files arrive as ClipData and a single file as the intent data. A cancelled or
     * empty result adds nothing.
     */
    private final ActivityResultLauncher<Intent> mFilesPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            List<Uri> uris = null;
            if (result.getData() != null && result.getData().getClipData() != null) {
                ClipData clipData = result.getData().getClipData();
                uris = new ArrayList<>();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (result.getData() != null && result.getData().getData() != null) {
                uris = Collections.singletonList(result.getData().getData());
            }
            if (uris == null || uris.isEmpty()) {
                return;
            }
            addFilePickerResult(uris);
        }
    });

    /**
     * Null URIs are skipped, and the grid is only refreshed when at least one image was added.
     */
    private void addFilePickerResult(List<Uri> uris) {
        boolean hasImages = false;
        for (Uri uri : uris) {
            if (uri != null) {
                mImages.add(parseFileUri(uri));
                hasImages = true;
            }
        }
        if (hasImages) {
            mAdapter.updateData();
        }
    }

    private final ActivityResultLauncher<Intent> mPhotoPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
            // On success the photo is added and broadcast to the media scanner so gallery apps can
            // see it.
            if (result.getResultCode() == RESULT_OK && mTempPhotoUri != null) {
                addFilePickerResult(Collections.singletonList(mTempPhotoUri));
                scanMedia(mTempPhotoUri);
            } else if (mTempPhotoUri != null) {
                // No photo was taken, so the empty image prepared for the camera is deleted.
                getContentResolver().delete(mTempPhotoUri, null, null);
            }
            // Cleared whatever the outcome, so a later result cannot reuse a stale target.
            mTempPhotoUri = null;
        });

    public PhotoSelectActivity(boolean multiImage) {
        super(true);
        mMultiImage = multiImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mTempPhotoUri = savedInstanceState.getParcelable(STATE_TEMP_PHOTO_URI);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_TEMP_PHOTO_URI, mTempPhotoUri);
    }

    private String parseFileUri(Uri fileUri) {
        if (fileUri.getScheme() != null && fileUri.getScheme().equals("content")) {
            if (getContentResolver() != null) {
                try {
                    getContentResolver().takePersistableUriPermission(fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileUri.getScheme() != null && fileUri.getScheme().equals("file") ? fileUri.getPath() : fileUri.toString();
    }

    /**
     * Must run after the subclass has set a layout containing photo_recycler_view, otherwise
     * findViewById returns null.
     */
    void onInitialized() {
        final RecyclerView pictures = findViewById(R.id.photo_recycler_view);
        pictures.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false));
        pictures.setItemAnimator(new DefaultItemAnimator());
        pictures.setNestedScrollingEnabled(true);
        pictures.setAdapter(mAdapter);
    }

    protected void notifyImagesChanged() {
        mAdapter.updateData();
    }

    private void scanMedia(Uri uri) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Writes the bitmap as a PNG in the app's external pictures folder. createTempFile adds a
     * unique suffix after the timestamp. Returns the absolute path, or null for a null bitmap, a
     * failed compress or an IOException.
     */
    String savePhoto(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String name = "PNG_rox_img_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            File imageFile = File.createTempFile(name, ".png", storageDir);
            OutputStream fos = new FileOutputStream(imageFile);
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return written ? imageFile.getAbsolutePath() : null;
        } catch (IOException e) {
            Log.e("PhotoActivity", "Cannot create file from bitmap", e);
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Continues only when exactly one result came back granted, and checks the permission once
        // more before opening the camera. A denial does nothing.
        if (requestCode == RC_REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePhotoWithPermission();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void takePhotoWithPermission() {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createUriAfterQ(timeStamp);
        } else {
            createUriBeforeQ(timeStamp);
        }

        // If creating the URI failed, mTempPhotoUri stays null and the camera is not launched.
        if (mTempPhotoUri != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // EXTRA_OUTPUT makes the camera write straight into the prepared URI, which is why the
            // result handler reads mTempPhotoUri and not the returned intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
            mPhotoPicker.launch(takePictureIntent);
        }
    }

    private void createUriBeforeQ(String timeStamp) {
        try {
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile("JPEG_" + timeStamp, ".jpg", storageDir);
            mTempPhotoUri = FileProvider.getUriForFile(this, "nl.evvono.rox.fileprovider", image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private void createUriAfterQ(String timeStamp) {
        final String filename = "IMG_" + timeStamp + ".jpg";
        final ContentResolver resolver = getContentResolver();
        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // insert returns null when the entry cannot be created, which stops the capture in
        // takePhotoWithPermission.
        mTempPhotoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    private void takePhoto() {
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takePhotoWithPermission();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA }, RC_REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Limited to image MIME types. Multiple selection follows mMultiImage.
     */
    private void selectMediaFiles() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMultiImage);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
        mFilesPicker.launch(intent);
    }

    @Override
    public void onAddPhoto(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.add_photo)
                .items("Neem foto", "Kies uit galerij")
                .itemsCallback((dialog, itemView, position, text) -> {
                    // The first dialog item opens the camera flow and the second opens the
                    // document picker.
                    if (position == 0) {
                        takePhoto();
                    } else if (position == 1) {
                        selectMediaFiles();
                    }
                })
                .show();
    }

    @Override
    public void onRemovePhoto(String path) {
        // List.remove(Object) removes only the first equal entry, so a duplicate path stays once.
        mImages.remove(path);
        mAdapter.updateData();
    }

    void onImagesChanged(List<String> images) {

    }

    /**
     * Shows mItems, where each null entry is the add tile and every other entry is an image
     * string.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<ListItemPhoto> {

        private final List<String> mItems = new ArrayList<>();

        PhotoAdapter() {
            // Starts with the add tile alone, so the grid is usable before the first updateData.
            mItems.add(null);
        }

        @NonNull
        @Override
        public ListItemPhoto onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ListItemPhoto(parent, PhotoSelectActivity.this);
        }

        @Override
        public void onBindViewHolder(@NonNull ListItemPhoto holder, int position) {
            if (position == mItems.size()) {
                // add item
                holder.bind(null);
            } else {
                holder.bind(mItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        void updateData() {
            // Builds the new list from mImages, with a trailing null add tile in multi mode or
            // when empty. Single mode with one image gives ["p"] and no tile; multi mode with two
            // gives ["a", "b", null].
            final List<String> photos = new ArrayList<>(mImages);
            if (mMultiImage || photos.isEmpty()) {
                photos.add(null);
            }
            final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return mItems.size();
                }

                @Override
                public int getNewListSize() {
                    return photos.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    final String oldItem = mItems.get(oldItemPosition);
                    final String newItem = photos.get(newItemPosition);
                    // The add tile (null) matches only another null, and images match by string
                    // equality.
                    if (oldItem == null && newItem == null) {
                        return true;
                    } else {
                        return oldItem != null && oldItem.equals(newItem);
                    }
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return areItemsTheSame(oldItemPosition, newItemPosition);
                }
            }, false);
            // Updates are dispatched before mItems is replaced, because the diff callback reads
            // the old list from mItems.
            result.dispatchUpdatesTo(this);
            mItems.clear();
            mItems.addAll(photos);

            // Passes the live mImages list, not a copy.
            onImagesChanged(mImages);
        }
    }
}
