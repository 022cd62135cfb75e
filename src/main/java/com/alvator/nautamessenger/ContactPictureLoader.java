/*
 * Both public entry points go through load. It tags the ImageView with a cache key, shows a cached
 * bitmap at once, and otherwise clears the view and fetches the picture in an AsyncTask. The key
 * is either the c_data itself or "local:" plus the local id (id 12 gives "local:12"), so both
 * kinds share one cache.
 */
package com.alvator.nautamessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Loads contact pictures into list rows off the main thread, through the c_data keyed cache of
 * ChatsManager. A row that was rebound to another contact meanwhile is left alone.
 */
public class ContactPictureLoader {

    private static ContactPictureLoader singleton;
    private final Context context;

    private ContactPictureLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactPictureLoader getSingleton(Context context) {
        if (singleton == null)
            singleton = new ContactPictureLoader(context);
        return singleton;
    }

    public void loadContactPicture(final String c_data, String name, ImageView target) {
        load(c_data, -1, name, target);
    }

    public void loadContactPicture(int localContactId, String name, ImageView target) {
        load("local:" + localContactId, localContactId, name, target);
    }

    private void load(final String key, final int localContactId, String name, final ImageView target) {
        // The tag records which contact the view should show now; onPostExecute checks it before
        // drawing.
        target.setTag(key);
        target.setContentDescription(name);
        Bitmap cached = ChatsManager.getSingleton(context).getCache().get(key);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        // Cleared, so a recycled row does not show the previous contact while the new picture
        // loads.
        target.setImageBitmap(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // A local id of -1 means the key is a c_data, so the database is asked for the
                // contact id.
                int id = localContactId >= 0 ? localContactId : DBHandler.getSingleton(context).getContactId(key);
                return ContactHelper.processBitmap(ContactHelper.getContactImage(context, id));
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The result is cached even if the view has moved on. processBitmap must not
                // return null here, because LruCache.put rejects null values.
                ChatsManager.getSingleton(context).getCache().put(key, bitmap);
                if (key.equals(target.getTag()))
                    target.setImageBitmap(bitmap);
            }
        }.execute();
    }
}
