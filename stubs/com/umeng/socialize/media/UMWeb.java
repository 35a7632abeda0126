/*
 * Stand-in for the Umeng social SDK, which no registry here serves: only what this app calls.
 */
package com.umeng.socialize.media;

import android.content.Intent;

public class UMWeb {
    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** Puts the link card into what is sent to the client app. */
    public void addTo(Intent content) {
        content.putExtra("link", url).putExtra(Intent.EXTRA_TITLE, title).putExtra("description", description);
        thumb.addTo(content);
    }
}
