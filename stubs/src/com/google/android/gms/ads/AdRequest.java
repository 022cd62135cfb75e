/*
 * Stand-in (stubs/) for the ad SDK's AdRequest: the SDK is not served here and no ad service is
 * reached. It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
