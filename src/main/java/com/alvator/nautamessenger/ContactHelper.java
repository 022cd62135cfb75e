/*
 * Loads contact and device-owner images, numbers and email addresses from the Android contacts
 * provider, and builds the bitmaps the UI shows for them. getContactImage and getMyImage each look
 * up a photo URI, decode the stream, and scale the result to 100x100. If no photo can be read,
 * both fall back to calculateFallbackBitmap, which paints an icon glyph on a solid square.
 * processBitmap can then clip any of these bitmaps to rounded corners. The icon typeface is loaded
 * once and kept in a static field that every fallback draw shares.
 */
package com.alvator.nautamessenger;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactHelper{

    /**
     * Set on the first fallback draw and reused afterwards, so the font asset is read only once
     * per process.
     */
    private static Typeface materialIconsTypeface;
    /**
     * Uses the Data query only to check that the contact has at least one photo row. It returns
     * null when there is no photo row, when the cursor is null, or when the query throws.
     */
    public static Uri getPhotoUri(Context context, Integer id) {
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null, ContactsContract.Data.CONTACT_ID
                            + "=" + id + " AND "
                            + ContactsContract.Data.MIMETYPE + "='"
                            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                            + "'", null, null);

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null; // no photo
                }
            } else {
                return null; // error in cursor process
            }
            cursor.close();
        }
        catch (Exception e){
            return null;
        }
        // The URI is built from the id alone, not from the row found. For example, id 7 gives
        // Contacts.CONTENT_URI/7/photo.
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, id);
        return Uri.withAppendedPath(person,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

    }

    /**
     * pixels is 40 density-independent units converted to pixels, so a density of 2.0 gives 80. A
     * decoded photo is always scaled to 100x100 regardless of density. Only the fallback bitmap
     * uses pixels.
     */
    public static Bitmap getContactImage(Context context, int my_id) {
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (40 * scale);
        Bitmap bitmap = null;
        Uri contact_img_uri = getPhotoUri(context,my_id);
        if(contact_img_uri != null) {
            try {
                InputStream photo_stream = context.getContentResolver().openInputStream(contact_img_uri);
                if (photo_stream != null) {
                    try {
                        Bitmap b = BitmapFactory.decodeStream(photo_stream);
                        if (b != null) {
                            bitmap = Bitmap.createScaledBitmap(b, 100, 100, true);
                            // createScaledBitmap can return the same object when the size already
                            // matches. Recycling only a distinct source keeps the bitmap being
                            // returned usable.
                            if (b != bitmap) {
                                b.recycle();
                            }

                        }
                    } finally {
                        // Closing in finally releases the stream even if decoding throws. A failed
                        // close is ignored because the bitmap, if any, is already built.
                        try {
                            photo_stream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (FileNotFoundException e) {

            }
        }
        // Reached with null when there is no photo URI, the file is missing, the stream is null,
        // or the data cannot be decoded as an image.
        if(bitmap == null){
            bitmap = calculateFallbackBitmap(pixels,context);
        }
        return bitmap;
    }
    /**
     * Draws one white icon glyph, sized to three quarters of the side, on a square filled with the
     * brand color. With integer math, a side of 80 gives a text size of 60 and a side of 40 gives
     * 30.
     */
    private static Bitmap calculateFallbackBitmap(int pixels,Context context){
        Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int brandPrimaryColor = Color.parseColor("#0F9D58");
        bitmap.eraseColor(brandPrimaryColor);
        char ch = 0xe800;  // glyph from the icon font
        String txt = new String(new char[]{ch});
        // Create a new Paint with an typeface from assets
        Paint paint = new Paint();
        // Not synchronized. Concurrent first calls may each create a Typeface, and the last one
        // assigned is kept.
        if(materialIconsTypeface == null) {
            materialIconsTypeface = Typeface.createFromAsset(context.getAssets(),
                    "fonts/MaterialDesignIcons.ttf");
        }
        paint.setTypeface(materialIconsTypeface);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(255, 255, 255, 255);
        paint.setTextSize(pixels * 3 / 4);
        Rect bounds = new Rect();
        paint.getTextBounds(txt,0,1,bounds);
        // Half the glyph's advance width; subtracting it from the center puts the glyph in the
        // middle horizontally. For a 40px side and a 20px-wide glyph, x is 10.
        float leftPos = paint.measureText(txt)/2;
        // The baseline sits at the center plus half the glyph's bounds height, which centers a
        // glyph drawn above the baseline vertically.
        canvas.drawText(txt,(pixels/2.0F)-leftPos,(pixels/2.0F)+(((float)bounds.height())/2),paint);
        return bitmap;
    }

    /**
     * Reads the device owner's profile photo. On API 23+ it does so only if READ_CONTACTS is
     * granted at runtime; below that it always tries. The fallback here is 40 raw pixels, not
     * density-scaled like getContactImage.
     */
    static Bitmap getMyImage(Context context) {
        Uri photo_uri = null;
        Bitmap bitmap = null;
        boolean shouldgetimage = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            int checkpermission = context.checkSelfPermission(Manifest.permission.READ_CONTACTS);
            if(checkpermission == PackageManager.PERMISSION_GRANTED){
                shouldgetimage = true;
            }
        } else {
            shouldgetimage = true;
        }
        if(shouldgetimage) {
            ContentResolver cr = context.getContentResolver();

            // Only rows that have a photo URI match, and the first one is used.
            Cursor cursor = cr.query(ContactsContract.Profile.CONTENT_URI,
                                    new String[]{ContactsContract.Profile.PHOTO_URI},
                                    ContactsContract.Profile.PHOTO_URI + " IS NOT NULL",
                                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                photo_uri = Uri.parse(cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.PHOTO_URI)));
                cursor.close();
            } else if (cursor != null)
                cursor.close();
            if (photo_uri != null) {
                try {
                    InputStream photo_stream = context.getContentResolver().openInputStream(photo_uri);
                if (photo_stream != null) {
                    try {
                        Bitmap b = BitmapFactory.decodeStream(photo_stream);
                        if (b != null) {
                            bitmap = Bitmap.createScaledBitmap(b, 100, 100, true);
                            if (b != bitmap) {
                                b.recycle();
                            }

                        }
                    } finally {
                                try {
                                    photo_stream.close();
                                } catch (IOException e) {
                                }
                    }

                }
                } catch (FileNotFoundException e) {

                }
            }
        }
        if(bitmap == null){
            bitmap = calculateFallbackBitmap(40,context);
        }
        return bitmap;
    }
    /**
     * Draws an opaque rounded rectangle with a 120px corner radius as a mask. SRC_IN then keeps
     * source pixels only where that mask is opaque, so the mask color's RGB has no effect, only
     * its alpha.
     */
    static Bitmap processBitmap(Bitmap bitmap){
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 120;

        paint.setAntiAlias(true);
        // Starts fully transparent so the clipped corners stay transparent in the output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
    /**
     * Returns the normalized form of the first mobile-type phone number in the owner's profile. It
     * returns null if no row matches or the cursor is null; the column itself may also be null.
     */
    public static String getMyNumberFromProfile(Context context){

        String number = null;

        Cursor mCursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                new String[]{ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER},
                ContactsContract.CommonDataKinds.Phone.TYPE + "=? AND "
                        + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null
        );

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                number = mCursor.getString(0);
                mCursor.close();
            }else{
                mCursor.close();
            }
        }
        return number;
    }
    /**
     * Sets the number as given, without libphonenumber parsing.
     */
    public static boolean setMyNumberText(TextView tv, String thisNumber) {
        return setMyNumberText(tv,thisNumber,false,null);
    }
    /**
     * Leaves the view untouched and returns false for a null or empty number. The number is parsed
     * only when shouldParse is set and region is non-empty. For example, "+1 650 555 0100" with
     * region "US" becomes "6505550100". Since the national number is a long, leading zeros are
     * lost. On a parse failure the original string is shown.
     */
    public static boolean setMyNumberText(TextView tv, String thisNumber, boolean shouldParse, String region) {
        boolean thisNumberSet = false;
        if(thisNumber != null && !thisNumber.equals("") && thisNumber.length() > 0) {
            if(shouldParse && (region != null && !region.equals(""))){
                PhoneNumberUtil mp = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber thisNumberP = mp.parse(thisNumber, region);
                    thisNumber = String.valueOf(thisNumberP.getNationalNumber());

                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }
            tv.setText(thisNumber);
            thisNumberSet=true;
        }
        return thisNumberSet;
    }
    /**
     * Gives the first email row's address, an empty string when the contact has no email row, or
     * null when the cursor is null or the query throws.
     */
    public static String getContactMail(Context context,String id){
        String contact_mail;
        try {
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=?"
                            + " AND "
                            + ContactsContract.Data.MIMETYPE
                            + "=?",
                    new String[]{ String.valueOf(id),
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);

            if (cursor != null) {
                contact_mail = "";
                if (cursor.moveToFirst()) {
                    contact_mail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                cursor.close();
            } else {
                contact_mail = null;
            }
        }catch(Exception e){
            contact_mail = null;
            e.printStackTrace();
        }
        return contact_mail;
    }

}
