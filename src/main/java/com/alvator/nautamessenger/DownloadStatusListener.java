/*
 * Callbacks for a download becoming active and for its cancellation.
 */
package com.alvator.nautamessenger;

public interface DownloadStatusListener {
    void onCancel();
    void onStart();
}
