/*
 * Decodes an image file into a downsampled Bitmap off the main thread and shows it in an
 * ImageView. doInBackground sizes the decode to the view's current dimensions, or to a fixed 150
 * by 183 when the view has no size yet. onPostExecute then sets the result on the UI thread.
 */
package com.alvator.nautamessenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
    private final String path;
    private final ImageView iv;

    public LoadImageTask(String mCurrentPhotoPath, ImageView mImageView) {
        this.path = mCurrentPhotoPath;
        this.iv = mImageView;
    }

    @Override
    protected Bitmap doInBackground(Void[] params) {
        return setPic(path, iv);
    }

    @Override
    protected void onPostExecute(Bitmap o) {
        super.onPostExecute(o);
        iv.setImageBitmap(o);
    }

    // decode the file scaled down to the target size
    private Bitmap setPic(String mCurrentPhotoPath, ImageView mImageView) {
        int targetW = 150;
        int targetH = 183;
        if (mImageView != null && mImageView.getWidth() > 0 && mImageView.getHeight() > 0) {
            targetW = mImageView.getWidth();
            targetH = mImageView.getHeight();
        }
        // get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the image dimensions and allocates no pixel memory.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // The smaller of the two ratios is used, so neither side falls below the target. E.g.
        // 3000x4000 to 150x183 gives min(20, 21) = 20, which the decoder rounds down to a power of
        // two, 16. A result of 0, for an image smaller than the target, is treated as 1.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        return BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
    }
}
