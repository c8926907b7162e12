package com.google.android.apps.muzei.api;

import android.net.Uri;

/**
 * Stand-in for the Muzei API's Artwork (Muzei, the wallpaper app that shows it, can't be had
 * here): what an art source publishes, a title and an image.
 */
public class Artwork {

    String title;
    Uri imageUri;

    public static class Builder {

        private final Artwork artwork = new Artwork();

        public Builder title(String title) {
            artwork.title = title;
            return this;
        }

        public Builder imageUri(Uri imageUri) {
            artwork.imageUri = imageUri;
            return this;
        }

        public Artwork build() {
            return artwork;
        }
    }
}
