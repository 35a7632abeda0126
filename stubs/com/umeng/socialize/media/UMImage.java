/*
 * Stand-in for the Umeng social SDK, which no registry here serves: only what this app calls.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.content.Intent;

public class UMImage {
    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    /** Puts the image into what is sent to the client app. */
    public void addTo(Intent content) {
        content.putExtra("image", url);
    }
}
