/*
 * Finds a video's MediaStore thumbnail by file name and shows it in an ImageView. In the
 * background, getImageId looks in the external video table for a row whose data path contains
 * NautaMessenger followed by the name. If no row matches, it asks the media scanner to index the
 * file and retries once. getThumbnail then fetches the mini thumbnail for that id. A negative id
 * means nothing was found, and onPostExecute shows a 1x1 blank bitmap when the result is null.
 */
package com.alvator.nautamessenger;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

class LoadThumbnailImage extends AsyncTask<Void, Void, Bitmap> {
    private final String filename;
    private final Context context;
    private final ImageView thumbnailContainer;
    private boolean breakRecurse = false;

    public LoadThumbnailImage(Context c, String filename, ImageView imgView) {
        this.filename = filename;
        this.thumbnailContainer = imgView;
        this.context = c;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return getThumbnail(getImageId(context, filename));
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // The 1x1 bitmap replaces whatever the view showed before, even when no thumbnail exists.
        if (result == null) result = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        thumbnailContainer.setImageBitmap(result);
        super.onPostExecute(result);
    }

    @SuppressWarnings("deprecation")
    private Bitmap getThumbnail(long position) {
        // -1 is the not-found value returned by getImageId.
        if (position < 0) return null;
        return MediaStore.Video.Thumbnails.getThumbnail(
                context.getContentResolver(), position, MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options());
    }

    private long getImageId(Context c, final String name) {
        String selection = MediaStore.Video.Media.DATA + " like?";
        // LIKE pattern: a name of a.mp4 matches any path with NautaMessenger somewhere before
        // a.mp4, such as .../NautaMessenger/a.mp4.
        String[] selectionArgs = {"%NautaMessenger%" + name + "%"};
        String[] projection = {MediaStore.Video.Media._ID};
        Cursor imagecursor = c.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        long id;
        // A null cursor counts as not found.
        if (imagecursor == null) {
            id = -1;
            return id;
        }
        // When several rows match, only the first is used.
        if (imagecursor.moveToFirst()) {
            int image_column_index = imagecursor.getColumnIndex(MediaStore.Video.Media._ID);
            id = imagecursor.getLong(image_column_index);
            imagecursor.close();
            return id;
        } else {
            imagecursor.close();
            // breakRecurse limits the rescan to one attempt. The scanner callback arrives on
            // another thread, so its result goes through a one-element array, and a fixed 2 second
            // sleep waits for it. The query is retried only if the scan returned a uri within that
            // time; otherwise the result is -1.
            if (!breakRecurse) {
                // not indexed yet: ask the media scanner and retry once
                final boolean[] scanned = {false};
                MediaScannerConnection.scanFile(context, new String[]{filename}, null,
                        new MediaScannerConnection.MediaScannerConnectionClient() {
                            public void onMediaScannerConnected() {
                            }

                            public void onScanCompleted(String path, Uri uri) {
                                if (uri != null) {
                                    scanned[0] = true;
                                }
                            }
                        });
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (scanned[0]) {
                    // Set before recursing, so the retry cannot start another scan.
                    breakRecurse = true;
                    return getImageId(c, name);
                }
            }
            return -1;
        }
    }
}
